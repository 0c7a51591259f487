/*
 * ThreadFactory that hands each runnable to a creator chosen by a kind fixed at construction, so
 * one factory type can serve different modules.
 */
package t;

import com.teltevan.bar.bridge.ZenreMexPlatformBridge;
import com.user.domainreport.ClashProxyWebViewModule;

import java.util.concurrent.ThreadFactory;

/** The app's worker thread factories, chosen by kind. 2: the proxy page module's runtime worker. 3: ZenreMex's diagnostic resources. */
public final class WorkerThreadFactory implements ThreadFactory {
    private final int kind;

    public WorkerThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        switch (kind) {
            case 2:
                return ClashProxyWebViewModule.createThread(runnable);
            case 3:
                return ZenreMexPlatformBridge.createResourceThread(runnable);
            // An unknown kind throws when the executor first asks for a thread, not when the
            // factory is built.
            default:
                throw new IllegalArgumentException("Unknown thread kind " + kind);
        }
    }
}
