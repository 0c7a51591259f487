/*
 * Treats null and zero-length text alike, so callers need no separate null check.
 */
package support;

public final class TextValidator {
    private TextValidator() {
    }

    public static boolean isEmptyText(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
