// Stand-in for React Native (the registry does not serve react-android): the props JS changed in one update.
package com.facebook.react.uimanager;

import com.facebook.react.bridge.ReadableMap;

import java.util.Map;

public class ReactStylesDiffMap {
    final ReadableMap mBackingMap;

    public ReactStylesDiffMap(ReadableMap props) {
        mBackingMap = props;
    }

    public Map<String, Object> toMap() {
        return mBackingMap.toHashMap();
    }
}
