/*
 * React package that registers nothing: both the native-module and the view-manager lists are the
 * shared empty list, and getModule returns null for every name after running the interface's
 * default.
 */
package com.zennoren.column.bridge;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

import t.BridgePackage;
import t.EmptyListHolder;

public final class DomainDiscover1Package implements BridgePackage {
    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactApplicationContext) {
        BridgePackage.super.getModule(name, reactApplicationContext);
        return null;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return EmptyListHolder.EMPTY;
    }

    @Override
    public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext) {
        // Each call returns the same EMPTY reference.
        return EmptyListHolder.EMPTY;
    }
}
