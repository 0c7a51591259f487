/*
 * Dispatches React Native's untyped prop updates and commands to the typed ViewManagerSpec
 * methods. It converts each value and supplies a default when a prop is reset to null. Unknown
 * prop and command names are ignored.
 */
package shared;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ViewManagerDelegate;

/** The ClashBypassWebView component's delegate (codegen's): each prop, with its default for null, and each command. */
public class ViewManagerDelegateImpl<T extends View> implements ViewManagerDelegate<T> {
    private final ViewManagerSpec<T> manager;

    public ViewManagerDelegateImpl(ViewManagerSpec<T> manager) {
        this.manager = manager;
    }

    @Override
    public void setProperty(T view, String propName, Object value) {
        switch (propName) {
            case "androidReleaseOnBackground":
                // A null value gives false for this prop and for enabled. cacheEnabled, the
                // main-frame-only flag and the scroll indicator reset to true instead.
                manager.setAndroidReleaseOnBackground(view, value != null && (boolean) value);
                break;
            case "cacheEnabled":
                manager.setCacheEnabled(view, value == null || (boolean) value);
                break;
            case "directProxyPort":
                // The value can be any Number, so intValue truncates it, turning 8080.0 into 8080,
                // and null gives 0.
                manager.setDirectProxyPort(view, value == null ? 0 : ((Number) value).intValue());
                break;
            case "enabled":
                manager.setEnabled(view, value != null && (boolean) value);
                break;
            case "injectedJavaScript":
                // String props pass null through unchanged, leaving any default to the manager.
                manager.setInjectedJavaScript(view, (String) value);
                break;
            case "injectedJavaScriptBeforeContentLoaded":
                manager.setInjectedJavaScriptBeforeContentLoaded(view, (String) value);
                break;
            case "injectedJavaScriptBeforeContentLoadedForMainFrameOnly":
                manager.setInjectedJavaScriptBeforeContentLoadedForMainFrameOnly(view, value == null || (boolean) value);
                break;
            case "revision":
                manager.setRevision(view, value == null ? 0 : ((Number) value).intValue());
                break;
            case "routingMode":
                manager.setRoutingMode(view, (String) value);
                break;
            case "showsHorizontalScrollIndicator":
                manager.setShowsHorizontalScrollIndicator(view, value == null || (boolean) value);
                break;
            case "uri":
                manager.setUri(view, (String) value);
                break;
            default:
                break;
        }
    }

    @Override
    public void receiveCommand(T view, String commandName, ReadableArray args) {
        switch (commandName) {
            case "goBack":
                manager.goBack(view);
                break;
            case "goForward":
                manager.goForward(view);
                break;
            case "reload":
                manager.reload(view);
                break;
            case "stopLoading":
                manager.stopLoading(view);
                break;
            case "injectJavaScript":
                // Command arguments are positional: the script is the first element of args.
                manager.injectJavaScript(view, args.getString(0));
                break;
            case "clearCache":
                // The first argument is the includeDiskFiles flag.
                manager.clearCache(view, args.getBoolean(0));
                break;
            default:
                break;
        }
    }
}
