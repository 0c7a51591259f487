/*
 * Ends the system splash with no exit animation.
 */
package t;

import android.app.Activity;
import android.window.SplashScreen;
import android.window.SplashScreenView;

/**
 * Removes the system splash at once, so that the boot splash takes its place.
 */
public final class SplashExitAnimationListener implements SplashScreen.OnExitAnimationListener {
    private final Activity activity;

    public SplashExitAnimationListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onSplashScreenExit(SplashScreenView view) {
        // Once a listener is set, the app must remove the view itself; otherwise it stays on
        // screen.
        view.remove();
    }
}
