/*
 * Tests TcpPingModule against loopback sockets. It checks single pings that resolve a connect time
 * or reject, and batch pings that send one event per host, then a TcpPingBatchDone event that may
 * report a stop. Before each test, one listening port that never accepts and one port with no
 * listener are set up.
 */
package com.telsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReadableMap;

import host.AppHost;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TcpPingModuleTest {
    /**
     * Listens for the whole test and is closed in tearDown.
     */
    private ServerSocket open;
    private int openPort;
    /**
     * The port of a socket bound and closed at once, so nothing listens there and connects are
     * refused.
     */
    private int closedPort;

    @Before
    public void setUp() throws Exception {
        AppHost.start(false);
        // Never accepted: after its backlog fills, further connects wait out their timeout.
        open = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        openPort = open.getLocalPort();
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = closed.getLocalPort();
        }
    }

    @After
    public void tearDown() throws Exception {
        open.close();
    }

    @Test
    public void startPingResolvesTheConnectTimeAndFailsOnAClosedPort() throws Exception {
        // A reachable port resolves with the connect time as a Double; 1000 is the timeout.
        ReactInstanceManager.Call open = AppHost.call("TcpPingModule", "startPing", "[\"127.0.0.1\", " + openPort + ", 1000, true]");
        assertTrue(open.getValue() instanceof Double);
        // A refused connect rejects with TCP_PING_ERROR, here with "localhost" as the host and
        // null as the fourth argument.
        ReactInstanceManager.Call closed = AppHost.call("TcpPingModule", "startPing", "[\"localhost\", " + closedPort + ", 1000, null]");
        assertEquals("TCP_PING_ERROR", closed.getCode());
    }

    /** The events of a batch, once it has ended. */
    private static List<Object[]> batch(String id, String hosts, boolean stop) throws Exception {
        // timeoutMs 300 bounds each host's connect. stopBatchPing is sent right after the start
        // when stop is true.
        ReactInstanceManager.Call call = AppHost.host().call("TcpPingModule", "startBatchPing", "[\"" + id + "\", " + hosts + ", {\"timeoutMs\": 300}]");
        if (stop) {
            AppHost.host().call("TcpPingModule", "stopBatchPing", "[\"" + id + "\"]");
        }
        // Polls every 10 ms for up to 10 s until the last event's name, its third element, is
        // TcpPingBatchDone. If that never happens, the test fails.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            List<Object[]> events = call.getEvents();
            if (!events.isEmpty() && events.get(events.size() - 1)[2].equals("TcpPingBatchDone")) {
                return events;
            }
        }
        throw new AssertionError("batch " + id + " did not end");
    }

    @Test
    public void batchReportsEachHostThenItsEndAndStops() throws Exception {
        List<Object[]> events = batch("b1", "[{\"host\": \"127.0.0.1\", \"port\": " + openPort + "}, {\"host\": \"127.0.0.1\", \"port\": " + closedPort + "}]", false);
        // Two hosts give three events: a time for the open port, an error for the closed one, then
        // the end event with stopped false.
        assertEquals(3, events.size());
        assertTrue(((ReadableMap) events.get(0)[3]).hasKey("time"));
        assertTrue(((ReadableMap) events.get(1)[3]).hasKey("error"));
        assertFalse(((ReadableMap) events.get(2)[3]).getBoolean("stopped"));

        StringBuilder hosts = new StringBuilder("[");
        for (int i = 0; i < 10; i++) {
            hosts.append(i > 0 ? ", " : "").append("{\"host\": \"127.0.0.1\", \"port\": ").append(openPort).append('}');
        }
        events = batch("b2", hosts.append(']').toString(), true);
        // Ten hosts would give 11 events if all ran, so fewer than 11 shows that the stop cut the
        // batch short, and the end event reports stopped true.
        assertTrue(events.size() < 11);
        assertTrue(((ReadableMap) events.get(events.size() - 1)[3]).getBoolean("stopped"));
    }
}
