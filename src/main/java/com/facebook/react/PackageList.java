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
        packages.add(new com.ixtafen.geo.bridge.GeoDataPackage(application));
        packages.add(new com.cytalix.kit.NewRelicPackage());
        packages.add(new com.qualevo.BatterySettingsPackage());
        packages.add(new com.cyvanor.datahelper.bridge.DeviceModelPackage());
        packages.add(new com.elsalio.panel.bridge.StoragePackage());
        packages.add(new com.elvarex.routes.bridge.FileManagerPackage());
        packages.add(new com.calrevex.remotefeed.bridge.FileLogPackage());
        packages.add(new com.zennoren.column.bridge.DomainDiscover1Package());
        packages.add(new com.brinotix.async.bridge.PushNotificationPackage());
        return packages;
    }
}
