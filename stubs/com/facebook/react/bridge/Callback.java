// Stand-in for React Native (the registry does not serve react-android): a JS callback.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
