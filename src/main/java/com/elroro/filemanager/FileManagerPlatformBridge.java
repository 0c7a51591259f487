/*
 * Maps a symbolic base-directory name to the canonical path of a directory in the app's own
 * storage. It uses the React application context stored by install, so install must run before
 * resolveBaseDir, which otherwise throws IllegalStateException. Directories that are missing are
 * created before their path is returned.
 */
package com.elroro.filemanager;

import android.content.Context;
import android.os.Environment;

import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.io.IOException;

public final class FileManagerPlatformBridge {
    public static final FileManagerPlatformBridge INSTANCE = new FileManagerPlatformBridge();

    /**
     * Volatile, so a context installed on one thread is seen by resolveBaseDir on another. It
     * stays null until install runs.
     */
    private static volatile ReactApplicationContext reactContext;

    private FileManagerPlatformBridge() {
    }

    public static void install(ReactApplicationContext context) {
        reactContext = context;
    }

    /**
     * Names outside the listed cases throw IllegalArgumentException, and a null name makes the
     * string switch throw NullPointerException. Several names share a directory: AppData and
     * AppLocalData both resolve to the internal files dir.
     */
    public static String resolveBaseDir(String baseDir) throws IOException {
        // Reads the field once so the null check and the later calls use the same value.
        Context context = reactContext;
        if (context == null) {
            throw new IllegalStateException("React context is not ready");
        }
        File baseTarget;
        switch (baseDir) {
            case "Document":
                // getExternalFilesDir returns null when shared storage is unavailable, so the
                // internal files dir is used instead.
                baseTarget = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                if (baseTarget == null) {
                    baseTarget = context.getFilesDir();
                }
                break;
            case "Download":
                baseTarget = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (baseTarget == null) {
                    baseTarget = context.getFilesDir();
                }
                break;
            case "AppData":
                baseTarget = context.getFilesDir();
                break;
            case "AppLocalData":
                baseTarget = context.getFilesDir();
                break;
            case "AppCache":
                baseTarget = context.getCacheDir();
                break;
            case "Temp":
                baseTarget = context.getCacheDir();
                break;
            case "AppLog":
                baseTarget = new File(context.getFilesDir(), "logs");
                break;
            case "AppConfig":
                baseTarget = new File(context.getFilesDir(), "config");
                break;
            default:
                throw new IllegalArgumentException("未知的 BaseDirectory: " + baseDir);
        }
        // Creates missing subdirectories such as logs or config before returning their path.
        if (!baseTarget.exists()) {
            //noinspection ResultOfMethodCallIgnored
            baseTarget.mkdirs();
        }
        // Canonicalising resolves symbolic links and relative parts, and is the source of the
        // declared IOException.
        return baseTarget.getCanonicalPath();
    }

    public static String getAppGroupPath(String groupId) {
        return null;
    }
}
