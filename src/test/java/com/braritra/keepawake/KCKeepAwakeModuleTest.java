/*
 * Checks, through bridge calls to KCKeepAwakeModule, that activate sets the activity window's
 * keep-screen-on flag and deactivate clears it again.
 */
package com.braritra.keepawake;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class KCKeepAwakeModuleTest {
    @Test
    public void keepsTheScreenOnUntilDeactivated() throws Exception {
        Activity activity = AppHost.start(false);
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        AppHost.call("KCKeepAwakeModule", "activate", "[]");
        // Masking keeps only the keep-screen-on bit, so other window flags cannot change the
        // comparison.
        assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);
        AppHost.call("KCKeepAwakeModule", "deactivate", "[]");
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
    }
}
