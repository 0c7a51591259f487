/*
 * A bound service relays the state and events of one proxy web-view session to a client as JSON,
 * using Messenger messages. updateProxyState records the current state, re-arms a 3-second timeout
 * on the main-thread handler and pushes the state into the linked activity. dispatchEvent and
 * reportUnavailable forward only for that same state, and sendMessage wraps JSON in a "payload"
 * bundle. reset clears the state, client, death link and activity, then stops the service, and
 * runs on a failed send, a terminal report, unbind or destroy.
 */
package com.user.domainreport;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import shared.ClientDeathRecipient;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import t.AppTask;
import t.OpenRunnable;
import t.Equality;
import shared.ProxyEvent;
import shared.ProxyRequest;
import shared.ServiceHandler;
import shared.SessionState;
import shared.SessionStateHolder;

public final class ClashProxyWebViewService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy only if it still points here, so an older service
     * being destroyed cannot wipe a newer one.
     */
    public static ClashProxyWebViewService instance;

    /**
     * Bound to the main looper, so the timeout task and posted OpenRunnable objects run on the
     * main thread.
     */
    public final Handler handler;
    /**
     * Posted 3000 ms after each state update and removed on every update and reset, so it runs
     * only after 3 seconds with no new state.
     */
    public final AppTask timeoutTask = new AppTask(
        16,
        this
    );
    /**
     * Held weakly so the service does not keep a finished activity alive; reset clears it.
     */
    public WeakReference<ClashProxyWebViewActivity> activityRef;
    /**
     * The session currently served, or null after reset; dispatchEvent and reportUnavailable drop
     * calls whose state does not match it.
     */
    public SessionState proxyState;
    /**
     * When null, sendMessage sends nothing.
     */
    public Messenger clientMessenger;
    /**
     * reset unlinks this from the client's binder before dropping it.
     */
    public ClientDeathRecipient deathRecipient;
    /**
     * Its binder is what onBind hands to clients.
     */
    public final Messenger serviceMessenger;

    public ClashProxyWebViewService() {
        handler=new Handler(Looper.getMainLooper());
        serviceMessenger=new Messenger(new ServiceHandler(this, Looper.getMainLooper(), 2));
    }

    /**
     * The activity is updated only if it is not closing, its own service still points back to this
     * same activity, and it already shows a state; with no shown state, nothing changes.
     */
    public static final void updateProxyState(ClashProxyWebViewService service, SessionState sessionState) {
        service.proxyState = sessionState;
        // Every new state restarts the timeout check.
        service.handler.removeCallbacks(service.timeoutTask);
        service.handler.postDelayed(service.timeoutTask, 3000L);
        WeakReference<ClashProxyWebViewActivity> activityRef = service.activityRef;
        if (activityRef != null) {
            ClashProxyWebViewActivity activity = activityRef.get();
            if (activity != null) {
                ProxyRequest request = sessionState.request;
                if (!activity.closing) {
                    ClashProxyWebViewService activityService = activity.service;
                    ClashProxyWebViewActivity serviceActivity = null;
                    WeakReference<ClashProxyWebViewActivity> serviceActivityRef = activityService != null ? activityService.activityRef : null;
                    if (serviceActivityRef != null) {
                        serviceActivity = serviceActivityRef.get();
                    }
                    if (serviceActivity == activity) {
                        SessionState shownState = activity.sessionState;
                        if (shownState != null) {
                            // A state for another session closes the activity instead of updating it.
                            if (!request.sessionId.equals(shownState.request.sessionId) || !sessionState.instanceId.equals(shownState.instanceId)) {
                                // Example: the shown state has session "a" and instance 1, and the
                                // new state has session "a" and instance 2, so the activity
                                // closes.
                                activity.closeSession();
                                return;
                            }
                            activity.sessionState = sessionState;
                            SessionStateHolder stateHolder = activity.stateHolder;
                            if (stateHolder != null) {
                                stateHolder.updateState(sessionState);
                            }
                            TextView textView = activity.titleView;
                            if (textView != null) {
                                textView.setText(request.title);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The terminal "proxyUnavailable" event for the request URL is sent only for the current
     * state, and then reset ends the session.
     */
    public final void reportUnavailable(SessionState sessionState, String message) {
        if (Equality.areEqual(this.proxyState, sessionState)) {
            JSONObject json = new ProxyEvent("proxyUnavailable", sessionState.request.url, null, null, false, false, false, -1, message, 5628).toJson(sessionState);
            try {
                // The "terminal" key is added after toJson; a JSONException is rethrown unchecked.
                json.put("terminal", true);
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }
            sendMessage(json);
            reset();
        }
    }

    /**
     * If no client is set, nothing is sent; a RemoteException means the client cannot be reached,
     * so the session is torn down.
     */
    public final void sendMessage(JSONObject json) {
        try {
            Messenger messenger = this.clientMessenger;
            if (messenger != null) {
                Message message = Message.obtain(null, 5);
                Bundle bundle = new Bundle();
                bundle.putString("payload", JSONObjectInstrumentation.toString(json));
                message.setData(bundle);
                message.replyTo = null;
                messenger.send(message);
            }
        } catch (RemoteException unused) {
            reset();
        }
    }

    /**
     * proxyState is nulled first so that later dispatchEvent or reportUnavailable calls are
     * ignored.
     */
    public final void reset() {
        IBinder binder;
        this.proxyState = null;
        this.handler.removeCallbacks(this.timeoutTask);
        try {
            ClientDeathRecipient clientDeathRecipient = this.deathRecipient;
            if (clientDeathRecipient != null) {
                Messenger messenger = this.clientMessenger;
                if (!(messenger == null || (binder = messenger.getBinder()) == null)) {
                    // Any failure while unlinking is swallowed so the rest of the cleanup still
                    // runs.
                    binder.unlinkToDeath(clientDeathRecipient, 0);
                }
            }
        } catch (Throwable unused) {
        }
        this.deathRecipient = null;
        this.clientMessenger = null;
        WeakReference<ClashProxyWebViewActivity> ref = this.activityRef;
        ClashProxyWebViewActivity activity = null;
        if (ref != null) {
            activity = ref.get();
        }
        // The reference is dropped before closeSession runs, so the closing activity is already
        // detached from the service.
        this.activityRef = null;
        if (activity != null) {
            activity.closeSession();
        }
        stopSelf();
    }

    /**
     * The getClass calls fail fast with a NullPointerException on null arguments. Example: an
     * "error" event with mainFrame false is sent to the client but not posted.
     */
    public final void dispatchEvent(SessionState sessionState, ProxyEvent event) {
        sessionState.getClass();
        event.getClass();
        String type = event.type;
        if (Equality.areEqual(this.proxyState, sessionState)) {
            JSONObject json = event.toJson(sessionState);
            json.getClass();
            sendMessage(json);
            // Render crashes and main-frame errors are handed on to the main thread.
            if (Equality.areEqual(type, "renderProcessGone") || (event.mainFrame && (Equality.areEqual(type, "error") || Equality.areEqual(type, "httpError")))) {
                this.handler.post(new OpenRunnable(this, sessionState, event, 3));
            }
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        intent.getClass();
        IBinder binder = this.serviceMessenger.getBinder();
        // Fails fast if the messenger returned no binder.
        binder.getClass();
        return binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        intent.getClass();
        // Losing the client ends the session; returning false asks the system not to call
        // onRebind.
        reset();
        return false;
    }

    @Override
    public final void onDestroy() {
        // Clears the state even if no unbind came first.
        reset();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is erased, so the checked exception passes unchanged; the RuntimeException
        // return type lets callers write "throw sneakyThrow(e)".
        throw (T) throwable;
    }
}
