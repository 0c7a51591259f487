/*
 * Exposes APK installation helpers to React Native JavaScript: starting an install, checking and
 * opening the install-from-unknown-sources permission, and reading package name, version and
 * channel from an APK file. installApk passes the file and its promise to AppUpdateManager. If the
 * manager reports it is waiting for the install permission, the promise and path stay in two
 * volatile fields. onActivityResult, reached through the listener registered in init, then takes
 * them and retries the install. invalidate rejects whatever is still pending and unregisters the
 * listener.
 */
package com.huawei.hms.update.bridge

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import app.vpn.PackageVersions
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import com.newrelic.agent.android.instrumentation.Instrumented
import java.io.File

@ReactModule(name = "AppUpdater")
@Instrumented
class AppUpdaterModule(private val reactContext: ReactApplicationContext) :
    NativeAppUpdaterSpec(reactContext), ActivityEventListener {

    companion object {
        @JvmField
        val NAME: String = StringFog.decrypt(byteArrayOf(), byteArrayOf())
        @JvmField
        val MIME_APK = StringFog.decrypt(byteArrayOf(), byteArrayOf())

        /**
         * Activity results with any other request code are ignored by onActivityResult, so only
         * this code can resume a pending install.
         */
        const val REQUEST_CODE_INSTALL_APK = 9322
        /**
         * Used both as the manifest metadata key and as the reflected field name in
         * readChannelFromBuildConfig.
         */
        private val META_KEY = StringFog.decrypt(byteArrayOf(), byteArrayOf())
    }

    /**
     * Built on first use, so the manager is not created until an install is actually requested.
     */
    private val appUpdateManager: AppUpdateManager by lazy {
        AppUpdateManager(reactContext)
    }

    // Promise actual pentru operația de instalare (ca să-l rezolvăm/rejectăm din Activity)
    @Volatile private var pendingInstallPromise: Promise? = null
    // Calea APK pentru instalare (dacă ai nevoie de ea în onActivityResult)
    @Volatile private var pendingInstallApkPath: String? = null

    /**
     * Registration must happen here so results from the permission settings screen reach
     * onActivityResult; invalidate undoes it.
     */
    init {
        // Important: înregistrează listener-ul ACTUAL (acesta!)
        reactContext.addActivityEventListener(this)
    }

    /** Pentru EventEmitter din spec */
    @ReactMethod
    override fun addListener(eventName: String) {
        // no-op: necesar pentru React NativeEventEmitter prin TurboModule spec
        android.util.Log.d(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()) + eventName)
    }

    /** Pentru EventEmitter din spec */
    @ReactMethod
    override fun removeListeners(count: Double) {
        // no-op
        android.util.Log.d(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()) + count + StringFog.decrypt(byteArrayOf(), byteArrayOf()))
    }

    override fun getName(): String = NAME


    @ReactMethod
    override fun getPackageName(promise: Promise) {
        promise.resolve(reactContext.packageName)
    }

    /** Start din JS: păstrăm promise-ul, pornim flux + Activity */
    @ReactMethod
    override fun installApk(filePath: String, options: ReadableMap?, promise: Promise) {
        android.util.Log.i(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()) + filePath)
        // Only one install may be pending: a second call while one waits for permission is
        // rejected at once and leaves the first promise untouched.
        if (pendingInstallPromise != null) {
            promise.reject(
                StringFog.decrypt(byteArrayOf(), byteArrayOf()),
                StringFog.decrypt(byteArrayOf(), byteArrayOf())
            )
            return
        }
        pendingInstallPromise = promise
        pendingInstallApkPath = filePath
        val apkFile = File(filePath)
        // The same promise is handed to the manager, so the manager settles it directly unless it
        // stops to ask for permission.
        appUpdateManager.installUpdate(apkFile, promise)
        // Kept while the settings screen asks for the install permission: onActivityResult resumes the install.
        if (!appUpdateManager.awaitingPermission) {
            // Clearing here means onActivityResult finds nothing to resume when the install did
            // not stop for permission.
            pendingInstallPromise = null
            pendingInstallApkPath = null
        }
        return
    }

    @ReactMethod
    override fun canRequestPackageInstalls(promise: Promise) {
        android.util.Log.d(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()))
        // Before API 26 the per-app install permission does not exist, so true is reported; on
        // newer versions any exception from the check counts as not allowed.
        val allowed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            runCatching { reactContext.packageManager.canRequestPackageInstalls() }
                .getOrElse { false }
        } else {
            true
        }
        android.util.Log.i(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()) + allowed)
        promise.resolve(allowed)
    }

    @ReactMethod
    override fun openUnknownSourcesSettings(promise: Promise) {
        android.util.Log.d(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()))
        val ok = openUnknownSourcesSettingsInternal()
        android.util.Log.i(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()) + if (ok) StringFog.decrypt(byteArrayOf(30, 117, 40, 72, -38, 30), byteArrayOf()) else StringFog.decrypt(byteArrayOf(44, -33, -68, -112, -74, 117), byteArrayOf()))
        promise.resolve(ok)
    }

    @SuppressLint("QueryPermissionsNeeded")
    private fun openUnknownSourcesSettingsInternal(): Boolean {
        // Returns the Boolean from safeStartActivity, and any exception becomes false, so the
        // promise in openUnknownSourcesSettings always resolves and never rejects.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val pkgUri = StringFog.decrypt(byteArrayOf(), byteArrayOf()) + reactContext.packageName
                val intent = Intent(
                    StringFog.decrypt(byteArrayOf(), byteArrayOf()),
                    Uri.parse(pkgUri)
                )
                // If no activity handles the package-specific settings screen, the general
                // settings intent is tried instead.
                if (intent.resolveActivity(reactContext.packageManager) != null) {
                    safeStartActivity(reactContext, intent)
                } else {
                    val general = Intent(StringFog.decrypt(byteArrayOf(), byteArrayOf()))
                    safeStartActivity(reactContext, general)
                }
            } else {
                val intent = Intent(StringFog.decrypt(byteArrayOf(), byteArrayOf()))
                safeStartActivity(reactContext, intent)
            }
        } catch (e: Exception) {
            false
        }
    }

    @ReactMethod
    override fun getApkPackageInfo(filePath: String, promise: Promise) {
        // Failures resolve null instead of rejecting, so JavaScript sees an unreadable APK and an
        // error the same way.
        fun fail(e: Exception) {
            android.util.Log.w(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()) + e.message)
            promise.resolve(null)
        }

        try {
            val pm = reactContext.packageManager
            val apkPath = filePath

            var bestChannel: String? = null

            // A file that cannot be parsed as a package archive also resolves null.
            val pkgInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_META_DATA)
                ?: return promise.resolve(null)

            // avem nevoie de appInfo pentru metaData; îl setăm de la path-ul APK
            val appInfo = pkgInfo.applicationInfo
            // Points the archive's ApplicationInfo at the file path before its metaData is read.
            appInfo?.sourceDir = apkPath
            appInfo?.publicSourceDir = apkPath

            // Channel lookup order is the running app's reflected field first, then the APK's
            // string metadata, then its int metadata. For example, with no field and an int value
            // of 1234 under the key, getString yields null, bestChannel becomes "", and getInt
            // gives "1234".
            run {
                // This reads from the running app's own classes, not from the APK being inspected,
                // so when the field is set it overrides the APK's metadata.
                val fallback = readChannelFromBuildConfig()

                if (fallback != null) {
                    bestChannel = fallback
                } else {
                    try {
                        val str = appInfo?.metaData?.getString(META_KEY)
                        bestChannel = if (appInfo != null && appInfo.metaData != null && str != null) {
                            str.trim().toString()
                        } else {
                            ""
                        }

                        // Empty means either no metadata or a value that was blank after trimming;
                        // only then is the int form tried.
                        val isStr = bestChannel.isNullOrEmpty()

                        if (isStr) {
                            val num = if (appInfo != null && appInfo.metaData != null) {
                                appInfo.metaData.getInt(META_KEY)
                            } else {
                                null
                            }

                            // A missing int key also reads as 0, so 0 cannot be told apart from
                            // absent and leaves the channel empty.
                            if (num != null && num != 0) {
                                bestChannel = num.toString()
                            }
                        }
                    } catch (e1: Exception) {
                        android.util.Log.w(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()) + e1.message)
                    }
                }
            }

            val map = Arguments.createMap().apply {
                putString(StringFog.decrypt(byteArrayOf(), byteArrayOf()), pkgInfo.packageName)
                // The version code is sent as a double because JavaScript numbers are doubles.
                putDouble(StringFog.decrypt(byteArrayOf(), byteArrayOf()), PackageVersions.versionCodeOf(pkgInfo).toDouble())
                putString(StringFog.decrypt(byteArrayOf(), byteArrayOf()), pkgInfo.versionName ?: "")
                // bestChannel stays null only if the metadata lookup throws before assigning it.
                putString(
                    StringFog.decrypt(byteArrayOf(), byteArrayOf()),
                    bestChannel
                )
            }
            promise.resolve(map)
        } catch (e: Exception) {
            fail(e)
        }
    }

    @Suppress("UNUSED")
    override fun invalidate() {
        super.invalidate()
        android.util.Log.i(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()))
        // Rejecting on teardown keeps a caller waiting for permission from hanging forever.
        pendingInstallPromise?.reject(
            StringFog.decrypt(byteArrayOf(), byteArrayOf()),
            StringFog.decrypt(byteArrayOf(), byteArrayOf()),
            null as Throwable?
        )
        pendingInstallPromise = null
        pendingInstallApkPath = null
        reactContext.removeActivityEventListener(this)
    }

    /** ActivityEventListener – aici se primește rezultatul Activity-ului */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        android.util.Log.d(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()) + requestCode + StringFog.decrypt(byteArrayOf(), byteArrayOf()) + resultCode)
        // Install retries happen only for REQUEST_CODE_INSTALL_APK, and only when both the path
        // and the promise were kept by installApk.
        if (requestCode != REQUEST_CODE_INSTALL_APK) return

        // Rezolvă promise-ul din SPEC (pendingInstallPromise) și retry-uiește instalarea
        val apkPath = pendingInstallApkPath
        val promise = pendingInstallPromise
        if (apkPath == null || promise == null) return

        android.util.Log.i(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()) + apkPath)
        val apk = File(apkPath)
        // State is cleared before the retry, so this retry cannot resume again through a later
        // result. Unlike installApk, nothing here stores the promise again.
        pendingInstallPromise = null
        pendingInstallApkPath = null
        appUpdateManager.installUpdate(apk, promise) // ← promise-ul REAL din spec
        return
    }

    /** Obligatoriu pentru interfața ActivityEventListener */
    override fun onNewIntent(intent: Intent) {
        // no-op
    }

    /**
     * Loads the class named by the app package plus a suffix and reads the public static field
     * named META_KEY. A missing class or field, or a value that is not a String, gives null, and
     * so does a value that is empty after trimming.
     */
    private fun readChannelFromBuildConfig(): String? {
        return runCatching {
            val clazz = Class.forName(reactContext.packageName + StringFog.decrypt(byteArrayOf(), byteArrayOf()))
            val field = clazz.getField(META_KEY)
            (field.get(null) as? String)?.trim()
        }.getOrNull().takeUnless { it.isNullOrEmpty() }
    }
}
