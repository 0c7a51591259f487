/*
 * Drives the ProxyEngineModule bridge under Robolectric, covering VPN consent, config building and
 * checking, stop and status replies, session bypass targets and status events. It also drives the
 * expiry check of ProxyEngineService. Most calls go through AppHost.call and read a ReadableMap
 * result. The consent call goes through AppHost.host().call and stays pending until an activity
 * result is delivered. The expiry test reaches the private expiryTime field and the checkExpiry
 * method by reflection.
 */
package com.ralmero.app.proxyruntime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.vpn.ProxyEngineService;

import com.facebook.react.ReactInstanceManager;

import host.AppHost;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProxyEngineModuleTest {
    /**
     * A minimal node with a server and a port. It is used both alone and inside an
     * options.endpoints array.
     */
    private static final String NODE = "{\"server\":\"127.0.0.1\",\"port\":8388}";

    private android.app.Activity main;

    @Before
    public void startApp() throws Exception {
        main = AppHost.start(false);
    }

    /**
     * Converts a call's resolved ReadableMap to a plain map. This throws if the call resolved to
     * something else.
     */
    private static Map<?, ?> map(ReactInstanceManager.Call call) {
        return ((com.facebook.react.bridge.ReadableMap) call.getValue()).toHashMap();
    }

    @Test
    public void prepareAnswersOnceTheUserConsents() throws Exception {
        ReactInstanceManager.Call call = AppHost.host().call("ProxyEngineModule", "prepare", "[]");
        // prepare stays pending while it waits for the user's answer to the consent screen.
        assertFalse(call.isSettled());
        // Request code 4243 with RESULT_OK is the result that lets prepare resolve; the map it
        // resolves with carries a "status" key.
        AppHost.host().onActivityResult(main, 4243, android.app.Activity.RESULT_OK, null);
        assertTrue(map(call).containsKey("status"));
    }

    @Test
    public void buildNodeVpnConfigBuildsTheConfigAStartTakes() throws Exception {
        Map<?, ?> built = map(AppHost.call("ProxyEngineModule", "buildNodeVpnConfig", "[" + NODE + "]"));
        assertEquals("[0.0.0.0/0, ::/0]", String.valueOf(built.get("routes")));
        // An empty server string makes buildNodeVpnConfig reject.
        assertTrue(AppHost.call("ProxyEngineModule", "buildNodeVpnConfig", "[{\"server\":\"\"}]").isRejected());
    }

    @Test
    public void startWithConfigRejectsABadConfig() throws Exception {
        // An endpoint whose port is 0 is refused with invalid_config.
        ReactInstanceManager.Call call = AppHost.call("ProxyEngineModule", "startWithConfig",
            "[{\"options\":{\"endpoints\":[{\"server\":\"127.0.0.1\",\"port\":0}]}}]");
        assertEquals("invalid_config", call.getCode());
        // A valid endpoint is still refused with invalid_config when apps is enabled with mode
        // "all".
        call = AppHost.call("ProxyEngineModule", "startWithConfig",
            "[{\"apps\":{\"enabled\":true,\"mode\":\"all\"},\"options\":{\"endpoints\":[" + NODE + "]}}]");
        assertEquals("invalid_config", call.getCode());
    }

    @Test
    public void stopAndTheStatusCallsAnswer() throws Exception {
        // With nothing running, stop answers "idle" while status answers "disconnected". The two
        // calls report different state words.
        assertEquals("idle", map(AppHost.call("ProxyEngineModule", "stop", "[]")).get("state"));
        assertEquals("disconnected", map(AppHost.call("ProxyEngineModule", "status", "[]")).get("state"));
        assertTrue(map(AppHost.call("ProxyEngineModule", "getTrafficStats", "[]")).containsKey("txSpeed"));
        assertEquals("opportunistic", map(AppHost.call("ProxyEngineModule", "getPrivateDnsStatus", "[]")).get("mode"));
    }

    @Test
    public void bypassTargetsNeedARunningServiceAndBadTargetsReject() throws Exception {
        // Well-formed IPv4 and IPv6 targets are accepted, but the call resolves false because no
        // service is running.
        assertEquals(false, AppHost.call("ProxyEngineModule", "addSessionBypassTargetsFromInputs", "[[\"10.1.2.3\", \"fd00::1\"]]").getValue());
        // "10.1.2" has only three parts, so it makes the call reject instead of resolving false.
        assertTrue(AppHost.call("ProxyEngineModule", "addSessionBypassTargetsFromInputs", "[[\"10.1.2\"]]").isRejected());
        assertEquals("[]", String.valueOf(map(AppHost.call("ProxyEngineModule", "getSessionBypassTargets", "[]")).get("")));
        assertEquals(false, AppHost.call("ProxyEngineModule", "clearSessionBypassTargets", "[]").getValue());
    }

    @Test
    public void statusChangesStillReachJsOnceTheActivityIsRecreated() throws Exception {
        // The React activity goes (its onDestroy) and a new one comes, while the module stays.
        AppHost.host().onHostDestroy();
        // Recreates the main activity from its own intent. Idling the main looper lets the module
        // attach to the new React context before the baseline of JS calls is taken.
        Robolectric.buildActivity(main.getClass(), main.getIntent()).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<Object[]> events = AppHost.host().getCurrentReactContext().getJSCalls();
        // The service stores its state where the module listens (the names are hidden: "").
        RuntimeEnvironment.getApplication().getSharedPreferences(ProxyEngineModule.Companion.getPREFS_NAME(), 0).edit()
            .putString(ProxyEngineModule.KEY_STATE, "connecting").commit();
        // The preferences write reaches the module's listener only once the main looper runs.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<Object[]> after = AppHost.host().getCurrentReactContext().getJSCalls();
        // Exactly one new JS call follows the state change, and its fourth element is a map
        // holding "state".
        assertEquals(events.size() + 1, after.size());
        assertTrue(((com.facebook.react.bridge.ReadableMap) after.get(events.size())[3]).toHashMap().containsKey("state"));
    }

    @Test
    public void anExpiredSessionStopsTheService() throws Exception {
        ProxyEngineService service = Robolectric.buildService(ProxyEngineService.class,
            new Intent(RuntimeEnvironment.getApplication(), ProxyEngineService.class)).create().get();
        // expiryTime and checkExpiry are private to VpnProxyService, so they are opened by
        // reflection.
        Field expiry = app.vpn.VpnProxyService.class.getDeclaredField("expiryTime");
        expiry.setAccessible(true);
        Method check = app.vpn.VpnProxyService.class.getDeclaredMethod("checkExpiry");
        check.setAccessible(true);
        // An expiry 15 minutes (900000 ms) ahead leaves the service running.
        expiry.setLong(service, System.currentTimeMillis() + 15 * 60_000L);
        check.invoke(service);
        assertFalse(shadowOf(service).isStoppedBySelf());
        // An expiry 1 ms in the past makes checkExpiry stop the service itself.
        expiry.setLong(service, System.currentTimeMillis() - 1);
        check.invoke(service);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
