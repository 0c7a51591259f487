/*
 * Checks ExitAppPlatformBridge.dispatchAction. Action 2 restarts the app from PrivacyGateActivity
 * in a cleared task and kills the current process. Any other code is refused with a message.
 */
package com.talnovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ExitAppPlatformBridgeTest {
    @Test
    public void restartsFromTheLauncherAndRefusesOtherActions() throws Exception {
        AppHost.start(false);
        // Cleared so that the next started activity read below is the restart and not the one
        // AppHost.start launched.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // A null return means the action was accepted. The restart itself is posted, so the looper
        // has to idle before the intent can be seen.
        assertNull(ExitAppPlatformBridge.dispatchAction(2));
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.elnonix.pro.app.PrivacyGateActivity", restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Unknown codes return "Unsupported action: " followed by the code, and start nothing.
        assertEquals("Unsupported action: 3", ExitAppPlatformBridge.dispatchAction(3));
    }
}
