// Stand-in for React Native (the registry does not serve react-android): a ReadableArray and WritableArray kept in a Java list.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JavaOnlyArray implements WritableArray {
    private final List<Object> backing = new ArrayList<>();

    /** Wraps a Java list, turning nested maps and lists into Readable values. */
    public static JavaOnlyArray from(List<?> list) {
        JavaOnlyArray result = new JavaOnlyArray();
        for (Object value : list) {
            result.backing.add(wrap(value));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    static Object wrap(Object value) {
        if (value instanceof Map) {
            return JavaOnlyMap.from((Map<String, ?>) value);
        }
        if (value instanceof List) {
            return from((List<?>) value);
        }
        if (value instanceof Object[]) {
            return from(java.util.Arrays.asList((Object[]) value));
        }
        return value;
    }

    static Object unwrap(Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        }
        if (value instanceof ReadableArray) {
            return ((ReadableArray) value).toArrayList();
        }
        return value;
    }

    static ReadableType typeOf(Object value) {
        if (value == null) {
            return ReadableType.Null;
        }
        if (value instanceof Boolean) {
            return ReadableType.Boolean;
        }
        if (value instanceof Number) {
            return ReadableType.Number;
        }
        if (value instanceof ReadableMap) {
            return ReadableType.Map;
        }
        if (value instanceof ReadableArray) {
            return ReadableType.Array;
        }
        return ReadableType.String;
    }

    @Override
    public int size() {
        return backing.size();
    }

    @Override
    public boolean isNull(int index) {
        return backing.get(index) == null;
    }

    @Override
    public boolean getBoolean(int index) {
        return (Boolean) backing.get(index);
    }

    @Override
    public double getDouble(int index) {
        return ((Number) backing.get(index)).doubleValue();
    }

    @Override
    public int getInt(int index) {
        return ((Number) backing.get(index)).intValue();
    }

    @Override
    public long getLong(int index) {
        return ((Number) backing.get(index)).longValue();
    }

    @Override
    public String getString(int index) {
        return (String) backing.get(index);
    }

    @Override
    public ReadableArray getArray(int index) {
        return (ReadableArray) backing.get(index);
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) backing.get(index);
    }

    @Override
    public ReadableType getType(int index) {
        return typeOf(backing.get(index));
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> result = new ArrayList<>();
        for (Object value : backing) {
            result.add(unwrap(value));
        }
        return result;
    }

    @Override
    public void pushNull() {
        backing.add(null);
    }

    @Override
    public void pushBoolean(boolean value) {
        backing.add(value);
    }

    @Override
    public void pushDouble(double value) {
        backing.add(value);
    }

    @Override
    public void pushInt(int value) {
        backing.add(value);
    }

    @Override
    public void pushLong(long value) {
        backing.add(value);
    }

    @Override
    public void pushString(String value) {
        backing.add(value);
    }

    @Override
    public void pushArray(ReadableArray array) {
        backing.add(array);
    }

    @Override
    public void pushMap(ReadableMap map) {
        backing.add(map);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JavaOnlyArray && backing.equals(((JavaOnlyArray) other).backing);
    }

    @Override
    public int hashCode() {
        return backing.hashCode();
    }

    @Override
    public String toString() {
        return backing.toString();
    }
}
