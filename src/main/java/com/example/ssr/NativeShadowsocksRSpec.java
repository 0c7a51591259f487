/*
 * Declares the abstract React Native module contract that a concrete subclass must implement.
 * JavaScript calls these methods through the registered module name, and each asynchronous
 * operation reports back by resolving or rejecting the Promise it is handed. addListener and
 * removeListeners take the subscribe and unsubscribe calls of a JavaScript event emitter.
 */
package com.example.ssr;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import annotations.DoNotStrip;

public abstract class NativeShadowsocksRSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this value, so JavaScript looks the module up under exactly this string, and
   * renaming it breaks that lookup.
   */
  public static final String NAME = "ShadowsocksR";

  public NativeShadowsocksRSpec(ReactApplicationContext reactContext) {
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
  public abstract void prepare(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void start(ReadableMap config, ReadableMap serviceConfig, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void stop(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void update(ReadableMap config, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void status(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void getTrafficStats(Promise promise);

  /**
   * intervalMs is a double because JavaScript numbers cross the bridge as doubles, and any range
   * check is left to the subclass.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void startTrafficMonitor(double intervalMs, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void stopTrafficMonitor(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void openPrivateDnsSettings(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void getPrivateDnsStatus(Promise promise);

  /**
   * count is a double for the same reason.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void removeListeners(double count);
}
