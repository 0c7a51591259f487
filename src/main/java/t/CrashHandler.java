/*
 * On an uncaught exception it captures the stack trace and writes a pending CrashReport through
 * CrashReportStore. The report goes into crashDir as crash_<millis>_<uuid>.json and records its
 * own absolute path. It then passes the same thread and error on to the previous handler.
 */
package t;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

/** Stores an uncaught exception as a pending crash report, then hands it to the previous handler. */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final CrashState state;

    public CrashHandler(CrashState state) {
        this.state = state;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        // Any failure while saving, even an Error, is only logged, so the hand-off to the previous
        // handler still runs.
        try {
            StringWriter stack = new StringWriter();
            error.printStackTrace(new PrintWriter(stack));
            long now = System.currentTimeMillis();
            String id = UUID.randomUUID().toString();
            state.crashDir.mkdirs();
            File file = new File(state.crashDir, "crash_" + now + "_" + id + ".json");
            CrashReportStore.write(file, new CrashReport(id, now, thread.getName(), error.getClass().getName(),
                    error.getMessage(), stack.toString(), "pending", file.getAbsolutePath()));
        } catch (Throwable e) {
            Log.e("ZenreMex.Crash", "Failed to store crash report: " + e.getMessage());
        }
        // The volatile field is read once into a local; with no previous handler, nothing more is
        // done.
        Thread.UncaughtExceptionHandler previous = state.previousHandler;
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
