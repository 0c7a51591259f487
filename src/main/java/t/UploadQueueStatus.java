/*
 * Immutable snapshot of the queue's counts; total is stored as given rather than summed from the
 * other counts.
 */
package t;

/** The upload queue's counts per task state, as its native side reports them. */
public final class UploadQueueStatus {
    public final int pending;
    public final int uploading;
    public final int completed;
    public final int failed;
    public final int total;
    public final boolean paused;

    public UploadQueueStatus(int pending, int uploading, int completed, int failed, int total, boolean paused) {
        this.pending = pending;
        this.uploading = uploading;
        this.completed = completed;
        this.failed = failed;
        this.total = total;
        this.paused = paused;
    }

    /** No counts known: only the paused flag. */
    public UploadQueueStatus(boolean paused) {
        // All five counts become zero, so the numbers alone cannot tell an empty queue from
        // unknown counts.
        this(0, 0, 0, 0, 0, paused);
    }
}
