// Stand-in for React Native (the registry does not serve react-android): runs work on the main thread.
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

public final class UiThreadUtil {
    private static Handler mainHandler;

    private UiThreadUtil() {
    }

    /**
     * This stub makes the handler again whenever the main looper changes, where React Native makes
     * it once.
     */
    private static synchronized Handler handler() {
        if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper()) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static boolean isOnUiThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static void assertOnUiThread() {
        if (!isOnUiThread()) {
            throw new IllegalStateException("Expected to run on UI thread!");
        }
    }

    public static void runOnUiThread(Runnable runnable) {
        handler().post(runnable);
    }

    public static void runOnUiThread(Runnable runnable, long delayInMs) {
        handler().postDelayed(runnable, delayInMs);
    }
}
