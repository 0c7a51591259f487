/*
 * Two nulls are equal; otherwise first.equals(second) decides.
 */
package t;

import java.util.Objects;

/** Kotlin's null-safe ==. */
public final class Equality {
    private Equality() {
    }

    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
