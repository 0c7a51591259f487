/*
 * Exercises AppUpdaterModule's install flow, its permission helpers and its store and package
 * queries. Each test starts the app and writes a small update.apk into the cache dir. installApk
 * either starts the package installer with a content URI, or, without install permission, rejects
 * and has the React activity open the unknown-sources settings for a result. When that result
 * comes back and the permission is now granted, the pending install resumes and the flow ends, so
 * the next install goes straight through.
 */
package com.monitor.nestedscrollview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.ReactInstanceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterModuleTest {
    private Application app;
    private Activity main;
    private File apk;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        main = AppHost.start(false);
        apk = new File(app.getCacheDir(), "update.apk");
        // Four bytes give an existing file but not a parsable package, which is why
        // getApkPackageInfo later answers null for it.
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
    }

    /**
     * The second argument is an empty options map.
     */
    private ReactInstanceManager.Call install(File file) throws Exception {
        return AppHost.call("AppUpdaterModule", "installApk", "[\"" + file.getAbsolutePath() + "\", {}]");
    }

    @Test
    public void installStartsTheInstallerWithAProviderUri() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(!install(apk).isRejected());
        Intent installer = shadowOf(app).getNextStartedActivity();
        // The installer must get a content URI under the com.velrezo authority rather than a file
        // path, with read permission granted on it.
        assertEquals("content://com.velrezo/cache/update.apk", installer.getData().toString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A path that does not exist rejects with a message ending in the file name.
        ReactInstanceManager.Call missing = install(new File(app.getCacheDir(), "none.apk"));
        assertTrue(missing.isRejected());
        assertTrue(missing.getMessage().endsWith("none.apk"));
    }

    @Test
    public void installWithoutPermissionAsksForItInstead() throws Exception {
        // No install permission is granted in this test, so the install rejects and a settings
        // screen is started for a result.
        assertTrue(install(apk).isRejected());
        // The React activity starts the (hidden) settings screen for a result.
        assertTrue(shadowOf(main).getNextStartedActivityForResult() != null);
    }

    @Test
    public void installResumesWhenTheSettingsScreenReturnsWithThePermission() throws Exception {
        // FileProvider keeps its roots in a static cache, here those of an earlier test's data dir.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        assertTrue(install(apk).isRejected());
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        // The settings screen is started with the module's request code, which is how the returned
        // result is matched to the pending install.
        assertEquals(AppUpdaterModule.REQUEST_CODE_INSTALL_APK, settings.requestCode);

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The permission is granted before RESULT_OK is delivered, so the resumed install passes
        // its check and starts the installer.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("content://com.velrezo/cache/update.apk", installer.getData().toString());
        // The flow is over: the next install starts at once.
        assertTrue(!install(apk).isRejected());
    }

    @Test
    public void installPermissionItsSettingsAndApkInfo() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // canRequestPackageInstalls reflects the package manager's answer at each call, so it
        // flips along with the shadow.
        assertEquals(false, AppHost.call("AppUpdaterModule", "canRequestPackageInstalls", "[]").getValue());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, AppHost.call("AppUpdaterModule", "canRequestPackageInstalls", "[]").getValue());
        assertEquals(true, AppHost.call("AppUpdaterModule", "openUnknownSourcesSettings", "[]").getValue());
        assertTrue(shadowOf(app).getNextStartedActivity() != null);
        // target/res.apk parses to non-null package info, while the four-byte update.apk cannot be
        // parsed and yields null.
        assertTrue(AppHost.call("AppUpdaterModule", "getApkPackageInfo", "[\"target/res.apk\"]").getValue() != null);
        assertEquals(null, AppHost.call("AppUpdaterModule", "getApkPackageInfo", "[\"" + apk + "\"]").getValue());
    }

    @Test
    public void storePageAndPackageName() throws Exception {
        // openGooglePlayUpdate starts an activity whose data ends with the same package name that
        // getPackageName returns.
        assertEquals("com.velrezo", AppHost.call("AppUpdaterModule", "getPackageName", "[]").getValue());
        assertTrue(!AppHost.call("AppUpdaterModule", "openGooglePlayUpdate", "[]").isRejected());
        assertTrue(shadowOf(app).getNextStartedActivity().getData().toString().endsWith("com.velrezo"));
    }
}
