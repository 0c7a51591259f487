// Stand-in for React Native (the registry does not serve react-android): the base of Java modules.
package com.facebook.react.bridge;

import java.util.Map;

public abstract class BaseJavaModule implements NativeModule {
    /** What a TurboModule's generated event emitters call (set by the host under the new architecture). */
    protected CxxCallbackImpl mEventEmitterCallback;

    public void setEventEmitterCallback(CxxCallbackImpl eventEmitterCallback) {
        mEventEmitterCallback = eventEmitterCallback;
    }

    public Map<String, Object> getConstants() {
        return null;
    }

    @Override
    public void initialize() {
    }

    /** The old teardown hook; invalidate still runs it, as React Native does for modules that override it. */
    @Deprecated
    public void onCatalystInstanceDestroy() {
    }

    @Override
    public void invalidate() {
        onCatalystInstanceDestroy();
    }
}
