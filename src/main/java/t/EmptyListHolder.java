/*
 * Raw-typed so any caller can use it as a list of anything; adding to it throws.
 */
package t;

import java.util.Collections;
import java.util.List;

/** The shared immutable empty list. */
@SuppressWarnings("rawtypes")
public final class EmptyListHolder {
    public static final List EMPTY = Collections.emptyList();

    private EmptyListHolder() {
    }
}
