/*
 * Registers no native modules or view managers. Building the module list serves only as a hook
 * that hands the application context to StoragePlatformBridge, and getStorageBaseDir needs that
 * context before it can resolve a path.
 */
package com.elsalio.panel.bridge;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

import t.BridgePackage;
import t.EmptyListHolder;

public final class StoragePackage implements BridgePackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        StoragePlatformBridge.install(reactContext);
        return EmptyListHolder.EMPTY;
    }

    @Override
    public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext) {
        return EmptyListHolder.EMPTY;
    }

    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        BridgePackage.super.getModule(name, reactContext);
        return null;
    }
}
