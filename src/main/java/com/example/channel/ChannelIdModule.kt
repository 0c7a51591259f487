/*
 * Resolves a channel string for JavaScript callers through a promise. It first reads the
 * CHANNEL_ID meta-data entry from the app manifest, then falls back to a CHANNEL_ID static field
 * on the app's BuildConfig class. If neither yields a value, it resolves with an empty string.
 */
package com.example.channel

import android.content.pm.PackageManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = ChannelIdModule.NAME)
class ChannelIdModule(private val reactContext: ReactApplicationContext) :
  NativeChannelIdSpec(reactContext) {

  override fun getName(): String {
    return NAME
  }

  private fun readChannelFromManifest(): String? {
    return try {
      val appInfo = reactContext.packageManager.getApplicationInfo(
        reactContext.packageName,
        PackageManager.GET_META_DATA
      )
      // Values are trimmed, and blank ones count as absent, so a whitespace-only entry falls
      // through to BuildConfig.
      appInfo.metaData?.getString(META_KEY)?.trim()?.let { normalizedValue ->
        if (normalizedValue.isNotEmpty()) normalizedValue else null
      }
    } catch (_: Throwable) {
      null
    }
  }

  private fun readChannelFromBuildConfig(): String? {
    return try {
      // The class is found by reflection under the package name, so a missing class or field ends
      // in the catch and yields null.
      val clazz = Class.forName("${reactContext.packageName}.BuildConfig")
      val field = clazz.getField("CHANNEL_ID")
      val value = field.get(null) as? String
      value?.trim()?.let { normalizedValue ->
        if (normalizedValue.isNotEmpty()) normalizedValue else null
      }
    } catch (_: Throwable) {
      null
    }
  }

  @ReactMethod
  override fun getChannelId(promise: Promise) {
    // The manifest wins over BuildConfig, and the promise always resolves, never rejects.
    val channelId = readChannelFromManifest()
      ?: readChannelFromBuildConfig()
      ?: ""

    promise.resolve(channelId)
  }

  companion object {
    const val NAME = "ChannelId"
    private const val META_KEY = "CHANNEL_ID"
  }
}
