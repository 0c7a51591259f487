package com.facebook.react;

import android.app.Application;

import java.util.ArrayList;

/**
 * The autolinked packages (React Native's autolinking writes this class).
 */
public class PackageList {
    private final Application application;

    public PackageList(ReactNativeHost reactNativeHost) {
        this(reactNativeHost.getApplication());
    }

    public PackageList(Application application) {
        this.application = application;
    }

    public ArrayList<ReactPackage> getPackages() {
        ArrayList<ReactPackage> packages = new ArrayList<>();
        packages.add(new com.brinotix.async.bridge.PushNotificationPackage());
        return packages;
    }
}
