/*
 * Runs the boot splash's show step and records VISIBLE in the shared state once the dialog is up.
 */
package t;

/**
 * Boot splash steps run on the UI thread; kind 10 shows the splash.
 */
public final class SplashInitTask implements Runnable {
    private final int kind;

    public SplashInitTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        // Any other kind, or a missing controller, does nothing.
        if (kind == 10 && BootSplashState.controller != null) {
            BootSplashState.controller.show();
            BootSplashState.splashStatus = SplashStatus.VISIBLE;
        }
    }
}
