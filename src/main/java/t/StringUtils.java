/*
 * Blank check through String.isBlank, which tests code points with Character.isWhitespace.
 */
package t;

/** String checks, as Kotlin's. */
public final class StringUtils {
    private StringUtils() {
    }

    /** Empty or whitespace only. */
    public static boolean isBlank(String value) {
        return value.isBlank();
    }
}
