/*
 * Starts the app and checks that getChannelId resolves to the channel declared in the manifest,
 * "official".
 */
package com.example.channel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ChannelIdModuleTest {
    @Test
    public void theManifestsChannel() throws Exception {
        AppHost.start(false);
        assertEquals("official", AppHost.call("ChannelIdModule", "getChannelId", "[]").getValue());
    }
}
