/*
 * Holds a no-op preparation step that callers may run before making a notification channel.
 */
package support;

public final class NotificationChannelHelper {
    private NotificationChannelHelper() {
    }

    /** Nothing needs setting up before a channel is made: the caller checks the API level itself. */
    public static void prepare() {
    }
}
