/*
 * Walks depth-first from walker.start using a stack. A directory's children are listed only when
 * the directory itself is returned.
 */
package t;

import java.io.File;
import java.nio.file.AccessDeniedException;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** The files of a walk, each directory before its contents. */
public final class FileWalkIterator implements Iterator<File> {
    private final FileWalker walker;
    private final ArrayDeque<File> pending = new ArrayDeque<>();

    public FileWalkIterator(FileWalker walker) {
        this.walker = walker;
        pending.push(walker.start);
    }

    @Override
    public boolean hasNext() {
        return !pending.isEmpty();
    }

    @Override
    public File next() {
        if (pending.isEmpty()) {
            throw new NoSuchElementException();
        }
        File file = pending.pop();
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) {
                // An unlistable directory goes to walker.onFail, and the walk goes on without its
                // children unless that handler throws.
                walker.onFail.onError(file, new AccessDeniedException(file.getPath(), null, "Cannot list files in a directory"));
            } else {
                // Pushed in reverse so they pop in listFiles order.
                for (int i = children.length - 1; i >= 0; i--) {
                    pending.push(children[i]);
                }
            }
        }
        return file;
    }
}
