/*
 * Static file helpers: a relative path through Path.relativize, a single-file copy that creates
 * parent directories, and a depth-first delete.
 */
package t;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Kotlin's File extensions: toRelativeString, copyTo and deleteRecursively. */
public final class FileUtils {
    private FileUtils() {
    }

    public static String relativePath(File file, File base) {
        // Example: file /a/b/c.txt against base /a gives b/c.txt.
        return base.toPath().relativize(file.toPath()).toString();
    }

    /** Its callers declare no IOException (Kotlin's don't), so a failure comes unchecked. */
    public static File copyFile(File source, File target, boolean overwrite) {
        try {
            // Without overwrite, an existing target fails before anything is copied; with it,
            // REPLACE_EXISTING lets the copy replace the file.
            if (target.exists() && !overwrite) {
                throw new FileAlreadyExistsException(target.getPath());
            }
            File parent = target.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return target;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static boolean deleteRecursively(File file) {
        boolean deleted = true;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children are deleted first so a directory is empty by its turn, and one failure
                // does not stop the rest.
                deleted &= deleteRecursively(child);
            }
        }
        // A file that is already gone counts as deleted.
        return (file.delete() || !file.exists()) && deleted;
    }
}
