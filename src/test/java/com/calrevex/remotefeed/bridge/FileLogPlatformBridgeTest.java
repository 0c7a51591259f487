/*
 * Checks that resolveDefaultLogDir returns the canonical path of a logs folder under the app's
 * files directory, and that the folder exists as a directory afterward.
 */
package com.calrevex.remotefeed.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class FileLogPlatformBridgeTest {
    @Test
    public void defaultLogDirIsCreatedUnderFiles() throws Exception {
        AppHost.start(false);
        File logs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs");
        // The comparison uses the canonical form of the expected path.
        assertEquals(logs.getCanonicalPath(), FileLogPlatformBridge.resolveDefaultLogDir());
        assertTrue(logs.isDirectory());
    }
}
