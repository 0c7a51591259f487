// Stand-in for React Native (the registry does not serve react-android): host lifecycle callbacks.
package com.facebook.react.bridge;

public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
