/*
 * Checks that each call on the ChaojihuichuanGismModule bridge reaches GismSDK, and that the calls
 * arrive in order. Calls go through AppHost under Robolectric, and each one must settle without
 * rejecting. The test then compares a string form of each entry in GismSDK.received with the
 * expected list.
 */
package com.ralmero.app.chaojihuichuangism.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactInstanceManager;
import com.gism.sdk.GismEventBuilder.GismEvent;
import com.gism.sdk.GismSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ChaojihuichuanGismModuleTest {
    @Before
    public void start() throws Exception {
        // Emptied before the host starts, so records left by an earlier test can't shift the
        // indexes that the assertions rely on.
        GismSDK.received.clear();
        AppHost.start(false);
    }

    /**
     * Fails the test, with the call's own description, on a call that is still pending or was
     * rejected; otherwise it returns the resolved value.
     */
    private static Object call(String method, String args) throws Exception {
        ReactInstanceManager.Call call = AppHost.call("ChaojihuichuanGismModule", method, args);
        assertTrue(call.toString(), call.isSettled() && !call.isRejected());
        return call.getValue();
    }

    @Test
    public void eachMethodReachesTheSdk() throws Exception {
        call("init", "[\"app1\", \"Demo\", \"store\"]");
        assertEquals("app1", GismSDK.config.appID);
        assertEquals(true, call("isInitialized", "[]"));
        call("onLaunchApp", "[]");
        call("onRegisterEvent", "[true, \"phone\"]");
        // The null fourth argument and the -1 fifth argument leave no key in the recorded pay
        // event, as its expected string shows; contentNum=3 comes from the sixth argument.
        call("onPayEvent", "[true, 6.5, \"vip\", null, -1, 3, \"alipay\", \"CNY\"]");
        call("onRoleEvent", "[]");
        call("onUpgradeEvent", "[5]");
        // The second argument is a JSON string whose keys are merged into the custom event after
        // action, giving custom{action=share, to=wx, n=2}.
        call("onCustomEvent", "[\"share\", \"{\\\"to\\\":\\\"wx\\\",\\\"n\\\":2}\"]");
        // Both setDebug calls together add a single "debug" entry to the expected list.
        call("setDebug", "[false]");
        call("setDebug", "[true]");
        call("onExitApp", "[]");
        assertEquals("", call("getOaid", "[]"));
        assertEquals(Arrays.asList("launch", "register{isRegisterSuccess=true, registerType=phone}",
                "pay{isPaySuccess=true, payAmount=6.5, contentType=vip, contentNum=3, payChannelName=alipay, moneyType=CNY}",
                "role{}", "upgrade{level=5}", "custom{action=share, to=wx, n=2}", "debug", "exit"),
                GismSDK.received.stream().map(String::valueOf).collect(java.util.stream.Collectors.toList()));
        // The third record, the pay event, is kept as a GismEvent object and not as a plain
        // string.
        assertTrue(GismSDK.received.get(2) instanceof GismEvent);
    }

    @Test
    public void badCustomParamsReject() throws Exception {
        // Text that isn't JSON makes the call reject with GISM_EVENT_ERROR before anything is
        // sent, so GismSDK.received stays empty.
        ReactInstanceManager.Call call = AppHost.call("ChaojihuichuanGismModule", "onCustomEvent", "[\"share\", \"not json\"]");
        assertEquals("GISM_EVENT_ERROR", call.getCode());
        assertTrue(GismSDK.received.isEmpty());
    }
}
