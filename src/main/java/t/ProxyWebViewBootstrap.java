/*
 * Runs once per process, before any WebView exists, and does nothing in the main process.
 */
package t;

import android.app.Application;
import android.os.Build;
import android.webkit.WebView;

/**
 * Run at process start by ClashProxyWebViewInitializer. The proxy page runs in its own process, and a process other
 * than the app's main one must give its WebViews a data directory of their own before it creates any.
 */
public final class ProxyWebViewBootstrap {
    private ProxyWebViewBootstrap() {
    }

    public static void install(Application application) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String process = Application.getProcessName();
            if (process != null && !process.equals(application.getPackageName())) {
                // Example: a process named "pkg:proxy" gets the suffix "proxy". With no colon,
                // lastIndexOf returns -1 and the whole name is used.
                WebView.setDataDirectorySuffix(process.substring(process.lastIndexOf(':') + 1));
            }
        }
    }
}
