// Stand-in for React Native (the registry does not serve react-android): makes Readable and Writable values.
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public final class Arguments {
    private Arguments() {
    }

    public static WritableMap createMap() {
        // This gives a JavaOnlyMap, where React Native gives a WritableNativeMap.
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    public static WritableArray fromList(List<?> list) {
        return JavaOnlyArray.from(list);
    }

    public static WritableArray fromArray(Object array) {
        return JavaOnlyArray.from(java.util.Arrays.asList((Object[]) array));
    }

    @SuppressWarnings("unchecked")
    public static WritableMap makeNativeMap(Map<String, Object> map) {
        return JavaOnlyMap.from(map);
    }
}
