/*
 * Shows the page for the current proxy session and ties the screen's lifetime to the session's.
 * onCreate reads ClashProxyWebViewService.instance and its proxyState, and finishes at once if
 * either is missing. Otherwise it builds a SessionStateHolder over the WebView and leaves a weak
 * reference to itself in the service. closeSession marks the close as deliberate, and onDestroy
 * reports the session unavailable only when that mark is absent.
 */
package com.user.domainreport;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.velrezo.R;

import java.lang.ref.WeakReference;

import shared.SessionState;
import shared.SessionStateHolder;

/**
 * The proxy page the service shows: the session's title above a WebView loading its URL. It shows the service's
 * current session; one that ends closes it, and the user leaving it ends the session.
 */
public final class ClashProxyWebViewActivity extends Activity {
    /**
     * closeSession sets this before finishing, so onDestroy can tell a requested close from the
     * user leaving.
     */
    public boolean closing;
    public ClashProxyWebViewService service;
    public SessionState sessionState;
    public SessionStateHolder stateHolder;
    public TextView titleView;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = ClashProxyWebViewService.instance;
        if (service == null || service.proxyState == null) {
            // The session ended before its page opened.
            closeSession();
            return;
        }
        setContentView(R.layout.activity_clash_proxy_webview);
        titleView = findViewById(R.id.proxyTitle);
        webView = findViewById(R.id.proxyWebView);
        sessionState = service.proxyState;
        stateHolder = new SessionStateHolder(service, webView);
        // The weak reference lets the service reach this screen without keeping a destroyed
        // activity alive.
        service.activityRef = new WeakReference<>(this);
        titleView.setText(sessionState.request.title);
        stateHolder.updateState(sessionState);
    }

    public void closeSession() {
        closing = true;
        finish();
    }

    @Override
    protected void onDestroy() {
        if (!closing && service != null && sessionState != null) {
            service.reportUnavailable(sessionState, "Proxy page was closed");
        }
        if (webView != null) {
            // webView is null when onCreate returned before the layout was set.
            webView.destroy();
        }
        super.onDestroy();
    }
}
