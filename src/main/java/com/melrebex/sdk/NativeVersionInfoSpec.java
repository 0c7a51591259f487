/*
 * Declares the "VersionInfo" module contract: abstract React methods for the app name, version
 * code and version name. Each method delivers its answer through a Promise, and getName is fixed
 * to NAME so the registered name matches this spec.
 */
package com.melrebex.sdk;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import t.ConstantsExport;

public abstract class NativeVersionInfoSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME = "VersionInfo";

    public NativeVersionInfoSpec(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    @ConstantsExport
    public abstract void getAppName(Promise promise);

    @ReactMethod
    @ConstantsExport
    public abstract void getVersionCode(Promise promise);

    @ReactMethod
    @ConstantsExport
    public abstract void getVersionName(Promise promise);
}
