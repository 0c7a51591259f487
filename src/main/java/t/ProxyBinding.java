/*
 * Connects one proxy page configuration to the page service in its own process, and back to JS.
 * start binds; onServiceConnected stores the service Messenger and sends the session; later
 * messages go through send. Replies arrive on the main looper and are filtered by owner and
 * generation before they settle the open promise and reach JS. Failures go through fail and then
 * owner.closeBinding. Once the owner's active field points elsewhere, this binding ignores
 * connections and replies.
 */
package t;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.facebook.react.bridge.Promise;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.user.domainreport.ClashProxyWebViewModule;
import com.user.domainreport.ClashProxyWebViewService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The module's binding to the proxy page service: it sends the session (what 2), close (3) and commands (4) through
 * the service's Messenger and takes the page's events (what 5) on its reply Messenger. The open promise resolves on
 * the page's "ready" for the current generation.
 */
public final class ProxyBinding implements ServiceConnection, Handler.Callback {
    public final ClashProxyWebViewModule owner;
    public final TimeoutRunnable timeout = new TimeoutRunnable(this);
    public SessionState session;
    /**
     * Non-null only while open is pending. It is cleared before being settled, so it resolves or
     * rejects at most once.
     */
    public Promise promise;
    /**
     * Null until the service connects and after it disconnects; send drops messages while it is
     * null.
     */
    public Messenger messenger;
    public final Messenger replyMessenger;
    public boolean bound;
    public boolean ready;
    public boolean loaded;
    /**
     * Bound to the main looper, so replies are handled on the UI thread one at a time.
     */
    private final Handler replies = new Handler(Looper.getMainLooper(), this);

    public ProxyBinding(ClashProxyWebViewModule owner, SessionState session, Promise promise) {
        this.owner = owner;
        this.session = session;
        this.promise = promise;
        this.replyMessenger = new Messenger(replies);
    }

    /** Binds the service once; a reconfigured binding is bound already and its new state went with send. */
    public void start() {
        if (bound) {
            return;
        }
        // A false result means no connection will come, so the failure is reported and the owner
        // closes the binding at once.
        bound = owner.context.bindService(new Intent(owner.context, ClashProxyWebViewService.class), this, Context.BIND_AUTO_CREATE);
        if (!bound) {
            fail("proxy_webview_unavailable", "Proxy page service could not be bound");
            owner.closeBinding(this);
        }
    }

    /** Drops the page's replies not yet handled, which belong to the configuration being replaced or closed. */
    public void resetPending() {
        replies.removeCallbacksAndMessages(null);
    }

    /** Rejects the pending open; without one, the failure reaches JS as an error event. */
    public void fail(String code, String message) {
        // Clearing the field before rejecting keeps a later ready event or failure from settling
        // the same promise twice.
        Promise pending = promise;
        promise = null;
        if (pending != null) {
            pending.reject(code, message);
            return;
        }
        try {
            // The event carries the page id and generation, so JS can tell which configuration
            // failed.
            owner.emit(new JSONObject().put("type", "error").put("sessionId", session.options.pageId)
                    .put("generation", session.generation).put("code", code).put("message", message));
        } catch (JSONException ignored) {
        }
    }

    /** Sends to the service; before it is connected nothing goes, as onServiceConnected sends the current state. */
    public void send(JSONObject json, int what) {
        Messenger target = messenger;
        if (target == null) {
            return;
        }
        // Message.obtain takes a pooled message. The JSON travels as a string under "payload" in
        // the Bundle, and replyTo tells the service where to answer.
        Message message = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putString("payload", JSONObjectInstrumentation.toString(json));
        message.setData(data);
        message.replyTo = replyMessenger;
        try {
            target.send(message);
        } catch (RemoteException e) {
            fail("proxy_webview_unavailable", "Proxy page service is gone");
            owner.closeBinding(this);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // A connection that arrives for a binding no longer active for its owner is ignored.
        if (owner.active != this) {
            return;
        }
        messenger = new Messenger(service);
        // The full session is sent here because send drops anything sent before the Messenger
        // existed.
        send(session.toJson(), 2);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        messenger = null;
        fail("proxy_webview_unavailable", "Proxy page service is gone");
        owner.closeBinding(this);
    }

    /** A page event: replies tagged with an earlier generation are dropped; the others reach JS. */
    @Override
    public boolean handleMessage(Message message) {
        if (message.what != 5 || owner.active != this) {
            return true;
        }
        try {
            JSONObject event = new JSONObject(message.getData().getString("payload"));
            // A missing generation reads as 0. Example: after a reconfigure to generation 3, a
            // late event tagged generation 2 is dropped.
            if (event.optLong("generation") != session.generation) {
                return true;
            }
            String type = event.optString("type");
            if (type.equals("ready")) {
                ready = true;
                Promise pending = promise;
                promise = null;
                if (pending != null) {
                    pending.resolve(JSONObjectInstrumentation.toString(event));
                }
            } else if (type.equals("loadEnd")) {
                loaded = true;
            }
            owner.emit(event);
            // An event flagged terminal is still forwarded to JS before the binding is closed.
            if (event.optBoolean("terminal")) {
                owner.closeBinding(this);
            }
        } catch (JSONException ignored) {
        }
        return true;
    }
}
