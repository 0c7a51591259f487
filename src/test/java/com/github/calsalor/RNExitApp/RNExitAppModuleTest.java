/*
 * Checks that exitApp finishes the activity returned by start and kills the process. Both effects
 * are seen through Robolectric: isFinishing on the activity, and ShadowProcess recording a kill of
 * this pid instead of the JVM actually ending.
 */
package com.github.calsalor.RNExitApp;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class RNExitAppModuleTest {
    @Test
    public void closesTheTaskAndEndsTheProcess() throws Exception {
        Activity activity = AppHost.start(false);
        AppHost.call("RNExitAppModule", "exitApp", "[]");
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
