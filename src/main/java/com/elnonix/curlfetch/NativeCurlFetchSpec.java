/*
 * Declares the CurlFetch module's JavaScript contract. performRequest takes the request as a
 * ReadableMap and answers through a Promise, cancelRequest refers to a request by its id, and
 * addListener and removeListeners are the NativeEventEmitter hooks.
 */
package com.elnonix.curlfetch;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import annotations.Keep;

public abstract class NativeCurlFetchSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "CurlFetch";

  public NativeCurlFetchSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Keep
  @ReactMethod
  public abstract void addListener(String eventName);

  @Keep
  @ReactMethod
  public abstract void removeListeners(double count);

  /**
   * The native bridge's performRequest takes a String, so an implementation must turn this map
   * into that string before calling it.
   */
  @Keep
  @ReactMethod
  public abstract void performRequest(ReadableMap request, Promise promise);

  @Keep
  @ReactMethod
  public abstract void cancelRequest(String requestId, Promise promise);
}
