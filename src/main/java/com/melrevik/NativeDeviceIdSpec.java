package com.melrevik;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/** Spec for the DeviceId module: subclasses supply getDeviceId. */
public abstract class NativeDeviceIdSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "DeviceId";

  public NativeDeviceIdSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void getDeviceId(Promise promise);
}
