/*
 * Registers the geo-data bridge with React Native while creating no view managers and returning no
 * module from getModule. Constructing the package is what hands the application context to
 * GeoDataPlatformBridge, so resolveTargetDir works only after an instance exists. Module metadata
 * comes from the shared map in ModuleInfoHolder and from a ModuleInfoProviderLambda.
 */
package com.ixtafen.geo.bridge;

import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;
import java.util.Map;

import support.BaseBridgePackage;
import support.EmptyListHolder;
import support.ModuleInfoHolder;
import support.ModuleInfoProvider;
import support.ModuleInfoProviderLambda;

public final class GeoDataPackage extends BaseBridgePackage {

    public GeoDataPackage(Context applicationContext) {
        GeoDataPlatformBridge.install(applicationContext);
    }

    /**
     * Returns the same static ModuleInfoHolder map reference on every call.
     */
    public static Map getModuleInfoMap() {
        return getModuleInfoMapValue();
    }

    private static final Map getModuleInfoMapValue() {
        return ModuleInfoHolder.MODULE_INFO_MAP;
    }

    @Override
    public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactApplicationContext) {
        return EmptyListHolder.EMPTY;
    }

    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactApplicationContext) {
        return null;
    }

    @Override
    public ModuleInfoProvider getReactModuleInfoProvider() {
        return new ModuleInfoProviderLambda(10);
    }
}
