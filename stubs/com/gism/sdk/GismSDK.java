// Stand-in for the Gism attribution SDK (not served here): reports nothing anywhere, keeps what it is given.
package com.gism.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GismSDK {
    /** What the app gave the SDK, oldest first: "launch", "exit", "debug" or an event. */
    public static final List<Object> received = new CopyOnWriteArrayList<>();
    public static volatile GismConfig config;

    private GismSDK() {
    }

    public interface OaidCallback {
        void onOaid(String oaid);
    }

    public static void init(GismConfig config) {
        GismSDK.config = config;
    }

    public static void onLaunchApp() {
        received.add("launch");
    }

    public static void onExitApp() {
        received.add("exit");
    }

    public static void debug() {
        received.add("debug");
    }

    public static void onEvent(GismEventBuilder.GismEvent event) {
        received.add(event);
    }

    /** No device identifier service here, so there is no OAID. */
    public static void getOaid(OaidCallback callback) {
        callback.onOaid(null);
    }
}
