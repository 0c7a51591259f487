package support;

/** Kotlin's error() with a message built from its parts. */
public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static void report(String... parts) {
        throw new IllegalStateException(String.join("", parts));
    }
}
