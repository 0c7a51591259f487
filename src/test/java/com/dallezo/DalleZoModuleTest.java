/*
 * Calls detectNatType over the bridge with a server, a local address and a timeout, and checks the
 * resolved map as JSON.
 */
package com.dallezo;

import static org.junit.Assert.assertEquals;

import com.facebook.react.ReactInstanceManager;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DalleZoModuleTest {
    @Test
    public void detectNatTypeResolvesTheDetectorsMap() throws Exception {
        AppHost.start(false);
        ReactInstanceManager.Call call = AppHost.call("DalleZoModule", "detectNatType", "[\"127.0.0.1:3478\", \"0.0.0.0:0\", 1500.7]");
        // The timeout of 1500.7 comes back as 1500, so the fraction is dropped, and the detector
        // reports Unknown as the NAT type here.
        assertEquals("{\"server\":\"127.0.0.1:3478\",\"natType\":\"Unknown\",\"timeoutMs\":1500,\"localAddr\":\"0.0.0.0:0\"}",
                ReactInstanceManager.toJson(call.getValue()));
    }
}
