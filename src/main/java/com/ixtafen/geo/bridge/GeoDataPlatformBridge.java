/*
 * Gives native code a storage directory for geo data beneath the app's no-backup files directory.
 * install keeps the application context in a static volatile field; resolveTargetDir reads it and,
 * if install has not run, throws IllegalStateException with a decoded message instead of returning
 * a path.
 */
package com.ixtafen.geo.bridge;

import android.content.Context;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import support.StringDecoder;

public final class GeoDataPlatformBridge {
    public static final GeoDataPlatformBridge INSTANCE = new GeoDataPlatformBridge();
    private static volatile Context applicationContext;

    private GeoDataPlatformBridge() {
    }

    public static final void install(Context context) {
        // Keeping the application context instead of the passed one avoids holding a shorter-lived
        // component such as an Activity.
        applicationContext = context.getApplicationContext();
    }

    public static final String resolveTargetDir() {
        Context context = applicationContext;
        if (context != null) {
            // Files under this directory are excluded from Android auto backup.
            File noBackupFilesDir = context.getNoBackupFilesDir();
            String dirName = StringDecoder.decode(new byte[]{}, new byte[]{});
            return new File(noBackupFilesDir, dirName).getAbsolutePath();
        }
        // XOR-decodes the error message with a repeating key
        byte[] data = {};
        byte[] key = {};
        int index = 0;
        int keyIndex = 0;
        // Decodes a fixed 40 bytes, cycling back to the start of the key every 8 bytes.
        while (index < 40) {
            if (keyIndex >= 8) {
                keyIndex = 0;
            }
            data[index] ^= key[keyIndex];
            index++;
            keyIndex++;
        }
        Charset charset = StandardCharsets.UTF_8;
        String invalidState = new String(data, charset);
        throw new IllegalStateException(invalidState);
    }
}
