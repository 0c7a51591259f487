package shared;

import android.graphics.Bitmap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.user.domainreport.ClashProxyWebViewService;

/** The proxy page's WebView: it loads the session's page, runs the module's commands and reports the page's events. */
public final class SessionStateHolder extends WebViewClient {
    private final ClashProxyWebViewService service;
    private final WebView webView;
    private SessionState state;

    public SessionStateHolder(ClashProxyWebViewService service, WebView webView) {
        this.service = service;
        this.webView = webView;
        webView.setWebViewClient(this);
    }

    /** Loads the state's page and reports the page ready for its generation. */
    public void updateState(SessionState next) {
        state = next;
        webView.loadUrl(next.request.url);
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
        report("loadStart", url, null, true, 0);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        report("loadEnd", url, null, true, 0);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        report("error", request.getUrl().toString(), String.valueOf(error.getDescription()), request.isForMainFrame(), error.getErrorCode());
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        report("httpError", request.getUrl().toString(), response.getReasonPhrase(), request.isForMainFrame(), response.getStatusCode());
    }

    /** Handled: the service reports the page gone, which ends the session and closes the page. */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        report("renderProcessGone", view.getUrl(), null, true, 0);
        return true;
    }
}
