package support;

/** Kotlin's error(): the message as an IllegalStateException. */
public final class ErrorLogger {
    private ErrorLogger() {
    }

    public static void report(String message) {
        throw new IllegalStateException(message);
    }
}
