/*
 * Tests BatterySettingsModule under Robolectric: battery info, battery and low-power monitoring
 * events, the battery optimization check, brightness clamping, keeping the screen on, and
 * rejection when no activity is attached. Each test starts the host, then calls the module by name
 * through AppHost. The broadcast helper stands in for system changes, and events are read from the
 * Call that started monitoring.
 */
package com.ralmero.powermg.j.k.m.n.pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.WindowManager;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.WritableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AppHost;

// The module's action, extra and event names are hidden strings, which decode to "" here.
@RunWith(RobolectricTestRunner.class)
public class BatterySettingsModuleTest {
    private static final String MODULE = "BatterySettingsModule";

    /**
     * Sends an intent whose action is the empty string, which matches what the module registers,
     * then idles the main looper so the receiver runs before the test counts events.
     */
    private static void broadcast() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(""));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void batteryInfoAndMonitoringEvents() throws Exception {
        AppHost.start(false);
        assertTrue(AppHost.call(MODULE, "getBatteryInfo", "[]").getValue() instanceof WritableMap);
        ReactInstanceManager.Call monitoring = AppHost.call(MODULE, "startBatteryMonitoring", "[]");
        broadcast();
        // One broadcast gives one event on the monitoring call, and its fourth element is the
        // battery map.
        assertEquals(1, monitoring.getEvents().size());
        assertTrue(monitoring.getEvents().get(0)[3] instanceof WritableMap);
        AppHost.call(MODULE, "stopBatteryMonitoring", "[]");
        broadcast();
        // After stopBatteryMonitoring, a further broadcast adds no event, so the count stays at 1.
        assertEquals(1, monitoring.getEvents().size());
    }

    @Test
    public void lowPowerModeAndItsEvents() throws Exception {
        AppHost.start(false);
        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        // Robolectric's PowerManager shadow reports power-save mode, which isLowPowerMode reads
        // and the low-power event carries as true.
        shadowOf(power).setIsPowerSaveMode(true);
        assertEquals(true, AppHost.call(MODULE, "isLowPowerMode", "[]").getValue());
        ReactInstanceManager.Call monitoring = AppHost.call(MODULE, "startLowPowerModeMonitoring", "[]");
        broadcast();
        assertEquals(true, monitoring.getEvents().get(0)[3]);
    }

    @Test
    public void batteryOptimizationIsOnUnlessIgnored() throws Exception {
        AppHost.start(false);
        // Battery optimization counts as enabled until the app's own package is marked as ignoring
        // it.
        assertEquals(true, AppHost.call(MODULE, "isBatteryOptimizationEnabled", "[]").getValue());
        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(RuntimeEnvironment.getApplication().getPackageName(), true);
        assertEquals(false, AppHost.call(MODULE, "isBatteryOptimizationEnabled", "[]").getValue());
    }

    @Test
    public void brightnessIsClampedAndWakeLockKeepsTheScreenOn() throws Exception {
        Activity activity = AppHost.start(false);
        // 1.7 is clamped to the window's top brightness of 1.0.
        AppHost.call(MODULE, "setBrightness", "[1.7]");
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        // -3 is clamped to 0.0, the lowest value.
        AppHost.call(MODULE, "setBrightness", "[-3]");
        assertEquals(0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        // The wake lock is the window flag FLAG_KEEP_SCREEN_ON, set on acquire and cleared on
        // release.
        AppHost.call(MODULE, "acquireWakeLock", "[]");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        AppHost.call(MODULE, "releaseWakeLock", "[]");
        assertFalse((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void screenJobsRejectWithoutAnActivity() throws Exception {
        AppHost.start(false);
        // onHostDestroy leaves the module with no current activity, so calls that need a window
        // reject.
        AppHost.host().onHostDestroy();
        assertTrue(AppHost.call(MODULE, "setBrightness", "[0.5]").isRejected());
        assertTrue(AppHost.call(MODULE, "acquireWakeLock", "[]").isRejected());
    }
}
