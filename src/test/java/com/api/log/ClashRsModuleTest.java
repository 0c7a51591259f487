/*
 * Robolectric tests that call ClashRsModule through AppHost with JSON-encoded argument arrays and
 * check resolved values or rejection codes for its runtime lifecycle, per-handle runtimes, TUN
 * starts through the VPN service, session bypass targets, ACL updates, config compiling,
 * permission preparing and settings calls. Each test starts the app fresh in @Before.
 */
package com.api.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager.Call;

import host.AppHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ClashRsModuleTest {
    /**
     * A minimal config with no tun section, so starting it runs the runtime without the VPN
     * service.
     */
    private static final String CONFIG = "mixed-port: 7890\nmode: rule\n";
    /**
     * Adds an enabled tun section, which makes start go through the VPN service.
     */
    private static final String TUN_CONFIG = CONFIG + "tun:\n  enable: true\n  stack: system\n";

    private Activity activity;

    @Before
    public void startApp() throws Exception {
        activity = AppHost.start(false);
    }

    private static Call call(String method, String args) throws Exception {
        return AppHost.call("ClashRsModule", method, args);
    }

    private static void assertRejected(String code, Call call) {
        // The call's own text is the failure message, so a wrong outcome shows what actually
        // happened.
        assertTrue(call.toString(), call.isRejected());
        assertEquals(call.toString(), code, call.getCode());
    }

    @Test
    public void validateConfigAcceptsAConfigAndRejectsAnEmptyOne() throws Exception {
        // Newlines are escaped as backslash-n so the config fits in a JSON string inside the
        // argument array.
        assertEquals(true, call("validateConfig", "[\"" + CONFIG.replace("\n", "\\n") + "\"]").getValue());
        assertRejected("INVALID_CONFIG", call("validateConfig", "[\"  \"]"));
    }

    @Test
    public void lifecycleRunsTheRuntimeAndNamesItsErrors() throws Exception {
        String config = "[\"" + CONFIG.replace("\n", "\\n") + "\"]";
        // The runtime cannot keep its files: UNKNOWN falls back to the operation's code.
        File blocker = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clash-rs");
        assertTrue(blocker.createNewFile());
        assertRejected("START_FAILED", call("start", config));
        // Deleting the blocking file lets the next start succeed.
        assertTrue(blocker.delete());

        assertEquals(true, call("start", config).getValue());
        assertEquals(true, call("isRunning", "[]").getValue());
        assertRejected("ALREADY_RUNNING", call("start", config));
        assertEquals(true, call("reload", config).getValue());
        assertRejected("INVALID_CONFIG", call("reload", "[\"\"]"));
        JSONObject status = new JSONObject((String) call("getStatus", "[]").getValue());
        assertEquals("running", status.getString("state"));
        // The plain config runs without the VPN service, so the status reports the runtime running
        // but android.running false.
        assertEquals(false, status.getJSONObject("android").getBoolean("running"));
        // No traffic has passed yet, so upload is 0.
        assertEquals(0, new JSONObject((String) call("getTrafficStats", "[]").getValue()).getLong("upload"));
        assertEquals("ready", new JSONObject((String) call("getConnectivityStatus", "[]").getValue()).getString("state"));

        assertEquals(true, call("stop", "[]").getValue());
        assertEquals(false, call("isRunning", "[]").getValue());
        assertRejected("NOT_RUNNING", call("stop", "[]"));
        // The last error is the not-running message from the stop just rejected.
        assertEquals("runtime is not running", call("getLastError", "[]").getValue());

        // Once the module is invalidated, lifecycle and ACL work still settle, as failures.
        AppHost.host().getModule("ClashRsModule").invalidate();
        Call late = call("start", config);
        assertRejected("START_FAILED", late);
        // The message names the unavailable runner, telling this rejection apart from the earlier
        // file failure.
        assertEquals("VPN lifecycle runner is unavailable", late.getMessage());
        assertRejected("ACL_UPDATE_FAILED", call("aclUpdaterCommand", "[\"r2\", \"{}\"]"));
    }

    @Test
    public void tunConfigStartsTheVpnServiceWhosePermissionAndErrorsItReports() throws Exception {
        String args = "[\"" + TUN_CONFIG.replace("\n", "\\n") + "\"]";
        // Before prepare is made to report the permission as held, this TUN start is rejected.
        assertRejected("START_FAILED", call("start", args));

        // A null prepare result is how VpnService.prepare says permission is already granted.
        ShadowVpnService.setPrepareResult(null);
        // Called through the host directly and left open, because this start settles only after
        // the service reports back.
        Call start = AppHost.host().call("ClashRsModule", "start", args);
        Application app = RuntimeEnvironment.getApplication();
        Intent started = null;
        // Polls up to 500 times at 10 ms, about 5 s, for the module's startService intent.
        for (int i = 0; i < 500 && started == null; i++) {
            Thread.sleep(10);
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(ClashRsVpnService.class.getName(), started.getComponent().getClassName());
        // Robolectric gives no TUN descriptor: the service reports that it cannot establish the interface.
        Robolectric.buildService(ClashRsVpnService.class, started).create().startCommand(0, 1);
        // Waits up to about 5 s for the service's report to settle the pending start.
        for (int i = 0; i < 500 && !start.isSettled(); i++) {
            Thread.sleep(10);
        }
        assertRejected("START_FAILED", start);
        assertTrue(start.getMessage(), start.getMessage().startsWith("VPN interface could not be established"));
    }

    @Test
    public void runtimeHandlesRunTheirOwnRuntimes() throws Exception {
        // startRuntime resolves a handle string that the other per-handle calls take as their
        // first argument.
        String handle = (String) call("startRuntime", "[\"" + CONFIG.replace("\n", "\\n") + "\"]").getValue();
        assertEquals(true, call("isRuntimeRunning", "[\"" + handle + "\"]").getValue());
        assertEquals(true, call("reloadRuntime", "[\"" + handle + "\", \"mode: global\"]").getValue());
        assertEquals(true, call("stopRuntime", "[\"" + handle + "\"]").getValue());
        assertEquals(false, call("isRuntimeRunning", "[\"" + handle + "\"]").getValue());
        // A stopped handle is NOT_RUNNING, while a handle of "0" is rejected as INVALID_ARGUMENT.
        assertRejected("NOT_RUNNING", call("stopRuntime", "[\"" + handle + "\"]"));
        assertRejected("INVALID_ARGUMENT", call("stopRuntime", "[\"0\"]"));
    }

    @Test
    public void sessionBypassTargetsAreAddedReadAndCleared() throws Exception {
        call("clearSessionBypassTargets", "[]");
        assertEquals(true, call("addSessionBypassTargets", "[[\"192.0.2.1\", \"example.com\"]]").getValue());
        // Adding only a target already present returns false, so the result tells whether the set
        // grew.
        assertEquals(false, call("addSessionBypassTargets", "[[\"example.com\"]]").getValue());
        JSONObject snapshot = new JSONObject((String) call("getSessionBypassTargets", "[]").getValue());
        // Targets come back in the order they were added, with the duplicate stored once.
        assertEquals("[\"192.0.2.1\",\"example.com\"]", snapshot.getJSONArray("targets").toString());
        assertEquals(true, call("clearSessionBypassTargets", "[]").getValue());
        // Clearing an already empty set returns false.
        assertEquals(false, call("clearSessionBypassTargets", "[]").getValue());
    }

    @Test
    public void aclUpdateCommandReportsItsProgress() throws Exception {
        // The update content holds a.com, a comment line, an indented b.com and a trailing
        // newline, 21 characters in all.
        Call call = call("aclUpdaterCommand", "[\"r1\", \"{\\\"action\\\":\\\"update\\\",\\\"content\\\":\\\"a.com\\\\n# note\\\\n b.com \\\\n\\\"}\"]");
        JSONObject result = new JSONObject((String) call.getValue());
        // The comment line is dropped, entries are trimmed and the trailing empty line is gone.
        assertEquals("a.com\nb.com", result.getString("content"));
        // The last event sent to JS is the progress event; element 2 is its name and element 3 its
        // map.
        Object[] last = call.getEvents().get(call.getEvents().size() - 1);
        assertEquals("ClashRsAclProgress", last[2]);
        JSONObject progress = new JSONObject(((com.facebook.react.bridge.ReadableMap) last[3]).toHashMap());
        assertEquals("r1", progress.getString("requestId"));
        // Downloaded and total both equal the content's 21 bytes: 6 for a.com with its newline, 7
        // for the comment line, 8 for the padded b.com line.
        assertEquals(21, progress.getInt("downloaded"));
        assertEquals(21, progress.getInt("total"));
    }

    @Test
    public void compileVpnConfigurationGivesATunConfig() throws Exception {
        Call call = call("compileVpnConfiguration", "[\"{\\\"config\\\":\\\"mode: rule\\\\ntun:\\\\n  enable: false\\\\n\\\"}\"]");
        // A tun section that was disabled comes back enabled with the system stack added.
        assertEquals("mode: rule\ntun:\n  enable: true\n  stack: system\n", call.getValue());
        // An object without a config field is rejected.
        assertRejected("INVALID_CONFIG", call("compileVpnConfiguration", "[\"{}\"]"));
    }

    @Test
    public void prepareAsksForPermissionOnceAndAnswersTheResult() throws Exception {
        // The first prepare stays pending while the permission request is open.
        Call first = call("prepare", "[]");
        // A second prepare during that wait is rejected as INVALID_ARGUMENT.
        assertRejected("INVALID_ARGUMENT", call("prepare", "[]"));
        // Delivers RESULT_OK for the open request, using the request code the module waits on.
        AppHost.host().onActivityResult(activity, 49573, Activity.RESULT_OK, null);
        // Idling the main looper runs the posted work that settles the first prepare.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject diag = new JSONObject((String) first.getValue());
        assertEquals("granted", diag.getString("permissionState"));
        assertEquals("optimized", diag.getString("batteryOptimizationState"));
    }

    @Test
    public void batteryAndPrivateDnsCallsAnswer() throws Exception {
        assertRejected("SERVICE_UNAVAILABLE", call("requestBatteryOptimizationExemption", "[]"));
        // Hostname mode makes the module report a conflict with Private DNS.
        android.provider.Settings.Global.putString(activity.getContentResolver(), "private_dns_mode", "hostname");
        JSONObject dns = new JSONObject((String) call("getPrivateDnsStatus", "[]").getValue());
        assertEquals(true, dns.getBoolean("conflicts"));
        assertEquals(true, call("openPrivateDnsSettings", "[]").getValue());
        // Opening the settings started an activity.
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }
}
