/*
 * Declares the module surface for a subclass to implement: the name the bridge registers, the
 * constants, and three show methods. Duration, gravity and offsets are doubles because JS numbers
 * reach the bridge as doubles.
 */
package com.ui.tags;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.util.Map;

/** Spec for the RNToast module: three ways to show a toast, and its constants. */
public abstract class NativeRNToastSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "RNToast";

  public NativeRNToastSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    // The bridge finds the module by this name, so it has to match the name JS asks for.
    return NAME;
  }

  /**
   * Subclasses build the constant map here, and getConstants only forwards it.
   */
  protected abstract Map<String, Object> getTypedExportedConstants();

  /** Final so constants always come from getTypedExportedConstants. */
  @Override
  public final Map<String, Object> getConstants() {
    return getTypedExportedConstants();
  }

  @ReactMethod
  public abstract void show(String message, double duration);

  @ReactMethod
  public abstract void showWithGravity(String message, double duration, double gravity);

  @ReactMethod
  public abstract void showWithGravityAndOffset(String message, double duration, double gravity, double xOffset, double yOffset);
}
