/*
 * binderDied runs on a binder thread, so reset is posted to the service's handler and runs there
 * instead.
 */
package shared;

import android.os.IBinder;

import com.user.domainreport.ClashProxyWebViewService;

/** The module's process died: the service ends its session, on its main thread. */
public final class ClientDeathRecipient implements IBinder.DeathRecipient {
    private final ClashProxyWebViewService service;

    public ClientDeathRecipient(ClashProxyWebViewService service) {
        this.service = service;
    }

    @Override
    public void binderDied() {
        service.handler.post(service::reset);
    }
}
