/*
 * React Native module that answers JavaScript requests for the geoip and geosite database paths.
 * Each request builds a directory under the app's no-backup storage, hands it to the native bridge
 * singleton, and resolves the promise with the result, or rejects it if anything throws.
 */
package com.elnonix.geodata

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import java.io.File
import decoder.StringDecoder

@ReactModule(name = "GeoDataModule")
class GeoDataModule(private val reactContext: ReactApplicationContext) : NativeGeoDataSpec(reactContext) {

  // Returns the geodata directory under no-backup storage, creating it if needed.
  private fun resolveTargetDir(): String {
    val files = reactContext.noBackupFilesDir
    val dir = File(files, StringDecoder.decode(byteArrayOf(), byteArrayOf()))
    // Short-circuit means mkdirs runs only when the directory is missing.
    if (!dir.exists() && !dir.mkdirs()) {
      // This exception is caught by both React methods and becomes the rejection message.
      throw IllegalStateException(StringDecoder.decode(byteArrayOf(), byteArrayOf()) + dir.absolutePath)
    }
    return dir.absolutePath
  }

  @ReactMethod
  override fun getGeoipDbPath(path: String?, promise: Promise) {
    try {
      // The directory is resolved on every call, so it is recreated if deleted between calls.
      promise.resolve(GeoDataNativeBridge.INSTANCE.getGeoipDbPath(resolveTargetDir()))
    } catch (e: Exception) {
      promise.reject(
        StringDecoder.decode(byteArrayOf(), byteArrayOf()),
        e.message ?: StringDecoder.decode(byteArrayOf(), byteArrayOf())
      )
    }
  }

  @ReactMethod
  override fun getGeositeDbPath(path: String?, promise: Promise) {
    try {
      promise.resolve(GeoDataNativeBridge.INSTANCE.getGeositeDbPath(resolveTargetDir()))
    } catch (e: Exception) {
      promise.reject(
        StringDecoder.decode(byteArrayOf(), byteArrayOf()),
        e.message ?: StringDecoder.decode(byteArrayOf(), byteArrayOf())
      )
    }
  }

  override fun getName(): String {
    return NAME
  }

  companion object {
    @JvmField
    val NAME: String = StringDecoder.decode(byteArrayOf(), byteArrayOf())
  }
}
