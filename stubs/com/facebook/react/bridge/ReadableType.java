// Stand-in for React Native (the registry does not serve react-android): the types of Readable values.
package com.facebook.react.bridge;

public enum ReadableType {
    Null, Boolean, Number, String, Map, Array
}
