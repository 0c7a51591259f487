/*
 * Exposes hide and isVisible to JS over the shared BootSplashState. During a hide, the status
 * moves to HIDING and then to HIDDEN around a dismissal run on the UI thread.
 */
package t;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

/**
 * The boot splash's JS side: JS hides the splash that MainActivity shows once its first screen is ready.
 */
public final class RNBootSplashModule extends ReactContextBaseJavaModule {
    /**
     * The name JS looks the module up by.
     */
    public static final String NAME = "RNBootSplash";

    public RNBootSplashModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void hide(boolean fade, Promise promise) {
        // Resolves at once when there is no controller or the splash is already hidden. A second
        // hide during HIDING still posts another hide, which finds no dialog to dismiss.
        if (BootSplashState.controller == null || BootSplashState.splashStatus == SplashStatus.HIDDEN) {
            promise.resolve(true);
            return;
        }
        BootSplashState.splashStatus = SplashStatus.HIDING;
        // Posted after the show task, so a splash that is still initializing is shown, then hidden.
        UiThreadUtil.runOnUiThread(() -> {
            BootSplashState.controller.hide();
            BootSplashState.splashStatus = SplashStatus.HIDDEN;
            promise.resolve(true);
        });
    }

    @ReactMethod
    public void isVisible(Promise promise) {
        // Reports false before a controller exists, and reads the dialog on the calling thread
        // rather than the UI thread.
        promise.resolve(BootSplashState.controller != null && BootSplashState.controller.isShowing());
    }
}
