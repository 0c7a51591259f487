/*
 * Produces a device identifier that is cached in the private phone_state preferences under
 * imei_key. The cached value is returned unchanged on later calls as long as it passes validation.
 * Whichever source wins, whether a raw IMEI, a UUID derived from ANDROID_ID or a random UUID, is
 * written back before the promise resolves.
 */
package com.melrevik

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import java.util.UUID

/**
 * 设备标识模块。优先返回已缓存的有效 ID；否则读取 IMEI（需 READ_PHONE_STATE），
 * 不可用时回退到 ANDROID_ID，再不可用则生成随机 UUID。
 */
@ReactModule(name = DeviceIdModule.NAME)
class DeviceIdModule(private val reactContext: ReactApplicationContext) :
  NativeDeviceIdSpec(reactContext) {
  companion object {
    const val NAME = "DeviceId"
    private const val TAG = "DeviceId"
    private const val PHONE_STATE_PREF_NAME = "phone_state"
    private const val IMEI_KEY = "imei_key"
    // 已知无效的设备标识
    private val KNOWN_INVALID_IDS = setOf("9774d56d682e549c", "0123456789abcdef", "012345678901234", "352005048247251")
  }

  private fun getPhoneStatePrefs(): SharedPreferences {
    return reactContext.getSharedPreferences(PHONE_STATE_PREF_NAME, Context.MODE_PRIVATE)
  }

  override fun getName(): String {
    return NAME
  }

  /**
   * Rejects null, blank, all-zero or dash-only strings such as "0000-0000", and the listed
   * placeholder values compared case-insensitively.
   */
  private fun isValidDeviceId(id: String?): Boolean {
    if (id == null || id.isBlank()) return false
    // 检查是否全为零或连字符
    if (id.all { it == '0' || it == '-' }) return false
    // 检查已知无效值
    if (id.lowercase() in KNOWN_INVALID_IDS) return false
    return true
  }

  @ReactMethod
  override fun getDeviceId(promise: Promise) {
    val prefs = getPhoneStatePrefs()
    val cachedDeviceId = prefs.getString(IMEI_KEY, null)

    // 若缓存的 ID 有效，直接返回
    if (isValidDeviceId(cachedDeviceId)) {
      promise.resolve(cachedDeviceId)
      return
    }

    // 尝试获取 IMEI（需 READ_PHONE_STATE 权限）
    val imei: String? = if (ContextCompat.checkSelfPermission(
            reactContext,
            Manifest.permission.READ_PHONE_STATE
          ) == PackageManager.PERMISSION_GRANTED
    ) {
      try {
        val telephonyManager = reactContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val imeiValue = if (telephonyManager != null) {
          when {
            // API 26 and above read slot 0 with getImei; older releases use getDeviceId(0). Either
            // call may throw, e.g. a SecurityException, which the catch turns into null.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> telephonyManager.getImei(0)
            else -> @Suppress("DEPRECATION") telephonyManager.getDeviceId(0)
          }
        } else null
        if (isValidDeviceId(imeiValue)) imeiValue else null
      } catch (e: Throwable) {
        null
      }
    } else {
      null
    }

    // IMEI 不可用时回退到 ANDROID_ID
    val fallbackId = imei ?: run {
      val androidId = Settings.Secure.getString(reactContext.contentResolver, Settings.Secure.ANDROID_ID)
      if (isValidDeviceId(androidId)) {
        try {
          // ANDROID_ID is hashed into a name-based UUID instead of returned as is, so the same
          // ANDROID_ID always maps to the same UUID.
          UUID.nameUUIDFromBytes(androidId!!.toByteArray()).toString()
        } catch (e: Throwable) {
          null
        }
      } else {
        null
      }
    }

    // ANDROID_ID 也不可用时，生成随机 UUID
    val deviceId = if (fallbackId.isNullOrBlank()) {
      UUID.randomUUID().toString()
    } else {
      fallbackId
    }

    // 持久化到 SharedPreferences
    prefs.edit().apply {
      putString(IMEI_KEY, deviceId)
      apply()
    }

    promise.resolve(deviceId)
  }
}
