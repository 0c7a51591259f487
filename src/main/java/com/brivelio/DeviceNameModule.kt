/*
 * Resolves a React Native promise with the device's display name. The global device_name setting
 * is read first; if that read throws or gives null or blank text, Build.MODEL, then Build.DEVICE,
 * then the literal "unknown" is used, so the resolved string is never empty.
 */
package com.brivelio

import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = DeviceNameModule.NAME)
class DeviceNameModule(private val reactContext: ReactApplicationContext) :
  NativeDeviceNameModuleSpec(reactContext) {
    companion object {
        const val NAME = "RNDeviceNameModule"
    }

    private fun normalizeDeviceName(name: String?): String? {
        val trimmed = name?.trim()
        // Trimming before the check makes a whitespace-only value count as missing, which moves
        // the lookup on to the next fallback.
        return if (trimmed.isNullOrEmpty()) null else trimmed
    }

    private fun fallbackDeviceName(): String {
        return normalizeDeviceName(Build.MODEL)
            ?: normalizeDeviceName(Build.DEVICE)
            ?: "unknown"
    }

    @ReactMethod
    override fun getDeviceName(promise: Promise) {
        val deviceName = try {
            normalizeDeviceName(Settings.Global.getString(reactContext.contentResolver, "device_name"))
        } catch (_: Exception) {
            null
        }

        promise.resolve(deviceName ?: fallbackDeviceName())
    }

    override fun getName(): String {
        return NAME
    }
}
