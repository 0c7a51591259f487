package com.calrevex.remotefeed.bridge;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.io.IOException;

import t.ErrorReporter;

/**
 * Resolves the directory used for file logs from the captured React context.
 */
public final class FileLogPlatformBridge {
    private FileLogPlatformBridge() {}

    /**
     * Volatile so a context set by install on one thread is seen by resolveDefaultLogDir on
     * another.
     */
    private static volatile ReactApplicationContext reactContext;
    public static final FileLogPlatformBridge INSTANCE = new FileLogPlatformBridge();

    /**
     * Capture the active context so {@link #resolveDefaultLogDir()} can use it.
     */
    public static final void install(ReactApplicationContext context) {
        reactContext = context;
    }

    /**
     * Returns the canonical absolute path of the `logs` directory inside the
     * app's internal files dir, creating it on first call.
     *
     * @return path string, or {@code null} when the bridge hasn't been
     *         installed yet or the directory could not be created.
     */
    public static final String resolveDefaultLogDir() throws IOException {
        // Read the field once so the null check and the use see the same context even if install
        // runs meanwhile.
        Context current = reactContext;
        if (current == null) {
            ErrorReporter.report("FileLogPlatformBridge: React context is not ready");
            return null;
        }
        File dir = new File(current.getFilesDir(), "logs");
        if (!dir.exists() && !dir.mkdirs()) {
            // The directory may have been created meanwhile; verify before failing.
            if (!dir.exists()) {
                ErrorReporter.report(
                        "FileLogPlatformBridge: failed to create log dir " + dir.getAbsolutePath());
                return null;
            }
        }
        // Canonicalising can throw IOException, which propagates to the caller instead of
        // returning null.
        return dir.getCanonicalPath();
    }
}
