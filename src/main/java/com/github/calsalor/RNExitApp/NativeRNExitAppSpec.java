/*
 * Declares the RNExitApp module with one JavaScript method, exitApp. It takes no arguments and
 * returns nothing, so JavaScript cannot learn whether it ran, and the subclass decides how the app
 * exits.
 */
package com.github.calsalor.RNExitApp;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import annotations.Keep;

public abstract class NativeRNExitAppSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "RNExitApp";

  public NativeRNExitAppSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Keep
  @ReactMethod
  public abstract void exitApp();
}
