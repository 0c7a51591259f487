/*
 * Declares the DalleZo module's single JavaScript method, detectNatType, whose parameters mirror
 * the native bridge's except that timeoutMs is a double.
 */
package com.dallezo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import annotations.Keep;

/**
 * Spec for the DalleZo module. The result is delivered through the promise.
 */
public abstract class NativeDalleZoSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "DalleZo";

  public NativeDalleZoSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * timeoutMs comes from JavaScript as a double, while DalleZoNativeBridge.detectNatType takes an
   * int, so forwarding it needs a narrowing conversion.
   */
  @Keep
  @ReactMethod
  public abstract void detectNatType(String server, String localAddr, double timeoutMs, Promise promise);
}
