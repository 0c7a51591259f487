/*
 * React package that contributes one view, an IndicatorViewManager, and no native modules.
 */
package com.obvara.formatters;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

import t.BridgePackage;
import t.EmptyListHolder;

public final class IndicatorPackage implements BridgePackage {
    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactApplicationContext) {
        // The interface default runs first, but this override returns null for every name.
        BridgePackage.super.getModule(name, reactApplicationContext);
        return null;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The shared empty list, so no modules are registered.
        return EmptyListHolder.EMPTY;
    }

    @Override
    public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext) {
        // A fresh manager is built on each call.
        return Collections.singletonList(new IndicatorViewManager());
    }
}
