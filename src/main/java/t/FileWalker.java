package t;

import java.io.File;

/** A walk over a file tree from its root, in the given order, reporting unreadable directories. */
public final class FileWalker {
    final File start;
    final TraversalOrder order;
    final CopyOptions onFail;

    public FileWalker(File start, TraversalOrder order, CopyOptions onFail) {
        this.start = start;
        this.order = order;
        this.onFail = onFail;
    }
}
