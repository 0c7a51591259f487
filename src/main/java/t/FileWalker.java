/*
 * Holds a tree walk's settings as package-visible fields: the root it starts from, the order it
 * visits in, and the handler told of failures.
 */
package t;

import java.io.File;

/** A walk over a file tree from its root, in the given order, reporting unreadable directories. */
public final class FileWalker {
    final File start;
    final TraversalOrder order;
    final CopyErrorHandler onFail;

    public FileWalker(File start, TraversalOrder order, CopyErrorHandler onFail) {
        this.start = start;
        this.order = order;
        this.onFail = onFail;
    }
}
