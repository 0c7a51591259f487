/*
 * Declares the abstract bridge module that is registered under the name RNDeviceModelModule. A
 * subclass supplies getDeviceModel, which JavaScript calls with a Promise that the implementation
 * must settle.
 */
package com.cyvanor.datahelper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import t.ConstantsExport;

public abstract class NativeDeviceModelModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this constant, so it must stay equal to the key DeviceModelPackage uses to
   * describe and create the module.
   */
  public static final String NAME = "RNDeviceModelModule";

  public NativeDeviceModelModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  @ConstantsExport
  public abstract void getDeviceModel(Promise promise);
}
