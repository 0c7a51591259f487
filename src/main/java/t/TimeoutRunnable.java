/*
 * Run after a proxy page binding opens, it fails and closes that binding only while it is still
 * its owner's active one and not yet ready.
 */
package t;

/** A proxy page that is not ready in time fails its open and is closed. */
public final class TimeoutRunnable implements Runnable {
    private final ProxyBinding binding;

    public TimeoutRunnable(ProxyBinding binding) {
        this.binding = binding;
    }

    @Override
    public void run() {
        // A binding already replaced, closed or ready is left alone, so a late timer does nothing.
        if (binding.owner.active == binding && !binding.ready) {
            binding.fail("proxy_webview_timeout", "Proxy page did not become ready");
            binding.owner.closeBinding(binding);
        }
    }
}
