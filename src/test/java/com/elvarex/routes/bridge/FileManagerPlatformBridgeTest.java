/*
 * Checks how FileManagerPlatformBridge maps each directory kind to a path once the app has
 * started. AppConfig and AppLog map to subdirs of the canonical files dir, AppData to that dir
 * itself, and Temp to the canonical cache dir. Document maps to a directory that exists, and an
 * unknown kind such as Desktop gives null.
 */
package com.elvarex.routes.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class FileManagerPlatformBridgeTest {
    @Test
    public void eachKindHasItsDirAndAnUnknownOneIsRefused() throws Exception {
        AppHost.start(false);
        Application app = RuntimeEnvironment.getApplication();
        // The expected paths are canonical, so the bridge's answers must already be resolved
        // through any symlinks for the string comparisons to hold.
        File files = app.getFilesDir().getCanonicalFile();
        assertEquals(new File(files, "config").getPath(), FileManagerPlatformBridge.resolveBaseDir("AppConfig"));
        assertEquals(new File(files, "logs").getPath(), FileManagerPlatformBridge.resolveBaseDir("AppLog"));
        assertEquals(files.getPath(), FileManagerPlatformBridge.resolveBaseDir("AppData"));
        assertEquals(app.getCacheDir().getCanonicalPath(), FileManagerPlatformBridge.resolveBaseDir("Temp"));
        String documents = FileManagerPlatformBridge.resolveBaseDir("Document");
        assertTrue(new File(documents).isDirectory());
        assertNull(FileManagerPlatformBridge.resolveBaseDir("Desktop"));
    }
}
