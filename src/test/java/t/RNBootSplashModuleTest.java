/*
 * Starts the app and calls the splash module as the JS app would: the splash shown at start counts
 * as visible, and hide with true resolves true. That hide leaves the controller not showing and
 * the status HIDDEN, and isVisible then answers false.
 */
package t;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class RNBootSplashModuleTest {
    @Test
    public void theJsAppHidesTheSplashOnce() throws Exception {
        AppHost.start(false);
        assertEquals(true, AppHost.call("RNBootSplashModule", "isVisible", "[]").getValue());
        assertEquals(true, AppHost.call("RNBootSplashModule", "hide", "[true]").getValue());
        assertFalse(BootSplashState.controller.isShowing());
        assertEquals(SplashStatus.HIDDEN, BootSplashState.splashStatus);
        assertEquals(false, AppHost.call("RNBootSplashModule", "isVisible", "[]").getValue());
        // With no splash shown, hide answers at once.
        assertEquals(true, AppHost.call("RNBootSplashModule", "hide", "[false]").getValue());
        // The splash state is the process's: show it again for the tests that follow.
        new SplashInitTask(10).run();
    }
}
