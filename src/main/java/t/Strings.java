/*
 * Two string helpers.
 */
package t;

public final class Strings {
    private Strings() {
    }

    public static boolean isBlank(String text) {
        // Tests each char. A string with no chars matches, so it counts as blank.
        return text.chars().allMatch(Character::isWhitespace);
    }

    public static String removeSuffix(String text, String suffix) {
        return text.endsWith(suffix) ? text.substring(0, text.length() - suffix.length()) : text;
    }
}
