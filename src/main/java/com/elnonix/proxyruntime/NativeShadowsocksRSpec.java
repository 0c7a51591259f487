/*
 * Declares the JavaScript contract of the ShadowsocksR module: session calls (prepare, start,
 * update, stop, status), traffic calls (getTrafficStats, startTrafficMonitor, stopTrafficMonitor),
 * and connectivity and private DNS queries, including one that opens the settings. Every
 * @ReactMethod except addListener and removeListeners answers through a Promise, so JavaScript
 * sees each of those calls as asynchronous.
 */
package com.elnonix.proxyruntime;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import annotations.Keep;

public abstract class NativeShadowsocksRSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ShadowsocksR";

  public NativeShadowsocksRSpec(ReactApplicationContext reactContext) {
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
  public abstract void getConnectivityStatus(Promise promise);

  @Keep
  @ReactMethod
  public abstract void getPrivateDnsStatus(Promise promise);

  @Keep
  @ReactMethod
  public abstract void getTrafficStats(Promise promise);

  @Keep
  @ReactMethod
  public abstract void openPrivateDnsSettings(Promise promise);

  @Keep
  @ReactMethod
  public abstract void prepare(Promise promise);

  @Keep
  @ReactMethod
  public abstract void removeListeners(double count);

  /**
   * start takes two separate maps, options and connectivityOptions, whereas update takes only
   * options.
   */
  @Keep
  @ReactMethod
  public abstract void start(ReadableMap options, ReadableMap connectivityOptions, Promise promise);

  /**
   * intervalMs arrives as a double, the type every JavaScript number takes across the bridge.
   */
  @Keep
  @ReactMethod
  public abstract void startTrafficMonitor(double intervalMs, Promise promise);

  @Keep
  @ReactMethod
  public abstract void status(Promise promise);

  @Keep
  @ReactMethod
  public abstract void stop(Promise promise);

  @Keep
  @ReactMethod
  public abstract void stopTrafficMonitor(Promise promise);

  @Keep
  @ReactMethod
  public abstract void update(ReadableMap options, Promise promise);
}
