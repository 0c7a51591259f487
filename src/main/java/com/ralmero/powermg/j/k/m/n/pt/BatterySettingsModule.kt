/*
 * Exposes battery, power-save, screen brightness, keep-screen-on and vendor power-manager settings
 * to React Native JavaScript, through promise methods and device events. Battery state is read
 * from a broadcast intent and turned into a map by parseBatteryIntent, which both the one-shot
 * getBatteryInfo and the battery receiver use. Two receivers, held in fields, are each registered
 * at most once by their start method and cleared by their stop method, and invalidate stops both.
 * The brightness and keep-screen-on setters act on the current activity's window on its UI thread,
 * and they reject when no activity is attached.
 */
package com.ralmero.powermg.j.k.m.n.pt

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager

import com.pelnotia.headers.NativeBatterySettingsSpec
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule

import androidx.core.math.MathUtils
import androidx.core.content.ContextCompat
import util.StringDecoder

@ReactModule(name = "BatterySettings")
class BatterySettingsModule(reactContext: ReactApplicationContext) :
  NativeBatterySettingsSpec(reactContext) {

  /**
   * Non-null only while battery monitoring is active. The start method checks it to avoid a second
   * registration, and the stop method unregisters it and resets it to null.
   */
  private var batteryReceiver: BroadcastReceiver? = null
  /**
   * Follows the same rule as batteryReceiver, but for power-save monitoring.
   */
  private var powerSaveReceiver: BroadcastReceiver? = null

  companion object {
    @JvmField
    val NAME = StringDecoder.decode(byteArrayOf(), byteArrayOf())
    /**
     * These event names are passed to the device event emitter, so JavaScript listeners must
     * subscribe under the same names.
     */
    private val EVENT_BATTERY_CHANGE = StringDecoder.decode(byteArrayOf(), byteArrayOf())
    private val EVENT_LOW_POWER_MODE_CHANGE = StringDecoder.decode(byteArrayOf(), byteArrayOf())
  }

  override fun getName(): String {
    return NAME
  }

  @ReactMethod
  override fun getBatteryInfo(promise: Promise) {
    try {
      val filter = IntentFilter(StringDecoder.decode(byteArrayOf(), byteArrayOf()))
      // Registering a null receiver only returns the current sticky intent and subscribes nothing,
      // so nothing needs to be unregistered. The result may be null, and parseBatteryIntent treats
      // that as no battery.
      val intent = reactApplicationContext.registerReceiver(null, filter)
      promise.resolve(parseBatteryIntent(intent))
    } catch (e: Exception) {
      promise.reject(StringDecoder.decode(byteArrayOf(), byteArrayOf()), StringDecoder.decode(byteArrayOf(), byteArrayOf()) + e.message, e)
    }
  }

  private fun parseBatteryIntent(intent: Intent?): WritableMap {
    val params = Arguments.createMap()
    // A null intent and a missing extra both count as no battery present.
    val isPresent = intent?.getBooleanExtra(StringDecoder.decode(byteArrayOf(), byteArrayOf()), false) ?: false
    params.putBoolean(StringDecoder.decode(byteArrayOf(), byteArrayOf()), isPresent)
    // With no battery, the map still reports a null level, not charging, and a fixed charging-type
    // string, and the method returns before reading any other extra.
    if (!isPresent) {
      params.putNull(StringDecoder.decode(byteArrayOf(), byteArrayOf()))
      params.putBoolean(StringDecoder.decode(byteArrayOf(), byteArrayOf()), false)
      params.putString(StringDecoder.decode(byteArrayOf(), byteArrayOf()), StringDecoder.decode(byteArrayOf(), byteArrayOf()))
      return params
    }
    val level = intent?.getIntExtra(StringDecoder.decode(byteArrayOf(), byteArrayOf()), -1) ?: -1
    val scale = intent?.getIntExtra(StringDecoder.decode(byteArrayOf(), byteArrayOf()), -1) ?: -1
    // Level is scaled by the reported scale. The guard skips the -1 defaults and avoids dividing
    // by zero. For example, level 45 and scale 50 give 90.0, which rounds to 90, while level 1 and
    // scale 3 give 33.3, which rounds to 33.
    if (level >= 0 && scale > 0) {
      val batteryPct = Math.round((level / scale.toFloat() * 100))
      params.putInt(StringDecoder.decode(byteArrayOf(), byteArrayOf()), batteryPct)
    } else {
      params.putNull(StringDecoder.decode(byteArrayOf(), byteArrayOf()))
    }
    val status = intent?.getIntExtra(StringDecoder.decode(byteArrayOf(), byteArrayOf()), -1) ?: -1
    // A FULL status also counts as charging, so a full battery that is still plugged in reports
    // true.
    val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
    params.putBoolean(StringDecoder.decode(byteArrayOf(), byteArrayOf()), isCharging)
    val plugged = intent?.getIntExtra(StringDecoder.decode(byteArrayOf(), byteArrayOf()), 0) ?: 0
    // The charging type is chosen only while charging, so a non-zero plugged value is ignored
    // otherwise. Plugged is compared by equality, so any value other than AC, USB or wireless
    // falls to the else branch.
    val chargingTypeStr = when {
      !isCharging -> StringDecoder.decode(byteArrayOf(), byteArrayOf())
      plugged == BatteryManager.BATTERY_PLUGGED_AC -> StringDecoder.decode(byteArrayOf(), byteArrayOf())
      plugged == BatteryManager.BATTERY_PLUGGED_USB -> StringDecoder.decode(byteArrayOf(), byteArrayOf())
      plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS -> StringDecoder.decode(byteArrayOf(), byteArrayOf())
      else -> StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
    params.putString(StringDecoder.decode(byteArrayOf(), byteArrayOf()), chargingTypeStr)
    return params
  }

  @ReactMethod
  override fun startBatteryMonitoring() {
    // Makes repeated start calls harmless, so only one receiver is ever registered.
    if (batteryReceiver != null) return
    batteryReceiver =
      object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
          // Each broadcast is turned into a map the same way as in getBatteryInfo. Failures while
          // emitting are dropped, so the receiver stays registered.
          val params = parseBatteryIntent(intent)
          try {
            reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
              .emit(EVENT_BATTERY_CHANGE, params)
          } catch (e: Exception) {
          }
        }
      }
    // The receiver is registered on the application context and stays subscribed until
    // stopBatteryMonitoring or invalidate runs.
    reactApplicationContext.registerReceiver(batteryReceiver, IntentFilter(StringDecoder.decode(byteArrayOf(), byteArrayOf())))
  }

  @ReactMethod
  override fun stopBatteryMonitoring() {
    // Does nothing if monitoring is off. The field is reset even when unregistering throws, so a
    // later start can register again.
    batteryReceiver?.let { receiver ->
      try {
        reactApplicationContext.unregisterReceiver(receiver)
      } catch (e: Exception) {
      }
      batteryReceiver = null
    }
  }

  /**
   * React calls this when it tears down the module. Both receivers are stopped first so none stays
   * registered on the application context, and then the base class runs.
   */
  override fun invalidate() {
    stopBatteryMonitoring()
    stopLowPowerModeMonitoring()
    super.invalidate()
  }

  /**
   * Left empty because events are emitted whether or not JavaScript has listeners; the method
   * exists only to satisfy the spec.
   */
  @ReactMethod
  override fun addListener(eventName: String) {
  }

  /**
   * Also left empty. The count of removed listeners is not tracked anywhere.
   */
  @ReactMethod
  override fun removeListeners(count: Double) {
  }

  @ReactMethod
  override fun startLowPowerModeMonitoring() {
    if (powerSaveReceiver != null) return
    powerSaveReceiver =
      object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
          try {
            // The power-save state is read from PowerManager when the broadcast arrives, not from
            // the intent, so the broadcast only acts as a trigger. A missing PowerManager reports
            // false.
            val isPowerSave =
              ContextCompat.getSystemService(reactApplicationContext, PowerManager::class.java)?.isPowerSaveMode
                ?: false
            reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
              .emit(EVENT_LOW_POWER_MODE_CHANGE, isPowerSave)
          } catch (e: Exception) {
          }
        }
      }
    // Stays registered until stopLowPowerModeMonitoring or invalidate runs.
    reactApplicationContext.registerReceiver(powerSaveReceiver, IntentFilter(StringDecoder.decode(byteArrayOf(), byteArrayOf())))
  }

  @ReactMethod
  override fun stopLowPowerModeMonitoring() {
    // Uses the same teardown as stopBatteryMonitoring: it does nothing when off, and the field is
    // cleared even if unregistering fails.
    powerSaveReceiver?.let { receiver ->
      try {
        reactApplicationContext.unregisterReceiver(receiver)
      } catch (e: Exception) {
      }
      powerSaveReceiver = null
    }
  }

  @ReactMethod
  override fun isLowPowerMode(promise: Promise) {
    try {
      val pm = ContextCompat.getSystemService(reactApplicationContext, PowerManager::class.java)
      // A missing PowerManager resolves false instead of rejecting.
      if (pm == null) {
        promise.resolve(false)
        return
      }
      promise.resolve(pm.isPowerSaveMode)
    } catch (e: Exception) {
      promise.reject(StringDecoder.decode(byteArrayOf(), byteArrayOf()), StringDecoder.decode(byteArrayOf(), byteArrayOf()) + e.message, e)
    }
  }

  @ReactMethod
  override fun openBatteryOptimizationSettings(promise: Promise) {
    try {
      val intent = Intent(StringDecoder.decode(byteArrayOf(), byteArrayOf()))
      // The activity is started from the application context rather than an activity, so it needs
      // FLAG_ACTIVITY_NEW_TASK to avoid an exception.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactApplicationContext.startActivity(intent)
      // Resolves as soon as the launch call returns, without waiting for the user to act on the
      // screen.
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject(StringDecoder.decode(byteArrayOf(), byteArrayOf()), e.message, e)
    }
  }

  @ReactMethod
  override fun isBatteryOptimizationEnabled(promise: Promise) {
    try {
      val pm = ContextCompat.getSystemService(reactApplicationContext, PowerManager::class.java)
      if (pm == null) {
        promise.resolve(false)
        return
      }
      // Resolves true when the app is not exempt from battery optimizations. Any exception
      // resolves false, so a failure looks the same as "not enabled".
      promise.resolve(!pm.isIgnoringBatteryOptimizations(reactApplicationContext.packageName))
    } catch (e: Exception) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  override fun getBrightness(promise: Promise) {
    try {
      val activity = currentActivity
      val result = Arguments.createMap()
      if (activity != null) {
        val brightness = activity.window.attributes.screenBrightness
        // A negative window brightness means the window follows the system setting, so the code
        // reads the system value in that case.
        if (brightness >= 0f) {
          result.putDouble(StringDecoder.decode(byteArrayOf(), byteArrayOf()), MathUtils.clamp(brightness.toDouble(), 0.0, 1.0))
        } else {
          // System brightness is on a 0 to 255 scale and defaults to 128 when unset. For example,
          // 128 / 255 is about 0.502, and clamping keeps any stray value within 0 to 1.
          val sys = Settings.System.getInt(reactApplicationContext.getContentResolver(), StringDecoder.decode(byteArrayOf(), byteArrayOf()), 128)
          result.putDouble(StringDecoder.decode(byteArrayOf(), byteArrayOf()), MathUtils.clamp(sys / 255.0, 0.0, 1.0))
        }
      } else {
        // Without an activity, the system value is always used.
        val sys = Settings.System.getInt(reactApplicationContext.getContentResolver(), StringDecoder.decode(byteArrayOf(), byteArrayOf()), 128)
        result.putDouble(StringDecoder.decode(byteArrayOf(), byteArrayOf()), MathUtils.clamp(sys / 255.0, 0.0, 1.0))
      }
      // If the brightness-mode setting is missing, it defaults to manual, so automatic is reported
      // only when the setting says so.
      val brightnessMode = Settings.System.getInt(reactApplicationContext.getContentResolver(), StringDecoder.decode(byteArrayOf(), byteArrayOf()), Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
      result.putBoolean(StringDecoder.decode(byteArrayOf(), byteArrayOf()), brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
      promise.resolve(result)
    } catch (e: Exception) {
      promise.reject(StringDecoder.decode(byteArrayOf(), byteArrayOf()), StringDecoder.decode(byteArrayOf(), byteArrayOf()) + e.message, e)
    }
  }

  @ReactMethod
  override fun setBrightness(brightness: Double, promise: Promise) {
    try {
      val activity = currentActivity
      if (activity == null) {
        promise.reject(StringDecoder.decode(byteArrayOf(), byteArrayOf()), StringDecoder.decode(byteArrayOf(), byteArrayOf()))
        return
      }
      // The input is clamped to 0 to 1, so 1.5 becomes 1.0 and -0.2 becomes 0.0. Only this window
      // changes; the system setting stays as it is.
      val clamped = MathUtils.clamp(brightness.toFloat(), 0f, 1f)
      // Window attributes must be changed on the UI thread. The promise settles inside the posted
      // block, so it resolves only after the change is applied.
      activity.runOnUiThread {
        try {
          val window = activity.window
          val lp = window.attributes
          lp.screenBrightness = clamped
          // Assigning the attributes back is what makes the window apply the new brightness;
          // changing lp alone has no effect.
          window.attributes = lp
          promise.resolve(null)
        } catch (e: Exception) {
          promise.reject(StringDecoder.decode(byteArrayOf(), byteArrayOf()), StringDecoder.decode(byteArrayOf(), byteArrayOf()) + e.message, e)
        }
      }
    } catch (e: Exception) {
      promise.reject(StringDecoder.decode(byteArrayOf(), byteArrayOf()), StringDecoder.decode(byteArrayOf(), byteArrayOf()) + e.message, e)
    }
  }

  @ReactMethod
  override fun acquireWakeLock(promise: Promise) {
    try {
      val activity = currentActivity
      if (activity == null) {
        promise.reject(StringDecoder.decode(byteArrayOf(), byteArrayOf()), StringDecoder.decode(byteArrayOf(), byteArrayOf()))
        return
      }
      activity.runOnUiThread {
        try {
          // Keeps the screen on only while this activity's window is shown. It is a window flag,
          // not a PowerManager wake lock.
          activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
          promise.resolve(null)
        } catch (e: Exception) {
          promise.reject(StringDecoder.decode(byteArrayOf(), byteArrayOf()), StringDecoder.decode(byteArrayOf(), byteArrayOf()) + e.message, e)
        }
      }
    } catch (e: Exception) {
      promise.reject(StringDecoder.decode(byteArrayOf(), byteArrayOf()), StringDecoder.decode(byteArrayOf(), byteArrayOf()) + e.message, e)
    }
  }

  @ReactMethod
  override fun releaseWakeLock(promise: Promise) {
    try {
      val activity = currentActivity
      if (activity == null) {
        promise.reject(StringDecoder.decode(byteArrayOf(), byteArrayOf()), StringDecoder.decode(byteArrayOf(), byteArrayOf()))
        return
      }
      activity.runOnUiThread {
        try {
          // Clearing the flag when it was never set does nothing, so release can be called
          // repeatedly.
          activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
          promise.resolve(null)
        } catch (e: Exception) {
          promise.reject(StringDecoder.decode(byteArrayOf(), byteArrayOf()), StringDecoder.decode(byteArrayOf(), byteArrayOf()) + e.message, e)
        }
      }
    } catch (e: Exception) {
      promise.reject(StringDecoder.decode(byteArrayOf(), byteArrayOf()), StringDecoder.decode(byteArrayOf(), byteArrayOf()) + e.message, e)
    }
  }

  @ReactMethod
  override fun getPowerManagerInfo(promise: Promise) {
    try {
      val manufacturer = Build.MANUFACTURER.lowercase()
      // The manufacturer name is lowercased because getPowerManagerActivity compares its keys
      // exactly.
      val activityStr = getPowerManagerActivity(manufacturer)
      if (activityStr == null) {
        // An unknown manufacturer resolves null rather than rejecting, and so does any exception.
        promise.resolve(null)
        return
      }
      val result = Arguments.createMap()
      result.putString(StringDecoder.decode(byteArrayOf(), byteArrayOf()), manufacturer)
      result.putString(StringDecoder.decode(byteArrayOf(), byteArrayOf()), activityStr)
      promise.resolve(result)
    } catch (e: Exception) {
      promise.resolve(null)
    }
  }

  @ReactMethod
  override fun openPowerManagerSettings(promise: Promise) {
    try {
      val manufacturer = Build.MANUFACTURER.lowercase()
      val activityStr = getPowerManagerActivity(manufacturer)
      if (activityStr == null) {
        promise.resolve(null)
        return
      }
      val intent = Intent()
      // The mapped string is parsed as a flattened "package/class" component name, and a string
      // without the separator gives a null component.
      intent.setComponent(ComponentName.unflattenFromString(activityStr))
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      val pm = reactApplicationContext.packageManager
      // The intent is checked before launching, so a missing vendor screen resolves null instead
      // of making startActivity throw. The unknown-manufacturer, unresolved and launched cases all
      // resolve null alike.
      if (resolveActivityCompat(pm, intent, 0) == null) {
        promise.resolve(null)
        return
      }
      reactApplicationContext.startActivity(intent)
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject(StringDecoder.decode(byteArrayOf(), byteArrayOf()), e.message, e)
    }
  }

  // Maps a lowercase manufacturer name to the flattened component name of its power manager screen, or null if none is known.
  private fun getPowerManagerActivity(manufacturer: String): String? {
    return when (manufacturer) {
      StringDecoder.decode(byteArrayOf(), byteArrayOf()) -> StringDecoder.decode(byteArrayOf(), byteArrayOf())
      StringDecoder.decode(byteArrayOf(), byteArrayOf()) -> StringDecoder.decode(byteArrayOf(), byteArrayOf())
      StringDecoder.decode(byteArrayOf(), byteArrayOf()) -> StringDecoder.decode(byteArrayOf(), byteArrayOf())
      StringDecoder.decode(byteArrayOf(), byteArrayOf()) -> StringDecoder.decode(byteArrayOf(), byteArrayOf())
      StringDecoder.decode(byteArrayOf(), byteArrayOf()) -> StringDecoder.decode(byteArrayOf(), byteArrayOf())
      StringDecoder.decode(byteArrayOf(), byteArrayOf()) -> StringDecoder.decode(byteArrayOf(), byteArrayOf())
      StringDecoder.decode(byteArrayOf(), byteArrayOf()) -> StringDecoder.decode(byteArrayOf(), byteArrayOf())
      StringDecoder.decode(byteArrayOf(), byteArrayOf()) -> StringDecoder.decode(byteArrayOf(), byteArrayOf())
      StringDecoder.decode(byteArrayOf(), byteArrayOf()) -> StringDecoder.decode(byteArrayOf(), byteArrayOf())
      // Two manufacturer names share the same power manager screen.
      StringDecoder.decode(byteArrayOf(), byteArrayOf()), StringDecoder.decode(byteArrayOf(), byteArrayOf()) -> StringDecoder.decode(byteArrayOf(), byteArrayOf())
      else -> null
    }
  }

  /**
   * From API 33 the ResolveInfoFlags overload is used, with flags widened to Long. Older releases
   * only have the int overload.
   */
  private fun resolveActivityCompat(pm: PackageManager, intent: Intent, flags: Int): ResolveInfo? {
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
      pm.resolveActivity(intent, PackageManager.ResolveInfoFlags.of(flags.toLong()))
    } else {
      pm.resolveActivity(intent, flags)
    }
  }
}
