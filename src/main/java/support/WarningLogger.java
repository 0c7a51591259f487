package support;

/** Kotlin's require failure: the message as an IllegalArgumentException. */
public final class WarningLogger {
    private WarningLogger() {
    }

    public static void warn(String message) {
        throw new IllegalArgumentException(message);
    }
}
