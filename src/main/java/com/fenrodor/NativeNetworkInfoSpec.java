package com.fenrodor;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/** Spec for the NetworkInfo module. */
public abstract class NativeNetworkInfoSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NetworkInfo";

  public NativeNetworkInfoSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void checkTcpConnectivity(double timeout, Promise promise);

  @ReactMethod
  public abstract void getCarrier(Promise promise);

  @ReactMethod
  public abstract void getNetworkState(Promise promise);
}
