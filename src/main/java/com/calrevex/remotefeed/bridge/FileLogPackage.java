package com.calrevex.remotefeed.bridge;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

import t.BridgePackage;
import t.EmptyListHolder;

/**
 * Package that registers no native modules or view managers; calling {@code
 * createNativeModules} captures the active `ReactApplicationContext` for
 * {@link FileLogPlatformBridge}.
 */
public final class FileLogPackage implements BridgePackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext context) {
        // Runs on every createNativeModules call, so a later React context replaces the earlier
        // one the bridge holds. Registration happens only through this call, before any log
        // directory lookup.
        FileLogPlatformBridge.install(context);
        return EmptyListHolder.EMPTY;
    }

    @Override
    public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext context) {
        return EmptyListHolder.EMPTY;
    }

    @Override
    public NativeModule getModule(String name, ReactApplicationContext context) {
        BridgePackage.super.getModule(name, context);
        return null;
    }
}
