/*
 * Runs on the given looper and parses each message's payload string as JSON before dispatching on
 * what. It works through the service's fields: it links a death recipient once, records the
 * client's reply messenger, hands the session state to the service, and passes commands to the
 * page's state holder. A JSON or remote error drops the message silently.
 */
package shared;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.user.domainreport.ClashProxyWebViewActivity;
import com.user.domainreport.ClashProxyWebViewService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The proxy page service's side of the Messenger (kind 2): what 2 opens or updates the session and shows its page,
 * 3 closes it, 4 runs a command on the page of the current generation.
 */
public final class ServiceHandler extends Handler {
    private final ClashProxyWebViewService service;

    public ServiceHandler(ClashProxyWebViewService service, Looper looper, int kind) {
        super(looper);
        this.service = service;
    }

    @Override
    public void handleMessage(Message message) {
        try {
            JSONObject payload = new JSONObject(message.getData().getString("payload"));
            ClashProxyWebViewActivity page = service.activityRef != null ? service.activityRef.get() : null;
            switch (message.what) {
                case 2:
                    // The recipient is linked only the first time, so later open messages do not
                    // link it again.
                    if (service.deathRecipient == null) {
                        service.deathRecipient = new ClientDeathRecipient(service);
                        message.replyTo.getBinder().linkToDeath(service.deathRecipient, 0);
                    }
                    service.clientMessenger = message.replyTo;
                    ClashProxyWebViewService.updateProxyState(service, SessionState.fromJson(payload));
                    // A page that is closing counts as absent, so a new activity is started
                    // instead of reusing it.
                    if (page == null || page.closing) {
                        service.startActivity(new Intent(service, ClashProxyWebViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    break;
                case 3:
                    service.reset();
                    break;
                case 4:
                    // A command carrying another generation is dropped, so a command meant for a
                    // replaced session cannot act on the current page. optLong gives 0 when the
                    // key is missing.
                    if (page != null && page.stateHolder != null && service.proxyState != null
                            && payload.optLong("generation") == service.proxyState.generation) {
                        page.stateHolder.runCommand(payload.getString("command"), payload.optString("payload"));
                    }
                    break;
                default:
                    super.handleMessage(message);
            }
        } catch (JSONException | RemoteException ignored) {
        }
    }
}
