/*
 * One immutable empty string set shared by all callers.
 */
package t;

import java.util.Collections;
import java.util.Set;

public final class EmptySets {
    public static final Set<String> EMPTY = Collections.emptySet();

    private EmptySets() {
    }
}
