/*
 * Checks the fallback order of getDeviceName: the global device_name setting with its spaces
 * trimmed comes first, then the build model, then the build device, and any blank source is
 * skipped.
 */
package com.brivelio;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class DeviceNameModuleTest {
    private static Object deviceName() throws Exception {
        return AppHost.call("DeviceNameModule", "getDeviceName", "[]").getValue();
    }

    @Test
    public void theSettingThenModelThenDevice() throws Exception {
        AppHost.start(false);
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), "device_name", "  Living Room Phone ");
        assertEquals("Living Room Phone", deviceName());
        // A setting of only a space counts as blank and must fall through to the model instead of
        // giving an empty name.
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), "device_name", " ");
        ShadowBuild.setModel("Model X");
        assertEquals("Model X", deviceName());
        // A model of only spaces is blank as well, so the device value is returned.
        ShadowBuild.setModel("  ");
        ShadowBuild.setDevice("devx");
        assertEquals("devx", deviceName());
    }
}
