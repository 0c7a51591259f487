/*
 * Logs boot messages at warning level under the caller's tag.
 */
package t;

import android.util.Log;

public final class BootLogger {
    private BootLogger() {
    }

    public static void log(String tag, String msg) {
        Log.w(tag, msg);
    }
}
