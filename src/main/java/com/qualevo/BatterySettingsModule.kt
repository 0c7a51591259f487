/*
 * Exposes battery-related device settings to JavaScript as a React Native module. It reports
 * whether the app is subject to battery optimization, opens the system battery-optimization list,
 * and opens a manufacturer-specific power-management screen. The lowercased Build.MANUFACTURER is
 * mapped by getPowerManagerActivity to a flattened component name. getPowerManagerInfo reports
 * that name, and openPowerManagerSettings builds an explicit intent from it, checks that it
 * resolves, then starts it. Every path settles its promise once, and activities are started with
 * FLAG_ACTIVITY_NEW_TASK because the context is the application context, not an Activity.
 */
package com.qualevo

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import androidx.core.content.ContextCompat

/**
 * The annotation binds this module to NAME, the same key BatterySettingsPackage matches in
 * getModule and lists in its module info map.
 */
@ReactModule(name = BatterySettingsModule.NAME)
open class BatterySettingsModule(private val reactContext: ReactApplicationContext) : NativeBatterySettingsSpec(reactContext) {

    companion object {
        const val NAME = "BatterySettings"
    }

    override fun getName() = NAME

    /**
     * Keys are lowercase, so callers must lowercase the manufacturer first; "Xiaomi" becomes
     * "xiaomi" and maps to the MIUI autostart screen. Values use the ComponentName "package/class"
     * form, where a class starting with "." is relative to the package. "leeco" and "letv" share
     * one target, and any other brand gives null.
     */
    private fun getPowerManagerActivity(manufacturer: String): String? {
        return when (manufacturer) {
            "huawei" -> "com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity"
            "asus" -> "com.asus.mobilemanager/.MainActivity"
            "xiaomi" -> "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity"
            "leeco" -> "com.letv.android.letvsafe/.AutobootManageActivity"
            "letv" -> "com.letv.android.letvsafe/.AutobootManageActivity"
            "oneplus" -> "com.oneplus.security/.chainlaunch.view.ChainLaunchAppListActivity"
            "vivo" -> "com.vivo.permissionmanager/.activity.BgStartUpManagerActivity"
            "oppo" -> "com.coloros.safecenter/.startupapp.StartupAppListActivity"
            "samsung" -> "com.samsung.android.lool/.SettingsActivity"
            "meizu" -> "com.meizu.safe/.permission.SmartBGActivity"
            "lenovo" -> "com.lenovo.powermanager/.ui.Settings"
            else -> null
        }
    }

    @ReactMethod
    override fun isBatteryOptimizationEnabled(promise: Promise) {
        try {
            // ContextCompat returns null when the service is unavailable, which is handled below
            // by reporting false.
            val pm = ContextCompat.getSystemService(reactContext, PowerManager::class.java)
            if (pm == null) {
                promise.resolve(false)
                return
            }
            // True means the app is on the exemption list, so the value is inverted before
            // resolving: JavaScript gets true when optimization still applies.
            val isIgnoring = pm.isIgnoringBatteryOptimizations(reactContext.packageName)
            // Return true if optimization IS enabled (not ignored)
            promise.resolve(!isIgnoring)
        } catch (e: Exception) {
            // Errors are resolved as false rather than rejected, so JavaScript always receives a
            // boolean from this call.
            promise.resolve(false)
        }
    }

    @ReactMethod
    override fun openBatteryOptimizationSettings(promise: Promise) {
        try {
            // This action opens the general list of per-app optimization settings rather than a
            // prompt for this app alone.
            val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactContext.startActivity(intent)
            promise.resolve(null)
        } catch (e: Exception) {
            // For example, an ActivityNotFoundException on a device with no handler for the action
            // is rejected with code OPEN_SETTINGS_FAILED.
            promise.reject("OPEN_SETTINGS_FAILED", e.message, e)
        }
    }

    @ReactMethod
    override fun getPowerManagerInfo(promise: Promise) {
        try {
            val manufacturer = Build.MANUFACTURER.lowercase()
            val powerManagerActivity = getPowerManagerActivity(manufacturer)

            if (powerManagerActivity == null) {
                promise.resolve(null)
                return
            }

            // The resolved map has two string keys: manufacturer, the lowercased brand, and
            // activity, the flattened component name.
            val info = Arguments.createMap().apply {
                putString("manufacturer", manufacturer)
                putString("activity", powerManagerActivity)
            }
            promise.resolve(info)
        } catch (e: Exception) {
            promise.resolve(null)
        }
    }

    @ReactMethod
    override fun openPowerManagerSettings(promise: Promise) {
        try {
            val manufacturer = Build.MANUFACTURER.lowercase()
            val powerManagerActivity = getPowerManagerActivity(manufacturer)

            if (powerManagerActivity == null) {
                promise.resolve(null) // Silently fail, no power manager found
                return
            }

            val intent = Intent().apply {
                // For example, "com.asus.mobilemanager/.MainActivity" unflattens to package
                // com.asus.mobilemanager and class com.asus.mobilemanager.MainActivity.
                setComponent(ComponentName.unflattenFromString(powerManagerActivity))
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            val pm = reactContext.packageManager
            // Resolving first means a mapped component that is not installed on this device
            // resolves the promise to null instead of throwing from startActivity.
            val resolveInfo = resolveActivityCompat(pm, intent, 0)

            if (resolveInfo == null) {
                promise.resolve(null) // Silently fail, component not available
                return
            }

            reactContext.startActivity(intent)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("OPEN_POWER_MANAGER_FAILED", e.message, e)
        }
    }

    /**
     * On API 33 and later, the overload taking ResolveInfoFlags is used, with the int flags
     * widened to Long; older releases use the deprecated int overload.
     */
    private fun resolveActivityCompat(manager: PackageManager, intent: Intent, flags: Int): ResolveInfo? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return manager.resolveActivity(intent, PackageManager.ResolveInfoFlags.of(flags.toLong()))
        }
        @Suppress("DEPRECATION")
        return manager.resolveActivity(intent, flags)
    }

    /**
     * These bodies are empty, and the module emits no events.
     */
    @ReactMethod
    override fun addListener(eventName: String) {}

    @ReactMethod
    override fun removeListeners(count: Double) {}
}
