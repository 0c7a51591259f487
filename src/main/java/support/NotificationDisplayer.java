/*
 * Forwards a JSON payload to PushNotificationDisplayer.show, so module code and the alarm receiver
 * reach one display path. A JSONException reaches the caller unchanged.
 */
package support;

import android.content.Context;

import org.json.JSONException;

import t.PushNotificationDisplayer;

/** The module's name for the one displayer the alarm receiver uses too. */
public final class NotificationDisplayer {
    private NotificationDisplayer() {
    }

    public static void show(Context context, String payloadJson) throws JSONException {
        PushNotificationDisplayer.show(context, payloadJson);
    }
}
