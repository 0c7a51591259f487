/*
 * Checks NetworkInfoModule's getNetworkState, getCarrier and checkTcpConnectivity against
 * Robolectric's shadowed connectivity and telephony services. The active network's capabilities
 * are swapped between calls, so each call must read the transport as it is at that moment. The TCP
 * probe is checked once with nothing listening and once with a loopback server on port 443.
 */
package com.fenrodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.ServerSocket;

import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class NetworkInfoModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    private ReadableMap state() throws Exception {
        return (ReadableMap) AppHost.call("NetworkInfoModule", "getNetworkState", "[]").getValue();
    }

    @Test
    public void networkTypeFollowsTheTransport() throws Exception {
        AppHost.start(false);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Wi-Fi with the INTERNET capability gives type wifi and isConnected true.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        assertEquals("wifi", state().getString("type"));
        assertTrue(state().getBoolean("isConnected"));
        // This VPN transport has no INTERNET capability. It is typed vpn but counts as not
        // connected, so isConnected follows the capability rather than the transport.
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), vpn);
        assertEquals("vpn", state().getString("type"));
        assertEquals(false, state().getBoolean("isConnected"));
        // With no active network info, the type falls back to none.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("none", state().getString("type"));
    }

    @Test
    public void carrierAndTcpCheck() throws Exception {
        AppHost.start(false);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier One");
        assertEquals("Carrier One", AppHost.call("NetworkInfoModule", "getCarrier", "[]").getValue());
        // The probe names are this machine here (the test hosts file): unreachable until the test listens.
        assertEquals(false, AppHost.call("NetworkInfoModule", "checkTcpConnectivity", "[300]").getValue());
        // Binding 443 on loopback lets the probe connect within the timeout passed as 300.
        // try-with-resources closes the socket, so the port is free again afterwards.
        try (ServerSocket server = new ServerSocket(443, 50, InetAddress.getLoopbackAddress())) {
            assertEquals(true, AppHost.call("NetworkInfoModule", "checkTcpConnectivity", "[300]").getValue());
        }
    }
}
