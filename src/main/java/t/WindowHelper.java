/*
 * Applies only to the window passed in, so each new window needs its own call.
 */
package t;

import android.view.Window;

public final class WindowHelper {
    private WindowHelper() {
    }

    /** API 29+: the system bars get no contrast scrim, so the splash and the app draw under them. */
    public static void setupWindow(Window window) {
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(false);
    }
}
