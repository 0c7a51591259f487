/*
 * Static string helpers; take clamps to the string's length, so take(10, "abc") gives "abc".
 */
package t;

/** Kotlin's String trim, take and startsWith. */
public final class TextUtils {
    private TextUtils() {
    }

    public static CharSequence trim(String value) {
        return value.trim();
    }

    public static String take(int count, String value) {
        return value.substring(0, Math.min(count, value.length()));
    }

    public static boolean startsWith(String value, String prefix, boolean ignoreCase) {
        // Compares only the first prefix.length() characters, so a prefix longer than the value
        // gives false and an empty prefix gives true.
        return value.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }
}
