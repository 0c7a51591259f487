/*
 * Wraps a presenter call in a Runnable so it can be posted to a handler. Kind 0 runs present, and
 * any other kind throws when the task runs, not when it is built.
 */
package t;

/** The archive presenter's main-thread jobs, chosen by kind. 0: present. */
public final class ArchivePresenterTask implements Runnable {
    private final ArchivePresenter presenter;
    private final int kind;

    public ArchivePresenterTask(ArchivePresenter presenter, int kind) {
        this.presenter = presenter;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                presenter.present();
                break;
            default:
                throw new IllegalArgumentException("Unknown task kind " + kind);
        }
    }
}
