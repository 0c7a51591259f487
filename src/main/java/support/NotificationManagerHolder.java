/*
 * Makes one NotificationManagerCompat from a context at construction and hands that same instance
 * to every caller of getNotificationManager.
 */
package support;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public final class NotificationManagerHolder {
    private final NotificationManagerCompat notificationManager;

    public NotificationManagerHolder(Context context) {
        notificationManager = NotificationManagerCompat.from(context);
    }

    public NotificationManagerCompat getNotificationManager() {
        return notificationManager;
    }
}
