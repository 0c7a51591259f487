/*
 * Records which module owns the single proxy page lease.
 */
package t;

import com.user.domainreport.ClashProxyWebViewModule;

/** The one proxy page lease: the module holding it and its page id. Its monitor is the lease's lock. */
public final class LeaseHolder {
    public ClashProxyWebViewModule owner;
    public String sessionId;

    /** Frees the lease, only for the module that holds it. */
    public synchronized void release(ClashProxyWebViewModule module) {
        // Compares by identity, so a module that lost the lease cannot clear another module's.
        if (owner == module) {
            owner = null;
            sessionId = "";
        }
    }
}
