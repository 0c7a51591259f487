/*
 * FileFilter whose rule is picked by a kind fixed at construction; kinds 0 and 1 share one rule.
 */
package t;

import java.io.File;
import java.io.FileFilter;

/** ZenreMex's file filters, chosen by kind. 0, 1: crash reports; 2: log files. */
public final class ZenreMexFileFilter implements FileFilter {
    private final int kind;

    public ZenreMexFileFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean accept(File file) {
        switch (kind) {
            case 0:
            case 1:
                // Directories never pass; crash_42.json passes, while crash_42.json.tmp and
                // report.json do not.
                return file.isFile() && file.getName().startsWith("crash_") && file.getName().endsWith(".json");
            case 2:
                return file.isFile() && file.getName().endsWith(".log");
            default:
                throw new IllegalArgumentException("Unknown filter kind " + kind);
        }
    }
}
