/*
 * Declares the TcpPing module's JavaScript contract. startPing answers for one host through a
 * Promise, while startBatchPing and stopBatchPing have no Promise and are linked by a batchId that
 * the caller chooses, so any batch results would have to reach JavaScript as events.
 */
package com.telsano;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import annotations.Keep;

public abstract class NativeTcpPingSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "TcpPing";

  public NativeTcpPingSpec(ReactApplicationContext reactContext) {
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

  @Keep
  @ReactMethod
  public abstract void startBatchPing(String batchId, ReadableArray hosts, ReadableMap options);

  /**
   * port and timeoutMs are doubles, as every JavaScript number is. useProactiveDns is a boxed
   * Boolean and may be null, and unboxing a null throws a NullPointerException.
   */
  @Keep
  @ReactMethod
  public abstract void startPing(String host, double port, double timeoutMs, Boolean useProactiveDns, Promise promise);

  @Keep
  @ReactMethod
  public abstract void stopBatchPing(String batchId);
}
