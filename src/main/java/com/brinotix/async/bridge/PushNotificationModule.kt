/*
 * Bridges a JavaScript notification API to Android: it reports and requests the notification
 * permission, shows notifications right away, sets one alarm per id for timed ones, cancels them
 * and creates channels. Scheduled ids are kept in private shared preferences so cancelAll can find
 * their alarms later. Press events arrive as a JSON extra on the activity intent. If a JavaScript
 * listener is registered, the event is emitted at once. Otherwise it is held until
 * getInitialPressEvent reads it.
 */
package com.brinotix.async.bridge

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.brinotix.async.NativePushNotificationSpec
import com.brinotix.async.PushNotificationAlarmReceiver
import java.util.LinkedHashSet
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONObject
import support.NotificationChannelFactory
import support.NotificationChannelHelper
import support.NotificationDisplayer
import support.NotificationManagerHolder
import support.PermissionAwareActivity
import support.PermissionResultListener
import support.ReactModuleAnnotation
import support.TextValidator

@ReactModuleAnnotation(name = PushNotificationModule.NAME)
class PushNotificationModule(reactContext: ReactApplicationContext) : NativePushNotificationSpec(reactContext), ActivityEventListener {

  /**
   * Holds the single permission request in flight. It is set by requestPermission and cleared by
   * permissionListener, which resolves it.
   */
  private var permissionPromise: Promise? = null
  /**
   * Counts the JavaScript listeners. captureIntent uses it to choose between emitting a press now
   * and holding it.
   */
  private var listenerCount = 0
  /**
   * A press captured while no listener existed. getInitialPressEvent hands it out once.
   */
  private var initialPressEventJson: String? = null

  private val prefs: SharedPreferences by lazy {
    reactApplicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
  }

  override fun getName(): String = NAME

  init {
    reactApplicationContext.addActivityEventListener(this)
    // Catches a press event on the intent that launched the activity, before JavaScript has
    // subscribed.
    captureIntent(currentActivity?.intent)
  }

  @ReactMethod
  override fun getPermissionStatus(promise: Promise) { promise.resolve(resolvePermissionStatus()) }

  @ReactMethod
  override fun requestPermission(promise: Promise) {
    // Before Android 13 there is no runtime notification permission to ask for, so the current
    // status is returned.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      promise.resolve(resolvePermissionStatus())
      return
    }
    if (reactApplicationContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
      promise.resolve(resolvePermissionStatus())
      return
    }
    val activity = currentActivity as? PermissionAwareActivity
    if (activity == null) {
      promise.resolve("denied")
      return
    }
    // A second call made while a request is pending is rejected, so the first promise is not
    // overwritten and lost.
    if (permissionPromise != null) {
      promise.reject("E_PERMISSION_REQUESTING", "permission request already in progress")
      return
    }
    permissionPromise = promise
    // The flag is written before asking, so any later non-granted status reads "denied" rather
    // than "not-determined".
    prefs.edit().putBoolean(KEY_ASKED_ONCE, true).apply()
    activity.requestPermissions(
      arrayOf(Manifest.permission.POST_NOTIFICATIONS),
      REQUEST_CODE_POST_NOTIFICATIONS,
      permissionListener,
    )
  }

  @ReactMethod
  override fun display(payload: String, promise: Promise) {
    try {
      NotificationDisplayer.show(reactApplicationContext, payload)
    } catch (error: Throwable) {
      promise.reject("E_DISPLAY", error.message, error)
      return
    }
    promise.resolve(null)
  }

  /**
   * Validation failures throw IllegalArgumentException from require, and the catch below turns
   * them into an E_SCHEDULE rejection.
   */
  @ReactMethod
  override fun schedule(payload: String, promise: Promise) {
    try {
      val json = JSONObject(payload)
      val id = json.optString("id")
      require(!TextValidator.isEmptyText(id)) { "id is required" }
      val trigger = json.optJSONObject("trigger") ?: throw IllegalArgumentException("trigger is required")
      require(trigger.optString("type") == "timestamp") { "only timestamp trigger is supported" }
      require(trigger.has("timestampMs") && !trigger.isNull("timestampMs")) { "timestampMs is required" }
      val timestampMs = trigger.getLong("timestampMs")
      require(timestampMs > 0L) { "timestampMs must be positive" }
      val repeats = trigger.optBoolean("repeats", false)

      val alarmManager = reactApplicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      // Example: a timestamp 300000 ms ahead gives 300000, while one already past gives the 60000
      // floor. The value is only passed to the receiver as an extra.
      val intervalMs = max(60_000L, timestampMs - System.currentTimeMillis())
      val intent = Intent(reactApplicationContext, PushNotificationAlarmReceiver::class.java).apply {
        putExtra("push_payload_json", payload)
        putExtra("push_notification_id", id)
        putExtra("push_repeats", repeats)
        putExtra("push_interval_ms", intervalMs)
      }
      // The request code comes from the id, so scheduling the same id again matches the existing
      // PendingIntent. FLAG_UPDATE_CURRENT then replaces its extras, and the new alarm replaces
      // the old one.
      val pending = PendingIntent.getBroadcast(
        reactApplicationContext,
        id.chooseRequestCode(),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
      // A timestamp in the past is clamped to now, so the alarm fires as soon as possible instead
      // of being dropped.
      alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, max(timestampMs, System.currentTimeMillis()), pending)
      // The set is copied because a set returned by getStringSet must not be changed in place.
      val current = LinkedHashSet(prefs.getStringSet(KEY_SCHEDULED_IDS, emptySet()) ?: emptySet())
      current.add(id)
      prefs.edit().putStringSet(KEY_SCHEDULED_IDS, current).apply()
    } catch (error: Throwable) {
      promise.reject("E_SCHEDULE", error.message, error)
      return
    }
    promise.resolve(null)
  }

  @ReactMethod
  override fun cancel(id: String, promise: Promise) {
    try {
      val alarmManager = reactApplicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      // No extras are needed: PendingIntent matching ignores extras, so the component plus the
      // id-derived request code finds the alarm set by schedule.
      val intent = Intent(reactApplicationContext, PushNotificationAlarmReceiver::class.java)
      // FLAG_NO_CREATE returns null when nothing was scheduled for this id, and then only the
      // notification and the stored id are cleared.
      PendingIntent.getBroadcast(
        reactApplicationContext,
        id.chooseRequestCode(),
        intent,
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
      )?.let {
        alarmManager.cancel(it)
        it.cancel()
      }
      val notificationManager = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // Uses the same hash as the request code, so this removes a notification posted under that
      // number.
      notificationManager.cancel(id.chooseNotificationId())
      val current = LinkedHashSet(prefs.getStringSet(KEY_SCHEDULED_IDS, emptySet()) ?: emptySet())
      current.remove(id)
      prefs.edit().putStringSet(KEY_SCHEDULED_IDS, current).remove(PREF_PAYLOAD_PREFIX + id).remove(PREF_SCHEDULED_AT_PREFIX + id).apply()
    } catch (error: Throwable) {
      promise.reject("E_CANCEL", error.message, error)
      return
    }
    promise.resolve(null)
  }

  @ReactMethod
  override fun cancelAll(promise: Promise) {
    try {
      // Only ids recorded by schedule are cancelled, so alarms whose ids are missing from the set
      // are left in place.
      val current = prefs.getStringSet(KEY_SCHEDULED_IDS, emptySet()) ?: emptySet()
      val alarmManager = reactApplicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      current.forEach { id ->
        val intent = Intent(reactApplicationContext, PushNotificationAlarmReceiver::class.java)
        PendingIntent.getBroadcast(
          reactApplicationContext,
          id.chooseRequestCode(),
          intent,
          PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        )?.let {
          alarmManager.cancel(it)
          it.cancel()
        }
      }
      val notificationManager = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      notificationManager.cancelAll()
      // All removals and the emptied id set are committed in one apply.
      prefs.edit().apply {
        current.forEach { id ->
          remove(PREF_PAYLOAD_PREFIX + id)
          remove(PREF_SCHEDULED_AT_PREFIX + id)
        }
      }.putStringSet(KEY_SCHEDULED_IDS, emptySet()).apply()
    } catch (error: Throwable) {
      promise.reject("E_CANCEL_ALL", error.message, error)
      return
    }
    promise.resolve(null)
  }

  @ReactMethod
  override fun createChannel(channelId: String, channelName: String, importance: Double, promise: Promise) {
    try {
      // The fraction is dropped before mapping. Example: 4.7 becomes 4, which maps to
      // IMPORTANCE_HIGH, while 3, 0 or 9 fall to IMPORTANCE_DEFAULT.
      val importanceInt = importance.toInt()
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val manager = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left as it is, so calling again with a new name or importance
        // changes nothing. Below Android O the call just resolves.
        if (manager.getNotificationChannel(channelId) == null) {
          val channelImportance = when (importanceInt) {
            1 -> NotificationManager.IMPORTANCE_MIN
            2 -> NotificationManager.IMPORTANCE_LOW
            4 -> NotificationManager.IMPORTANCE_HIGH
            5 -> NotificationManager.IMPORTANCE_MAX
            else -> NotificationManager.IMPORTANCE_DEFAULT
          }
          NotificationChannelHelper.prepare()
          val channel = NotificationChannelFactory.create(channelImportance, channelId, channelName)
          manager.createNotificationChannel(channel)
        }
      }
    } catch (error: Throwable) {
      promise.reject("E_CREATE_CHANNEL", error.message, error)
      return
    }
    promise.resolve(null)
  }

  @ReactMethod
  override fun addListener(eventName: String) {
    listenerCount += 1
  }

  @ReactMethod
  override fun removeListeners(count: Double) {
    // Clamped at zero, so removing more listeners than were added never makes the count negative.
    listenerCount = max(0, listenerCount - count.toInt())
  }

  @ReactMethod
  override fun getInitialPressEvent(promise: Promise) {
    // Falls back to the current activity's intent and strips the extra there, so the same press is
    // not returned twice.
    val json = initialPressEventJson ?: reactApplicationContext.currentActivity?.intent?.let { intent ->
      intent.getStringExtra(EXTRA_PRESS_EVENT_JSON)?.also { intent.removeExtra(EXTRA_PRESS_EVENT_JSON) }
    }
    // Cleared so the held press is handed out once. A second call resolves null.
    initialPressEventJson = null
    promise.resolve(json)
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) = Unit

  override fun onNewIntent(intent: Intent) {
    captureIntent(intent)
  }

  private fun resolvePermissionStatus(): String {
    val manager = NotificationManagerHolder(reactApplicationContext).notificationManager
    val granted = manager.areNotificationsEnabled()
    // Before Android 13 only the app-level switch counts, so there is no "not-determined" state.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return if (granted) "granted" else "denied"
    // On Android 13+, "granted" needs both the runtime permission and enabled notifications.
    // Otherwise, having asked once gives "denied" and never having asked gives "not-determined".
    return if (hasPostNotificationsPermission() && granted) {
      "granted"
    } else if (prefs.getBoolean(KEY_ASKED_ONCE, false)) {
      "denied"
    } else {
      "not-determined"
    }
  }

  private fun hasPostNotificationsPermission(): Boolean {
    return reactApplicationContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
  }

  /**
   * Handles only this module's request code, returning false for others. A result with no pending
   * promise is consumed without resolving anything.
   */
  private val permissionListener = PermissionResultListener { requestCode, _, _ ->
    if (requestCode != REQUEST_CODE_POST_NOTIFICATIONS) return@PermissionResultListener false
    val promise = permissionPromise ?: return@PermissionResultListener true
    permissionPromise = null
    promise.resolve(resolvePermissionStatus())
    true
  }

  private fun captureIntent(intent: Intent?) {
    val pressEventJson = intent?.getStringExtra(EXTRA_PRESS_EVENT_JSON) ?: return
    // The extra is removed so that reading this intent again does not deliver the same press a
    // second time.
    intent.removeExtra(EXTRA_PRESS_EVENT_JSON)
    if (listenerCount > 0) {
      emitPressEvent(pressEventJson)
    } else {
      initialPressEventJson = pressEventJson
    }
  }

  private fun emitPressEvent(json: String) {
    // Malformed JSON yields null and the event is dropped silently.
    val payload = parsePressEvent(json) ?: return
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(EVENT_PRESS, payload)
  }

  private fun parsePressEvent(json: String): WritableMap? {
    return try {
      val obj = JSONObject(json)
      val payload = Arguments.createMap().apply {
        putString("id", obj.optString("id"))
        if (obj.has("actionId") && !obj.isNull("actionId")) putString("actionId", obj.optString("actionId"))
        // Missing fields get defaults: source becomes "press" and pressedAt becomes the current
        // time in ms.
        putString("source", obj.optString("source", "press"))
        putDouble("pressedAt", obj.optDouble("pressedAt", System.currentTimeMillis().toDouble()))
      }
      val data = obj.optJSONObject("data") ?: JSONObject()
      val dataMap = Arguments.createMap()
      // Every data value is flattened to a string with optString, so nested objects and numbers
      // reach JavaScript as text.
      data.keys().forEach { key -> dataMap.putString(key, data.optString(key)) }
      payload.putMap("data", dataMap)
      payload
    } catch (_: Throwable) {
      null
    }
  }

  // Mixes the bits of the id's hash into a stable, non-negative int
  private fun String.chooseRequestCode(): Int {
    val hash = this.hashCode()
    // The upper 16 bits are folded into the lower bits before and after the multiply, so ids whose
    // hashes differ only in high bits still give different codes.
    val mixed = (hash xor (hash ushr 16)) * 73244475
    val result = mixed xor (mixed ushr 16)
    // abs(Int.MIN_VALUE) is still negative, so that one value is mapped to Int.MAX_VALUE to keep
    // the result non-negative.
    return if (result == Int.MIN_VALUE) Int.MAX_VALUE else abs(result)
  }

  /**
   * The notification id equals the alarm request code, so cancel can find both from the same
   * string id.
   */
  private fun String.chooseNotificationId(): Int = chooseRequestCode()

  companion object {
    const val NAME = "PushNotification"
    private const val PREFS_NAME = "push_notification_store"
    private const val KEY_SCHEDULED_IDS = "scheduled_ids"
    private const val KEY_ASKED_ONCE = "asked_once"
    private const val PREF_PAYLOAD_PREFIX = "sched_payload_"
    private const val PREF_SCHEDULED_AT_PREFIX = "sched_at_"
    private const val EVENT_PRESS = "onPress"
    private const val EXTRA_PRESS_EVENT_JSON = "push_press_event_json"
    // Matched in permissionListener to tell this module's permission result apart from other
    // requests.
    private const val REQUEST_CODE_POST_NOTIFICATIONS = 32001
  }
}
