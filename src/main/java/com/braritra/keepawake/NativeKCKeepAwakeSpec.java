/*
 * Declares the JavaScript-facing contract of a module named ReactNativeKCKeepAwake: a subclass
 * supplies activate and deactivate, both void and without a Promise, so JavaScript gets no result
 * or completion signal from either call.
 */
package com.braritra.keepawake;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import annotations.Keep;

public abstract class NativeKCKeepAwakeSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ReactNativeKCKeepAwake";

  public NativeKCKeepAwakeSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Keep
  @ReactMethod
  public abstract void activate();

  @Keep
  @ReactMethod
  public abstract void deactivate();
}
