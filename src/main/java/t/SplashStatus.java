/*
 * The boot splash states shared by the module, the listener and the tasks.
 */
package t;

public enum SplashStatus {
    HIDDEN, HIDING, INITIALIZING, VISIBLE
}
