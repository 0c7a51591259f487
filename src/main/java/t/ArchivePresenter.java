/*
 * Holds the text and callback for one archive dialog, and ArchivePresenterTask runs present on the
 * main thread. A missing or finishing activity settles the request at once with 3. Otherwise an
 * AlertDialog with one OK button is shown, and any dismissal (button, back or outside touch)
 * settles the request with 0.
 */
package t;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;

/** Shows an archive's text over the current activity; closing it settles the request. */
public final class ArchivePresenter {
    /**
     * A shared main-looper handler for posting present, since dialogs must be built on the UI
     * thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ReactApplicationContext context;
    private final String text;
    private final ArchiveCallback callback;

    public ArchivePresenter(ReactApplicationContext context, String text, ArchiveCallback callback) {
        this.context = context;
        this.text = text;
        this.callback = callback;
    }

    /** On the main thread. Without a live activity nothing can be shown: code 3. */
    void present() {
        Activity activity = context.getCurrentActivity();
        if (activity == null || activity.isFinishing()) {
            callback.invoke(3);
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> callback.invoke(0))
                .show();
    }
}
