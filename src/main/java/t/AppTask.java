/*
 * Dispatches small jobs by an integer kind, each casting target to the type its kind expects. A
 * wrong target type fails with ClassCastException and an unknown kind with
 * IllegalArgumentException, both only when run. The data-dir check counts Android data roots in
 * the canonical path; the other kinds call into the proxy page module, its service and the
 * ZenreMex bridge.
 */
package t;

import android.os.Process;
import android.util.Log;

import com.teltevan.bar.bridge.ZenreMexPlatformBridge;
import com.user.domainreport.ClashProxyWebViewModule;
import com.user.domainreport.ClashProxyWebViewService;

import java.io.File;
import java.io.IOException;

/**
 * The app's tasks, chosen by kind.
 * 7: the APK path check. An app cloner or virtual container keeps the app's data under its own
 * (…/data/user/0/cloner/…/data/user/0/app): a data dir path holding a second data root ends the process.
 * 15: the proxy page module's teardown (target: the module), on the main thread.
 * 16: the proxy page service's check, a while after a state update, that its page opened (target: the service).
 * 29: ZenreMex's capture of an app state (target: the AppState), on its resource worker.
 */
public final class AppTask implements Runnable {
    private final int kind;
    private final Object target;

    public AppTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 7:
                if (!isOwnDataDir((File) target)) {
                    Log.w("ApkPathChecker", "Data directory is redirected");
                    Process.killProcess(Process.myPid());
                }
                break;
            case 15:
                ClashProxyWebViewModule.runInvalidate((ClashProxyWebViewModule) target);
                break;
            case 16:
                ClashProxyWebViewService service = (ClashProxyWebViewService) target;
                // Reports only when a proxy state exists and no live activity is held: either no
                // reference was kept or its activity has been collected.
                if (service.proxyState != null && (service.activityRef == null || service.activityRef.get() == null)) {
                    service.reportUnavailable(service.proxyState, "Proxy page did not open");
                }
                break;
            case 29:
                ZenreMexPlatformBridge.captureEvent((AppState) target);
                break;
            default:
                throw new IllegalArgumentException("Unknown task kind " + kind);
        }
    }

    static boolean isOwnDataDir(File dataDir) {
        try {
            // The canonical form resolves symlinks and dot segments, and the trailing slash lets a
            // path ending exactly at a root, such as /data/user, still match "/data/user/".
            String path = dataDir.getCanonicalPath() + "/";
            // Example: /data/user/0/app/ holds one root and passes, while
            // /data/user/0/cloner/data/user/0/app/ holds two and fails. A path that cannot be
            // resolved also counts as redirected.
            return dataRoots(path, "/data/user/") + dataRoots(path, "/data/data/") <= 1;
        } catch (IOException e) {
            return false;
        }
    }

    private static int dataRoots(String path, String root) {
        int count = 0;
        // Each search restarts one character past the last hit, so every occurrence is counted.
        for (int at = path.indexOf(root); at >= 0; at = path.indexOf(root, at + 1)) {
            count++;
        }
        return count;
    }
}
