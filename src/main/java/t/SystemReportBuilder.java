/*
 * Gathers the app's package facts, the OS build, the CPU count and the JVM heap figures into one
 * JSON object and returns it as text, ready to attach to diagnostics.
 */
package t;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The app, device and memory facts that go with diagnostics, as JSON. */
public final class SystemReportBuilder {
    private SystemReportBuilder() {
    }

    public static String build(Context context) throws PackageManager.NameNotFoundException {
        // Flags 0 asks for no extra package details; the lookup of the app's own package is what
        // can throw NameNotFoundException, which callers must handle.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        Runtime runtime = Runtime.getRuntime();
        try {
            // usedMemory is the heap currently claimed minus its free part: with 64 MiB claimed
            // and 24 MiB free it reports 40 MiB in bytes, while maxMemory is the ceiling the heap
            // may grow to.
            return new JSONObject()
                    .put("packageName", info.packageName)
                    .put("versionName", info.versionName)
                    .put("versionCode", info.getLongVersionCode())
                    .put("sdkInt", Build.VERSION.SDK_INT)
                    .put("release", Build.VERSION.RELEASE)
                    .put("manufacturer", Build.MANUFACTURER)
                    .put("model", Build.MODEL)
                    .put("abis", new JSONArray(Build.SUPPORTED_ABIS))
                    .put("processors", runtime.availableProcessors())
                    .put("maxMemory", runtime.maxMemory())
                    .put("usedMemory", runtime.totalMemory() - runtime.freeMemory())
                    .put("timestamp", System.currentTimeMillis())
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
