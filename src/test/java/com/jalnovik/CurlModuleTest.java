/*
 * Runs CurlModule's performRequest and cancelRequest against a JDK HttpServer on a free loopback
 * port. /echo answers 201 with the method and body as text and sends the X-Test header back as
 * X-Echo. /hang signals arrival and then blocks on a latch, which lets a test cancel a request in
 * flight. Each test starts the app and gets a new server, which is stopped afterwards.
 */
package com.jalnovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReadableMap;
import com.sun.net.httpserver.HttpServer;

import host.AppHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurlModuleTest {
    /**
     * arrived opens once /hang receives a request; release lets that handler answer, at the latest
     * during teardown.
     */
    private final CountDownLatch arrived = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        AppHost.start(false);
        // Port 0 picks a free port, which is read back below to build the base url.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", exchange -> {
            byte[] body = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Echo", exchange.getRequestHeaders().getFirst("X-Test"));
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/hang", exchange -> {
            arrived.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                // Ends the answer.
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        // A cached pool lets /hang block one thread while other requests are still served.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Releasing first unblocks any waiting /hang handler before the server stops.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void performRequestResolvesStatusHeadersAndBody() throws Exception {
        // The body has a non-ASCII character, so the echoed "PUT ping ü" shows it went out and
        // came back as UTF-8. The header is looked up as X-echo, the spelling the response
        // carries.
        ReactInstanceManager.Call call = AppHost.call("CurlModule", "performRequest",
                "[{\"requestId\": \"r1\", \"url\": \"" + base + "/echo\", \"method\": \"PUT\", \"headers\": {\"X-Test\": \"yes\"}, \"body\": \"ping ü\", \"timeoutMs\": 5000}]");
        ReadableMap response = (ReadableMap) call.getValue();
        assertEquals(201, response.getInt("status"));
        assertEquals("PUT ping ü", response.getString("body"));
        assertEquals("yes", response.getMap("headers").getString("X-echo"));

        // Nothing listens on loopback port 1, so the connection fails and the call rejects with
        // CURL_ERROR.
        assertEquals("CURL_ERROR", AppHost.call("CurlModule", "performRequest", "[{\"url\": \"http://127.0.0.1:1/\"}]").getCode());
    }

    @Test
    public void cancelRequestStopsTheRunningRequest() throws Exception {
        // This call form returns while the request is still running, which is why the test polls
        // isSettled below. The requestId r2 is the id that cancelRequest names.
        ReactInstanceManager.Call call = AppHost.host().call("CurlModule", "performRequest", "[{\"requestId\": \"r2\", \"url\": \"" + base + "/hang\"}]");
        // Waits until the server is holding the request, so the cancel hits a request that is in
        // flight.
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        ReactInstanceManager.Call cancel = AppHost.call("CurlModule", "cancelRequest", "[\"r2\"]");
        assertTrue(cancel.isSettled() && !cancel.isRejected());
        // Polls every 10 ms, for up to 5 seconds, for the cancelled request to settle.
        for (long end = System.currentTimeMillis() + 5000; !call.isSettled() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertEquals("CURL_ERROR", call.getCode());
        // The rejection must mention aborted, which sets a cancel apart from a plain connection
        // error.
        assertTrue(call.getMessage(), call.getMessage().contains("aborted"));
    }
}
