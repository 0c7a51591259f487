/*
 * Declares the JavaScript-facing contract of the "PushNotification" native module as an abstract
 * React Native module that a concrete subclass fills in. Every annotated method except the two
 * listener methods answers through a Promise. getName returns the shared NAME constant, so the
 * registered module name cannot drift from this spec.
 */
package com.brinotix.async;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import t.ConstantsExport;

public abstract class NativePushNotificationSpec extends ReactContextBaseJavaModule implements TurboModule {
    /**
     * Module name that JavaScript uses to look up this module; the package class matches on the
     * same string.
     */
    public static final String NAME = "PushNotification";

    public NativePushNotificationSpec(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    @ConstantsExport
    public abstract void display(String payloadJson, Promise promise);

    @ReactMethod
    @ConstantsExport
    public abstract void schedule(String payloadJson, Promise promise);

    @ReactMethod
    @ConstantsExport
    public abstract void cancel(String id, Promise promise);

    @ReactMethod
    @ConstantsExport
    public abstract void cancelAll(Promise promise);

    @ReactMethod
    @ConstantsExport
    public abstract void requestPermission(Promise promise);

    @ReactMethod
    @ConstantsExport
    public abstract void getPermissionStatus(Promise promise);

    /**
     * Importance arrives as a double because JavaScript numbers cross the bridge as doubles.
     */
    @ReactMethod
    @ConstantsExport
    public abstract void createChannel(String id, String name, double importance, Promise promise);

    @ReactMethod
    @ConstantsExport
    public abstract void getInitialPressEvent(Promise promise);

    /**
     * The listener methods take no Promise and return nothing to the caller.
     */
    @ReactMethod
    @ConstantsExport
    public abstract void addListener(String eventType);

    @ReactMethod
    @ConstantsExport
    public abstract void removeListeners(double count);
}
