/*
 * Starts the app and checks that VersionInfoModule reads the app name, version name and version
 * code from the manifest. The code comes back as the string "1", not a number.
 */
package com.melrebex.sdk.bridge;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class VersionInfoModuleTest {
    @Test
    public void nameVersionAndCodeFromTheManifest() throws Exception {
        AppHost.start(false);
        assertEquals("Velrezo", AppHost.call("VersionInfoModule", "getAppName", "[]").getValue());
        assertEquals("1.0", AppHost.call("VersionInfoModule", "getVersionName", "[]").getValue());
        assertEquals("1", AppHost.call("VersionInfoModule", "getVersionCode", "[]").getValue());
    }
}
