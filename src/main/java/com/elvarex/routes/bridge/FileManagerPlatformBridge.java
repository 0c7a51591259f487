/*
 * Turns a base-directory name sent over the bridge into a canonical path inside the app's own
 * storage. install stores the React context in a static field that resolveBaseDir reads, so
 * install has to run first. Each directory is created on demand, and unknown names or directories
 * that cannot be made give null rather than an exception.
 */
package com.elvarex.routes.bridge;

import android.os.Environment;

import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.io.IOException;

import support.ErrorLogger;
import support.ErrorReporter;
import support.WarningLogger;

public final class FileManagerPlatformBridge {
    public static final FileManagerPlatformBridge INSTANCE = new FileManagerPlatformBridge();
    /**
     * Volatile so a context set by install on one thread is seen by resolveBaseDir on another.
     */
    private static volatile ReactApplicationContext reactContext;

    private FileManagerPlatformBridge() {
    }

    public static final String getAppGroupPath(String appGroupIdentifier) {
        return null;
    }

    public static final void install(ReactApplicationContext context) {
        reactContext = context;
    }

    public static final String resolveBaseDir(String baseDirectory) throws IOException {
        // Read into a local once so a concurrent install cannot swap the context partway through
        // resolution.
        ReactApplicationContext context = reactContext;
        if (context == null) {
            ErrorLogger.report("React context is not ready");
            return null;
        }
        File file;
        // A null name throws NullPointerException here, because a Java switch on a String calls
        // hashCode on it.
        switch (baseDirectory) {
            case "AppConfig":
                file = new File(context.getFilesDir(), "config");
                break;
            // "Temp" and "AppCache" share the cache directory, just as "AppData" and
            // "AppLocalData" share the files directory.
            case "Temp":
                file = context.getCacheDir();
                break;
            case "AppLocalData":
                file = context.getFilesDir();
                break;
            case "AppData":
                file = context.getFilesDir();
                break;
            case "Document":
                // getExternalFilesDir returns null when shared storage is unavailable, so
                // Documents and Downloads fall back to internal files storage.
                file = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                if (file == null) {
                    file = context.getFilesDir();
                }
                break;
            case "AppCache":
                file = context.getCacheDir();
                break;
            case "Download":
                file = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (file == null) {
                    file = context.getFilesDir();
                }
                break;
            case "AppLog":
                file = new File(context.getFilesDir(), "logs");
                break;
            default:
                WarningLogger.warn("\u672a\u77e5\u7684 BaseDirectory: ".concat(baseDirectory));
                return null;
        }
        // The second isDirectory check covers mkdirs returning false because the directory
        // appeared between the first check and the create call, so only a real failure is
        // reported.
        if (!file.isDirectory() && !file.mkdirs() && !file.isDirectory()) {
            ErrorReporter.report("Cannot create ", baseDirectory, " directory: ", file.getAbsolutePath());
            return null;
        }
        // Canonical form resolves symbolic links and relative segments; the IOException this can
        // throw propagates to the caller.
        return file.getCanonicalPath();
    }
}
