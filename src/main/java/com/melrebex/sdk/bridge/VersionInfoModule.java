/*
 * Implements VersionInfo by reading the host app's label and package info through the React
 * context's PackageManager. Each getter resolves its promise in every path: an exception, a null
 * value or a blank value all resolve "unknown" instead of rejecting. The version code is sent as a
 * decimal string, the same type as that fallback. getPackageInfo chooses the lookup overload by
 * SDK level.
 */
package com.melrebex.sdk.bridge;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.melrebex.sdk.NativeVersionInfoSpec;

import t.ModuleCompanion;
import t.PackageInfoFlagsCompat;
import t.ReactModuleAnnotation;
import t.StringUtils;
import t.VersionCodes;

@ReactModuleAnnotation(name = "VersionInfo")
public final class VersionInfoModule extends NativeVersionInfoSpec {

    public static final String NAME = "VersionInfo";
    /**
     * Kept so that the PackageManager and package name can be read on each call.
     */
    private final ReactApplicationContext reactContext;

    public VersionInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    @Override
    public void getAppName(Promise promise) {
        try {
            String name = reactContext.getApplicationInfo().loadLabel(reactContext.getPackageManager()).toString();
            if (name == null) {
                name = "unknown";
            } else if (StringUtils.isBlank(name)) {
                name = "unknown";
            }
            promise.resolve(name);
        } catch (Throwable t) {
            promise.resolve("unknown");
        }
    }

    @ReactMethod
    @Override
    public void getVersionName(Promise promise) {
        try {
            PackageInfo info = getPackageInfo();
            String version = info.versionName;
            // versionName is null when the manifest declares none.
            promise.resolve(version != null ? version : "unknown");
        } catch (Throwable t) {
            promise.resolve("unknown");
        }
    }

    @ReactMethod
    @Override
    public void getVersionCode(Promise promise) {
        try {
            PackageInfo info = getPackageInfo();
            long code = VersionCodes.versionCodeOf(info);
            // The long code is turned into text, for example 42 becomes "42", so JavaScript always
            // receives a string.
            promise.resolve(String.valueOf(code));
        } catch (Throwable t) {
            promise.resolve("unknown");
        }
    }

    /**
     * NameNotFoundException propagates to the getters, whose Throwable handlers turn it into
     * "unknown".
     */
    private PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
        PackageManager pm = reactContext.getPackageManager();
        String packageName = reactContext.getPackageName();
        // From API 33 the flags go through the PackageInfoFlagsCompat helper; older levels use the
        // int overload with flags 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return pm.getPackageInfo(packageName,
                    PackageInfoFlagsCompat.defaultFlags());
        } else {
            return pm.getPackageInfo(packageName, 0);
        }
    }

    public static final ModuleCompanion Companion = new ModuleCompanion();
}
