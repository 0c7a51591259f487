/*
 * Tests DnsClientModule.queryIP against a small loopback DNS server. The server is reachable over
 * UDP and over DNS-over-HTTPS carried on plain HTTP, and both paths use the same answer method.
 * The name app.test gets one A or AAAA record; any other name gets no answer. The tests check the
 * server address forms the module accepts and rejects, IP literals, and empty input.
 */
package com.zaltetix;

import static org.junit.Assert.assertEquals;

import com.facebook.react.ReactInstanceManager;
import com.sun.net.httpserver.HttpServer;

import host.AppHost;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DnsClientModuleTest {
    private DatagramSocket udp;
    /**
     * JDK HttpServer serving /dns-query on an ephemeral loopback port.
     */
    private HttpServer doh;

    /** A DNS server on 127.0.0.1 (UDP, and DoH over http) that knows app.test: A 10.0.0.7, AAAA fd00::7. */
    @Before
    public void setUp() throws Exception {
        AppHost.start(false);
        udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // Answers each datagram into the same 512-byte buffer. When the socket is closed in
        // tearDown, receive throws and the thread ends.
        Thread server = new Thread(() -> {
            byte[] buffer = new byte[512];
            while (!udp.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    udp.receive(packet);
                    byte[] reply = answer(buffer, packet.getLength());
                    udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                } catch (Exception closed) {
                    return;
                }
            }
        });
        // Daemon, so the thread can't keep the JVM alive if it is still blocked in receive.
        server.setDaemon(true);
        server.start();
        doh = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The POST body is the raw DNS query, and the reply is sent back with status 200 and an
        // exact length.
        doh.createContext("/dns-query", exchange -> {
            byte[] query = exchange.getRequestBody().readAllBytes();
            byte[] reply = answer(query, query.length);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        doh.start();
    }

    @After
    public void tearDown() {
        udp.close();
        doh.stop(0);
    }

    /**
     * Reads the question name as length-prefixed labels from offset 12 until the zero byte. For
     * example, app.test is 3 "app", then 4 "test", then 0.
     */
    private static byte[] answer(byte[] query, int length) throws java.io.IOException {
        int end = 12;
        StringBuilder name = new StringBuilder();
        while (query[end] != 0) {
            name.append(name.length() > 0 ? "." : "").append(new String(query, end + 1, query[end], "UTF-8"));
            end += query[end] + 1;
        }
        int type = query[end + 2];
        byte[] address = !name.toString().equals("app.test") ? null
                : InetAddress.getByName(type == 1 ? "10.0.0.7" : "fd00::7").getAddress();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The reply starts with the query's two-byte ID and then the fixed flags and counts. The
        // answer count is 1 or 0.
        out.write(query, 0, 2);
        out.write(new byte[]{(byte) 0x81, (byte) 0x80, 0, 1, 0, (byte) (address == null ? 0 : 1), 0, 0, 0, 0});
        // Copies the question back: the name up to its terminator, plus the zero byte, type and
        // class, which is end + 5 - 12 bytes.
        out.write(query, 12, end + 5 - 12);
        if (address != null) {
            // One answer record. The name is a pointer to offset 12, the class is 1, the TTL is
            // 60, and the data is the 4 or 16 address bytes.
            out.write(new byte[]{(byte) 0xC0, 12, 0, (byte) type, 0, 1, 0, 0, 0, 60, 0, (byte) address.length});
            out.write(address);
        }
        return out.toByteArray();
    }

    private static String query(String domain, String server) throws Exception {
        ReactInstanceManager.Call call = AppHost.call("DnsClientModule", "queryIP",
                "[\"" + domain + "\", \"" + server + "\"]");
        // Returns the rejection code, or else the resolved value as JSON.
        return call.isRejected() ? call.getCode() : ReactInstanceManager.toJson(call.getValue());
    }

    @Test
    public void queryIpAnswersTheServersAddressesForTheName() throws Exception {
        String server = "127.0.0.1:" + udp.getLocalPort();
        // The IPv6 answer comes back in Java's uncompressed form, fd00:0:0:0:0:0:0:7.
        assertEquals("[\"10.0.0.7\",\"fd00:0:0:0:0:0:0:7\"]", query("app.test", server));
        assertEquals("[]", query("unknown.test", server));
        // A blank server string is rejected with DNS_QUERY_ERROR.
        assertEquals("DNS_QUERY_ERROR", query("app.test", " "));
    }

    @Test
    public void serverForms() throws Exception {
        int port = udp.getLocalPort();
        for (String server : new String[]{"udp://127.0.0.1:" + port, "[127.0.0.1]:" + port,
                "http://127.0.0.1:" + doh.getAddress().getPort() + "/dns-query"}) {
            assertEquals(server, "[\"10.0.0.7\",\"fd00:0:0:0:0:0:0:7\"]", query("app.test.", server));
        }
        // Rejected forms include port 0, a port that isn't a number, an unclosed bracket, a port
        // not set off by a colon, an empty host, and schemes with nothing after them.
        for (String server : new String[]{"127.0.0.1:0", "127.0.0.1:5x", "[127.0.0.1", "[127.0.0.1]53", ":53", "tls://", "http://"}) {
            assertEquals(server, "DNS_QUERY_ERROR", query("app.test", server));
        }
        // An IP literal is its own answer, whatever the server.
        assertEquals("[\"10.9.8.7\"]", query("10.9.8.7", "127.0.0.1:1"));
        // An empty domain is rejected even with a working server.
        assertEquals("DNS_QUERY_ERROR", query("", "127.0.0.1:" + port));
    }
}
