/*
 * Tests ClashProxyWebViewModule, which opens a single proxied WebView page,
 * ClashProxyWebViewActivity, reached through ClashProxyWebViewService.instance. Calls go through
 * AppHost with string arguments. Events come back on the open call as onNativeEvent strings. The
 * WebView is driven through its shadow's WebViewClient. Only one pageId may hold the page at a
 * time. Opening the same pageId again reconfigures the page, and closing the page or ending the
 * session clears the service instance.
 */
package com.user.domainreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.facebook.react.ReactInstanceManager.Call;

import host.AppHost;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClashProxyWebViewModuleTest {
    /**
     * Passed as a JSON string argument, not as a JS object, because call quotes every argument.
     */
    private static final String PAGE = "{\"pageId\":\"p1\",\"url\":\"https://example.test/a\"}";

    @Before
    public void start() throws Exception {
        AppHost.start(false);
    }

    /** The lease is the process's: the module lets it go, as React Native's teardown has it. */
    @After
    public void end() {
        // Frees the page lease so that the next test's open isn't refused as busy. Idling lets
        // posted teardown run.
        AppHost.host().getModule("ClashProxyWebViewModule").invalidate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * JSONArray quotes each Java string, so every bridge argument arrives as a JS string.
     */
    private static Call call(String method, String... args) throws Exception {
        return AppHost.call("ClashProxyWebViewModule", method, new JSONArray(args).toString());
    }

    private static ClashProxyWebViewActivity page() {
        // The page is reached through the service's weak activity reference, so this fails once
        // the service instance has been cleared.
        return ClashProxyWebViewService.instance.activityRef.get();
    }

    private static WebView web() {
        return page().findViewById(com.velrezo.R.id.proxyWebView);
    }

    /**
     * Returns the payload of the latest event on the call and asserts that its name is
     * onNativeEvent.
     */
    private static String lastEvent(Call call) {
        Object[] event = call.getEvents().get(call.getEvents().size() - 1);
        assertEquals("onNativeEvent", event[2]);
        return (String) event[3];
    }

    @Test
    public void openShowsThePageAndResolvesWhenReady() throws Exception {
        Call open = call("open", PAGE);
        assertTrue(open.toString(), open.isSettled() && !open.isRejected());
        // open resolves with a JSON string once the page is ready, and the title shows the URL's
        // host.
        assertTrue(((String) open.getValue()).contains("\"type\":\"ready\""));
        assertEquals("example.test", page().titleView.getText().toString());
        assertEquals("https://example.test/a", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void pageEventsReachJsAndACrashedPageEndsTheSession() throws Exception {
        Call open = call("open", PAGE);
        // The looper must idle for the loadEnd event to be posted to the open call.
        shadowOf(web()).getWebViewClient().onPageFinished(web(), "https://example.test/a");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastEvent(open).contains("\"type\":\"loadEnd\""));
        ClashProxyWebViewActivity page = page();
        // When the render process is gone, a proxyUnavailable event is sent, the activity finishes
        // and the service instance is cleared.
        shadowOf(web()).getWebViewClient().onRenderProcessGone(web(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastEvent(open).contains("\"type\":\"proxyUnavailable\""));
        assertTrue(page.isFinishing());
        assertNull(ClashProxyWebViewService.instance);
    }

    @Test
    public void commandsReachThePageAndATooLargePayloadFails() throws Exception {
        Call open = call("open", PAGE);
        // Each command names the pageId, the command and its payload string.
        call("command", "p1", "reload", "");
        assertEquals(1, shadowOf(web()).getReloadInvocations());
        shadowOf(web()).setCanGoBack(true);
        call("command", "p1", "goBack", "");
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        call("command", "p1", "injectJavaScript", "document.title");
        assertEquals("document.title", shadowOf(web()).getLastEvaluatedJavascript());
        // 32768 copies of é plus two quotes come to 32770 characters, or 65538 bytes in UTF-8. The
        // command fails with proxy_webview_command_too_large, and the script is not evaluated, so
        // the last script stays "document.title".
        call("command", "p1", "injectJavaScript", "'" + "\u00e9".repeat(32768) + "'");
        assertTrue(lastEvent(open).contains("proxy_webview_command_too_large"));
        assertEquals("document.title", shadowOf(web()).getLastEvaluatedJavascript());
    }

    @Test
    public void closeClosesThePageAndUnbinds() throws Exception {
        call("open", PAGE);
        ClashProxyWebViewActivity page = page();
        call("close", "p1");
        // close finishes the activity and clears the service instance.
        assertTrue(page.isFinishing());
        assertNull(ClashProxyWebViewService.instance);
    }

    @Test
    public void aSecondOpenReconfiguresThePage() throws Exception {
        call("open", PAGE);
        ClashProxyWebViewActivity page = page();
        Call second = call("open", "{\"pageId\":\"p1\",\"url\":\"https://second.test/b\"}");
        // A second open with the same pageId reports generation 2, keeps the same activity, and
        // loads the new URL and title into it.
        assertTrue(((String) second.getValue()).contains("\"generation\":2"));
        assertSame(page, page());
        assertEquals("second.test", page.titleView.getText().toString());
        assertEquals("https://second.test/b", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void thePageAppliesItsOptions() throws Exception {
        call("open", "{\"pageId\":\"p1\",\"url\":\"https://example.test/a\",\"javaScriptEnabled\":true,\"userAgent\":\"PortalUA/1\","
                + "\"clearCache\":true,\"injectScript\":\"login()\",\"injectScriptId\":\"s1\",\"ignoreCertErrors\":true}");
        assertTrue(web().getSettings().getJavaScriptEnabled());
        assertEquals("PortalUA/1", web().getSettings().getUserAgentString());
        assertTrue(shadowOf(web()).wasClearCacheCalled());
        shadowOf(web()).getWebViewClient().onPageFinished(web(), "https://example.test/a");
        assertEquals("login()", shadowOf(web()).getLastEvaluatedJavascript());
        // With ignoreCertErrors true, an SSL error is let through with proceed.
        SslErrorHandler ssl = new SslErrorHandler();
        shadowOf(web()).getWebViewClient().onReceivedSslError(web(), ssl, null);
        assertTrue(shadowOf(ssl).wasProceedCalled());
        // A reconfiguring open applies its own options.
        call("open", "{\"pageId\":\"p1\",\"url\":\"https://example.test/a\",\"javaScriptEnabled\":false}");
        assertFalse(web().getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.getDefaultUserAgent(page()), web().getSettings().getUserAgentString());
        ssl = new SslErrorHandler();
        shadowOf(web()).getWebViewClient().onReceivedSslError(web(), ssl, null);
        assertTrue(shadowOf(ssl).wasCancelCalled());
    }

    @Test
    public void optionsAndTheLease() throws Exception {
        // Text that isn't JSON, and a page with no url, are both rejected with
        // proxy_webview_invalid.
        assertEquals("proxy_webview_invalid", call("open", "{nope").getCode());
        assertEquals("proxy_webview_invalid", call("open", "{\"pageId\":\"p1\"}").getCode());
        assertFalse(call("open", PAGE).isRejected());
        String other = "{\"pageId\":\"p2\",\"url\":\"http://other.test/\"}";
        // While p1 holds the page, opening a different pageId is refused as busy.
        assertEquals("proxy_webview_busy", call("open", other).getCode());
        ClashProxyWebViewActivity page = page();
        // A disabled page needs no URL: it closes the page and frees the lease.
        Call disable = call("open", "{\"pageId\":\"p1\",\"enabled\":false}");
        assertTrue(disable.isSettled() && !disable.isRejected());
        assertTrue(page.isFinishing());
        assertFalse(call("open", other).isRejected());
    }
}
