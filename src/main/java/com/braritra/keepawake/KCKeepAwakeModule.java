/*
 * Sets or clears the keep-screen-on flag on the current React activity's window when JS calls
 * activate or deactivate.
 */
package com.braritra.keepawake;

import android.app.Activity;
import android.view.WindowManager;

import com.facebook.react.bridge.ReactApplicationContext;

/** Keeps the screen on while the React activity shows, on JS's word. */
public final class KCKeepAwakeModule extends NativeKCKeepAwakeSpec {
  public KCKeepAwakeModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public void activate() {
    // With no current activity, the call does nothing, and an activity that appears later does not
    // get the flag.
    Activity activity = getCurrentActivity();
    if (activity != null) {
      // runOnUiThread runs the change at once when already on the UI thread and otherwise posts it
      // there.
      activity.runOnUiThread(() -> activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }
  }

  @Override
  public void deactivate() {
    Activity activity = getCurrentActivity();
    if (activity != null) {
      activity.runOnUiThread(() -> activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }
  }
}
