/*
 * Runnable that dispatches on a kind fixed at construction to one UploadManager job; kind 13 is
 * the only one handled.
 */
package t;

import com.zenremex.UploadManager;

/** The upload manager's background jobs, chosen by kind. 13: its worker loop. */
public final class UploadStartTask implements Runnable {
    private final int kind;
    private final UploadManager manager;

    public UploadStartTask(int kind, UploadManager manager) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public void run() {
        switch (kind) {
            case 13:
                manager.workerLoop();
                break;
            default:
                // Any other kind fails with IllegalArgumentException on whichever thread runs the
                // task, not where it is built.
                throw new IllegalArgumentException("Unknown task kind " + kind);
        }
    }
}
