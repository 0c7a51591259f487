/*
 * Starts the app and checks that the boot splash was set up with the expected theme and shown,
 * that the APK check began and that a React context exists. A second MainActivity then only logs a
 * warning that the splash initialization was ignored.
 */
package com.data.response.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import t.ApkCheckState;
import t.BootSplashState;
import t.SplashStatus;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void splashIsSetUpOnceAndTheModulesAreBuilt() throws Exception {
        AppHost.start(false);
        // The splash state must hold this exact theme resource id.
        assertEquals(2131886375, BootSplashState.themeResId);
        assertEquals(SplashStatus.VISIBLE, BootSplashState.splashStatus);
        assertTrue(BootSplashState.controller.isShowing());
        assertTrue(ApkCheckState.checkStarted.get());
        assertTrue(AppHost.host().getCurrentReactContext() != null);

        // Building a second activity must not set up the splash again; it leaves a ReactNative
        // warning instead.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowLog.getLogsForTag("ReactNative").stream().anyMatch(log -> log.type == Log.WARN
                && log.msg.startsWith("RNBootSplash: Ignored initialization")));
    }
}
