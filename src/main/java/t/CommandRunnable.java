/*
 * Carries a command, its payload and a page id to ClashProxyWebViewModule.runCommand, so the call
 * can be posted to another thread. The kind is checked only when run, and anything but 0 throws
 * there.
 */
package t;

import com.user.domainreport.ClashProxyWebViewModule;

/** The app's command steps, chosen by kind. 0: the proxy page module's command to a page. */
public final class CommandRunnable implements Runnable {
    private final ClashProxyWebViewModule module;
    private final String command;
    private final String payload;
    private final String pageId;
    private final int kind;

    public CommandRunnable(ClashProxyWebViewModule module, String command, String payload, String pageId, int kind) {
        this.module = module;
        this.command = command;
        this.payload = payload;
        this.pageId = pageId;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 0) {
            throw new IllegalArgumentException("Unknown task kind " + kind);
        }
        ClashProxyWebViewModule.runCommand(module, command, payload, pageId);
    }
}
