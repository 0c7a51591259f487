/*
 * Exits or restarts the app process when given a numeric action code, using a React context stored
 * by install. dispatchAction reports the outcome as a String: null for a handled action, otherwise
 * an error text. Both actions end on the UI thread by killing the current process. restart first
 * launches a fresh task of the app's launch activity, and falls back to a plain exit when the
 * package has no launch intent.
 */
package com.talnovo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UiThreadUtil;

import kotlin.jvm.internal.Intrinsics;

public final class ExitAppPlatformBridge {
    private static final int ACTION_EXIT = 1;
    private static final int ACTION_RESTART = 2;
    /**
     * Written by install and read once per dispatchAction; volatile so the context is visible
     * across threads.
     */
    private static volatile ReactApplicationContext reactContext;
    public static final ExitAppPlatformBridge INSTANCE = new ExitAppPlatformBridge();

    private ExitAppPlatformBridge() {
    }

    public static final String dispatchAction(int action) {
        ReactApplicationContext context = reactContext;
        if (context == null) {
            // Returned rather than thrown, so callers must treat any non-null result as a failure.
            return "React context is not ready";
        }
        try {
            if (action == ACTION_EXIT) {
                INSTANCE.exit(context);
                return null;
            }
            if (action == ACTION_RESTART) {
                INSTANCE.restart(context);
                return null;
            }
            // Any other code yields an error string, e.g. 3 gives "Unsupported action: 3".
            return "Unsupported action: " + action;
        } catch (Throwable throwable) {
            String message = throwable.getMessage();
            // A throwable with no message is reported through its toString, so this branch never
            // returns null.
            return message == null ? throwable.toString() : message;
        }
    }

    private final void exit(ReactApplicationContext context) {
        // Read before posting; with no current activity the process is still killed.
        Activity activity = context.getCurrentActivity();
        UiThreadUtil.runOnUiThread(() -> {
            if (activity != null) {
                activity.finishAndRemoveTask();
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        });
    }

    public static final void install(ReactApplicationContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        reactContext = context;
    }

    private final void restart(ReactApplicationContext context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component;
        Intent taskIntent;
        Intent restartIntent;
        // makeRestartActivityTask sets NEW_TASK and CLEAR_TASK for the launcher component; the
        // fallback adds the same flags, which starting an activity from a non-activity context
        // requires.
        if (launchIntent != null && (component = launchIntent.getComponent()) != null
                && (taskIntent = Intent.makeRestartActivityTask(component)) != null) {
            restartIntent = taskIntent;
        } else if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            restartIntent = launchIntent;
        } else {
            restartIntent = null;
        }
        // With no launch intent, restart becomes a plain exit.
        if (restartIntent == null) {
            exit(context);
            return;
        }
        UiThreadUtil.runOnUiThread(() -> {
            // The activity is started before the kill so the launch request reaches the system
            // while this process is still alive.
            context.startActivity(restartIntent);
            android.os.Process.killProcess(android.os.Process.myPid());
        });
    }
}
