/*
 * Drives the module through AppHost as the JS app would: each test starts the app from its
 * launcher and calls initialize, and afterwards shutdown runs and the process's default
 * uncaught-exception handler is put back. The first three tests go through module calls only,
 * covering log rotation and export, crash reports kept until marked uploaded, and an upload queue
 * sending to a local HTTP server. The last three build UploadManager on their own folders under
 * the cache dir and move tasks by hand through its queueBridge, with no worker running unless
 * start is called.
 */
package com.zenremex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactInstanceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ZenreMexModuleTest {
    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Runs a module method through AppHost and fails the test with the call's message when the
     * promise was rejected, so every value these tests read comes from a resolved call.
     */
    private static Object call(String method, String args) throws Exception {
        ReactInstanceManager.Call call = AppHost.call("ZenreMexModule", method, args);
        assertFalse(call.getMessage(), call.isRejected());
        return call.getValue();
    }

    private static JSONObject status() throws Exception {
        return new JSONObject((String) call("getUploadQueueStatus", "[]"));
    }

    @Before
    public void initialize() throws Exception {
        // Saved before initialize, which the crash test expects to install the module's own
        // handler, so the handler can be restored after each test and does not carry into later
        // tests in the same process.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        AppHost.start(false);
        call("initialize", "[]");
    }

    @After
    public void shutdown() throws Exception {
        call("shutdown", "[]");
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    @Test
    public void logsRotateAndExport() throws Exception {
        call("log", "[\"warning\", \"disk almost full\", \"storage\"]");
        // After one warning line, rotation is expected to answer 1 and to leave the rotated file
        // zenremex.1.log first in the list that getLogFiles returns.
        assertEquals(1, call("rotateLogs", "[]"));
        String files = ReactInstanceManager.toJson(call("getLogFiles", "[]"));
        File rotated = new File(new JSONArray(files).getString(0));
        assertEquals("zenremex.1.log", rotated.getName());
        // The level given as warning is written as WARN, followed by the tag and then the message.
        assertTrue(new String(Files.readAllBytes(rotated.toPath())).contains("[WARN] [storage] disk almost full"));

        String archive = (String) call("exportLogs", "[null, true, true]");
        try (ZipFile zip = new ZipFile(archive)) {
            assertTrue(zip.getEntry("logs/zenremex.1.log") != null);
        }
    }

    @Test
    public void uncaughtExceptionIsPendingUntilUploaded() throws Exception {
        // The handler is invoked directly instead of letting a thread die, so the test thread goes
        // on; the report must already be stored when the next call reads it.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        JSONArray pending = new JSONArray((String) call("getPendingCrashReports", "[]"));
        assertEquals(1, pending.length());
        assertEquals("boom", pending.getJSONObject(0).getString("message"));

        call("markCrashUploaded", "[\"" + pending.getJSONObject(0).getString("id") + "\"]");
        assertEquals("[]", call("getPendingCrashReports", "[]"));
    }

    @Test
    public void uploadsQueuePauseResumeRetryAndCleanUp() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.json");
        Files.write(file.toPath(), "{\"a\":1}".getBytes());
        List<String> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, read back through getAddress().getPort(); the
        // handler runs on the server's own threads, so what it records goes into a
        // CopyOnWriteArrayList.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        // Pausing first keeps the worker from taking either task before the status is read, which
        // would make pending lower than 2.
        call("pauseUploads", "[]");
        call("enqueueUpload", "[\"" + file + "\", \"http://127.0.0.1:" + server.getAddress().getPort() + "/\"]");
        call("enqueueUpload", "[\"" + file + "\", \"crash\"]");
        JSONObject paused = status();
        assertEquals(2, paused.getInt("pending"));
        assertTrue(paused.getBoolean("paused"));

        // Resumed, the worker sends one to its endpoint; the other names none and fails.
        call("resumeUploads", "[]");
        // Waits up to 10 s until neither task is pending nor uploading; each round reads the
        // status twice, so the two counts come from separate snapshots.
        long end = System.currentTimeMillis() + 10000;
        while (status().getInt("pending") + status().getInt("uploading") > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        server.stop(0);
        assertEquals(List.of("{\"a\":1}"), received);
        call("pauseUploads", "[]");
        // Worked through: the two tasks end as one completed and one failed; retry answers 1 and
        // moves the failed one back to pending, and cleanup answers 1 and drops the completed one,
        // leaving a total of 1 with 1 pending.
        assertEquals(1, call("retryFailedUploads", "[]"));
        assertEquals(1, call("cleanupCompleted", "[]"));
        assertEquals(1, status().getInt("pending"));
        assertEquals(1, status().getInt("total"));
    }

    @Test
    public void queueKeepsTaskStatesAcrossReopening() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "queue");
        File small = new File(dir.getParentFile(), "small.bin");
        File big = new File(dir.getParentFile(), "big.bin");
        Files.write(small.toPath(), new byte[10]);
        Files.write(big.toPath(), new byte[2000]);
        // With start never called, the states below change only through the bridge's mark calls.
        UploadManager manager = new UploadManager(dir);
        RustUploadQueueBridge queue = manager.queueBridge;
        String done = manager.enqueue("log", small.getPath(), null);
        String cut = manager.enqueue("log", small.getPath(), null);
        // Trace: markUploading succeeds only the first time for done, markFailed refuses cut while
        // it is not uploading, and markCompleted ends done; cut is then left uploading, as an
        // upload cut off by closing.
        assertTrue(queue.markUploading(done));
        assertFalse(queue.markUploading(done));
        assertFalse(queue.markFailed(cut, "not started"));
        assertTrue(queue.markCompleted(done));
        assertTrue(queue.markUploading(cut));
        // Over the queue's byte limit.
        assertThrows(IllegalArgumentException.class, () -> manager.enqueue("log", big.getPath(), null));
        manager.close();

        UploadManager reopened = new UploadManager(dir);
        reopened.openQueue();
        // On reopening, recoverInterruptedTasks answers 1 for cut, the task still marked
        // uploading, which getReadyTasksJson then lists, while cleanupCompleted answers 1 for
        // done.
        assertEquals(1, reopened.recoverInterruptedTasks());
        assertEquals(1, reopened.queueBridge.cleanupCompleted());
        assertTrue(reopened.queueBridge.getReadyTasksJson().contains(cut));
        reopened.close();
    }

    @Test
    public void countsLeaveTheQueueAsItIs() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "counted");
        File small = new File(dir.getParentFile(), "counted.bin");
        Files.write(small.toPath(), new byte[10]);
        UploadManager manager = new UploadManager(dir);
        RustUploadQueueBridge queue = manager.queueBridge;
        String done = manager.enqueue("log", small.getPath(), null);
        String failed = manager.enqueue("log", small.getPath(), null);
        manager.enqueue("log", small.getPath(), null);
        assertTrue(queue.markUploading(done) && queue.markCompleted(done));
        assertTrue(queue.markUploading(failed) && queue.markFailed(failed, "http status 500"));

        // Read twice: equal results in the second round show that counting leaves the queue
        // unchanged; the queued count takes in all three tasks whatever their state.
        for (int i = 0; i < 2; i++) {
            assertEquals(3, manager.getQueuedCount());
            assertEquals(1, manager.getPendingCount());
            assertEquals(1, manager.getDoneCount());
        }
        assertEquals(1, manager.getStatus().failed);
        manager.close();
    }

    /**
     * Reads the bridge's closed flag while holding its lock field, as the worker thread may
     * release the queue while the test thread polls.
     */
    private static boolean released(RustUploadQueueBridge queue) {
        synchronized (queue.lock) {
            return queue.closed;
        }
    }

    @Test
    public void closeDuringAnUploadKeepsTheQueueUntilItEnds() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "slow");
        File file = new File(dir.getParentFile(), "slow.bin");
        Files.write(file.toPath(), new byte[10]);
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            arrived.countDown();
            try {
                // Holds the request until the test lets it go, for at most 30 s, so the server
                // thread cannot wait forever if the test fails first.
                answer.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        UploadManager manager = new UploadManager(dir);
        manager.enqueue("http://127.0.0.1:" + server.getAddress().getPort() + "/", file.getPath(), null);
        manager.start();
        try {
            assertTrue(arrived.await(10, TimeUnit.SECONDS));
            // The server answers only after close has given up waiting for the worker.
            manager.close();
            assertFalse(released(manager.queueBridge));
        } finally {
            answer.countDown();
        }
        // Allows up to 10 s for the worker to finish the answered upload and only then release the
        // queue.
        long end = System.currentTimeMillis() + 10000;
        while (!released(manager.queueBridge) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        server.stop(0);
        assertTrue(released(manager.queueBridge));

        UploadManager reopened = new UploadManager(dir);
        reopened.openQueue();
        assertEquals(1, reopened.getDoneCount());
        reopened.close();
    }
}
