/*
 * Installs an APK file for the React Native side and reports the outcome through a Promise.
 * installUpdate checks that the file exists and is readable. On Android 8.0+ without the install
 * permission, it opens the settings screen, sets awaitingPermission and rejects the pending
 * promise, leaving the caller to retry through onPermissionResult. Otherwise, a file under the
 * app's external storage is first copied into a cache subdirectory, and startInstall then launches
 * an intent carrying a FileProvider URI. Both entry points finish in startInstall, which resolves
 * the promise with a map once the activity starts, or rejects it.
 */
package com.monitor.nestedscrollview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

import t.Logger
import t.Log
import t.Streams
import t.Strings

/**
 * Wraps the React application context, which supplies the package manager, the activity launch
 * calls and the storage directories used below.
 */
class AppUpdateManager(private val reactContext: ReactApplicationContext) {

    /**
     * Replaced on every installUpdate call and never cleared; only requestInstallPermission reads
     * it, to reject the caller once settings has been opened.
     */
    private var pendingPromise: Promise? = null

    /** Whether the last install waits for the settings screen that grants the install permission. */
    var awaitingPermission = false
        /**
         * Only installUpdate resets it to false, and only requestInstallPermission sets it to
         * true, and only after the settings activity starts without throwing.
         */
        private set

    companion object {
        /**
         * Log tag used by the debug messages in installUpdate.
         */
        private val TAG = StringFog.decrypt(byteArrayOf(), byteArrayOf())
        /**
         * Appended to the package name to form the FileProvider authority, which must match a
         * provider the app declares or getUriForFile throws.
         */
        private val FILE_PROVIDER_AUTHORITY_SUFFIX =
            StringFog.decrypt(byteArrayOf(), byteArrayOf())
    }

    /**
     * Install an APK file. Paths inside the app's own external storage are copied to the cache dir first.
     */
    fun installUpdate(file: File, promise: Promise) {
        // Local copy so that the copied cache file can replace the argument.
        var file = file
        pendingPromise = promise
        // Reset on each call so that a stale flag from an earlier permission round trip is not
        // reported.
        awaitingPermission = false

        try {
            if (!file.exists()) {
                promise.reject(StringFog.decrypt(byteArrayOf(), byteArrayOf()), StringFog.decrypt(byteArrayOf(), byteArrayOf()) + file.absolutePath)
                return
            }

            if (!file.canRead()) {
                promise.reject(StringFog.decrypt(byteArrayOf(), byteArrayOf()), StringFog.decrypt(byteArrayOf(), byteArrayOf()) + file.absolutePath)
                return
            }

            // Check install permission on Android 8.0+ (API 26)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !hasInstallPermission()) {
                // The caller's promise is rejected inside this call rather than kept waiting; the
                // install has to be retried after the settings screen returns.
                requestInstallPermission()
                return
            }

            Log.d(TAG, StringFog.decrypt(byteArrayOf(), byteArrayOf()))

            // Detect the app's external storage path and copy to the cache dir if needed
            val originalPath = file.absolutePath
            // Only files under this app's external files directory, or the sibling directory
            // checked in isPrivateExternalPath, are copied; all other paths are installed in
            // place.
            val needsCopy = isPrivateExternalPath(originalPath)

            if (needsCopy) {
                Log.d(TAG, StringFog.decrypt(byteArrayOf(), byteArrayOf()))
                // copyFileToAppDir returns null when the cache subdirectory cannot be created; the
                // !! then throws, and the catch below turns that into a rejection.
                file = copyFileToAppDir(file, reactContext)!!
                Log.d(TAG, StringFog.decrypt(byteArrayOf(), byteArrayOf()) + file.absolutePath)
            } else {
                Log.d(TAG, StringFog.decrypt(byteArrayOf(), byteArrayOf()))
            }

            // startInstall settles the promise itself.
            startInstall(file, promise)
        } catch (e: Exception) {
            // Also catches IOException from the copy, so every failure reaches the caller as a
            // rejection with the message appended.
            promise.reject(StringFog.decrypt(byteArrayOf(), byteArrayOf()), StringFog.decrypt(byteArrayOf(), byteArrayOf()) + e.message, e)
        }
    }

    /**
     * Starts the install if the install permission is granted now, otherwise rejects the promise.
     */
    fun onPermissionResult(file: File, promise: Promise) {
        // On API levels below 26 this method does nothing, so the promise is neither resolved nor
        // rejected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (hasInstallPermission()) {
                startInstall(file, promise)
            } else {
                promise.reject(StringFog.decrypt(byteArrayOf(), byteArrayOf()), StringFog.decrypt(byteArrayOf(), byteArrayOf()))
            }
        }
    }

    private fun requestInstallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent(StringFog.decrypt(byteArrayOf(), byteArrayOf())).apply {
                // The data URI ends with this app's package name, so the settings screen opens for
                // this app.
                data = Uri.parse(StringFog.decrypt(byteArrayOf(), byteArrayOf()) + reactContext.packageName)
                // Needed because the activity is started from an application context rather than
                // an activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                // The request code lets the module that owns REQUEST_CODE_INSTALL_APK recognise
                // the result when the user comes back.
                reactContext.startActivityForResult(intent, AppUpdaterModule.REQUEST_CODE_INSTALL_APK, null)
                awaitingPermission = true
                pendingPromise?.reject(StringFog.decrypt(byteArrayOf(), byteArrayOf()), StringFog.decrypt(byteArrayOf(), byteArrayOf()))
            } catch (e: Exception) {
                pendingPromise?.reject(StringFog.decrypt(byteArrayOf(), byteArrayOf()), StringFog.decrypt(byteArrayOf(), byteArrayOf()) + e.message)
            }
        }
    }

    private fun hasInstallPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Reflects whether the user has allowed this app to install unknown apps.
            reactContext.packageManager.canRequestPackageInstalls()
        } else {
            true
        }
    }

    private fun startInstall(file: File, promise: Promise) {
        try {
            val intent = Intent(StringFog.decrypt(byteArrayOf(), byteArrayOf()))
            val apkUri = try {
                val authority = reactContext.packageName + FILE_PROVIDER_AUTHORITY_SUFFIX
                // A content URI hides the file path; the read grant lets the receiving installer
                // open the file through the provider.
                FileProvider.getUriForFile(reactContext, authority, file).also {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            } catch (e: IllegalArgumentException) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    throw e
                }
                // Before API 24, fall back to a file:// URI
                Uri.fromFile(file)
            }

            intent.setDataAndType(apkUri, StringFog.decrypt(byteArrayOf(), byteArrayOf()))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // safeStartActivity reports failure as false; throwing here sends that case down the
            // same reject path as other errors.
            if (safeStartActivity(intent)) {
                val result: WritableMap = Arguments.createMap().apply {
                    putString(StringFog.decrypt(byteArrayOf(), byteArrayOf()), StringFog.decrypt(byteArrayOf(), byteArrayOf()))
                    putString(StringFog.decrypt(byteArrayOf(), byteArrayOf()), StringFog.decrypt(byteArrayOf(), byteArrayOf()))
                }
                // Resolves as soon as the installer activity launches, not when the package
                // install completes.
                promise.resolve(result)
            } else {
                throw IllegalStateException(StringFog.decrypt(byteArrayOf(), byteArrayOf()))
            }
        } catch (e: Exception) {
            promise.reject(StringFog.decrypt(byteArrayOf(), byteArrayOf()), StringFog.decrypt(byteArrayOf(), byteArrayOf()) + e.message, e)
        }
    }

    // -------------------------------------------------------------------------
    // External-storage detection
    // -------------------------------------------------------------------------

    /**
     * Checks whether a non-blank path lies under the app's external files directory
     * or under a directory resolved relative to it.
     *
     * @param path absolute file path to inspect
     */
    private fun isPrivateExternalPath(path: String): Boolean {
        if (Strings.isBlank(path)) return false

        var path = path
        // Strips a trailing suffix before canonicalising the path.
        path = Strings.removeSuffix(path, StringFog.decrypt(byteArrayOf(), byteArrayOf()))

        var canonicalInput = path
        try {
            // Canonicalising resolves symlinks and dot segments so the prefix checks compare like
            // with like; on failure the raw path is kept.
            canonicalInput = File(path).getCanonicalPath()
        } catch (ignored: Throwable) {
        }
        path = canonicalInput

        // With no external storage available, nothing counts as private, so the file is installed
        // without copying.
        val appExternalDir = reactContext.getExternalFilesDir(null) ?: return false

        var canonicalBase = appExternalDir.getAbsolutePath()
        try {
            canonicalBase = appExternalDir.getCanonicalPath()
        } catch (ignored: Throwable) {
        }

        // 直接是 App 私有目录
        if (path.startsWith(canonicalBase)) return true

        // Built from the grandparent of the external files directory plus a stored name; if a
        // parent is null, the name becomes a relative path.
        val packageDir = File(
            appExternalDir.parentFile?.parentFile,
            StringFog.decrypt(byteArrayOf(), byteArrayOf())
        )
        var canonicalPkgDir = packageDir.getAbsolutePath()
        try {
            canonicalPkgDir = packageDir.getCanonicalPath()
        } catch (ignored: Throwable) {
        }

        return path.startsWith(canonicalPkgDir)
    }

    /**
     * Copies the file to the app's internal cache directory
     * and returns the copied file, or null if the directory cannot be created.
     *
     * @param src source file
     */
    @Throws(IOException::class)
    private fun copyFileToAppDir(src: File, context: Context): File? {
        // app 私有目录，无需额外权限
        val internalDir = File(context.getCacheDir(), StringFog.decrypt(byteArrayOf(), byteArrayOf()))

        if (!internalDir.isDirectory) {
            val created = internalDir.mkdirs()
            // Checking isDirectory again covers the case where mkdirs returns false because the
            // directory already appeared.
            if (!created && !internalDir.isDirectory) {
                Logger.w(StringFog.decrypt(byteArrayOf(), byteArrayOf()), internalDir.getAbsolutePath())
                return null
            }
        }

        // 使用系统临时文件，确保命名安全
        val dest = File.createTempFile(StringFog.decrypt(byteArrayOf(), byteArrayOf()), StringFog.decrypt(byteArrayOf(), byteArrayOf()), internalDir)

        try {
            // use closes both streams even when the copy throws.
            FileInputStream(src).use { input ->
                FileOutputStream(dest).use { output ->
                    Streams.copyTo(input, output)
                }
            }
        } catch (e: Exception) {
            // 拷贝失败时清理残留文件
            dest.delete()
            // The partial file is deleted and the exception rethrown, so installUpdate rejects
            // with this error.
            throw e
        }

        return dest
    }

    // -------------------------------------------------------------------------
    // Intent helpers
    // -------------------------------------------------------------------------

    private fun safeStartActivity(intent: Intent): Boolean {
        try {
            // Any exception, such as no activity handling the intent, becomes false instead of
            // propagating.
            reactContext.startActivity(intent)
            return true
        } catch (ignored: Exception) {
            return false
        }
    }
}
