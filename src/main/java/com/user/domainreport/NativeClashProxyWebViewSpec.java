/*
 * An abstract React Native module spec, registered under "ClashProxyWebViewAndroid", declares the
 * open, command and close methods that JavaScript calls and that a subclass must implement.
 * emitOnNativeEvent sends event JSON back to JavaScript as "onNativeEvent".
 */
package com.user.domainreport;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import t.ConstantsExport;

public abstract class NativeClashProxyWebViewSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ClashProxyWebViewAndroid";

  public NativeClashProxyWebViewSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  @ConstantsExport
  public abstract void open(String requestJson, Promise promise);

  @ReactMethod
  @ConstantsExport
  public abstract void command(String sessionId, String commandId, String action);

  @ReactMethod
  @ConstantsExport
  public abstract void close(String sessionId);

  /**
   * Relies on the inherited mEventEmitterCallback being set before any event is emitted.
   */
  public final void emitOnNativeEvent(String eventJson) {
    mEventEmitterCallback.invoke("onNativeEvent", eventJson);
  }
}
