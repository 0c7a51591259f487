// Stand-in for the New Relic agent (not served by the registry): sends nothing, keeps what it is given in memory.
package com.newrelic.agent.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class NewRelic {
    private static volatile boolean started;
    private static volatile String sessionId;
    /** The agent's state as given: settings, session attributes, records (each with its "eventType"). */
    public static final Map<String, Object> settings = new LinkedHashMap<>();
    public static final Map<String, Object> attributes = new LinkedHashMap<>();
    public static final List<Map<String, Object>> records = new ArrayList<>();
    public static final Set<FeatureFlag> features = EnumSet.allOf(FeatureFlag.class);
    public static final Map<String, String> interactions = new LinkedHashMap<>();

    private final String token;
    private String version;

    private NewRelic(String token) {
        this.token = token;
    }

    public static NewRelic withApplicationToken(String token) {
        return new NewRelic(token);
    }

    public NewRelic withApplicationVersion(String version) {
        this.version = version;
        return this;
    }

    /**
     * The context is never used here, whereas the real agent needs it to read the app's
     * information and storage when it starts.
     */
    public synchronized void start(Context context) {
        settings.put("applicationToken", token);
        settings.put("applicationVersion", version);
        sessionId = UUID.randomUUID().toString();
        started = true;
    }

    public static void shutdown() {
        started = false;
    }

    public static boolean isStarted() {
        return started;
    }

    public static String currentSessionId() {
        return sessionId;
    }

    public static synchronized void enableFeature(FeatureFlag flag) {
        features.add(flag);
    }

    public static synchronized void disableFeature(FeatureFlag flag) {
        features.remove(flag);
    }

    private static synchronized void setting(String name, Object value) {
        settings.put(name, value);
    }

    /**
     * This stub always returns true, whereas the real agent checks the name and value and returns
     * false when it rejects them.
     */
    public static synchronized boolean setAttribute(String name, Object value) {
        attributes.put(name, value);
        return true;
    }

    public static synchronized boolean incrementAttribute(String name, double value) {
        Object current = attributes.get(name);
        attributes.put(name, (current instanceof Number ? ((Number) current).doubleValue() : 0) + value);
        return true;
    }

    public static synchronized boolean removeAttribute(String name) {
        return attributes.remove(name) != null;
    }

    public static synchronized boolean removeAllAttributes() {
        attributes.clear();
        return true;
    }

    public static boolean setUserId(String userId) {
        return setAttribute("userId", userId);
    }

    /** Keeps one record: its type and the values given with it. */
    private static synchronized boolean record(String eventType, Map<String, ?> values) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("eventType", eventType);
        if (values != null) {
            record.putAll(values);
        }
        records.add(record);
        return true;
    }

    public static boolean recordCustomEvent(String eventType, String eventName, Map<String, Object> attributes) {
        Map<String, Object> values = new LinkedHashMap<>(attributes);
        values.put("name", eventName);
        return record(eventType, values);
    }

    public static boolean recordHandledException(Exception exception, Map<String, Object> attributes) {
        Map<String, Object> values = new LinkedHashMap<>(attributes);
        // Only the exception's toString is kept, so the stack trace is lost, whereas the real
        // agent reports the exception with its stack trace.
        values.put("exception", exception.toString());
        return record("MobileHandledException", values);
    }

    public static synchronized String startInteraction(String actionName) {
        String id = UUID.randomUUID().toString();
        interactions.put(id, actionName);
        return id;
    }

    public static synchronized void endInteraction(String id) {
        interactions.remove(id);
    }

    public static void setMaxEventBufferTime(int seconds) {
        setting("maxEventBufferTime", seconds);
    }

    public static void setMaxEventPoolSize(int size) {
        setting("maxEventPoolSize", size);
    }

    public static void setMaxOfflineStorageSize(int megabytes) {
        setting("maxOfflineStorageSize", megabytes);
    }

    public static void addHTTPHeadersTrackingFor(List<String> headers) {
        setting("httpHeadersTracked", headers);
    }

    public static void setInteractionName(String name) {
        setting("interactionName", name);
    }

    public static void recordReplay() {
        setting("replayRecording", true);
    }

    public static void pauseReplay() {
        setting("replayRecording", false);
    }

    public static boolean recordBreadcrumb(String name, Map<String, Object> attributes) {
        Map<String, Object> values = new LinkedHashMap<>(attributes);
        values.put("name", name);
        return record("MobileBreadcrumb", values);
    }

    public static void logAttributes(Map<String, Object> attributes) {
        record("LogAttributes", attributes);
    }

    public static void recordMetric(String name, String category, int count, double totalValue, double exclusiveValue, String countUnit, String valueUnit) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("name", name);
        values.put("category", category);
        values.put("count", count);
        values.put("totalValue", totalValue);
        values.put("exclusiveValue", exclusiveValue);
        values.put("countUnit", countUnit);
        values.put("valueUnit", valueUnit);
        record("Metric", values);
    }

    public static void noticeHttpTransaction(String url, String method, int statusCode, long startTime, long endTime, long bytesSent, long bytesReceived, String responseBody) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("url", url);
        values.put("method", method);
        values.put("statusCode", statusCode);
        values.put("startTime", startTime);
        values.put("endTime", endTime);
        values.put("bytesSent", bytesSent);
        values.put("bytesReceived", bytesReceived);
        values.put("responseBody", responseBody);
        record("MobileRequest", values);
    }

    public static void noticeNetworkFailure(String url, String method, long startTime, long endTime, String failure) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("url", url);
        values.put("method", method);
        values.put("startTime", startTime);
        values.put("endTime", endTime);
        values.put("failure", failure);
        record("MobileRequestError", values);
    }

    public static void crashNow(String message) {
        throw new RuntimeException(message);
    }
}
