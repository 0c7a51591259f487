/*
 * Exposes a single React Native call that resolves the app's channel identifier as a string.
 * getChannelId first reads the CHANNEL_ID entry from the application's manifest meta-data and,
 * only if that yields nothing, reads a CHANNEL_ID static field from the BuildConfig class by
 * reflection. Both readers swallow any exception and turn blank values into null, so the promise
 * is resolved in every path, with an empty string when neither source has a value.
 */
package com.ralmero.app.channel.bridge

import android.content.pm.PackageManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.ralmero.app.channel.NativeChannelIdSpec

@ReactModule(name = ChannelIdModule.NAME)
class ChannelIdModule(private val reactContext: ReactApplicationContext) :
  NativeChannelIdSpec(reactContext) {
  override fun getName(): String = NAME

  /**
   * 优先从 AndroidManifest meta-data 读取
   */
  private fun readChannelFromManifest(): String? {
    // runCatching turns any lookup failure, such as a missing package entry, into null so the
    // caller moves on to the BuildConfig source.
    return runCatching {
      val appInfo = reactContext.packageManager
        .getApplicationInfo(reactContext.packageName, PackageManager.GET_META_DATA)
      val metaData = appInfo.metaData
      // A value of "  " trims to "" and becomes null here, so a blank manifest entry counts as
      // absent.
      metaData?.getString(META_KEY)?.trim()?.takeIf { it.isNotEmpty() }
    }.getOrNull()
  }

  /**
   * 从构建时打包到 BuildConfig 的渠道值读取，Manifest 读取失败时作为 fallback
   */
  private fun readChannelFromBuildConfig(): String? {
    // 使用反射访问 `BuildConfig` 字段
    return runCatching {
      // The class name is built from the runtime package name; if BuildConfig is generated under
      // another package, forName throws and the result is null.
      val cls = Class.forName("${reactContext.packageName}.BuildConfig")
      val field = cls.getField("CHANNEL_ID")
      // get(null) reads a static field; a non-String value becomes null through the safe cast.
      val value = field.get(null) as? String
      value?.trim()?.takeIf { it.isNotEmpty() }
    }.getOrNull()
  }

  @ReactMethod
  override fun getChannelId(promise: Promise) {
    // The manifest wins over BuildConfig when both hold a value.
    val channelId = readChannelFromManifest()
      ?: readChannelFromBuildConfig()
    promise.resolve(channelId ?: "")
  }

  companion object {
    const val NAME = "ChannelId"
    private const val META_KEY = "CHANNEL_ID"
  }
}
