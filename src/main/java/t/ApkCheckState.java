/*
 * A process-wide flag that callers can compareAndSet, so the data-dir check starts only once.
 */
package t;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ApkCheckState {
    /** Set once the data-dir check thread has started in this process. */
    public static final AtomicBoolean checkStarted = new AtomicBoolean(false);

    private ApkCheckState() {
    }
}
