/*
 * Writes the message to Android's error log under one fixed tag and throws nothing.
 */
package t;

/** Logs an error; its callers go on (with null, as their comments say). */
public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static void report(String message) {
        android.util.Log.e("ErrorReporter", message);
    }
}
