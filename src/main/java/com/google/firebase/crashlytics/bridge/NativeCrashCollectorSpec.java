package com.google.firebase.crashlytics.bridge;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Base for the "CrashCollector" module. Records and logs cross the bridge as JSON strings.
 */
public abstract class NativeCrashCollectorSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME = "CrashCollector";

    public NativeCrashCollectorSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public abstract void initialize(Promise promise);

    @ReactMethod
    public abstract void getCrashLogs(Promise promise);

    @ReactMethod
    public abstract void recordCrash(String payloadJson, Promise promise);

    @ReactMethod
    public abstract void clearCrashLogs(Promise promise);

    @ReactMethod
    public abstract void deleteCrashLog(String logId, Promise promise);

    @ReactMethod
    public abstract void enableCrashCollection(Promise promise);

    @ReactMethod
    public abstract void disableCrashCollection(Promise promise);

    @ReactMethod
    public abstract void isCrashCollectionEnabled(Promise promise);
}
