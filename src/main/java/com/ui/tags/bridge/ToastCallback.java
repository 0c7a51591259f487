/*
 * Each shown toast gets its own callback holding the module and that toast. The hide handler
 * compares that toast by identity with the module's currentToast before clearing it.
 */
package com.ui.tags.bridge;

import android.widget.Toast;

/** Forgets the module's current toast once that toast has hidden. */
public final class ToastCallback extends Toast.Callback {
  private final RNToastModule module;
  private final Toast toast;

  public ToastCallback(RNToastModule module, Toast toast) {
    this.module = module;
    this.toast = toast;
  }

  @Override
  public void onToastHidden() {
    // Runs on the UI thread, where currentToast is kept; a newer toast stays.
    if (module.currentToast == toast) {
      module.currentToast = null;
    }
  }
}
