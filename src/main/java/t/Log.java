/*
 * Thin static forwarders to android.util.Log, one per level in use, so call sites need not import
 * the platform class.
 */
package t;

/** The app's log calls, handed on to Android's log. */
public final class Log {
    private Log() {
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    /**
     * Passes the throwable on so the platform log prints its stack trace.
     */
    public static void w(String tag, String message, Throwable error) {
        android.util.Log.w(tag, message, error);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
