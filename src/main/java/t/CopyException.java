/*
 * Unchecked, so it can leave the walk's callbacks; its message is the failing file's path.
 */
package t;

import java.io.File;

/** Ends a recursive copy whose error handler chose TERMINATE. */
public final class CopyException extends RuntimeException {
    public CopyException(File file) {
        super(file.getPath());
    }
}
