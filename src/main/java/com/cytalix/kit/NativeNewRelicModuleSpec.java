/*
 * Declares the JavaScript-facing contract of a React Native native module. Every bridge method is
 * abstract, so a concrete subclass supplies the behaviour, while this class fixes only the module
 * name and the method signatures. Calls arrive asynchronously through @ReactMethod and return
 * void, so the queries for the session id, the agent state and a started interaction answer
 * through a Promise. Arguments use bridge types only: JavaScript numbers arrive as double, objects
 * as ReadableMap and arrays as ReadableArray.
 */
package com.cytalix.kit;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * The bridge base class keeps the ReactApplicationContext passed to the constructor, and the class
 * also marks itself as a TurboModule. A subclass must implement every abstract method below before
 * it can be instantiated.
 */
public abstract class NativeNewRelicModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * JavaScript looks the module up by this exact string through getName, so changing it breaks
   * every caller on that side.
   */
  public static final String NAME = "NRMModularAgent";

  public NativeNewRelicModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void addHTTPHeadersTrackingFor(ReadableArray headers);

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void analyticsEventEnabled(boolean enabled);

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void crashNow(String message);

  /**
   * The result exists only once the Promise is resolved or rejected. An implementation that never
   * settles it leaves the JavaScript caller waiting.
   */
  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void currentSessionId(Promise promise);

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void endInteraction(String interactionId);

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void httpResponseBodyCaptureEnabled(boolean enabled);

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void incrementAttribute(String name, double value);

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void isAgentStarted(Promise promise);

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void logAttributes(ReadableMap attributes);

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void networkErrorRequestEnabled(boolean enabled);

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void networkRequestEnabled(boolean enabled);

  /**
   * Status code, times and byte counts are doubles because the bridge carries every JavaScript
   * number as one. An implementation has to narrow them to integer or long values itself.
   */
  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void noticeHttpTransaction(String url, String method, double statusCode, double startTime, double endTime, double bytesSent, double bytesReceived, String responseBody);

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void noticeNetworkFailure(String url, String method, double startTime, double endTime, String errorType);

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void pauseReplay();

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void recordBreadcrumb(String name, ReadableMap eventAttributes);

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void recordCustomEvent(String eventType, String eventName, ReadableMap attributes);

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void recordHandledException(ReadableMap exception);

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void recordMetric(String name, String category, double value, String countUnit, String valueUnit);

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void recordReplay();

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void recordStack(String eventType, String name, String stack, boolean isJSError, String message);

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void removeAllAttributes();

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void removeAttribute(String name);

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void setBoolAttribute(String name, boolean value);

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void setInteractionName(String name);

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void setJSAppVersion(String appVersion);

  /**
   * This method, setMaxEventPoolSize and setMaxOfflineStorageSize receive raw doubles, so
   * fractional or negative input reaches the implementation, and any range check belongs there.
   */
  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void setMaxEventBufferTime(double max);

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void setMaxEventPoolSize(double max);

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void setMaxOfflineStorageSize(double megabytes);

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void setNumberAttribute(String name, double value);

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void setStringAttribute(String name, String value);

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void setUserId(String userId);

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void shutdown();

  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void startAgent(String appToken, String appName, String appVersion, ReadableMap agentConfiguration);

  /**
   * This pairs with endInteraction, which takes an interaction id as a string. Any id produced
   * here has to reach JavaScript through the Promise, because the method itself returns void.
   */
  @ReactMethod
  @t.GeneratedConstantsExport
  public abstract void startInteraction(String actionName, Promise promise);
}
