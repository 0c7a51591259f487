/*
 * Writes the message to logcat at error level under the tag ErrorLogger.
 */
package support;

import android.util.Log;

/** Logs an error; its callers go on (with null). */
public final class ErrorLogger {
    private ErrorLogger() {
    }

    public static void report(String message) {
        Log.e("ErrorLogger", message);
    }
}
