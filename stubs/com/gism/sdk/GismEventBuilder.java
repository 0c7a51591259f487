// Stand-in for the Gism attribution SDK (not served here): builds events as a name and the values given.
package com.gism.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GismEventBuilder {
    private final GismEvent event;

    private GismEventBuilder(String name) {
        event = new GismEvent(name);
    }

    public static GismEventBuilder onRegisterEvent() {
        return new GismEventBuilder("register");
    }

    public static GismEventBuilder onPayEvent() {
        return new GismEventBuilder("pay");
    }

    public static GismEventBuilder onRoleEVent() {
        return new GismEventBuilder("role");
    }

    public static GismEventBuilder onUpgradeEvent() {
        return new GismEventBuilder("upgrade");
    }

    public static GismEventBuilder onCustomEvent() {
        return new GismEventBuilder("custom");
    }

    private GismEventBuilder put(String key, Object value) {
        event.values.put(key, value);
        return this;
    }

    public GismEventBuilder isRegisterSuccess(boolean success) { return put("isRegisterSuccess", success); }

    public GismEventBuilder registerType(String type) { return put("registerType", type); }

    public GismEventBuilder isPaySuccess(boolean success) { return put("isPaySuccess", success); }

    public GismEventBuilder payAmount(float amount) { return put("payAmount", amount); }

    public GismEventBuilder contentType(String type) { return put("contentType", type); }

    public GismEventBuilder contentName(String name) { return put("contentName", name); }

    public GismEventBuilder contentID(String id) { return put("contentID", id); }

    public GismEventBuilder contentNum(int num) { return put("contentNum", num); }

    public GismEventBuilder payChannelName(String name) { return put("payChannelName", name); }

    public GismEventBuilder moneyType(String type) { return put("moneyType", type); }

    public GismEventBuilder level(int level) { return put("level", level); }

    public GismEventBuilder action(String action) { return put("action", action); }

    public GismEventBuilder putKeyValue(String key, Object value) { return put(key, value); }

    public GismEvent build() {
        return event;
    }

    public static final class GismEvent {
        public final String name;
        public final Map<String, Object> values = new LinkedHashMap<>();

        GismEvent(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name + values;
        }
    }
}
