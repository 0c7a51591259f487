/*
 * Supplies the flags object that the API 33 PackageManager overloads take in place of an int.
 */
package t;

import android.content.pm.PackageManager;

/** Package-info flags for the API 33 overloads. */
public final class PackageInfoFlagsCompat {
    private PackageInfoFlagsCompat() {
    }

    /** No optional fields, as the int form's 0. */
    public static PackageManager.PackageInfoFlags defaultFlags() {
        return PackageManager.PackageInfoFlags.of(0);
    }
}
