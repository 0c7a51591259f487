/*
 * Example: a three-element list gives 3, while a bare Iterable gives 10 whatever its length.
 */
package t;

import java.util.Collection;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    /** A collection's size, else 10, as room for a list built from the iterable. */
    public static int sizeOf(Iterable<?> iterable) {
        return iterable instanceof Collection ? ((Collection<?>) iterable).size() : 10;
    }
}
