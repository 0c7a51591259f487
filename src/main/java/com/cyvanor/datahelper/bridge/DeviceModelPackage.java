package com.cyvanor.datahelper.bridge;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.daldera.DeviceModelModule;

import java.util.Collections;
import java.util.Map;

import t.BaseBridgePackage;
import t.ModuleInfoProvider;
import t.ModuleInfoProviderAdapter;

/** A React package that provides {@link DeviceModelModule}. */
public final class DeviceModelPackage extends BaseBridgePackage {
  /**
   * Returns the {@link ReactModuleInfo} of the {@link NativeModule} in this package.
   *
   * @return A map of module names to {@link ReactModuleInfo}
   */
  public static Map getModuleInfos() {
    return createModuleInfos();
  }

  private static final Map<String, ReactModuleInfo> createModuleInfos() {
    // The map holds exactly one entry. Its key and the name inside ReactModuleInfo must both equal
    // the getModule case below.
    return Collections.singletonMap("RNDeviceModelModule", new ReactModuleInfo("RNDeviceModelModule", DeviceModelModule.class.getName(), false, false, false, true));
  }

  /**
   * Creates the {@link DeviceModelModule} for its module name.
   *
   * @return the module, or null for any other name.
   */
  @Override
  public NativeModule getModule(
      String name, ReactApplicationContext reactContext) {
    // A switch on a String calls hashCode, so a null name throws NullPointerException here.
    switch (name) {
      case "RNDeviceModelModule":
        return new DeviceModelModule(reactContext);
      default:
        // Any name other than this module's yields null rather than an exception.
        return null;
    }
  }

  @Override
  public ModuleInfoProvider getReactModuleInfoProvider() {
    return new ModuleInfoProviderAdapter(8);
  }
}
