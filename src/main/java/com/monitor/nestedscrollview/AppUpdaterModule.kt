/*
 * Exposes APK update helpers to React Native JavaScript: checking and opening install-permission
 * settings, installing a downloaded APK, reading an archive's package details and channel, and
 * opening a store page. installApk saves the file path and promise in two volatile fields, then
 * hands the work to a lazily built AppUpdateManager. If that manager reports it is awaiting
 * permission, the fields stay set until onActivityResult sees REQUEST_CODE_INSTALL_APK and runs
 * the install again. Only one install can be pending at a time. invalidate rejects any leftover
 * promise and removes the activity listener that init registered.
 */
package com.monitor.nestedscrollview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.annotation.Keep
import androidx.core.content.pm.PackageInfoCompat
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import java.io.File

@ReactModule(name = "AppUpdater")
class AppUpdaterModule(private val reactContext: ReactApplicationContext) :
  NativeAppUpdaterSpec(reactContext), ActivityEventListener {

  /**
   * Path of the APK whose install is waiting on the settings round trip; non-null only while
   * pendingInstallPromise is too.
   */
  @Volatile
  private var pendingInstallApkPath: String? = null

  /**
   * Promise of the install in flight; non-null also acts as the busy flag checked by installApk.
   */
  @Volatile
  private var pendingInstallPromise: Promise? = null

  // 懒加载应用更新管理器，只在需要时初始化
  private val appUpdateManager by lazy { AppUpdateManager(reactContext) }

  /**
   * Registration is needed for onActivityResult to be called at all; invalidate undoes it.
   */
  init {
    reactContext.addActivityEventListener(this)
  }

  override fun getName(): String {
    return NAME
  }

  /**
   * Returns whether a settings screen was started; any exception yields false instead of
   * propagating.
   */
  @SuppressLint("QueryPermissionsNeeded")
  private fun openUnknownSourcesSettingsInternal(): Boolean {
    return try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val detailsIntent = Intent(
          StringFog.decrypt(byteArrayOf(), byteArrayOf()),
          Uri.parse(StringFog.decrypt(byteArrayOf(), byteArrayOf()) + reactContext.packageName)
        )
        // The per-app screen is tried only on Android O and later and only if some activity
        // resolves it; otherwise the action-only intent below is the fallback.
        if (detailsIntent.resolveActivity(reactContext.packageManager) != null) {
          return safeStartActivity(reactContext, detailsIntent)
        }
      }
      val listIntent = Intent(StringFog.decrypt(byteArrayOf(), byteArrayOf()))
      safeStartActivity(reactContext, listIntent)
    } catch (_: Exception) {
      false
    }
  }

  /**
   * Never rejects: failure to open either screen resolves false.
   */
  @ReactMethod
  override fun openUnknownSourcesSettings(promise: Promise) {
    Log.d(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()))
    val ok = openUnknownSourcesSettingsInternal()
    Log.i(
      NAME,
      StringFog.decrypt(byteArrayOf(), byteArrayOf()) +
        if (ok) {
          StringFog.decrypt(byteArrayOf(-16, 27, -26, -25, 32, -103), byteArrayOf())
        } else {
          StringFog.decrypt(byteArrayOf(103, 42, 47, -7, 73, -68), byteArrayOf())
        }
    )
    promise.resolve(ok)
  }

  @ReactMethod
  override fun canRequestPackageInstalls(promise: Promise) {
    Log.d(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()))
    // Before Android O there is no per-app install permission, so true is reported; on O and later
    // a thrown exception counts as false.
    val canInstall = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      runCatching { reactContext.packageManager.canRequestPackageInstalls() }.getOrDefault(false)
    } else {
      true
    }
    Log.i(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()) + canInstall)
    promise.resolve(canInstall)
  }

  @ReactMethod
  override fun installApk(filePath: String, options: ReadableMap, promise: Promise) {
    Log.i(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()) + filePath)
    // A second call while one install waits is rejected at once and leaves the first call's
    // promise and path untouched.
    if (pendingInstallPromise != null) {
      promise.reject(
        StringFog.decrypt(byteArrayOf(), byteArrayOf()),
        message(intArrayOf()),
      )
      return
    }

    // Set before installUpdate so a result arriving during the call can find them.
    pendingInstallPromise = promise
    pendingInstallApkPath = filePath

    val file = File(filePath)
    try {
      appUpdateManager.installUpdate(file, promise)
    } finally {
      // Kept while the settings screen asks for the install permission: onActivityResult resumes the install.
      if (!appUpdateManager.awaitingPermission) {
        pendingInstallPromise = null
        pendingInstallApkPath = null
      }
    }
  }

  /**
   * resultCode is only logged: installUpdate runs again with the saved file and promise whatever
   * the user chose.
   */
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    Log.d(
      NAME,
      StringFog.decrypt(byteArrayOf(), byteArrayOf()) + requestCode +
        StringFog.decrypt(byteArrayOf(), byteArrayOf()) + resultCode
    )
    if (requestCode == REQUEST_CODE_INSTALL_APK) {
      val filePath = pendingInstallApkPath
      val promise = pendingInstallPromise
      // Results with this code but no pending install, for example after invalidate, are ignored.
      if (filePath == null || promise == null) {
        return
      }
      Log.i(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()) + filePath)
      try {
        appUpdateManager.installUpdate(File(filePath), promise)
      } finally {
        // Cleared even if installUpdate is awaiting permission again, so a later result for this
        // code finds nothing pending and returns.
        pendingInstallPromise = null
        pendingInstallApkPath = null
      }
    }
  }

  override fun onNewIntent(intent: Intent) {
  }

  override fun onUserLeaveHint(activity: Activity?) {
    super<ActivityEventListener>.onUserLeaveHint(activity)
  }

  @ReactMethod
  override fun getPackageName(promise: Promise) {
    promise.resolve(reactContext.packageName)
  }

  /**
   * Resolves null, never rejects, when the archive can't be parsed or any step throws.
   */
  @ReactMethod
  override fun getApkPackageInfo(apkPath: String, promise: Promise) {
    try {
      val packageInfo = reactContext.packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_META_DATA)
      if (packageInfo == null) {
        promise.resolve(null)
        return
      }
      // Points the ApplicationInfo at the archive file so anything loading resources through it
      // reads from the APK rather than an installed copy.
      packageInfo.applicationInfo?.sourceDir = apkPath
      packageInfo.applicationInfo?.publicSourceDir = apkPath
      val channelFromBuildConfig = readChannelFromBuildConfig()

      // Precedence: a field on the running app's own class wins, then the archive's string
      // meta-data, then its int meta-data, else an empty string.
      val channel = if (!channelFromBuildConfig.isNullOrEmpty()) {
        channelFromBuildConfig
      } else {
        var fromMeta = ""
        try {
          val metaDataString = packageInfo.applicationInfo?.metaData?.getString(META_KEY)?.trim()
          if (!metaDataString.isNullOrEmpty()) {
            fromMeta = metaDataString
          } else {
            val metaDataInt = packageInfo.applicationInfo?.metaData?.getInt(META_KEY)
            // Bundle.getInt returns 0 for a missing key, so zero is treated as no channel; a value
            // of 123 becomes "123".
            if (metaDataInt != null && metaDataInt != 0) {
              fromMeta = metaDataInt.toString()
            }
          }
        } catch (e: Exception) {
          Log.w(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()) + e.message)
        }
        fromMeta
      }

      val result: WritableMap = Arguments.createMap()
      result.putString(StringFog.decrypt(byteArrayOf(), byteArrayOf()), packageInfo.packageName)
      // PackageInfoCompat merges the major and minor version codes into one long; it is sent as a
      // double because bridge numbers are doubles, e.g. versionCode 120 becomes 120.0.
      result.putDouble(
        StringFog.decrypt(byteArrayOf(), byteArrayOf()),
        PackageInfoCompat.getLongVersionCode(packageInfo).toDouble()
      )
      result.putString(StringFog.decrypt(byteArrayOf(), byteArrayOf()), packageInfo.versionName ?: "")
      result.putString(StringFog.decrypt(byteArrayOf(), byteArrayOf()), channel)
      promise.resolve(result)
    } catch (e: Exception) {
      Log.w(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()) + e.message)
      promise.resolve(null)
    }
  }

  /**
   * Only logs; no listener registry is kept, so addListener and removeListeners change no state.
   */
  @ReactMethod
  override fun addListener(eventName: String) {
    Log.d(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()) + eventName)
  }

  @ReactMethod
  override fun removeListeners(count: Double) {
    Log.d(
      NAME,
      StringFog.decrypt(byteArrayOf(), byteArrayOf()) + count + StringFog.decrypt(byteArrayOf(), byteArrayOf())
    )
  }

  @ReactMethod
  override fun openGooglePlayUpdate(promise: Promise) {
    val pkg = reactContext.packageName
    val marketUri = Uri.parse(StringFog.decrypt(byteArrayOf(), byteArrayOf()) + pkg)
    val webUri = Uri.parse(StringFog.decrypt(byteArrayOf(), byteArrayOf()) + pkg)
    val marketIntent = Intent(StringFog.decrypt(byteArrayOf(), byteArrayOf()), marketUri)
    marketIntent.setPackage(StringFog.decrypt(byteArrayOf(), byteArrayOf()))
    val web = Intent(StringFog.decrypt(byteArrayOf(), byteArrayOf()), webUri)

    // The || chain stops at the first launch that succeeds: package-restricted store intent, then
    // the same URI unrestricted, then the web URI.
    val ok = safeStartActivity(reactContext, marketIntent) ||
      safeStartActivity(reactContext, Intent(StringFog.decrypt(byteArrayOf(), byteArrayOf()), marketUri)) ||
      safeStartActivity(reactContext, web)

    if (ok) promise.resolve(null) else promise.reject(
      StringFog.decrypt(byteArrayOf(), byteArrayOf()),
      StringFog.decrypt(byteArrayOf(), byteArrayOf()),
      null as Throwable?
    )
  }

  override fun invalidate() {
    super.invalidate()
    Log.i(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()))

    // Rejecting here keeps a JavaScript caller from waiting forever once the module is torn down.
    pendingInstallPromise?.reject(
      StringFog.decrypt(byteArrayOf(), byteArrayOf()),
      message(intArrayOf()),
      null as Throwable?,
    )
    pendingInstallPromise = null
    pendingInstallApkPath = null

    reactContext.removeActivityEventListener(this)
  }

  // Builds a string from an array of character codes
  @Keep
  private fun message(codes: IntArray): String {
    // Turns each int into the Char with that code, in order; codes 72 and 105 give "Hi".
    val chars = CharArray(codes.size)
    for (i in codes.indices) {
      chars[i] = codes[i].toChar()
    }
    return String(chars)
  }

  /**
   * Looks up, by reflection, a class named by the app's package name plus a fixed suffix, and
   * reads its static META_KEY field. A missing class or field, or a non-string value, gives null,
   * and so does an all-blank value.
   */
  private fun readChannelFromBuildConfig(): String? {
    return try {
      val buildConfigClass = Class.forName(reactContext.packageName + StringFog.decrypt(byteArrayOf(), byteArrayOf()))
      val value = buildConfigClass.getField(META_KEY).get(null) as? String
      value?.trim()?.takeIf { it.isNotEmpty() }
    } catch (_: Throwable) {
      null
    }
  }

  companion object {
    @JvmField
    val NAME: String = StringFog.decrypt(byteArrayOf(), byteArrayOf())
    /**
     * onActivityResult resumes a pending install only for results carrying this code.
     */
    const val REQUEST_CODE_INSTALL_APK = 9322
    @JvmField
    val MIME_APK: String = StringFog.decrypt(byteArrayOf(), byteArrayOf())
    private val META_KEY: String = StringFog.decrypt(byteArrayOf(), byteArrayOf())
  }
}
