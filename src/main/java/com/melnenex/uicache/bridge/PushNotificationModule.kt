/*
 * Bridges JavaScript calls to Android notifications: schedule turns a JSON payload into a wake-up
 * alarm that broadcasts to PushNotificationAlarmReceiver, display and createChannel post a
 * notification or prepare a channel right away, and cancel and cancelAll undo both alarms and
 * posted notifications. Every id passes through notificationCode, so an id's alarm PendingIntent
 * and its posted notification share one integer code. A private SharedPreferences store keeps the
 * set of scheduled ids with each payload and trigger time, plus whether permission was ever asked.
 * Press events arrive as an intent extra and are either emitted to listeners or held until
 * getInitialPressEvent collects them.
 */
package com.melnenex.uicache.bridge

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.melnenex.uicache.NativePushNotificationSpec
import com.melnenex.uicache.PushNotificationAlarmReceiver

import kotlin.math.abs

import org.json.JSONObject

import t.ChannelFactory
import t.ChannelHelper
import t.NotificationDisplayer
import t.NotificationStatus
import t.PermissionActivity
import t.PermissionRequester
import t.PermissionResultListener
import t.ReactModule
import t.TextUtil

/**
 * Registers itself as an activity listener on construction so that taps arriving through
 * onNewIntent reach captureIntent; all promise-based methods report errors through reject with an
 * E_ code instead of throwing.
 */
@ReactModule(name = PushNotificationModule.NAME)
class PushNotificationModule(reactContext: ReactApplicationContext) :
    NativePushNotificationSpec(reactContext), ActivityEventListener {

    companion object {
        const val NAME = "PushNotification"
        private const val EVENT_PRESS = "onPress"
        /**
         * Passed to requestPermissions and checked again in permissionListener, so the listener
         * only handles results of its own request.
         */
        private const val REQUEST_CODE_POST_NOTIFICATIONS = 32001
    }

    /**
     * Lazy, so the preferences file is opened on the first schedule, cancel or permission call
     * rather than in the constructor.
     */
    private val prefs by lazy {
        reactApplicationContext.getSharedPreferences("push_notification_store", Context.MODE_PRIVATE)
    }

    /**
     * Raised by addListener and lowered by removeListeners; captureIntent emits a press right away
     * only while it is above zero.
     */
    private var listenerCount = 0
    /**
     * Holds the one permission request in flight; non-null blocks a second requestPermission until
     * permissionListener clears it.
     */
    private var permissionPromise: Promise? = null
    /**
     * A press that came in before any listener existed, kept until getInitialPressEvent hands it
     * over once and clears it.
     */
    private var initialPressEventJson: String? = null

    init {
        reactContext.addActivityEventListener(this)
        // Handles a launch from a notification tap: listenerCount is still zero here, so the press
        // is stored rather than emitted.
        captureIntent(reactContext.currentActivity?.intent)
    }

    override fun getName(): String = NAME

    @ReactMethod
    override fun schedule(payloadJson: String, promise: Promise) {
        runCatching {
            // Malformed JSON or a non-numeric timestampMs throws inside runCatching and ends in a
            // reject with E_SCHEDULE.
            val root = JSONObject(payloadJson)
            val id = root.optString("id")
            if (TextUtil.isEmpty(id)) {
                throw IllegalArgumentException("id is required")
            }

            val trigger = root.optJSONObject("trigger")
                ?: throw IllegalArgumentException("trigger is required")

            if (trigger.optString("type") != "timestamp") {
                throw IllegalArgumentException("only timestamp trigger is supported")
            }
            if (!trigger.has("timestampMs") || trigger.isNull("timestampMs")) {
                throw IllegalArgumentException("timestampMs is required")
            }

            val timestampMs = trigger.getLong("timestampMs")
            if (timestampMs <= 0L) {
                throw IllegalArgumentException("timestampMs must be positive")
            }

            val repeats = trigger.optBoolean("repeats", false)
            val alarmManager = reactApplicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Repeat interval is never shorter than one minute
            val intervalMs = maxOf(60_000L, timestampMs - System.currentTimeMillis())

            val intent = Intent(reactApplicationContext, PushNotificationAlarmReceiver::class.java).apply {
                putExtra("push_payload_json", payloadJson)
                putExtra("push_notification_id", id)
                putExtra("push_repeats", repeats)
                putExtra("push_interval_ms", intervalMs)
            }

            // FLAG_UPDATE_CURRENT makes a reschedule of the same id reuse the PendingIntent with
            // the new extras, and the alarm set with it replaces the earlier one.
            val pendingIntent = PendingIntent.getBroadcast(
                reactApplicationContext,
                notificationCode(id),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // A timestamp already in the past is raised to now, so the alarm fires at once instead
            // of being dropped.
            val triggerAtMillis = maxOf(timestampMs, System.currentTimeMillis())
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAtMillis,
                pendingIntent
            )

            // The set from getStringSet must not be modified in place, so a mutable copy is edited
            // and written back.
            val scheduledIds = prefs.getStringSet("scheduled_ids", emptySet()).orEmpty().toMutableSet()
            scheduledIds += id
            prefs.edit()
                .putStringSet("scheduled_ids", scheduledIds)
                .putString("sched_payload_$id", payloadJson)
                .putLong("sched_at_$id", triggerAtMillis)
                .apply()
        }.onSuccess {
            promise.resolve(null)
        }.onFailure {
            promise.reject("E_SCHEDULE", it.message, it)
        }
    }

    @ReactMethod
    override fun cancel(id: String, promise: Promise) {
        runCatching {
            val alarmManager = reactApplicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Carries no extras on purpose: PendingIntent lookup ignores extras, so this intent
            // with the same request code finds the one schedule created.
            val intent = Intent(reactApplicationContext, PushNotificationAlarmReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(
                reactApplicationContext,
                notificationCode(id),
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            // FLAG_NO_CREATE returns null when nothing is scheduled for this id; the posted
            // notification and stored entries are still cleared below.
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent)
                pendingIntent.cancel()
            }

            val manager = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(notificationCode(id))

            val scheduledIds = prefs.getStringSet("scheduled_ids", emptySet()).orEmpty().toMutableSet()
            scheduledIds.remove(id)
            prefs.edit()
                .putStringSet("scheduled_ids", scheduledIds)
                .remove("sched_payload_$id")
                .remove("sched_at_$id")
                .apply()
        }.onSuccess {
            promise.resolve(null)
        }.onFailure {
            promise.reject("E_CANCEL", it.message, it)
        }
    }

    @ReactMethod
    override fun createChannel(id: String, name: String, importance: Double, promise: Promise) {
        runCatching {
            // JavaScript numbers arrive as Double; 2.9 truncates to 2 (LOW), and 3 or any value
            // outside 1 to 5 maps to DEFAULT.
            val channelImportance = importance.toInt()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager =
                    reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // An existing channel with this id is left unchanged, so a repeat call with other
                // settings has no effect; below Android O the call resolves without doing
                // anything.
                if (manager.getNotificationChannel(id) == null) {
                    val achImportance = when (channelImportance) {
                        1 -> NotificationManager.IMPORTANCE_MIN
                        2 -> NotificationManager.IMPORTANCE_LOW
                        4 -> NotificationManager.IMPORTANCE_HIGH
                        5 -> NotificationManager.IMPORTANCE_MAX
                        else -> NotificationManager.IMPORTANCE_DEFAULT
                    }
                    ChannelHelper.prepare()
                    manager.createNotificationChannel(ChannelFactory.createChannel(achImportance, id, name))
                }
            }
        }.onSuccess {
            promise.resolve(null)
        }.onFailure {
            promise.reject("E_CREATE_CHANNEL", it.message, it)
        }
    }

    @ReactMethod
    override fun display(payloadJson: String, promise: Promise) {
        runCatching {
            NotificationDisplayer.display(reactApplicationContext, payloadJson)
        }.onSuccess {
            promise.resolve(null)
        }.onFailure {
            promise.reject("E_DISPLAY", it.message, it)
        }
    }

    @ReactMethod
    override fun cancelAll(promise: Promise) {
        runCatching {
            // Only ids recorded by schedule are found here; NotificationManager.cancelAll below
            // still removes every posted notification of the app.
            val scheduledIds = prefs.getStringSet("scheduled_ids", emptySet()).orEmpty()
            val alarmManager = reactApplicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            scheduledIds.forEach { id ->
                val intent = Intent(reactApplicationContext, PushNotificationAlarmReceiver::class.java)
                val pendingIntent = PendingIntent.getBroadcast(
                    reactApplicationContext,
                    notificationCode(id),
                    intent,
                    PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                )
                if (pendingIntent != null) {
                    alarmManager.cancel(pendingIntent)
                    pendingIntent.cancel()
                }
            }
            val manager = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancelAll()
            prefs.edit().apply {
                scheduledIds.forEach { id ->
                    remove("sched_payload_$id")
                    remove("sched_at_$id")
                }
                putStringSet("scheduled_ids", emptySet())
            }.apply()
        }.onSuccess {
            promise.resolve(null)
        }.onFailure {
            promise.reject("E_CANCEL_ALL", it.message, it)
        }
    }

    @ReactMethod
    override fun getPermissionStatus(promise: Promise) {
        promise.resolve(resolvePermissionStatus())
    }

    @ReactMethod
    override fun requestPermission(promise: Promise) {
        // Before Android 13 there is no runtime notification permission, so the answer comes only
        // from whether notifications are enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            promise.resolve(resolvePermissionStatus())
            return
        }

        val permissionGranted = reactApplicationContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

        if (permissionGranted) {
            promise.resolve(resolvePermissionStatus())
            return
        }

        val activity = reactApplicationContext.currentActivity
        // Without a current activity that can ask, the request resolves "denied" without showing
        // any prompt.
        if (activity !is PermissionActivity) {
            promise.resolve("denied")
            return
        }

        if (permissionPromise != null) {
            promise.reject("E_PERMISSION_REQUESTING", "permission request already in progress")
            return
        }

        permissionPromise = promise
        // Set before the prompt so that later status checks report "denied" instead of
        // "not-determined" once the user has been asked.
        prefs.edit().putBoolean("asked_once", true).apply()
        (activity as PermissionRequester).requestPermissions(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            REQUEST_CODE_POST_NOTIFICATIONS,
            permissionListener
        )
    }

    @ReactMethod
    override fun getInitialPressEvent(promise: Promise) {
        // Checks the stored press first, then the current activity's intent, removing the extra so
        // the same tap is never returned twice.
        var pendingEvent = initialPressEventJson
        if (pendingEvent == null) {
            val intent = reactApplicationContext.currentActivity?.intent
            val extra = intent?.getStringExtra("push_press_event_json")
            if (extra != null) {
                intent.removeExtra("push_press_event_json")
                pendingEvent = extra
            }
        }
        initialPressEventJson = null
        promise.resolve(pendingEvent)
    }

    @ReactMethod
    override fun addListener(eventName: String) {
        listenerCount += 1
    }

    @ReactMethod
    override fun removeListeners(count: Double) {
        // Clamped at zero: removing 3 listeners while 1 is counted leaves 0, not -2.
        val nextValue = listenerCount - count.toInt()
        listenerCount = if (nextValue < 0) 0 else nextValue
    }

    /**
     * Required by ActivityEventListener; permission results come through permissionListener
     * instead.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) = Unit

    override fun onNewIntent(intent: Intent) {
        captureIntent(intent)
    }

    private fun captureIntent(intent: Intent?) {
        // Removing the extra after reading it keeps a later getInitialPressEvent from returning
        // the same press again.
        val pressEvent = intent?.getStringExtra("push_press_event_json") ?: return
        intent.removeExtra("push_press_event_json")
        if (listenerCount > 0) {
            emitPressEvent(pressEvent)
        } else {
            initialPressEventJson = pressEvent
        }
    }

    private fun emitPressEvent(payloadJson: String) {
        // A payload that fails to parse is dropped silently instead of emitting a partial event.
        val event = parsePressEvent(payloadJson) ?: return
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(EVENT_PRESS, event)
    }

    private fun parsePressEvent(payloadJson: String): WritableMap? {
        return runCatching {
            val root = JSONObject(payloadJson)
            val map = Arguments.createMap()
            map.putString("id", root.optString("id"))
            // actionId is left out of the map when it is absent or JSON null, instead of sent as
            // an empty string.
            if (root.has("actionId") && !root.isNull("actionId")) {
                map.putString("actionId", root.optString("actionId"))
            }
            map.putString("source", root.optString("source", "press"))
            // Falls back to the current time when the payload carries no pressedAt.
            map.putDouble("pressedAt", root.optDouble("pressedAt", System.currentTimeMillis().toDouble()))

            val data = root.optJSONObject("data") ?: JSONObject()
            val dataMap = Arguments.createMap()
            // Every data value is sent as a string: a number 5 becomes "5" and a nested object
            // becomes its JSON text.
            data.keys().forEach { key ->
                dataMap.putString(key, data.optString(key))
            }
            map.putMap("data", dataMap)
            map
        }.getOrNull()
    }

    private fun resolvePermissionStatus(): String {
        val notificationManager = NotificationStatus(reactApplicationContext)
        val notifyEnabled = notificationManager.manager.areNotificationsEnabled()
        // Example: on Android 13 with the permission granted but notifications turned off in
        // settings, the second case fails and the result is "denied" if asked_once is set, else
        // "not-determined".
        return when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ->
                if (notifyEnabled) "granted" else "denied"

            reactApplicationContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED && notifyEnabled -> "granted"

            prefs.getBoolean("asked_once", false) -> "denied"
            else -> "not-determined"
        }
    }

    // Mixes the id's hash into a non-negative code used for both the alarm and the notification
    private fun notificationCode(id: String): Int {
        val hash = id.hashCode()
        val mixed = (hash xor (hash ushr 16)) * 73244475
        val code = mixed xor (mixed ushr 16)
        // abs(Int.MIN_VALUE) is still negative, so that one value is mapped to Int.MAX_VALUE;
        // every other code becomes abs(code), e.g. -5 gives 5.
        return if (code == Int.MIN_VALUE) Int.MAX_VALUE else abs(code)
    }

    /**
     * Returns false for other request codes so they are left for other handlers; the promise is
     * cleared before resolving so a new request can start.
     */
    private val permissionListener = PermissionResultListener { requestCode, _, _ ->
        if (requestCode != REQUEST_CODE_POST_NOTIFICATIONS) return@PermissionResultListener false
        val promise = permissionPromise
        permissionPromise = null
        // Reports the status read again from the system, not the grant results passed to the
        // listener.
        promise?.resolve(resolvePermissionStatus())
        true
    }
}
