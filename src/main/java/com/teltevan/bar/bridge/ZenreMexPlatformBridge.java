package com.teltevan.bar.bridge;

import android.content.pm.PackageManager;

import com.zenremex.RustUploadQueueBridge;
import com.zenremex.UploadManager;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import t.ArchiveCallback;
import t.ArchivePresenter;
import t.ArchivePresenterTask;
import t.AppState;
import t.CharsetConstants;
import t.CollectionUtils;
import t.ConstantEntry;
import t.ConstantsMapBuilder;
import t.ZenreMexFileFilter;
import t.CrashHandler;
import t.CrashReport;
import t.CrashReportStore;
import t.CrashState;
import t.AppTask;
import t.ZenreMexCore;
import t.EmptyListHolder;
import t.ErrorReporter;
import t.FileLogger;
import t.FileNameComparator;
import t.JsonSerializer;
import t.JsonUtils;
import t.LifecycleDispatcher;
import t.Log;
import t.LogLevel;
import t.LogWriteTask;
import t.PresentResult;
import t.Equality;
import t.WorkerThreadFactory;
import t.SystemReportBuilder;
import t.UploadQueueStatus;
import t.UploadStartTask;

/**
 * Java API bridge for ZenreMex.
 * This class provides a static interface between the React Native module and the core implementation.
 */
public final class ZenreMexPlatformBridge {

    public static final ZenreMexPlatformBridge INSTANCE = new ZenreMexPlatformBridge();
    
    private ZenreMexPlatformBridge() {}
    
    private static volatile ReactApplicationContext reactContext = null;
    /**
     * At most one worker thread, idling out after 30 seconds, with room for two waiting tasks. A
     * fourth pending submission is rejected, and capture drops it.
     */
    private static final ThreadPoolExecutor resourceWorker = new ThreadPoolExecutor(
        0,
        1,
        30L,
        TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(2),
        new WorkerThreadFactory(3)
    );

    /**
     * Registered on the React context by install. Pause maps to BACKGROUND and resume to
     * FOREGROUND; destroy captures nothing.
     */
    private static final LifecycleEventListener resourceLifecycle = new LifecycleEventListener() {
        @Override
        public void onHostPause() {
            INSTANCE.capture(AppState.BACKGROUND);
        }

        @Override
        public void onHostResume() {
            INSTANCE.capture(AppState.FOREGROUND);
        }

        @Override
        public void onHostDestroy() {}
    };

    /**
     * Reads the volatile context once. Before install, or when the worker and its queue are full,
     * the event is dropped without error.
     */
    private void capture(AppState appState) {
        ReactApplicationContext reactContext = ZenreMexPlatformBridge.reactContext;
        if (reactContext == null) {
            return;
        }
        try {
            resourceWorker.execute(new AppTask(29, appState));
            return;
        } catch (RejectedExecutionException ignored) {
            return;
        }
    }

    /**
     * Daemon, so an idle or busy resource worker never keeps the process alive.
     */
    private static Thread newResourceThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "diagnostic-resources");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Create a worker thread for the resource executor.
     *
     * @param runnable Task run by the thread
     * @return Daemon thread named "diagnostic-resources"
     */
    public static Thread createResourceThread(Runnable runnable) {
        return newResourceThread(runnable);
    }

    private static void dispatchEvent(AppState appState) {
        LifecycleDispatcher.dispatch(appState);
    }
    
    // ============ Cleanup / Maintenance ============
    
    /**
     * Cleanup completed upload tasks from the queue.
     * 
     * @return Number of tasks cleaned up
     * 
     */
    public static int cleanupCompleted() {
        // Every method that goes through impl() expects install to have run first.
        UploadManager uploadManager = INSTANCE.impl().uploadManager;
        // A closed manager yields 0 instead of an exception. Only a handle found closed under its
        // lock throws.
        if (uploadManager.closed.get()) {
            return 0;
        }
        RustUploadQueueBridge bridge = uploadManager.queueBridge;
        // Every native queue call checks closed and runs under bridge.lock, so a handle closed by
        // another thread is never passed to native code.
        synchronized (bridge.lock) {
            if (bridge.closed) {
                throw new IllegalStateException("Upload queue handle is closed");
            }
            return RustUploadQueueBridge.cleanupCompleted(bridge);
        }
    }

    // ============ Aggregate ============
    
    /**
     * Collect complete diagnostic data.
     * 
     * @param authorizationToken Passed to the archive export
     * @param includeLogs Whether to include log files
     * @param includeCrashes Whether to include crash reports
     * @return JSON string containing diagnostics
     * @throws PackageManager.NameNotFoundException if package info cannot be retrieved
     * @throws IOException if file operations fail
     * 
     */
    public static String collectDiagnostics(
            String authorizationToken,
            boolean includeLogs, 
            boolean includeCrashes) throws PackageManager.NameNotFoundException, IOException {
        ZenreMexCore core = INSTANCE.impl();
        // One report is built and used for both the archive and the returned JSON, so the two
        // always match.
        String systemReportJson = SystemReportBuilder.build(core.appContext);
        ConstantEntry systemReportEntry = new ConstantEntry("systemReportJson", systemReportJson);
        String archivePath = core.exportArchive(authorizationToken, includeLogs, includeCrashes, systemReportJson);
        // diagnosticsPath is always null here.
        Map<String, String> result = ConstantsMapBuilder.mapOf(
            systemReportEntry,
            new ConstantEntry("archivePath", archivePath),
            new ConstantEntry("diagnosticsPath", (String) null)
        );
        // Fails with NullPointerException if the core has no serializer, rather than serializing
        // with null.
        return JsonUtils.toJson(Objects.requireNonNull(core.jsonSerializer), result);
    }
    
    // ============ Upload ============
    
    /**
     * Enqueue a file for upload.
     * 
     * @param filePath Absolute path to the file to upload
     * @param endpoint Target URL for upload
     * @return Task ID for tracking
     * 
     */
    public static String enqueueUpload(String filePath, String endpoint) {
        // enqueue takes the endpoint first and the file path second, the reverse of this method's
        // parameters.
        return INSTANCE.impl().uploadManager.enqueue(endpoint, filePath, null);
    }
    
    /**
     * Export logs (and optionally crash reports) as a single archive file.
     * 
     * @param endpoint Passed to the archive export
     * @param includeLogs Whether to include log files
     * @param includeCrashes Whether to include crash reports
     * @param includeSystemInfo Whether to include system information
     * @return Absolute path to the exported archive file
     * @throws PackageManager.NameNotFoundException if package info cannot be retrieved
     * @throws IOException if archive creation fails
     * 
     */
    public static String exportLogs(
            String endpoint,
            boolean includeLogs,
            boolean includeCrashes,
            boolean includeSystemInfo) throws PackageManager.NameNotFoundException, IOException {
        ZenreMexCore core = INSTANCE.impl();
        // The system report is built only when requested; otherwise the export receives null.
        return core.exportArchive(endpoint, includeLogs, includeCrashes, includeSystemInfo ? SystemReportBuilder.build(core.appContext) : null);
    }

    /**
     * Generate system report as JSON string.
     * 
     * Uses the React context installed via {@link #install}.
     * 
     * @return JSON string of system report
     * @throws PackageManager.NameNotFoundException if package info cannot be retrieved
     * 
     */
    public static String generateSystemReportJson() throws PackageManager.NameNotFoundException {
        // Unlike most methods here, this works before the core exists. It returns null after
        // reporting when no context is installed.
        ReactApplicationContext ctx = reactContext;
        if (ctx != null) {
            return SystemReportBuilder.build(ctx);
        }
        ErrorReporter.report("React context is not ready");
        return null;
    }
    
    /**
     * Get list of available log file paths.
     * 
     * @return Array of absolute paths to log files
     * 
     */
    public static String[] getLogFiles() {
        ZenreMexCore core = INSTANCE.impl();
        // listFiles returns null if the directory is missing or unreadable, which yields an empty
        // array.
        File[] files = core.fileLogger.logDir.listFiles(new ZenreMexFileFilter(2));
        Iterable<File> fileList;
        if (files != null) {
            FileNameComparator comparator = new FileNameComparator(6);
            // Empty and single-file listings skip the copy-and-sort.
            if (files.length != 0) {
                files = Arrays.copyOf(files, files.length);
                if (files.length > 1) {
                    Arrays.sort(files, comparator);
                }
            }
            fileList = Arrays.asList(files);
        } else {
            fileList = EmptyListHolder.EMPTY;
        }
        ArrayList<String> paths = new ArrayList<>(CollectionUtils.sizeOf(fileList));
        for (File file : fileList) {
            paths.add(file.getAbsolutePath());
        }
        return paths.toArray(new String[0]);
    }
    
    /**
     * Get pending crash reports.
     * 
     * @return JSON array of pending crash report objects
     * 
     */
    public static String getPendingCrashReportsJson() {
        ZenreMexCore core = INSTANCE.impl();
        File crashDir = core.crashState.crashDir;
        // Only reports whose status is exactly "pending" are returned. Unreadable, malformed or
        // other-status files are skipped silently.
        File[] files = crashDir.listFiles(new ZenreMexFileFilter(0));
        Object pendingCrashes = EmptyListHolder.EMPTY;

        if (files != null) {
            ArrayList<CrashReport> list = new ArrayList<>();
            pendingCrashes = list;
            for (File file : files) {
                CrashReport report = null;
                try {
                    CrashReport candidate = CrashReportStore.read(file);
                    if (candidate != null && Equality.areEqual(candidate.status, "pending")) {
                        report = candidate;
                    }
                } catch (Exception e) {
                    // ignore malformed crash report
                }

                if (report != null) {
                    list.add(report);
                }
            }
        }

        // With no listing, this serializes the empty list holder.
        return JsonUtils.toJson(Objects.requireNonNull(core.jsonSerializer), pendingCrashes);
    }
    
    /**
     * Get upload queue status as JSON string.
     * 
     * @return JSON string with queue status
     * @throws IllegalStateException if status cannot be retrieved
     * 
     */
    public static String getUploadQueueStatusJson() {
        ZenreMexCore core = INSTANCE.impl();
        UploadManager uploadManager = core.uploadManager;
        UploadQueueStatus status;
        // A closed manager reports only the paused flag and never touches the native handle.
        if (uploadManager.closed.get()) {
            status = new UploadQueueStatus(uploadManager.paused.get());
        } else {
            try {
                RustUploadQueueBridge bridge = uploadManager.queueBridge;
                String statusJson;
                synchronized (bridge.lock) {
                    if (bridge.closed) {
                        throw new IllegalStateException("Upload queue handle is closed");
                    }
                    statusJson = RustUploadQueueBridge.getStatusJson(bridge);
                }
                JsonSerializer serializer = uploadManager.jsonSerializer;
                status = JsonUtils.fromJson(Objects.requireNonNull(serializer), statusJson, UploadQueueStatus.class);
                // A JSON body that parses to null gets the same fallback as a closed manager.
                if (status == null) {
                    status = new UploadQueueStatus(uploadManager.paused.get());
                }
            } catch (Exception e) {
                // Any failure, including a handle closed meanwhile, surfaces as this one exception
                // type.
                throw new IllegalStateException("Failed to read upload queue status", e);
            }
        }
        return JsonUtils.toJson(Objects.requireNonNull(core.jsonSerializer), status);
    }

    /**
     * Complete an archive presentation request.
     *
     * @param requestId Callback request id
     * @param code Completion code
     * @return COMPLETED after the request has been settled
     */
    public static PresentResult completePresentation(long requestId, int code) {
        // The native completion runs before COMPLETED is returned.
        completeArchivePresentation(requestId, code);
        return PresentResult.COMPLETED;
    }

    /**
     * Capture a host lifecycle event.
     *
     * @param event Captured lifecycle event
     */
    public static void captureEvent(AppState event) {
        dispatchEvent(event);
    }

    // ============ Crash Operations ============

    /**
     * Mark a crash as uploaded.
     * 
     * @param crashId Crash report ID
     * 
     */
    public static void markCrashUploaded(String crashId) {
        ZenreMexCore core = INSTANCE.impl();
        File crashDir = core.crashState.crashDir;
        // The scan stops at the first report whose id matches. A file that fails to read or write
        // is logged, and the scan moves on to the next file.
        File[] files = crashDir.listFiles(new ZenreMexFileFilter(1));
        if (files != null) {
            for (File file : files) {
                try {
                    CrashReport data = CrashReportStore.read(file);
                    if (data != null && data.id.equals(crashId)) {
                        // The file is read again, and the rewrite is based on this second read.
                        CrashReport updated = CrashReportStore.read(file);
                        if (updated != null) {
                            updated.status = "uploaded";
                            CrashReportStore.write(
                                file,
                                CrashReport.withPath(updated, file.getAbsolutePath())
                            );
                        }
                        break;
                    }
                } catch (Exception e) {
                    Log.e("ZenreMex.Crash", "Failed to update crash report: " + e.getMessage());
                }
            }
        }
    }
    
    // ============ Handler Control ============
    
    /**
     * Start the logger, install the crash handler and start the upload queue.
     * 
     */
    public static void initialize() {
        ZenreMexCore core = INSTANCE.impl();
        // Locking on the core makes initialize idempotent and keeps it from interleaving with
        // shutdown on the same core.
        synchronized (core) {
            if (core.initialized.get()) {
                return;
            }
            // The logger is ready before the crash handler is installed.
            core.fileLogger.ensureInitialized();
            core.initialized.set(true);
            CrashState crashState = core.crashState;
            // The prior default handler is kept in crashState before being replaced.
            crashState.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(crashState));
            Log.i("ZenreMex.Crash", "Crash handler installed");
            // The queue must be open before interrupted tasks are recovered from it.
            core.uploadManager.openQueue();
            int recovered = core.uploadManager.recoverInterruptedTasks();
            if (recovered > 0) {
                Log.i("ZenreMex", "Recovered " + recovered + " interrupted upload tasks");
            }
            core.resourceMonitor.start();
            UploadManager uploadManager = core.uploadManager;
            AtomicBoolean started = uploadManager.started;
            if (uploadManager.closed.get()) {
                Log.w("ZenreMex.Upload", "Upload manager already closed; skipping start");
            } else if (started.compareAndSet(false, true)) {
                try {
                    uploadManager.executor
                            .execute(new UploadStartTask(13, uploadManager));
                } catch (RejectedExecutionException e) {
                    // Cleared so the flag never claims a start that was rejected.
                    started.set(false);
                    Log.w("ZenreMex.Upload", "Upload executor rejected start after shutdown", e);
                }
            }
        }
    }

    /**
     * Install the React context and register the lifecycle listener on it.
     */
    public static synchronized void install(ReactApplicationContext context) {
        Objects.requireNonNull(context);
        // Re-installing the same context is a no-op, so the listener is never registered twice on
        // it.
        ReactApplicationContext existing = reactContext;
        if (existing == context) {
            return;
        }
        if (existing != null) {
            // The listener is detached from the old context before switching, so events come from
            // only one host.
            existing.removeLifecycleEventListener(resourceLifecycle);
        }
        reactContext = context;
        context.addLifecycleEventListener(resourceLifecycle);
    }

    /**
     * Returns null, after reporting, when no React context is installed. Otherwise it lazily
     * creates the shared core from the application context, using a double check under
     * instanceLock.
     */
    private ZenreMexCore impl() {
        ReactApplicationContext ctx = reactContext;
        if (ctx == null) {
            ErrorReporter.report("React context is not ready");
            return null;
        }

        // Read once outside the lock; the second read inside the lock keeps two threads from each
        // creating a core.
        ZenreMexCore local = ZenreMexCore.instance;
        if (local == null) {
            synchronized (ZenreMexCore.instanceLock) {
                local = ZenreMexCore.instance;
                if (local == null) {
                    local = new ZenreMexCore(Objects.requireNonNull(ctx.getApplicationContext()));
                    ZenreMexCore.instance = local;
                }
            }
        }
        return local;
    }
    
    // ============ Logging ============
    
    /**
     * Write a log entry to file.
     * 
     * @param level Log level: "trace", "debug", "info", "warn", "error"
     * @param message Log message
     * @param tag Optional tag for categorization
     * 
     */
    public static void log(String level, String message, String tag) {
        ZenreMexCore core = INSTANCE.impl();
        LogLevel logLevel = LogLevel.INFO;
        // Locale.ROOT keeps case folding independent of the device locale. A null level throws
        // here.
        switch (level.toLowerCase(Locale.ROOT)) {
            case "trace":
                logLevel = LogLevel.TRACE;
                break;
            case "debug":
                logLevel = LogLevel.DEBUG;
                break;
            case "info":
                logLevel = LogLevel.INFO;
                break;
            case "warn":
            case "warning":
                logLevel = LogLevel.WARN;
                break;
            case "error":
                logLevel = LogLevel.ERROR;
                break;
            // Unknown levels are logged at INFO; "warning" is accepted as an alias for "warn".
            default:
                break;
        }

        FileLogger fileLogger = core.fileLogger;
        // After close, entries are dropped with a warning instead of reopening the logger.
        if (fileLogger.closed.get()) {
            Log.w("ZenreMex.Logger", "Ignoring log after logger close");
            return;
        }
        fileLogger.ensureInitialized();
        try {
            // The write is asynchronous, so this returns before the entry reaches the file.
            fileLogger.executor.execute(new LogWriteTask(fileLogger, tag, logLevel, message));
        } catch (RejectedExecutionException e) {
            Log.w("ZenreMex.Logger", "Logger executor rejected log task after shutdown", e);
        }
    }
    
    /**
     * Pause upload tasks.
     * 
     */
    public static void pauseUploads() {
        UploadManager uploadManager = INSTANCE.impl().uploadManager;
        if (uploadManager.closed.get()) {
            return;
        }
        uploadManager.paused.set(true);
        RustUploadQueueBridge bridge = uploadManager.queueBridge;
        synchronized (bridge.lock) {
            if (bridge.closed) {
                throw new IllegalStateException("Upload queue handle is closed");
            }
            RustUploadQueueBridge.pause(bridge);
        }
    }

    public static void presentArchive(byte[] archiveBytes, long requestId) {
        Objects.requireNonNull(archiveBytes);
        ReactApplicationContext ctx = reactContext;
        // Without a context, or with an empty body or one over 16384 bytes, the request is
        // completed at once with code 3. That way the caller is never left waiting.
        if (ctx == null || archiveBytes.length == 0 || archiveBytes.length > 16384) {
            completeArchivePresentation(requestId, 3);
            return;
        }

        ArchivePresenter presenter = new ArchivePresenter(
            ctx,
            new String(archiveBytes, CharsetConstants.UTF_8),
            new ArchiveCallback(requestId, 0)
        );
        // Presentation runs on the main handler; this call returns before it happens.
        ArchivePresenter.mainHandler.post(new ArchivePresenterTask(presenter, 0));
    }

    public static native void completeArchivePresentation(long requestId, int code);

    /**
     * Resume upload tasks.
     * 
     */
    public static void resumeUploads() {
        UploadManager uploadManager = INSTANCE.impl().uploadManager;
        if (uploadManager.closed.get()) {
            return;
        }
        uploadManager.paused.set(false);
        RustUploadQueueBridge bridge = uploadManager.queueBridge;
        synchronized (bridge.lock) {
            if (bridge.closed) {
                throw new IllegalStateException("Upload queue handle is closed");
            }
            RustUploadQueueBridge.resume(bridge);
        }
    }
    
    /**
     * Retry all failed upload tasks.
     * 
     * @return Number of tasks reset for retry
     * 
     */
    public static int retryFailedUploads() {
        UploadManager uploadManager = INSTANCE.impl().uploadManager;
        if (uploadManager.closed.get()) {
            return 0;
        }
        RustUploadQueueBridge bridge = uploadManager.queueBridge;
        synchronized (bridge.lock) {
            if (bridge.closed) {
                throw new IllegalStateException("Upload queue handle is closed");
            }
            return RustUploadQueueBridge.retryFailed(bridge);
        }
    }
    
    /**
     * Rotate log files.
     * 
     * @return Count reported by the logger, or 0 after the logger is closed
     * 
     */
    public static int rotateLogs() {
        FileLogger fileLogger = INSTANCE.impl().fileLogger;
        if (fileLogger.closed.get()) {
            Log.w("ZenreMex.Logger", "Ignoring rotate after logger close");
            return 0;
        }
        fileLogger.ensureInitialized();
        // Buffered entries are flushed before rotation, so they land in the file being rotated
        // out.
        fileLogger.flush();
        ReentrantLock lock = fileLogger.lock;
        // Rotation holds the logger lock so writes cannot interleave with file renames.
        lock.lock();
        try {
            return fileLogger.rotateFiles();
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Shut down uploads and logging and release the shared core instance.
     * 
     * @throws IOException if shutdown fails
     * 
     */
    public static void shutdown() throws IOException {
        ZenreMexCore core = INSTANCE.impl();
        synchronized (core) {
            // Cleared first, so a later initialize on a new core starts from scratch.
            core.initialized.set(false);
            // Uploads are closed before the logger, so their shutdown can still log.
            core.uploadManager.close();
            core.fileLogger.close();
            synchronized (ZenreMexCore.instanceLock) {
                // Cleared only if still current, so a core created in the meantime is not dropped.
                // The next impl() call creates a fresh core.
                if (ZenreMexCore.instance == core) {
                    ZenreMexCore.instance = null;
                }
            }
        }
    }
}
