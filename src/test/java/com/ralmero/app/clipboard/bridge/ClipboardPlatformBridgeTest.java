/*
 * Checks that clipboard text set through ClipboardPlatformBridge can be read back, and that the
 * history base directory exists and is named "Clipboard".
 */
package com.ralmero.app.clipboard.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ClipboardPlatformBridgeTest {
    @Test
    public void textRoundTripsAndTheHistoryDirIsMade() throws Exception {
        AppHost.start(false);
        // A freshly started host reads an empty clipboard as "", not null.
        assertEquals("", ClipboardPlatformBridge.getClipboardText());
        ClipboardPlatformBridge.setClipboardText("copied");
        assertEquals("copied", ClipboardPlatformBridge.getClipboardText());
        File dir = new File(ClipboardPlatformBridge.getHistoryBaseDir());
        assertTrue(dir.isDirectory());
        assertEquals("Clipboard", dir.getName());
    }
}
