package com.monitor.nestedscrollview;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Base for the "AppUpdater" module: installs a downloaded APK, or sends the user to the store page.
 */
public abstract class NativeAppUpdaterSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME = "AppUpdater";

    public NativeAppUpdaterSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public abstract void getPackageName(Promise promise);

    @ReactMethod
    public abstract void installApk(String filePath, ReadableMap options, Promise promise);

    @ReactMethod
    public abstract void canRequestPackageInstalls(Promise promise);

    @ReactMethod
    public abstract void openUnknownSourcesSettings(Promise promise);

    @ReactMethod
    public abstract void getApkPackageInfo(String apkPath, Promise promise);

    @ReactMethod
    public abstract void openGooglePlayUpdate(Promise promise);

    @ReactMethod
    public abstract void addListener(String eventName);

    @ReactMethod
    public abstract void removeListeners(double count);
}
