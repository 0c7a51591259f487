/*
 * Exposes a singleton that loads a native library on first use and asks it for the paths of a
 * geosite and a geoip database under a directory the caller names. Each public getter checks that
 * the directory is not null, makes sure the library is loaded, and calls its native function. A
 * null or empty result becomes an IllegalStateException carrying the library's last-error text, or
 * a fixed message when that text is empty.
 */
package com.elnonix.geodata;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import strings.StringDecoder;

import checks.Preconditions;

import text.StringUtils;

@Instrumented
public final class GeoDataNativeBridge {
    private static final String logTag = StringDecoder.decode(new byte[] {}, new byte[] {});
    private static final String libraryName = StringDecoder.decode(new byte[] {}, new byte[] {});

    public static final GeoDataNativeBridge INSTANCE = new GeoDataNativeBridge();
    /**
     * Volatile so the unlocked read on the fast path sees the write made inside the lock by
     * another thread.
     */
    private static volatile boolean libraryLoaded;

    private GeoDataNativeBridge() {}

    // Loads the native library once, on first use.
    private final void ensureLibraryLoaded() {
        if (libraryLoaded) {
            return;
        }

        // Double-checked locking: the second test inside the lock stops two threads that both
        // passed the first test from loading the library twice.
        synchronized (this) {
            if (!libraryLoaded) {
                System.loadLibrary(libraryName);
                // Set only after loadLibrary returns, so if loading throws, the flag stays false
                // and the next call tries again.
                libraryLoaded = true;
                LogInstrumentation.i(logTag, StringDecoder.decode(new byte[] {}, new byte[] {}));
            }
        }
    }

    public final String getGeositeDbPath(String outDirectory) {
        Preconditions.checkNotNull(outDirectory, StringDecoder.decode(new byte[] {}, new byte[] {}));
        ensureLibraryLoaded();

        String result = nativeGetGeositeDbPath(outDirectory);
        if (result == null || StringUtils.isNullOrEmpty(result)) {
            // Read right after the failed call so the text describes that failure; a null is
            // turned into an empty string so the next test picks the fixed message.
            String error = nativeLastError();
            if (error == null) {
                error = "";
            }
            String errorMessage = StringUtils.isNullOrEmpty(error)
                    ? StringDecoder.decode(new byte[] {}, new byte[] {})
                    : error;
            throw new IllegalStateException(errorMessage);
        }

        return result;
    }

    public final String getGeoipDbPath(String outDirectory) {
        Preconditions.checkNotNull(outDirectory, StringDecoder.decode(new byte[] {}, new byte[] {}));
        ensureLibraryLoaded();

        // Same failure handling as getGeositeDbPath, applied to the geoip lookup.
        String result = nativeGetGeoipDbPath(outDirectory);
        if (result == null || StringUtils.isNullOrEmpty(result)) {
            String error = nativeLastError();
            if (error == null) {
                error = "";
            }
            String errorMessage = StringUtils.isNullOrEmpty(error)
                    ? StringDecoder.decode(new byte[] {}, new byte[] {})
                    : error;
            throw new IllegalStateException(errorMessage);
        }

        return result;
    }

    private static final native String nativeGetGeositeDbPath(String outDirectory);

    private static final native String nativeGetGeoipDbPath(String outDirectory);

    private static final native String nativeLastError();
}
