/*
 * Declares the React Native module contract for two asynchronous lookups that each take an output
 * directory from JavaScript and settle a Promise. Concrete subclasses supply the bodies, and
 * getName reports the decoded NAME constant under which the module is registered.
 */
package com.galdalio.data;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import annotations.NativeMethodMarker;

import strings.StringDecoder;

public abstract class NativeGeoDataSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = StringDecoder.decode(new byte[]{}, new byte[]{});

  public NativeGeoDataSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @NativeMethodMarker
  @ReactMethod
  public abstract void getGeoipDbPath(String outDirectory, Promise promise);

  @NativeMethodMarker
  @ReactMethod
  public abstract void getGeositeDbPath(String outDirectory, Promise promise);

  @Override
  public String getName() {
    return NAME;
  }
}
