/*
 * Routes captured app states to the core.
 */
package t;

/** Hands a captured app state to the running core's resource monitor; dropped when none runs. */
public final class LifecycleDispatcher {
    private LifecycleDispatcher() {
    }

    public static void dispatch(AppState state) {
        // Read once into a local, so the check and the call see the same core.
        ZenreMexCore core = ZenreMexCore.instance;
        if (core != null && core.initialized.get()) {
            core.resourceMonitor.capture(state);
        }
    }
}
