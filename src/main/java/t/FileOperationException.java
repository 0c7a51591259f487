/*
 * The message shows "src -> dst: reason" when other is set, else "src: reason"; both files stay
 * readable as fields.
 */
package t;

import java.io.File;
import java.io.IOException;

/** A file step that failed, with its source and its target. */
public final class FileOperationException extends IOException {
    public final File file;
    public final File other;

    public FileOperationException(File file, File other, String reason) {
        super(other == null ? file + ": " + reason : file + " -> " + other + ": " + reason);
        this.file = file;
        this.other = other;
    }
}
