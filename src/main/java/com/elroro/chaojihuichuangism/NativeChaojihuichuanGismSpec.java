/*
 * Declares the React Native module contract that a concrete subclass implements. Each method
 * reports its outcome through a Promise instead of a return value, and JavaScript finds the module
 * by the name getName returns.
 */
package com.elroro.chaojihuichuangism;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import annotations.NativeMethodMarker;

public abstract class NativeChaojihuichuanGismSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * Registration name returned by getName; changing it changes the name JavaScript must use to
   * look the module up.
   */
  public static final String NAME = "ChaojihuichuanGism";

  public NativeChaojihuichuanGismSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * Every method returns void, so an implementation must resolve or reject the promise on each
   * path, or the JavaScript caller's await never settles.
   */
  @ReactMethod
  @NativeMethodMarker
  public abstract void init(String appId, String appKey, String channel, Promise promise);

  @ReactMethod
  @NativeMethodMarker
  public abstract void getOaid(Promise promise);

  @ReactMethod
  @NativeMethodMarker
  public abstract void onLaunchApp(Promise promise);

  @ReactMethod
  @NativeMethodMarker
  public abstract void onExitApp(Promise promise);

  @ReactMethod
  @NativeMethodMarker
  public abstract void onRegisterEvent(boolean success, String registerMethod, Promise promise);

  /**
   * Amounts and quantity are double because the bridge carries JavaScript numbers as double; an
   * implementation that needs an integer quantity must convert it itself.
   */
  @ReactMethod
  @NativeMethodMarker
  public abstract void onPayEvent(boolean success, double orderAmount, String orderCurrency, String orderId, double productAmount, double productQuantity, String productId, String productName, Promise promise);

  @ReactMethod
  @NativeMethodMarker
  public abstract void onRoleEvent(Promise promise);

  @ReactMethod
  @NativeMethodMarker
  public abstract void onUpgradeEvent(double level, Promise promise);

  @ReactMethod
  @NativeMethodMarker
  public abstract void onCustomEvent(String eventName, String eventParams, Promise promise);

  @ReactMethod
  @NativeMethodMarker
  public abstract void setDebug(boolean debug, Promise promise);

  @ReactMethod
  @NativeMethodMarker
  public abstract void isInitialized(Promise promise);

  @Override
  public String getName() {
    return NAME;
  }
}
