package com.cytalix.kit;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.module.annotations.ReactModule;
import com.newrelic.agent.android.FeatureFlag;
import com.newrelic.agent.android.NewRelic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The JS New Relic agent's native side: hands each call to the New Relic Android agent. */
@ReactModule(name = NativeNewRelicModuleSpec.NAME)
public class NewRelicModule extends NativeNewRelicModuleSpec {

  public NewRelicModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  private static void feature(FeatureFlag flag, boolean enabled) {
    if (enabled) {
      NewRelic.enableFeature(flag);
    } else {
      NewRelic.disableFeature(flag);
    }
  }

  private static Map<String, Object> toMap(ReadableMap map) {
    return map == null ? new HashMap<>() : map.toHashMap();
  }

  @Override
  public void startAgent(String appToken, String appName, String appVersion, ReadableMap agentConfiguration) {
    // The configuration's switches are the ones JS can also flip one by one.
    if (agentConfiguration != null) {
      for (ReadableMapKeySetIterator keys = agentConfiguration.keySetIterator(); keys.hasNextKey(); ) {
        String key = keys.nextKey();
        if (agentConfiguration.getType(key) != ReadableType.Boolean) {
          continue;
        }
        boolean enabled = agentConfiguration.getBoolean(key);
        switch (key) {
          case "analyticsEventEnabled": feature(FeatureFlag.AnalyticsEvents, enabled); break;
          case "httpResponseBodyCaptureEnabled": feature(FeatureFlag.HttpResponseBodyCapture, enabled); break;
          case "networkErrorRequestEnabled": feature(FeatureFlag.NetworkErrorRequests, enabled); break;
          case "networkRequestEnabled": feature(FeatureFlag.NetworkRequests, enabled); break;
          default: break;
        }
      }
    }
    NewRelic.withApplicationToken(appToken).withApplicationVersion(appVersion).start(getReactApplicationContext());
  }

  @Override
  public void shutdown() {
    NewRelic.shutdown();
  }

  @Override
  public void isAgentStarted(Promise promise) {
    promise.resolve(NewRelic.isStarted());
  }

  @Override
  public void setJSAppVersion(String appVersion) {
    NewRelic.setAttribute("JSBundleId", appVersion);
  }

  @Override
  public void crashNow(String message) {
    NewRelic.crashNow(message);
  }

  @Override
  public void analyticsEventEnabled(boolean enabled) {
    feature(FeatureFlag.AnalyticsEvents, enabled);
  }

  @Override
  public void httpResponseBodyCaptureEnabled(boolean enabled) {
    feature(FeatureFlag.HttpResponseBodyCapture, enabled);
  }

  @Override
  public void networkErrorRequestEnabled(boolean enabled) {
    feature(FeatureFlag.NetworkErrorRequests, enabled);
  }

  @Override
  public void networkRequestEnabled(boolean enabled) {
    feature(FeatureFlag.NetworkRequests, enabled);
  }

  @Override
  public void addHTTPHeadersTrackingFor(ReadableArray headers) {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < headers.size(); i++) {
      names.add(headers.getString(i));
    }
    NewRelic.addHTTPHeadersTrackingFor(names);
  }

  @Override
  public void setMaxEventBufferTime(double max) {
    NewRelic.setMaxEventBufferTime((int) max);
  }

  @Override
  public void setMaxEventPoolSize(double max) {
    NewRelic.setMaxEventPoolSize((int) max);
  }

  @Override
  public void setMaxOfflineStorageSize(double megabytes) {
    NewRelic.setMaxOfflineStorageSize((int) megabytes);
  }

  @Override
  public void setStringAttribute(String name, String value) {
    NewRelic.setAttribute(name, value);
  }

  @Override
  public void setNumberAttribute(String name, double value) {
    NewRelic.setAttribute(name, value);
  }

  @Override
  public void setBoolAttribute(String name, boolean value) {
    NewRelic.setAttribute(name, value);
  }

  @Override
  public void incrementAttribute(String name, double value) {
    NewRelic.incrementAttribute(name, value);
  }

  @Override
  public void removeAttribute(String name) {
    NewRelic.removeAttribute(name);
  }

  @Override
  public void removeAllAttributes() {
    NewRelic.removeAllAttributes();
  }

  @Override
  public void logAttributes(ReadableMap attributes) {
    NewRelic.logAttributes(toMap(attributes));
  }

  @Override
  public void setUserId(String userId) {
    NewRelic.setUserId(userId);
  }

  @Override
  public void recordCustomEvent(String eventType, String eventName, ReadableMap attributes) {
    NewRelic.recordCustomEvent(eventType, eventName, toMap(attributes));
  }

  @Override
  public void recordBreadcrumb(String name, ReadableMap eventAttributes) {
    NewRelic.recordBreadcrumb(name, toMap(eventAttributes));
  }

  @Override
  public void recordMetric(String name, String category, double value, String countUnit, String valueUnit) {
    NewRelic.recordMetric(name, category, 1, value, value, countUnit, valueUnit);
  }

  @Override
  public void recordHandledException(ReadableMap exception) {
    Map<String, Object> attributes = toMap(exception);
    NewRelic.recordHandledException(new Exception(String.valueOf(attributes.get("message"))), attributes);
  }

  @Override
  public void recordStack(String eventType, String name, String stack, boolean isJSError, String message) {
    // A JS error or rejection arrives as its name, message and stack text, kept as one event.
    Map<String, Object> attributes = new HashMap<>();
    attributes.put("message", message);
    attributes.put("errorStack", stack);
    attributes.put("isJSError", isJSError);
    NewRelic.recordCustomEvent(eventType, name, attributes);
  }

  @Override
  public void noticeHttpTransaction(String url, String method, double statusCode, double startTime, double endTime, double bytesSent, double bytesReceived, String responseBody) {
    NewRelic.noticeHttpTransaction(url, method, (int) statusCode, (long) startTime, (long) endTime, (long) bytesSent, (long) bytesReceived, responseBody);
  }

  @Override
  public void noticeNetworkFailure(String url, String method, double startTime, double endTime, String errorType) {
    NewRelic.noticeNetworkFailure(url, method, (long) startTime, (long) endTime, errorType);
  }

  @Override
  public void startInteraction(String actionName, Promise promise) {
    promise.resolve(NewRelic.startInteraction(actionName));
  }

  @Override
  public void endInteraction(String interactionId) {
    NewRelic.endInteraction(interactionId);
  }

  @Override
  public void setInteractionName(String name) {
    NewRelic.setInteractionName(name);
  }

  @Override
  public void currentSessionId(Promise promise) {
    promise.resolve(NewRelic.currentSessionId());
  }

  @Override
  public void recordReplay() {
    NewRelic.recordReplay();
  }

  @Override
  public void pauseReplay() {
    NewRelic.pauseReplay();
  }
}
