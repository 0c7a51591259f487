/*
 * Robolectric test that finds the ClashBypassWebView manager among the host's view managers,
 * builds its view and checks that props gate loading, that cache settings and commands reach the
 * shadow WebView, and that a finished page emits a native event to JS.
 */
package com.api.cachechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import host.AppHost;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shared.WebViewContainer;

@RunWith(RobolectricTestRunner.class)
public class ClashBypassWebViewManagerTest {
    @Test
    public void createsItsWebViewAndAppliesPropsAndCommands() throws Exception {
        Activity main = AppHost.start(false);
        ClashBypassWebViewManager manager = null;
        // The loop keeps the last manager registered under that name.
        for (ViewManager<?, ?> each : AppHost.host().getViewManagers()) {
            if (each.getName().equals("ClashBypassWebView")) {
                manager = (ClashBypassWebViewManager) each;
            }
        }
        WebViewContainer view = manager.createView(new ThemedReactContext(AppHost.host().getCurrentReactContext(), main));
        WebView web = view.getWebView();
        // Its props and commands inject scripts.
        assertTrue(web.getSettings().getJavaScriptEnabled());
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.from(Map.of("uri", "https://example.test/", "enabled", true))));
        // Routing is "blocked" until JS sets it: nothing loads.
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        // Once routingMode is direct the stored uri loads, and cacheEnabled false switches the
        // cache mode to no-cache.
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.from(Map.of("routingMode", "direct", "cacheEnabled", false))));
        assertEquals("https://example.test/", shadowOf(web).getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());

        // Each command maps to one WebView call checked through the shadow: reload counts once,
        // the script string is evaluated as given, and clearCache's true argument includes disk
        // files.
        manager.receiveCommand(view, "reload", JavaOnlyArray.from(List.of()));
        assertEquals(1, shadowOf(web).getReloadInvocations());
        manager.receiveCommand(view, "injectJavaScript", JavaOnlyArray.from(List.of("1+1")));
        assertEquals("1+1", shadowOf(web).getLastEvaluatedJavascript());
        manager.receiveCommand(view, "clearCache", JavaOnlyArray.from(List.of(true)));
        assertTrue(shadowOf(web).didClearCacheIncludeDiskFiles());

        // The page finish is driven through the client directly; element 3 of the last recorded JS
        // call is the event name.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://example.test/");
        List<Object[]> events = view.getReactContext().getJSCalls();
        assertEquals("topNativeEvent", events.get(events.size() - 1)[3]);
    }
}
