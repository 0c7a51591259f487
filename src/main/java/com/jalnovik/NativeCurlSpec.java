/*
 * Declares the abstract React Native module contract for issuing and cancelling requests from
 * JavaScript. A concrete subclass implements each method and settles the given Promise with either
 * the result or an error.
 */
package com.jalnovik;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import annotations.DoNotStrip;

public abstract class NativeCurlSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "Curl";

  public NativeCurlSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  @DoNotStrip
  public abstract void addListener(String eventType);

  @ReactMethod
  @DoNotStrip
  public abstract void performRequest(ReadableMap requestMap, Promise promise);

  /**
   * Cancellation names its target only by an id string, unlike performRequest, which takes a whole
   * map.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void cancelRequest(String requestId, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void removeListeners(double count);
}
