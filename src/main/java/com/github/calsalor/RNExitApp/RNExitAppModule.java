package com.github.calsalor.RNExitApp;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.talnovo.ExitAppPlatformBridge;

/** Closes the app's task and ends its process, through the exit bridge. */
public final class RNExitAppModule extends NativeRNExitAppSpec {
  private static final int ACTION_EXIT = 1;

  public RNExitAppModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public void exitApp() {
    String error = ExitAppPlatformBridge.dispatchAction(ACTION_EXIT);
    if (error != null) {
      Log.w(NAME, error);
    }
  }
}
