/*
 * Builds a NotificationChannel, taking importance first and passing it last to the platform
 * constructor.
 */
package support;

import android.app.NotificationChannel;

public final class NotificationChannelFactory {
    private NotificationChannelFactory() {
    }

    public static NotificationChannel create(int importance, String id, String name) {
        return new NotificationChannel(id, name, importance);
    }
}
