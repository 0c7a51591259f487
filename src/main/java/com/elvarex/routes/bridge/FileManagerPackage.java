/*
 * Plugs the file-manager bridge into React Native without registering any native module or view
 * manager: building the module list only stores the React context in FileManagerPlatformBridge,
 * which later directory lookups depend on.
 */
package com.elvarex.routes.bridge;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

import support.BridgePackage;
import support.EmptyListHolder;

public final class FileManagerPackage implements BridgePackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext) {
        // Must run before FileManagerPlatformBridge.resolveBaseDir is used; until then that method
        // reports that the context is not ready and returns null.
        FileManagerPlatformBridge.install(reactApplicationContext);
        return EmptyListHolder.EMPTY;
    }

    @Override
    public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactApplicationContext) {
        return EmptyListHolder.EMPTY;
    }

    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactApplicationContext) {
        // The default lookup still runs, but this package exposes no module
        BridgePackage.super.getModule(name, reactApplicationContext);
        return null;
    }
}
