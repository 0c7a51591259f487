/*
 * Appends timestamped lines to a log file through one buffered writer. ensureInitialized opens the
 * writer lazily, and every use of it happens under lock. The single-thread executor is where
 * entries are queued, so flush waits on it before flushing the writer. close marks the logger
 * closed, drains the executor and closes the writer; after that, ensureInitialized never reopens
 * the file.
 */
package t;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Writes log entries to logDir/zenremex.log on its own thread; rotation shifts it to
 * zenremex.1.log and older ones up, keeping MAX_FILES files.
 */
public final class FileLogger {
    static final String CURRENT = "zenremex.log";
    static final int MAX_FILES = 5;

    /**
     * Once set, ensureInitialized stops opening the file, so writes after close are dropped.
     */
    public final AtomicBoolean closed = new AtomicBoolean(false);
    public final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "zenremex-logger");
        thread.setDaemon(true);
        return thread;
    });
    public final ReentrantLock lock = new ReentrantLock();
    public final File logDir;
    /**
     * Null before first use and after rotation or close; read and changed only under lock.
     */
    private Writer writer;

    public FileLogger(File logDir) {
        this.logDir = logDir;
    }

    /** Opens the current file for appending, unless it is open or the logger closed. */
    public void ensureInitialized() {
        lock.lock();
        try {
            // Append mode keeps existing entries. A failed open leaves writer null, and each later
            // write retries the open.
            if (writer == null && !closed.get()) {
                logDir.mkdirs();
                writer = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(new File(logDir, CURRENT), true), CharsetConstants.UTF_8));
            }
        } catch (IOException e) {
            Log.e("ZenreMex.Logger", "Failed to open log file: " + e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    void write(String tag, LogLevel level, String message) {
        // A new formatter per call because SimpleDateFormat is not thread-safe; the literal Z is
        // correct only because the zone is set to UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String line = format.format(new Date()) + " [" + level + "]" + (tag != null ? " [" + tag + "] " : " ") + message + "\n";
        ensureInitialized();
        lock.lock();
        try {
            if (writer != null) {
                writer.write(line);
            }
        } catch (IOException e) {
            Log.e("ZenreMex.Logger", "Failed to write log: " + e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    /** Waits for the entries already handed to the writer thread, then writes them out. */
    public void flush() {
        try {
            // An empty task queues behind everything already submitted, so get returns only after
            // those entries have reached the writer.
            executor.submit(() -> { }).get();
        } catch (Exception e) {
            Log.w("ZenreMex.Logger", "Log flush did not wait for pending entries", e);
        }
        lock.lock();
        try {
            if (writer != null) {
                writer.flush();
            }
        } catch (IOException e) {
            Log.e("ZenreMex.Logger", "Failed to flush log: " + e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Callers hold lock. The current file becomes number 1 and the oldest beyond MAX_FILES goes;
     * the next entry opens a new current file.
     *
     * @return Number of files moved
     */
    public int rotateFiles() {
        closeWriter();
        File current = new File(logDir, CURRENT);
        // A missing file also has length 0, so neither an empty nor a missing current file is
        // rotated.
        if (current.length() == 0) {
            return 0;
        }
        // With MAX_FILES 5, zenremex.4.log is dropped; then 3 goes to 4, 2 to 3, 1 to 2, and the
        // current file to 1. Going from high to low keeps each rename from landing on a file not
        // yet moved.
        new File(logDir, "zenremex." + (MAX_FILES - 1) + ".log").delete();
        int moved = 0;
        for (int i = MAX_FILES - 2; i >= 1; i--) {
            File older = new File(logDir, "zenremex." + i + ".log");
            if (older.exists() && older.renameTo(new File(logDir, "zenremex." + (i + 1) + ".log"))) {
                moved++;
            }
        }
        if (current.renameTo(new File(logDir, "zenremex.1.log"))) {
            moved++;
        }
        return moved;
    }

    /** Writes what is queued, then stops the writer thread for good. */
    public void close() {
        closed.set(true);
        executor.shutdown();
        try {
            // Waits at most five seconds; after that, entries still queued are not waited for and
            // the writer is closed anyway.
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        lock.lock();
        try {
            closeWriter();
        } finally {
            lock.unlock();
        }
    }

    private void closeWriter() {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (IOException e) {
            Log.e("ZenreMex.Logger", "Failed to close log: " + e.getMessage());
        }
        // Cleared even when close failed, so the next write opens a fresh writer instead of
        // reusing a broken one.
        writer = null;
    }
}
