/*
 * previousHandler is volatile, so the crashing thread sees the handler that was stored last.
 */
package t;

import java.io.File;

/** Where crash reports go, and the handler that ran before ours. */
public final class CrashState {
    public final File crashDir;
    public volatile Thread.UncaughtExceptionHandler previousHandler;

    public CrashState(File crashDir) {
        this.crashDir = crashDir;
    }
}
