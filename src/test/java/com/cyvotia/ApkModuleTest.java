/*
 * Tests the APK module against the running app and against a copied APK file in the files
 * directory. It covers info about the app itself and about an archive, package lookups, and
 * install permission. It also checks the installer intent and the error codes for missing or
 * unreadable files. Each test starts the host and makes its own copy of the file first.
 */
package com.cyvotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ApkModuleTest {
    private Application app;
    private File apk;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppHost.start(false);
        // The test APK: the resource APK the build links.
        apk = new File(app.getFilesDir(), "test.apk");
        // Files.copy throws if test.apk already exists, so this step needs a files directory
        // without that file.
        Files.copy(new File("target/res.apk").toPath(), apk.toPath());
    }

    private ReactInstanceManager.Call call(String method, String args) throws Exception {
        return AppHost.call("ApkModule", method, args);
    }

    @Test
    public void answersForThisAppAndForAnApkFile() throws Exception {
        // The current app reports its own package, which is also the package inside the copied
        // archive.
        assertEquals("com.velrezo", ((ReadableMap) call("getCurrentApkInfo", "[]").getValue()).getString("packageName"));
        ReadableMap archive = (ReadableMap) call("getApkArchiveInfo", "[\"" + apk + "\"]").getValue();
        assertEquals("com.velrezo", archive.getString("packageName"));
        assertEquals("Velrezo", archive.getString("appName"));
        // A path that does not exist gives E_INVALID_APK here, while installApk gives
        // E_FILE_NOT_FOUND for the same path.
        assertEquals("E_INVALID_APK", call("getApkArchiveInfo", "[\"/nonexistent.apk\"]").getCode());

        assertEquals(true, call("isPackageInstalled", "[\"com.velrezo\"]").getValue());
        assertEquals(false, call("isPackageInstalled", "[\"no.such.app\"]").getValue());
        // An empty options map still lists the app itself first.
        ReadableArray apps = (ReadableArray) call("listInstalledApps", "[{}]").getValue();
        assertEquals("com.velrezo", apps.getMap(0).getString("packageName"));
    }

    @Test
    public void installHandsTheApkToTheInstaller() throws Exception {
        // Before install permission is allowed, installApk is rejected with E_PERMISSION_DENIED.
        assertEquals("E_PERMISSION_DENIED", call("installApk", "[\"" + apk + "\", {}]").getCode());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, call("canRequestPackageInstalls", "[]").getValue());
        assertEquals(true, call("installApk", "[\"" + apk + "\", {}]").getValue());
        Intent installer = shadowOf(app).getNextStartedActivity();
        // The file is offered through the com.velrezo.apkprovider content authority under its
        // files path and keeps its name.
        assertEquals("content://com.velrezo.apkprovider/files/test.apk", installer.getData().toString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // With permission allowed, a missing file is reported as E_FILE_NOT_FOUND.
        assertEquals("E_FILE_NOT_FOUND", call("installApk", "[\"/nonexistent.apk\", {}]").getCode());
    }
}
