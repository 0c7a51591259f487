package t;

import java.util.Collections;
import java.util.List;

/** The shared immutable empty list, under each name its callers use. */
@SuppressWarnings("rawtypes")
public final class EmptyListHolder {
    public static final List EMPTY = Collections.emptyList();
    public static final List EMPTY_LIST = EMPTY;
    public static final List INSTANCE = EMPTY;
    public static final List emptyList = EMPTY;

    private EmptyListHolder() {
    }
}
