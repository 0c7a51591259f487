/*
 * Installs itself as the WebView's client and keeps the current SessionState, which the page
 * callbacks read. updateState applies the settings, loads the URL and reports ready. runCommand
 * maps command names onto WebView calls. Every report goes to the service's dispatchEvent, tagged
 * with the current state and carrying the page's title and history flags at that moment.
 */
package shared;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.user.domainreport.ClashProxyWebViewService;

/** The proxy page's WebView: it applies the session's options and loads its page, runs the module's commands and reports the page's events. */
public final class SessionStateHolder extends WebViewClient {
    private final ClashProxyWebViewService service;
    private final WebView webView;
    /**
     * Set by updateState. The page callbacks read it, so it must be set before the first page
     * loads.
     */
    private SessionState state;
    /** The id of the script run on the page shown now, so a page that reports its end twice runs it once. */
    private String injectedScriptId;

    public SessionStateHolder(ClashProxyWebViewService service, WebView webView) {
        this.service = service;
        this.webView = webView;
        webView.setWebViewClient(this);
    }

    /** Applies the state's options, loads its page and reports the page ready for its generation. */
    public void updateState(SessionState next) {
        state = next;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(next.javaScriptEnabled);
        // An empty user agent is the WebView's default one.
        settings.setUserAgentString(next.userAgent);
        if (next.clearCache) {
            // Passing true removes the disk files as well as the memory cache.
            webView.clearCache(true);
        }
        webView.loadUrl(next.request.url);
        // ready is sent as soon as the load is requested, not when the page has loaded. loadStart
        // and loadEnd follow later from the callbacks.
        report("ready", next.request.url, null, false, 0);
    }

    public void runCommand(String command, String payload) {
        switch (command) {
            case "goBack":
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                break;
            case "goForward":
                if (webView.canGoForward()) {
                    webView.goForward();
                }
                break;
            case "reload":
                webView.reload();
                break;
            case "stopLoading":
                webView.stopLoading();
                break;
            case "injectJavaScript":
                webView.evaluateJavascript(payload, null);
                break;
            case "clearCache":
                // parseBoolean reads anything other than a case-insensitive "true", including
                // null, as false, so a missing payload clears only the memory cache.
                webView.clearCache(Boolean.parseBoolean(payload));
                break;
            default:
                break;
        }
    }

    private void report(String type, String url, String description, boolean mainFrame, int statusCode) {
        service.dispatchEvent(state, new ProxyEvent(type, url, webView.getTitle(), description, webView.canGoBack(),
                webView.canGoForward(), mainFrame, statusCode, null, 0));
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Clearing the id on each new page lets the script run again when that page finishes.
        injectedScriptId = null;
        report("loadStart", url, null, true, 0);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // For example, with the id "a", the first finish runs the script and records "a". A second
        // finish for the same page sees "a" and skips the script. A new page start clears the id,
        // so the script runs again.
        if (!state.injectScript.isEmpty() && !state.injectScriptId.equals(injectedScriptId)) {
            injectedScriptId = state.injectScriptId;
            view.evaluateJavascript(state.injectScript, null);
        }
        report("loadEnd", url, null, true, 0);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Errors from subresources are reported as well, with mainFrame false. The status code
        // carries the WebView's error code.
        report("error", request.getUrl().toString(), String.valueOf(error.getDescription()), request.isForMainFrame(), error.getErrorCode());
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        // statusCode here is the HTTP status, such as 404, where onReceivedError reports a WebView
        // error code.
        report("httpError", request.getUrl().toString(), response.getReasonPhrase(), request.isForMainFrame(), response.getStatusCode());
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (state.ignoreCertErrors) {
            handler.proceed();
        } else {
            handler.cancel();
        }
    }

    /** Handled: the service reports the page gone, which ends the session and closes the page. */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        report("renderProcessGone", view.getUrl(), null, true, 0);
        // Returning true tells the WebView that the renderer's loss was handled, so the app's
        // process is not killed along with it.
        return true;
    }
}
