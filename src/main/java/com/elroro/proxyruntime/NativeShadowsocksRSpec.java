/*
 * Declares the abstract React Native module surface that a concrete subclass must implement:
 * starting, updating and stopping with configuration maps, preparing, querying status, traffic
 * statistics and monitoring, event listener bookkeeping, and private DNS and connectivity checks.
 * Each abstract method is exposed to JavaScript, and all but the two listener methods report back
 * through a Promise instead of a return value.
 */
package com.elroro.proxyruntime;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeShadowsocksRSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * Computed once when the class initialises, so every subclass instance reports the same name
   * through getName.
   */
  public static final String NAME = if7a2f3cbe185_2.ibe78f30d8140(new byte[]{}, new byte[]{});

  public NativeShadowsocksRSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * The interval arrives as a double because JavaScript numbers cross the bridge as doubles; the
   * outcome is settled through the promise.
   */
  @ReactMethod
  @i7819b7279a57.ibe78f30d8140_2
  public abstract void startTrafficMonitor(double sampleIntervalMs, Promise promise);

  @ReactMethod
  @i7819b7279a57.ibe78f30d8140_2
  public abstract void status(Promise promise);

  @ReactMethod
  @i7819b7279a57.ibe78f30d8140_2
  public abstract void prepare(Promise promise);

  @ReactMethod
  @i7819b7279a57.ibe78f30d8140_2
  public abstract void getTrafficStats(Promise promise);

  @ReactMethod
  @i7819b7279a57.ibe78f30d8140_2
  public abstract void stopTrafficMonitor(Promise promise);

  /**
   * The two listener methods take no promise and return nothing, so the JavaScript side gets no
   * confirmation that they ran.
   */
  @ReactMethod
  @i7819b7279a57.ibe78f30d8140_2
  public abstract void addListener(String eventName);

  @ReactMethod
  @i7819b7279a57.ibe78f30d8140_2
  public abstract void removeListeners(double count);

  @ReactMethod
  @i7819b7279a57.ibe78f30d8140_2
  public abstract void getPrivateDnsStatus(Promise promise);

  @ReactMethod
  @i7819b7279a57.ibe78f30d8140_2
  public abstract void getConnectivityStatus(Promise promise);

  /**
   * Takes two separate maps, configuration and connection options, whereas update below takes only
   * a configuration map.
   */
  @ReactMethod
  @i7819b7279a57.ibe78f30d8140_2
  public abstract void start(ReadableMap config, ReadableMap connectOptions, Promise promise);

  @ReactMethod
  @i7819b7279a57.ibe78f30d8140_2
  public abstract void openPrivateDnsSettings(Promise promise);

  @ReactMethod
  @i7819b7279a57.ibe78f30d8140_2
  public abstract void update(ReadableMap config, Promise promise);

  @ReactMethod
  @i7819b7279a57.ibe78f30d8140_2
  public abstract void stop(Promise promise);
}
