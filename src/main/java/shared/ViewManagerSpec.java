/*
 * The typed contract that ViewManagerDelegateImpl calls: one setter per prop, with the value
 * already converted and defaulted, and one method per command, each given the target view.
 */
package shared;

import android.view.View;

/** The ClashBypassWebView component's props and commands (codegen's manager interface). */
public interface ViewManagerSpec<T extends View> {
    void setAndroidReleaseOnBackground(T view, boolean value);

    void setCacheEnabled(T view, boolean value);

    /**
     * Numeric props arrive as int, and a null prop arrives as 0.
     */
    void setDirectProxyPort(T view, int value);

    void setEnabled(T view, boolean value);

    void setInjectedJavaScript(T view, String value);

    void setInjectedJavaScriptBeforeContentLoaded(T view, String value);

    void setInjectedJavaScriptBeforeContentLoadedForMainFrameOnly(T view, boolean value);

    void setRevision(T view, int value);

    void setRoutingMode(T view, String value);

    void setShowsHorizontalScrollIndicator(T view, boolean value);

    /**
     * String setters receive null when the prop is reset.
     */
    void setUri(T view, String value);

    void goBack(T view);

    void goForward(T view);

    void reload(T view);

    void stopLoading(T view);

    void injectJavaScript(T view, String script);

    void clearCache(T view, boolean includeDiskFiles);
}
