/*
 * Exposes static entry points that forward each call to the ZenreMexImpl instance obtained for the
 * installed React context. install must run before any other method, since each forwarding call
 * first fetches the context and throws if it is still unset. The class keeps no state besides that
 * context; the singleton INSTANCE serves to reach the private impl helper.
 */
package com.zenremex;

import android.content.pm.PackageManager;

import com.facebook.react.bridge.ReactApplicationContext;

import java.io.FileNotFoundException;

import kotlin.jvm.internal.Intrinsics;

public final class ZenreMexPlatformBridge {
    public static final ZenreMexPlatformBridge INSTANCE = new ZenreMexPlatformBridge();
    /**
     * Volatile so a context stored by install on one thread is visible to calls made on another.
     */
    private static volatile ReactApplicationContext reactContext;

    private ZenreMexPlatformBridge() {
    }

    public static final void install(final ReactApplicationContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        reactContext = context;
    }

    private final ZenreMexImpl impl() {
        // Read once into a local so the null check and the getInstance call use the same value,
        // even if install runs concurrently.
        final ReactApplicationContext appContext = reactContext;
        if (appContext == null) {
            throw new IllegalStateException("React context is not ready");
        }
        // Fetched on every call rather than cached, so each call passes whichever context is
        // installed at that moment.
        return ZenreMexImpl.Companion.getInstance(appContext);
    }

    public static final void initialize() {
        INSTANCE.impl().initialize();
    }

    public static final void shutdown() {
        INSTANCE.impl().shutdown();
    }

    public static final void log(final String level, final String message, final String tag) {
        Intrinsics.checkNotNullParameter(level, "level");
        Intrinsics.checkNotNullParameter(message, "message");
        INSTANCE.impl().log(level, message, tag);
    }

    public static final void markCrashUploaded(final String reportId) {
        Intrinsics.checkNotNullParameter(reportId, "reportId");
        INSTANCE.impl().markCrashUploaded(reportId);
    }

    public static final String enqueueUpload(final String filePath, final String taskType) {
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        Intrinsics.checkNotNullParameter(taskType, "taskType");
        return INSTANCE.impl().enqueueUpload(filePath, taskType);
    }

    public static final String getUploadQueueStatusJson() {
        return INSTANCE.impl().getUploadQueueStatusJson();
    }

    public static final void pauseUploads() {
        INSTANCE.impl().pauseUploads();
    }

    public static final void resumeUploads() {
        INSTANCE.impl().resumeUploads();
    }

    public static final int retryFailedUploads() {
        return INSTANCE.impl().retryFailedUploads();
    }

    public static final int cleanupCompleted() {
        return INSTANCE.impl().cleanupCompleted();
    }

    /**
     * Checked exceptions from the implementation propagate unchanged to the caller.
     */
    public static final String exportLogs(final String tag, final boolean includeSystemInfo, final boolean includeCrashes, final boolean compress)
            throws PackageManager.NameNotFoundException, FileNotFoundException {
        return INSTANCE.impl().exportLogs(tag, includeSystemInfo, includeCrashes, compress);
    }

    public static final String[] getLogFiles() {
        // Copies the returned collection into a String array; passing a zero-length array lets
        // toArray allocate one of the right size.
        return (String[]) INSTANCE.impl().getLogFiles().toArray(new String[0]);
    }

    public static final int rotateLogs() {
        return INSTANCE.impl().rotateLogs();
    }

    public static final String getPendingCrashReportsJson() {
        return INSTANCE.impl().getPendingCrashReportsJson();
    }

    public static final String generateSystemReportJson() throws PackageManager.NameNotFoundException {
        return INSTANCE.impl().generateSystemReportJson();
    }
}
