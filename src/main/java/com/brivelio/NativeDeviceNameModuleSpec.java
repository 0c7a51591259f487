/*
 * Abstract React Native module registered as RNDeviceNameModule. JS looks it up by that name and
 * calls getDeviceName, which a subclass implements and answers through the promise.
 */
package com.brivelio;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/** Spec for the RNDeviceNameModule module: subclasses supply getDeviceName. */
public abstract class NativeDeviceNameModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * JS finds the module by this exact string, so changing it breaks the lookup.
   */
  public static final String NAME = "RNDeviceNameModule";

  public NativeDeviceNameModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void getDeviceName(Promise promise);
}
