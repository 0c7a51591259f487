/*
 * Parses the payload, makes sure its channel exists, builds a tap intent carrying a press event,
 * and posts the notification under an id derived from the payload id. The same derived int serves
 * as the PendingIntent request code. Notifications with different ids therefore get distinct
 * intents, while repeating one id replaces both the notification and its intent extras.
 */
package t;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

import support.NotificationChannelFactory;

/**
 * Posts a notification payload ({id, title?, body?, channelId?, data?}) now, for the module and the alarm
 * receiver alike. Its id is the payload id mixed as the module mixes it, so cancel(id) finds it; a tap opens
 * the launcher activity with the press event in "push_press_event_json".
 */
public final class PushNotificationDisplayer {
    private static final String DEFAULT_CHANNEL_ID = "default";

    private PushNotificationDisplayer() {
    }

    public static void show(Context context, String payloadJson) throws JSONException {
        JSONObject payload = new JSONObject(payloadJson);
        // getString throws JSONException when id is missing, so nothing is posted.
        String id = payload.getString("id");
        int notificationId = notificationId(id);
        String channelId = payload.optString("channelId", DEFAULT_CHANNEL_ID);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification on a channel that does not exist is dropped from API 26 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            // A channel created here is named after its own id.
            manager.createNotificationChannel(NotificationChannelFactory.create(NotificationManager.IMPORTANCE_DEFAULT, channelId, channelId));
        }

        JSONObject pressEvent = new JSONObject().put("id", id).put("source", "press");
        JSONObject data = payload.optJSONObject("data");
        if (data != null) {
            pressEvent.put("data", data);
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launch.putExtra("push_press_event_json", pressEvent.toString());
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing intent with the same request
        // code; FLAG_IMMUTABLE stops the receiving side from altering it.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(payload.optString("title", null))
                .setContentText(payload.optString("body", null))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        manager.notify(notificationId, builder.build());
    }

    /** The module's request code and notification id for a payload id: its hash mixed to a non-negative int. */
    static int notificationId(String id) {
        int hash = id.hashCode();
        // Worked example: an id whose hash is 0 mixes to 0 and yields notification id 0.
        int mixed = (hash ^ hash >>> 16) * 73244475;
        int code = mixed ^ mixed >>> 16;
        // Math.abs(Integer.MIN_VALUE) stays negative, so that one value is mapped to MAX_VALUE to
        // keep the result non-negative.
        return code == Integer.MIN_VALUE ? Integer.MAX_VALUE : Math.abs(code);
    }
}
