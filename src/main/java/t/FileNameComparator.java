/*
 * Orders files by kind. Kind 6 compares bare names by UTF-16 code unit, so case counts and parent
 * directories are ignored. Any other kind throws on the first comparison.
 */
package t;

import java.io.File;
import java.util.Comparator;

/** The app's file orders, chosen by kind. 6: by name. */
public final class FileNameComparator implements Comparator<File> {
    private final int kind;

    public FileNameComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(File first, File second) {
        switch (kind) {
            case 6:
                return first.getName().compareTo(second.getName());
            default:
                throw new IllegalArgumentException("Unknown order kind " + kind);
        }
    }
}
