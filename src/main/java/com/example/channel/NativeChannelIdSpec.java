/*
 * Declares a React Native module, registered as ChannelId, with one abstract method that a
 * subclass implements to deliver the channel id through the given Promise.
 */
package com.example.channel;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import annotations.NativeMethodMarker;

public abstract class NativeChannelIdSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME = "ChannelId";

    public NativeChannelIdSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Returns void; a subclass that neither resolves nor rejects the promise leaves the JavaScript
     * call pending.
     */
    @ReactMethod
    @NativeMethodMarker
    public abstract void getChannelId(Promise promise);
}
