/*
 * Declares the methods a React Native module must implement to drive a proxy engine from
 * JavaScript. These cover preparing, starting and updating it from config maps, stopping it, and
 * querying its status. They also cover DNS and connectivity state, traffic counters with a
 * periodic monitor, and per-session bypass targets. Concrete subclasses supply every body, and
 * getName reports NAME so React can find the module. All methods except addListener and
 * removeListeners return results through a Promise. Those two have no Promise, matching the
 * event-emitter hooks React Native calls.
 */
package com.elroro.proxyruntime;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import annotations.NativeMethodMarker;

public abstract class NativeProxyEngineSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * Computed once, when the class loads, by StringDecoder.
   */
  public static final String NAME = StringDecoder.decode(new byte[]{}, new byte[]{});

  public NativeProxyEngineSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @NativeMethodMarker
  @ReactMethod
  public abstract void prepare(Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void start(ReadableMap config, ReadableMap startOptions, Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void stop(Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void update(ReadableMap config, Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void status(Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void addListener(String eventType);

  /**
   * The count is a double because JavaScript numbers cross the bridge as doubles. The same holds
   * for intervalMs below.
   */
  @NativeMethodMarker
  @ReactMethod
  public abstract void removeListeners(double count);

  @NativeMethodMarker
  @ReactMethod
  public abstract void openPrivateDnsSettings(Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void getPrivateDnsStatus(Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void getConnectivityStatus(Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void getTrafficStats(Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void startTrafficMonitor(double intervalMs, Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void stopTrafficMonitor(Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void getSessionBypassTargets(Promise promise);

  /**
   * Valid targets and invalid targets arrive as two separate arrays in a single call.
   */
  @NativeMethodMarker
  @ReactMethod
  public abstract void addSessionBypassTargets(ReadableArray targets, ReadableArray invalidTargets, Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void clearSessionBypassTargets(Promise promise);
}
