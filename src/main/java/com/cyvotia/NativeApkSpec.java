/*
 * Declares the methods a concrete Apk module must implement for JavaScript: package queries and
 * install actions that answer through a Promise, plus addListener and removeListeners, the hooks
 * React Native's NativeEventEmitter calls when JavaScript subscribes to or unsubscribes from
 * events. The class itself only fixes the module name and the signatures, and all behaviour lives
 * in a subclass.
 */
package com.cyvotia;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import annotations.Keep;

public abstract class NativeApkSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "Apk";

  public NativeApkSpec(ReactApplicationContext reactContext) {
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
  public abstract void canRequestPackageInstalls(Promise promise);

  @Keep
  @ReactMethod
  public abstract void getApkArchiveInfo(String filePath, Promise promise);

  @Keep
  @ReactMethod
  public abstract void getCurrentApkInfo(Promise promise);

  @Keep
  @ReactMethod
  public abstract void installApk(String filePath, ReadableMap options, Promise promise);

  @Keep
  @ReactMethod
  public abstract void isPackageInstalled(String packageName, Promise promise);

  @Keep
  @ReactMethod
  public abstract void listInstalledApps(ReadableMap options, Promise promise);

  @Keep
  @ReactMethod
  public abstract void openUnknownSourcesSettings(Promise promise);

  /**
   * count arrives as a double because JavaScript numbers cross the bridge as doubles.
   */
  @Keep
  @ReactMethod
  public abstract void removeListeners(double count);
}
