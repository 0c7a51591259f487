/*
 * Static fields shared by the splash code, starting with status HIDDEN and no controller.
 */
package t;

/**
 * Process-wide state of the boot splash; a theme id of -1 means it is not set up yet.
 */
public final class BootSplashState {
    public static int themeResId = -1;
    public static SplashStatus splashStatus = SplashStatus.HIDDEN;
    public static SplashScreenController controller;

    private BootSplashState() {
    }
}
