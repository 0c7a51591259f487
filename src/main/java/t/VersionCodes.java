/*
 * Reads the full long version code through AndroidX's compat helper, which falls back to the int
 * versionCode on older releases.
 */
package t;

import android.content.pm.PackageInfo;

import androidx.core.content.pm.PackageInfoCompat;

/** The app's version code on every API level. */
public final class VersionCodes {
    private VersionCodes() {
    }

    public static long versionCodeOf(PackageInfo info) {
        return PackageInfoCompat.getLongVersionCode(info);
    }
}
