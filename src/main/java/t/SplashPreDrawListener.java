/*
 * Blocks drawing of a view until the boot splash leaves INITIALIZING, then unregisters itself.
 */
package t;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Holds the first frames: kind 2 keeps the content from drawing while the splash initializes.
 */
public final class SplashPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    private final int kind;
    private final View view;

    public SplashPreDrawListener(int kind, View view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public boolean onPreDraw() {
        if (kind == 2 && BootSplashState.splashStatus == SplashStatus.INITIALIZING) {
            // Returning false cancels this frame; the listener stays registered and is asked again
            // on the next frame.
            return false;
        }
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
    }
}
