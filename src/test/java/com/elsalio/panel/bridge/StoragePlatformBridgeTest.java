/*
 * Checks the storage bridge's one-time move of an older storage dir into its base dir. Four dirs,
 * each with a manifest and a keys file, are created with rising modification times before the app
 * starts. getStorageBaseDir must then return files/IdentityStorage_V1 holding Profile_V2's
 * content, with Profile_V2 itself gone. storage_old, RCTAsyncLocalStorage_V1 and cache stay where
 * they are.
 */
package com.elsalio.panel.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class StoragePlatformBridgeTest {
    /**
     * Writes the dir's own name into manifest.json so moved content shows where it came from. The
     * timestamp is set last because writing files into the dir would change it.
     */
    private static File storageDir(File files, String name, long modified) throws Exception {
        File dir = new File(files, name);
        new File(dir, "keys").mkdirs();
        Files.write(new File(dir, "manifest.json").toPath(), name.getBytes());
        Files.write(new File(dir, "keys/a.bin").toPath(), new byte[]{1, 2});
        dir.setLastModified(modified);
        return dir;
    }

    @Test
    public void newestOlderStorageDirMovesIntoTheBaseDir() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File older = storageDir(files, "storage_old", 1_000_000L);
        File newer = storageDir(files, "Profile_V2", 2_000_000L);
        File async = storageDir(files, "RCTAsyncLocalStorage_V1", 3_000_000L);
        File other = storageDir(files, "cache", 4_000_000L);
        AppHost.start(false);

        String base = StoragePlatformBridge.getStorageBaseDir();
        assertEquals(new File(files, "IdentityStorage_V1").getAbsolutePath(), base);
        assertEquals("Profile_V2", new String(Files.readAllBytes(new File(base, "manifest.json").toPath())));
        // A length of two bytes confirms the nested keys file moved along with the manifest.
        assertEquals(2, new File(base, "keys/a.bin").length());
        assertFalse(newer.exists());
        assertTrue(older.exists() && async.exists() && other.exists());

        // With the base dir there, nothing more moves.
        assertEquals(base, StoragePlatformBridge.getStorageBaseDir());
        // storage_old still exists after the second call, so an existing base dir stops any
        // further move.
        assertTrue(older.exists());
    }
}
