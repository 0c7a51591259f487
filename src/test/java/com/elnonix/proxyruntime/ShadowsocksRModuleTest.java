/*
 * Exercises ShadowsocksRModule through the host's JS call path: start, stop, update, config
 * validation, VPN consent, private DNS queries, and traffic stats read from sslocal's Unix stat
 * socket. Before each test the no-backup dir is moved to a short temporary folder and VPN
 * preparation is approved. Each test then calls the module by name with a JSON argument array and
 * inspects the resolved value, the rejection code and message, or the emitted events. The host has
 * no VPN system service, so any start that passes the config and executable checks ends in the TUN
 * failure message, and the tests use that message as the sign of a full start.
 */
package com.elnonix.proxyruntime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReadableMap;

import host.AppHost;

import java.io.File;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import runtime.LocalStatWorker;
import runtime.RuntimeState;

@RunWith(RobolectricTestRunner.class)
public class ShadowsocksRModuleTest {
    /**
     * A valid server config used by most starts: a loopback host on port 8388, plus a urlTest
     * block whose url comes back later from getConnectivityStatus.
     */
    private static final String SERVER = "{\"host\":\"127.0.0.1\",\"remotePort\":8388,\"password\":\"p\",\"method\":\"aes-256-cfb\","
            + "\"urlTest\":{\"url\":\"http://127.0.0.1/generate_204\",\"reportPath\":\"probe.json\"}}";

    @Rule
    public TemporaryFolder noBackup = new TemporaryFolder();

    private Activity main;

    @Before
    public void start() throws Exception {
        // Robolectric names the app's data dir after the test, too long a path for sslocal's Unix sockets.
        ReflectionHelpers.setField(RuntimeEnvironment.getApplication().getBaseContext(), "mNoBackupFilesDir", noBackup.getRoot());
        // This runs after the field swap, so anything the app derives from the no-backup dir at
        // startup already sees the temporary folder.
        main = AppHost.start(false);
        // A null prepare result means VPN consent is already granted, so start is not refused as
        // not_prepared unless a test overrides this.
        ShadowVpnService.setPrepareResult(null);
    }

    /**
     * Calls this module through AppHost.call; args is a JSON array whose items become the method's
     * arguments in order.
     */
    private static ReactInstanceManager.Call call(String method, String args) throws Exception {
        return AppHost.call("ShadowsocksRModule", method, args);
    }

    /** start reaches the service, which runs sslocal; the host has no VPN system service, so establishing the TUN fails. */
    @Test
    public void startRunsSslocalAndItsConnectivityReportIsRead() throws Exception {
        // The second argument carries options, here an MTU. The first event recorded is
        // onStatusChange with state connecting, sent before the TUN setup fails; index 2 holds the
        // event name and index 3 its payload.
        ReactInstanceManager.Call start = call("start", "[" + SERVER + ", {\"mtu\":1400}]");
        assertEquals("failed", start.getCode());
        assertEquals("VPN TUN 建立失败", start.getMessage());
        assertEquals("onStatusChange", start.getEvents().get(0)[2]);
        assertEquals("connecting", ((ReadableMap) start.getEvents().get(0)[3]).getString("state"));

        // After the failed start, connectivity is unknown but still reports the urlTest url from
        // the config, while status has dropped back to disconnected.
        ReadableMap connectivity = (ReadableMap) call("getConnectivityStatus", "[]").getValue();
        assertEquals("unknown", connectivity.getString("state"));
        assertEquals("http://127.0.0.1/generate_204", connectivity.getString("url"));
        assertEquals("disconnected", ((ReadableMap) call("status", "[]").getValue()).getString("state"));
    }

    @Test
    public void startWithoutTheSslocalExecutableFails() throws Exception {
        // Pointing the native library dir at a missing path removes the sslocal executable, so
        // start fails with subsystem_failed and never reaches the TUN.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = "/nonexistent";
        ReactInstanceManager.Call start = call("start", "[" + SERVER + ", null]");
        assertEquals("subsystem_failed", start.getCode());
        assertEquals("sslocal failed", start.getMessage());
    }

    /** A start after a failed start and a stop answers with its own result, not the state and error left before it. */
    @Test
    public void aStartAfterAFailedStartAndAStopAnswersItsOwnResult() throws Exception {
        // The real library dir is saved so it can be restored before the second start.
        String libs = RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir;
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = "/nonexistent";
        assertEquals("sslocal failed", call("start", "[" + SERVER + ", null]").getMessage());
        // stop answers disconnected even though the previous start had failed.
        assertEquals("disconnected", ((ReadableMap) call("stop", "[]").getValue()).getString("state"));
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = libs;
        // With the executable back, the second start must reach the TUN failure rather than repeat
        // the earlier sslocal error.
        assertEquals("VPN TUN 建立失败", call("start", "[" + SERVER + ", null]").getMessage());
    }

    /** The React activity destroyed and made anew: the module's state changes reach JS again. */
    @Test
    public void stateChangesAreEmittedAfterTheActivityIsRecreated() throws Exception {
        // Destroying and then resuming the host with the same activity mimics a recreated
        // activity, and the module's events must still reach JS afterwards.
        AppHost.host().onHostDestroy();
        AppHost.host().onHostResume(main);
        ReactInstanceManager.Call start = call("start", "[" + SERVER + ", null]");
        assertEquals("VPN TUN 建立失败", start.getMessage());
        // Other modules' events (their names hidden) may come between.
        String states = "";
        // Collects only the onStatusChange states into a space-separated string, such as
        // "connecting " followed by any later states, which must begin with connecting.
        for (Object[] event : start.getEvents()) {
            if ("onStatusChange".equals(event[2])) {
                states += ((ReadableMap) event[3]).getString("state") + " ";
            }
        }
        assertTrue(states, states.startsWith("connecting "));
    }

    @Test
    public void aBadConfigOrMissingVpnConsentRejects() throws Exception {
        // remotePort 0 is rejected as invalid_config with a message that starts with the field
        // name. An update with an empty host is rejected the same way.
        ReactInstanceManager.Call start = call("start", "[{\"host\":\"127.0.0.1\",\"remotePort\":0,\"password\":\"p\",\"method\":\"m\"}, null]");
        assertEquals("invalid_config", start.getCode());
        assertTrue(start.getMessage().startsWith("remotePort"));
        assertEquals("invalid_config", call("update", "[{\"host\":\"\"}]").getCode());

        // A non-null prepare intent means VPN consent has not been given, so start answers
        // not_prepared.
        ShadowVpnService.setPrepareResult(new android.content.Intent());
        assertEquals("not_prepared", call("start", "[" + SERVER + ", null]").getCode());
    }

    @Test
    public void updateAndStopAnswerWhileDisconnected() throws Exception {
        // update needs a running connection, so it is refused while disconnected. stop with
        // nothing running still resolves to the disconnected state.
        assertEquals("VPN 未连接，无法更新配置", call("update", "[" + SERVER + "]").getMessage());
        assertEquals("disconnected", ((ReadableMap) call("stop", "[]").getValue()).getString("state"));
    }

    @Test
    public void prepareAndThePrivateDnsCallsAnswer() throws Exception {
        // With consent granted, prepare resolves true. Under Robolectric, private DNS reports
        // supported, opportunistic mode, and not active.
        assertEquals(true, call("prepare", "[]").getValue());
        ReadableMap status = (ReadableMap) call("getPrivateDnsStatus", "[]").getValue();
        assertTrue(status.getBoolean("supported"));
        assertEquals("opportunistic", status.getString("mode"));
        assertFalse(status.getBoolean("active"));
        assertEquals(true, call("openPrivateDnsSettings", "[]").getValue());
    }

    /** What sslocal reports on the stat socket comes out of getTrafficStats and the monitor's events. */
    @Test
    public void trafficStatsAndTheMonitorReportWhatSslocalSends() throws Exception {
        // Clears any sample left in the shared runtime state, so the wait below ends only on a
        // sample from this test.
        RuntimeState.INSTANCE.reset();
        File socket = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "stat");
        // Runs the stat listener directly on a socket file inside the temporary no-backup dir,
        // with no service involved.
        LocalStatWorker worker = new LocalStatWorker(socket);
        worker.start();
        try (SocketChannel sslocal = SocketChannel.open(StandardProtocolFamily.UNIX)) {
            sslocal.connect(UnixDomainSocketAddress.of(socket.getPath()));
            // Acts as sslocal: one 16-byte little-endian record of two longs, tx 300 then rx 1200,
            // flipped so the write sends all 16 bytes.
            sslocal.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(300).putLong(1200).flip());
            // Polls every 10 ms for up to 5 seconds until the worker has parsed the record into a
            // sample; the channel stays open while it waits.
            long end = System.currentTimeMillis() + 5000;
            while (RuntimeState.INSTANCE.sample() == null && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        }
        // The last sample stays in RuntimeState after the worker stops, and getTrafficStats reads
        // it from there.
        worker.stop();
        ReadableMap stats = (ReadableMap) call("getTrafficStats", "[]").getValue();
        assertEquals(300.0, stats.getDouble("tx"), 0);
        assertEquals(1200.0, stats.getDouble("rx"), 0);

        // Although 100 is passed, the first onTrafficUpdate appears only once the main looper has
        // idled a full 500 ms: there is no event after 499 ms and there is one after 500 ms.
        ReactInstanceManager.Call monitor = call("startTrafficMonitor", "[100]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertTrue(monitor.getEvents().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("onTrafficUpdate", monitor.getEvents().get(0)[2]);
        assertEquals(1200.0, ((ReadableMap) monitor.getEvents().get(0)[3]).getDouble("rx"), 0);
        call("stopTrafficMonitor", "[]");
        // After stopTrafficMonitor, another second of looper time adds no event, so exactly one
        // remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, monitor.getEvents().size());
    }
}
