/*
 * Keeps at most one splash dialog. A null dialog field marks the splash as not shown, so repeated
 * show or hide calls do nothing extra.
 */
package t;

import android.app.Activity;
import android.app.Dialog;

/**
 * The boot splash: a dialog in the splash theme over the activity until it is hidden.
 */
public final class SplashScreenController {
    private final Activity activity;
    private final int themeResId;
    private final boolean fade;
    private Dialog dialog;

    public SplashScreenController(Activity activity, int themeResId, boolean fade) {
        this.activity = activity;
        this.themeResId = themeResId;
        this.fade = fade;
    }

    public void show() {
        // Skipped while the activity is finishing, so a late show creates nothing.
        if (dialog == null && !activity.isFinishing()) {
            dialog = new Dialog(activity, themeResId);
            // Not cancelable, so the back button cannot dismiss the splash; only hide does.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    public void hide() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
