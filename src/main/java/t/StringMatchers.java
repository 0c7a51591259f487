/*
 * Suffix check with optional case folding.
 */
package t;

/** Kotlin's String endsWith. */
public final class StringMatchers {
    private StringMatchers() {
    }

    public static boolean endsWith(String value, String suffix, boolean ignoreCase) {
        // A suffix longer than value makes the offset negative, and regionMatches then returns
        // false.
        return value.regionMatches(ignoreCase, value.length() - suffix.length(), suffix, 0, suffix.length());
    }
}
