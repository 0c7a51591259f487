/*
 * Defers a page close to whichever thread runs it. The kind is checked only when run, so a kind
 * other than 24 throws then.
 */
package t;

import com.user.domainreport.ClashProxyWebViewModule;

/** The app's close steps, chosen by kind. 24: the proxy page module's close of a page id. */
public final class CloseRunnable implements Runnable {
    private final ClashProxyWebViewModule module;
    private final int kind;
    private final String pageId;

    public CloseRunnable(ClashProxyWebViewModule module, int kind, String pageId) {
        this.module = module;
        this.kind = kind;
        this.pageId = pageId;
    }

    @Override
    public void run() {
        if (kind != 24) {
            throw new IllegalArgumentException("Unknown task kind " + kind);
        }
        // The module's static runClose does the work; this class only carries its arguments.
        ClashProxyWebViewModule.runClose(module, pageId);
    }
}
