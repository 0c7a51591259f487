/*
 * A single static forwarder for warnings to the platform log.
 */
package t;

/** A warning under a tag, to Android's log. */
public final class Logger {
    private Logger() {
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }
}
