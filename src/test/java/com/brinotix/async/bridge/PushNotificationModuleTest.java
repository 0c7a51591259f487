/*
 * Drives the notification module through AppHost bridge calls and checks the results on
 * Robolectric shadows of the notification and alarm services and the application. Arguments are
 * JSON array text, and a notification or schedule payload is itself a JSON string inside that
 * array, which is why the escaping is doubled. Each test starts the host in the @Before method
 * first. A tap replays a notification's content intent through the launcher into the running React
 * activity. A scheduled alarm is fired by sending its pending intent and then idling the main
 * looper.
 */
package com.brinotix.async.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationModuleTest {
    /**
     * The Robolectric application, used to reach system services, shared preferences and
     * permission grants.
     */
    private Application app;
    /**
     * The activity returned by AppHost.start; taps and the permission result are delivered to it.
     */
    private Activity main;
    private NotificationManager notifications;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        main = AppHost.start(false);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Every module call goes through here, and the returned Call carries the value, the rejection
     * code and the message.
     */
    private ReactInstanceManager.Call call(String method, String args) throws Exception {
        return AppHost.call("PushNotificationModule", method, args);
    }

    /** A tap opens the launcher, which hands the press on to the running React activity. */
    private void tap(Notification notification) throws Exception {
        // The saved intent names the launcher class, so that class is loaded by name and the
        // activity is built with the same intent.
        Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
        // The intent the launcher starts next is passed to the React activity's onNewIntent, the
        // same hand-off a real tap takes.
        Activity gate = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ((com.facebook.react.ReactActivity) main).onNewIntent(shadowOf(gate).getNextStartedActivity());
    }

    @Test
    public void displayedNotificationIsShownAndItsTapReachesJs() throws Exception {
        // The id n1 is the one cancel uses at the end, and data.k goes in as the number 1.
        assertTrue(!call("display", "[\"{\\\"id\\\":\\\"n1\\\",\\\"title\\\":\\\"Hello\\\",\\\"data\\\":{\\\"k\\\":1}}\"]").isRejected());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TITLE));

        // With no listener yet the press waits for getInitialPressEvent, once.
        tap(shown);
        // The first read returns the stored press as JSON text that holds the id, and the second
        // read returns null because the press is consumed.
        assertTrue(((String) call("getInitialPressEvent", "[]").getValue()).contains("\"id\":\"n1\""));
        assertEquals(null, call("getInitialPressEvent", "[]").getValue());

        // After an onPress listener is registered, later taps are sent to JS as events instead of
        // being stored.
        call("addListener", "[\"onPress\"]");
        tap(shown);
        // Each recorded JS call is an Object array, and the last one belongs to this tap: the
        // event name is at index 2 and the payload map at index 3.
        List<Object[]> events = AppHost.host().getCurrentReactContext().getJSCalls();
        Object[] press = events.get(events.size() - 1);
        assertEquals("onPress", press[2]);
        assertEquals("press", ((ReadableMap) press[3]).getString("source"));
        // data.k went in as the number 1 and must arrive as the string "1", so data values reach
        // JS as strings.
        assertEquals("1", ((ReadableMap) press[3]).getMap("data").getString("k"));

        call("cancel", "[\"n1\"]");
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void scheduledAlarmFiresThroughTheReceiverAndRearms() throws Exception {
        // This is 120,000 ms, two minutes ahead, so the trigger lies in the future when it is
        // scheduled.
        long at = System.currentTimeMillis() + 120_000;
        call("schedule", "[\"{\\\"id\\\":\\\"s1\\\",\\\"title\\\":\\\"Later\\\",\\\"trigger\\\":{\\\"type\\\":\\\"timestamp\\\",\\\"timestampMs\\\":" + at + ",\\\"repeats\\\":true}}\"]");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm is set for exactly the timestampMs that was passed in.
        assertEquals(at, alarm.getTriggerAtMs());

        // Sending the alarm's pending intent makes it fire at once, and idling the main looper
        // lets the receiver finish before the check.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Later", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // Re-armed one interval (the time to the first trigger) from now.
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() > at);

        // cancelAll must clear both the shown notification and every pending alarm, including the
        // re-armed one.
        call("cancelAll", "[]");
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void aOnceScheduledAlarmFiresAndIsForgotten() throws Exception {
        long at = System.currentTimeMillis() + 120_000;
        call("schedule", "[\"{\\\"id\\\":\\\"s2\\\",\\\"title\\\":\\\"Once\\\",\\\"trigger\\\":{\\\"type\\\":\\\"timestamp\\\",\\\"timestampMs\\\":" + at + "}}\"]");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Once", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(null, alarms.peekNextScheduledAlarm());
        // The one-shot id must leave the scheduled_ids set in the module's preferences, and the
        // set itself must still exist because size is called on it directly.
        assertEquals(0, app.getSharedPreferences("push_notification_store", Context.MODE_PRIVATE).getStringSet("scheduled_ids", null).size());
    }

    @Test
    public void scheduleRejectsAnIncompletePayload() throws Exception {
        // Each payload adds one field to the one before it, so each case fails at the next check
        // in order: id, trigger, trigger type, timestampMs present, then its sign.
        String[][] cases = {
            {"{}", "id is required"},
            {"{\\\"id\\\":\\\"x\\\"}", "trigger is required"},
            {"{\\\"id\\\":\\\"x\\\",\\\"trigger\\\":{\\\"type\\\":\\\"interval\\\"}}", "only timestamp trigger is supported"},
            {"{\\\"id\\\":\\\"x\\\",\\\"trigger\\\":{\\\"type\\\":\\\"timestamp\\\"}}", "timestampMs is required"},
            {"{\\\"id\\\":\\\"x\\\",\\\"trigger\\\":{\\\"type\\\":\\\"timestamp\\\",\\\"timestampMs\\\":-5}}", "timestampMs must be positive"},
        };
        for (String[] c : cases) {
            // The payload is wrapped in quotes so that it becomes the single string argument.
            ReactInstanceManager.Call rejected = call("schedule", "[\"" + c[0] + "\"]");
            assertEquals("E_SCHEDULE", rejected.getCode());
            assertEquals(c[1], rejected.getMessage());
        }
    }

    @Test
    public void channelIsCreatedAndPermissionAskedThroughTheReactActivity() throws Exception {
        // Importance 4 equals the platform's IMPORTANCE_HIGH, and the channel must keep that
        // value.
        call("createChannel", "[\"c1\", \"Alerts\", 4]");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("c1").getImportance());

        // Before any request has been made, the status reads not-determined.
        assertEquals("not-determined", call("getPermissionStatus", "[]").getValue());
        // This request is left pending while the rest of the test runs.
        ReactInstanceManager.Call request = AppHost.host().call("PushNotificationModule", "requestPermission", "[]");
        // A second request made while the first is still open is rejected with
        // E_PERMISSION_REQUESTING.
        assertEquals("E_PERMISSION_REQUESTING", call("requestPermission", "[]").getCode());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The permission is granted on the shadow before the result reaches the activity, so the
        // pending first request resolves as granted.
        main.onRequestPermissionsResult(32001, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", request.getValue());
    }
}
