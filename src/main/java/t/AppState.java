/*
 * The two-value state that AppTask kind 29 passes to ZenreMex's capture.
 */
package t;

/** Where the app's host is: in front of the user or behind. */
public enum AppState {
    BACKGROUND,
    FOREGROUND
}
