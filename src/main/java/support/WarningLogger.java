/*
 * Sends a message to Android's warning log under one fixed tag.
 */
package support;

import android.util.Log;

/** Logs a warning; its callers go on (with null). */
public final class WarningLogger {
    private WarningLogger() {
    }

    public static void warn(String message) {
        Log.w("WarningLogger", message);
    }
}
