/*
 * Declares the runtime module's JavaScript-facing methods as abstract methods that the bridge
 * exposes, for a concrete module to fill in. Most answer through a Promise, so results and errors
 * reach JS asynchronously. addListener, removeListeners and aclUpdaterCancel return nothing to JS.
 * The methods cover a plain runtime, the VPN and its permission, status and traffic queries,
 * runtimes picked by a runtimeId string, session bypass targets and ACL files.
 */
package com.api.log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import org.json.JSONException;

/**
 * React Native module spec of the network runtime. Subclasses implement each method for the JavaScript side.
 */
public abstract class NativeClashRsSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * The class defines no getName, so each subclass must supply the module name that JS looks up.
   */
  public NativeClashRsSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public abstract void addListener(String eventName);

  /**
   * count is a double because JS numbers arrive as doubles.
   */
  @ReactMethod
  public abstract void removeListeners(double count);

  @ReactMethod
  public abstract void start(String configContent, Promise promise);

  @ReactMethod
  public abstract void reload(String configContent, Promise promise);

  @ReactMethod
  public abstract void stop(Promise promise);

  @ReactMethod
  public abstract void validateConfig(String configContent, Promise promise);

  @ReactMethod
  public abstract void isRunning(Promise promise);

  @ReactMethod
  public abstract void startVpn(String configContent, String primary, String tertiary, boolean isLocal, Promise promise);

  @ReactMethod
  public abstract void reloadVpn(String configContent, String primary, String tertiary, boolean isLocal, Promise promise);

  @ReactMethod
  public abstract void installService(Promise promise);

  /**
   * prepare and getPrivateDnsStatus may throw JSONException out of the call rather than rejecting
   * the promise.
   */
  @ReactMethod
  public abstract void prepare(Promise promise) throws JSONException;

  @ReactMethod
  public abstract void requestBatteryOptimizationExemption(Promise promise);

  @ReactMethod
  public abstract void openPrivateDnsSettings(Promise promise);

  @ReactMethod
  public abstract void getPrivateDnsStatus(Promise promise) throws JSONException;

  @ReactMethod
  public abstract void getStatus(Promise promise);

  @ReactMethod
  public abstract void getLastError(Promise promise);

  @ReactMethod
  public abstract void getTrafficStats(Promise promise);

  @ReactMethod
  public abstract void drainUserTraffic(Promise promise);

  @ReactMethod
  public abstract void getConnectivityStatus(Promise promise);

  @ReactMethod
  public abstract void startRuntime(String configContent, Promise promise);

  @ReactMethod
  public abstract void stopRuntime(String runtimeId, Promise promise);

  @ReactMethod
  public abstract void reloadRuntime(String runtimeId, String configContent, Promise promise);

  @ReactMethod
  public abstract void isRuntimeRunning(String runtimeId, Promise promise);

  @ReactMethod
  public abstract void getSessionBypassTargets(Promise promise);

  @ReactMethod
  public abstract void addSessionBypassTargets(ReadableArray targets, Promise promise);

  @ReactMethod
  public abstract void clearSessionBypassTargets(Promise promise);

  @ReactMethod
  public abstract void sanitizeAclFile(String mode, String fileName, Promise promise);

  @ReactMethod
  public abstract void aclUpdaterCommand(String requestId, String commandJson, Promise promise);

  /**
   * Has no promise, so JS gets no confirmation that the cancel was handled.
   */
  @ReactMethod
  public abstract void aclUpdaterCancel(String requestId);

  @ReactMethod
  public abstract void compileVpnConfiguration(String requestJson, Promise promise);
}
