/*
 * Owns one logger, crash state and upload manager rooted in the app's files directory, and builds
 * diagnostic zip archives from their files. create installs the React context on the platform
 * bridge and returns the single process-wide core, built on its first call under a lock. The
 * JS-facing instance methods keep no state of their own and forward to the bridge's static calls.
 * ResourceMonitor writes heap lines through the logger's executor once started.
 */
package t;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.Gson;
import com.teltevan.bar.bridge.ZenreMexPlatformBridge;
import com.zenremex.UploadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * ZenreMex's shared core: the file logger, the crash state and the upload queue, all under
 * files/zenremex. Its native side (libzenremex) keeps the upload queue. The bridge runs its jobs;
 * the JS module ("ZenreMex") reaches them through the instance methods below, which hand on to the
 * bridge, so they always act on the current core.
 */
public final class ZenreMexCore {
    static {
        // Loading in the static initializer means a missing native library fails the first use of
        // the class with UnsatisfiedLinkError.
        System.loadLibrary("zenremex");
    }

    /**
     * Volatile so threads outside the lock see the core that create stores under instanceLock.
     */
    public static volatile ZenreMexCore instance;
    public static final Object instanceLock = new Object();

    public final Context appContext;
    public final JsonSerializer jsonSerializer = new JsonSerializer(new Gson());
    public final FileLogger fileLogger;
    public final CrashState crashState;
    public final UploadManager uploadManager;
    public final AtomicBoolean initialized = new AtomicBoolean(false);
    public final ResourceMonitor resourceMonitor = new ResourceMonitor();
    private final File rootDir;

    public ZenreMexCore(Context appContext) {
        this.appContext = appContext;
        // All three components live in subfolders of this root, and the exports folder for
        // archives sits beside them.
        this.rootDir = new File(appContext.getFilesDir(), "zenremex");
        this.fileLogger = new FileLogger(new File(rootDir, "logs"));
        this.crashState = new CrashState(new File(rootDir, "crashes"));
        this.uploadManager = new UploadManager(new File(rootDir, "uploads"));
    }

    /**
     * A zip of the log files (logs/), the crash reports (crashes/) and the system report
     * (system_report.json), at outputPath when it is an absolute path (JS's), else under files/zenremex/exports
     * (the bridge's diagnostics pass a token there).
     */
    public String exportArchive(String outputPath, boolean includeLogs, boolean includeCrashes, String systemReportJson)
            throws IOException {
        // A null or relative outputPath is ignored: "out.zip" yields a file in
        // files/zenremex/exports named zenremex- followed by the current milliseconds and .zip.
        File archive = outputPath != null && new File(outputPath).isAbsolute()
                ? new File(outputPath)
                : new File(new File(rootDir, "exports"), "zenremex-" + System.currentTimeMillis() + ".zip");
        File parent = archive.getParentFile();
        if (parent != null) {
            // If the folders cannot be made, opening the archive below throws
            // FileNotFoundException, an IOException.
            parent.mkdirs();
        }
        // Pending log lines are flushed first so the copied files are current; a closed logger is
        // not touched.
        if (includeLogs && !fileLogger.closed.get()) {
            fileLogger.flush();
        }
        // Closing the stream writes the zip's central directory, so the file is a complete archive
        // only after this block ends.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            if (includeLogs) {
                // Kind 2 keeps regular .log files and kind 0 keeps crash_*.json reports, so other
                // files in those folders stay out of the archive.
                addFiles(zip, "logs/", fileLogger.logDir.listFiles(new ZenreMexFileFilter(2)));
            }
            if (includeCrashes) {
                addFiles(zip, "crashes/", crashState.crashDir.listFiles(new ZenreMexFileFilter(0)));
            }
            if (systemReportJson != null) {
                zip.putNextEntry(new ZipEntry("system_report.json"));
                zip.write(systemReportJson.getBytes(CharsetConstants.UTF_8));
                zip.closeEntry();
            }
        }
        return archive.getAbsolutePath();
    }

    private static void addFiles(ZipOutputStream zip, String folder, File[] files) throws IOException {
        // listFiles gives null when the folder does not exist or cannot be read, which counts as
        // no files.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Entries are flat under the folder prefix, e.g. logs/app.log; one directory lists
            // each name once, so names cannot collide within a folder.
            zip.putNextEntry(new ZipEntry(folder + file.getName()));
            try (InputStream input = new FileInputStream(file)) {
                input.transferTo(zip);
            }
            zip.closeEntry();
        }
    }

    /** Records the app's states while the core runs: each one goes to the log with the heap in use. */
    public final class ResourceMonitor {
        /**
         * Zero until start is called; capture treats zero as not started and logs nothing, as it
         * also does once the logger is closed.
         */
        private volatile long startedAt;

        public void start() {
            startedAt = System.currentTimeMillis();
        }

        void capture(AppState state) {
            if (startedAt == 0 || fileLogger.closed.get()) {
                return;
            }
            Runtime runtime = Runtime.getRuntime();
            // Bytes are divided by 1024 with integer truncation: 3,146,000 bytes used shows as
            // 3072 KiB.
            String message = "App state " + state + ", heap used " + (runtime.totalMemory() - runtime.freeMemory()) / 1024
                    + " KiB of " + runtime.maxMemory() / 1024 + " KiB";
            // The logger is initialized before its executor is used; the write itself then happens
            // later on that executor.
            fileLogger.ensureInitialized();
            fileLogger.executor.execute(new LogWriteTask(fileLogger, "ZenreMex.Resources", LogLevel.INFO, message));
        }
    }

    // ============ The JS module's calls ============

    /** Installs the context on the bridge, whose lifecycle capture follows it, and gives the core. */
    public static ZenreMexCore create(ReactApplicationContext context) {
        // The bridge is given each new React context, even when the core already exists.
        ZenreMexPlatformBridge.install(context);
        synchronized (instanceLock) {
            if (instance == null) {
                // The application context is kept rather than the React context, so the core does
                // not hold on to a React instance.
                instance = new ZenreMexCore(context.getApplicationContext());
            }
            return instance;
        }
    }

    public void initialize() {
        ZenreMexPlatformBridge.initialize();
    }

    public void log(String level, String message, String metadata) {
        ZenreMexPlatformBridge.log(level, message, metadata);
    }

    public List<String> getLogFiles() {
        return Arrays.asList(ZenreMexPlatformBridge.getLogFiles());
    }

    /** The bridge's archive is always a zip, so compress changes nothing. */
    public String exportLogs(String outputPath, boolean includeCrashReports, boolean compress) throws Exception {
        // Logs are always included; only includeCrashReports comes from the caller.
        return ZenreMexPlatformBridge.exportLogs(outputPath, true, includeCrashReports, false);
    }

    public String getPendingCrashReports() {
        return ZenreMexPlatformBridge.getPendingCrashReportsJson();
    }

    public void markCrashUploaded(String reportId) {
        ZenreMexPlatformBridge.markCrashUploaded(reportId);
    }

    public String enqueueUpload(String filePath, String taskType) {
        return ZenreMexPlatformBridge.enqueueUpload(filePath, taskType);
    }

    public String getUploadQueueStatus() {
        return ZenreMexPlatformBridge.getUploadQueueStatusJson();
    }

    public int retryFailedUploads() {
        return ZenreMexPlatformBridge.retryFailedUploads();
    }

    public void pauseUploads() {
        ZenreMexPlatformBridge.pauseUploads();
    }

    public void resumeUploads() {
        ZenreMexPlatformBridge.resumeUploads();
    }

    public int rotateLogs() {
        return ZenreMexPlatformBridge.rotateLogs();
    }

    public int cleanupCompleted() {
        return ZenreMexPlatformBridge.cleanupCompleted();
    }

    public void shutdown() throws IOException {
        ZenreMexPlatformBridge.shutdown();
    }
}
