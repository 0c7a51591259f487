package com.ralmero.app.proxyruntime;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import annotations.NativeMethodMarker;

// The codegen spec of the "ProxyEngine" module: the 24 methods ProxyEngineModule overrides.
public abstract class NativeProxyEngineSpec extends ReactContextBaseJavaModule implements TurboModule {
  public NativeProxyEngineSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @NativeMethodMarker
  @ReactMethod
  public abstract void installService(Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void drainUserTraffic(Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void daemonPing(Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void isElevated(Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void ensureReadyForVpnStart(Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void getLastError(Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void getConnectivityStatus(Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void stop(Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void status(Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void getPrivateDnsStatus(Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void openPrivateDnsSettings(Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void prepare(Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void stopTrafficMonitor(Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void getTrafficStats(Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void clearSessionBypassTargets(Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void getSessionBypassTargets(Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void addListener(String eventName);

  @NativeMethodMarker
  @ReactMethod
  public abstract void removeListeners(double count);

  @NativeMethodMarker
  @ReactMethod
  public abstract void buildNodeVpnConfig(ReadableMap params, Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void startWithConfig(ReadableMap config, Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void updateWithConfig(ReadableMap params, Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void addSessionBypassTargetsFromInputs(ReadableArray inputs, Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void addSessionBypassTargets(ReadableArray v4, ReadableArray v6, Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void startTrafficMonitor(double periodMs, Promise promise);
}
