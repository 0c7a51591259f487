/*
 * Checks that getDeviceModel returns the build model exactly as it was set, with its leading and
 * trailing spaces kept.
 */
package com.daldera;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class DeviceModelModuleTest {
    @Test
    public void theModelAsItIs() throws Exception {
        AppHost.start(false);
        ShadowBuild.setModel(" Model Y ");
        assertEquals(" Model Y ", AppHost.call("DeviceModelModule", "getDeviceModel", "[]").getValue());
    }
}
