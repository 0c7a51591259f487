/*
 * Joins the parts with no separator and logs the result at error level, so "a" and "b" log "ab".
 */
package support;

import android.util.Log;

/** Logs an error built from its parts; its callers go on (with null). */
public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static void report(String... parts) {
        Log.e("ErrorReporter", String.join("", parts));
    }
}
