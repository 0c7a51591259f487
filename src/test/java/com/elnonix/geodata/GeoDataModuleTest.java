/*
 * Checks that GeoDataModule's two path getters are dispatched to native code, and that starting
 * the app registers the platform bridge. Each call must fail with an UnsatisfiedLinkError message,
 * which shows the JS call reached the native load. The bridge's target directory must then equal
 * the app's no-backup files dir.
 */
package com.elnonix.geodata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactInstanceManager;
import com.ixtafen.geo.bridge.GeoDataPlatformBridge;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeoDataModuleTest {
    @Test
    public void geoDataCallsReachTheirNativeBridge() throws Exception {
        // The app must be started before the calls, since it registers the module and the bridge
        // checked at the end.
        AppHost.start(false);
        // The native library's name is hidden, so loading it fails, as the bridge reports.
        for (String method : new String[]{"getGeoipDbPath", "getGeositeDbPath"}) {
            ReactInstanceManager.Call call = AppHost.call("GeoDataModule", method, "[null]");
            assertTrue(call.getMessage(), call.getMessage().startsWith("java.lang.UnsatisfiedLinkError"));
        }
        // The package installed the platform bridge.
        assertEquals(RuntimeEnvironment.getApplication().getNoBackupFilesDir().getAbsolutePath(), GeoDataPlatformBridge.resolveTargetDir());
    }
}
