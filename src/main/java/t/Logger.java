package t;

/** A warning with what it is about, to Android's log. */
public final class Logger {
    private Logger() {
    }

    public static void w(String message, String subject) {
        android.util.Log.w(message, subject);
    }
}
