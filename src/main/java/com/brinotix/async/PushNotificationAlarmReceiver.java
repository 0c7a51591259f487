/*
 * Handles alarm broadcasts for scheduled notifications: it shows the payload carried in the
 * intent, then either forgets a one-shot schedule or re-arms a repeating one. The payload, id,
 * repeat flag and interval travel as extras and are copied onto the next alarm, so each firing
 * schedules the one after it. One-shot entries are dropped from the "push_notification_store"
 * preferences: the id is removed from "scheduled_ids" along with its "sched_payload_" and
 * "sched_at_" keys.
 */
package com.brinotix.async;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.Set;

import t.EmptySets;
import t.PushNotificationDisplayer;

public final class PushNotificationAlarmReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String payloadJson = intent.getStringExtra("push_payload_json");
        String id = intent.getStringExtra("push_notification_id");
        // Without a payload or an id, nothing is shown and no stored state changes.
        if (payloadJson == null || id == null) return;

        boolean repeats = intent.getBooleanExtra("push_repeats", false);
        // A repeating alarm with no interval extra falls back to one day.
        long intervalMs = intent.getLongExtra("push_interval_ms", AlarmManager.INTERVAL_DAY);

        // Display failures are swallowed so that cleanup or rescheduling below still runs.
        try { PushNotificationDisplayer.show(context, payloadJson); } catch (Throwable ignored) {}

        SharedPreferences prefs = context.getSharedPreferences("push_notification_store", Context.MODE_PRIVATE);
        if (!repeats) {
            Set<String> ids = prefs.getStringSet("scheduled_ids", EmptySets.EMPTY);
            if (ids == null) ids = EmptySets.EMPTY;
            // The set from getStringSet must not be modified in place, so it is copied before the
            // id is removed.
            Set<String> newIds = new LinkedHashSet<String>(ids);
            newIds.remove(id);
            prefs.edit()
                .putStringSet("scheduled_ids", newIds)
                .remove("sched_payload_" + id)
                .remove("sched_at_" + id)
                .apply();
        } else {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The next firing is measured from the moment this broadcast runs, not from the
            // previous scheduled time.
            long nextFire = System.currentTimeMillis() + intervalMs;
            Intent alarmIntent = new Intent(context, PushNotificationAlarmReceiver.class);
            alarmIntent.putExtra("push_payload_json", payloadJson);
            alarmIntent.putExtra("push_notification_id", id);
            alarmIntent.putExtra("push_repeats", true);
            alarmIntent.putExtra("push_interval_ms", intervalMs);
            // Mix the id's hash into a non-negative request code
            int hashCode = id.hashCode();
            // The high half is XORed into the low half, multiplied by a constant, then XORed
            // again. Equal ids always give equal codes, so FLAG_UPDATE_CURRENT replaces the
            // existing pending intent instead of adding a second one.
            int mixed = (hashCode ^ hashCode >>> 16) * 73244475;
            int requestCode = mixed ^ mixed >>> 16;
            // Math.abs(Integer.MIN_VALUE) is still negative, so that single value is mapped to
            // Integer.MAX_VALUE.
            PendingIntent pi = PendingIntent.getBroadcast(
                context, requestCode == Integer.MIN_VALUE ? Integer.MAX_VALUE : Math.abs(requestCode),
                alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextFire, pi);
        }
    }
}
