/*
 * Exercises CrashCollectorModule's record, list, delete and clear calls and its enable switch
 * through the JS call path. Before each test the process-wide store singleton is nulled by
 * reflection and an xCrash tombstone is written into the files dir, and only then does the app
 * start. Every test therefore sees one imported crash alongside whatever it records. Logs come
 * back as a JSON array string, newest first.
 */
package com.google.firebase.crashlytics.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactInstanceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class CrashCollectorModuleTest {
    @Before
    public void start() throws Exception {
        // The store is one per process; each test here is a new app in the same class loader.
        Field instance = CrashCollectorStore.class.getDeclaredField("instance");
        // Nulling the static field makes the next app start build a new store for this test's
        // files dir.
        instance.setAccessible(true);
        instance.set(null, null);
        // A tombstone that xCrash left from an earlier run.
        File tombstones = new File(RuntimeEnvironment.getApplication().getFilesDir(), "CrashCollector/tombstones");
        tombstones.mkdirs();
        // Written before AppHost.start so the store imports it: its exception line becomes the
        // message, and its crash type line becomes the crashType metadata.
        Files.writeString(new File(tombstones, "tombstone_1.java.xcrash").toPath(),
                "Crash type: 'java'\njava.lang.IllegalStateException: old crash\n");
        AppHost.start(false);
    }

    private ReactInstanceManager.Call call(String method, String args) throws Exception {
        return AppHost.call("CrashCollectorModule", method, args);
    }

    private JSONArray logs() throws Exception {
        return new JSONArray((String) call("getCrashLogs", "[]").getValue());
    }

    @Test
    public void recordedCrashesAreListedNewestFirstDeletedAndCleared() throws Exception {
        // recordCrash takes one argument, a JSON string, and resolves to a JSON string whose id is
        // kept for the deletes below.
        String first = new JSONObject((String) call("recordCrash", "[\"{\\\"message\\\":\\\"first\\\"}\"]").getValue()).getString("id");
        // Keeps the two records a couple of milliseconds apart, so their newest-first order is
        // clear.
        Thread.sleep(2);
        call("recordCrash", "[\"{\\\"message\\\":\\\"second\\\",\\\"fatal\\\":false,\\\"metadata\\\":{\\\"screen\\\":\\\"home\\\"}}\"]");

        JSONArray logs = logs();
        // Three entries: second, then first, then the imported tombstone, which is oldest and
        // comes last.
        assertEquals(3, logs.length());
        assertEquals("second", logs.getJSONObject(0).getString("message"));
        assertEquals("home", logs.getJSONObject(0).getJSONObject("metadata").getString("screen"));
        JSONObject imported = logs.getJSONObject(2);
        assertEquals("java.lang.IllegalStateException: old crash", imported.getString("message"));
        assertEquals("java", imported.getJSONObject("metadata").getString("crashType"));

        // The first delete finds the id and answers true; the repeat finds nothing and answers
        // false.
        assertEquals(true, call("deleteCrashLog", "[\"" + first + "\"]").getValue());
        assertEquals(false, call("deleteCrashLog", "[\"" + first + "\"]").getValue());
        // clear resolves to the number of logs removed: the two left after the delete.
        assertEquals(2, call("clearCrashLogs", "[]").getValue());
        assertEquals(0, logs().length());
    }

    @Test
    public void disabledCollectionRefusesRecords() throws Exception {
        // While collection is disabled, recordCrash rejects with E_RECORD; after re-enabling, the
        // same empty record is accepted.
        call("disableCrashCollection", "[]");
        assertEquals(false, call("isCrashCollectionEnabled", "[]").getValue());
        ReactInstanceManager.Call refused = call("recordCrash", "[\"{}\"]");
        assertEquals("E_RECORD", refused.getCode());
        assertEquals("crash collection is disabled", refused.getMessage());

        call("enableCrashCollection", "[]");
        assertTrue(!call("recordCrash", "[\"{}\"]").isRejected());
    }
}
