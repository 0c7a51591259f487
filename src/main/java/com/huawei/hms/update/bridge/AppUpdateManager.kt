/*
 * Installs an update package through a system activity and reports the outcome to a React Native
 * promise. installUpdate checks the file, then either sends the user to the install-permission
 * settings screen or, after possibly copying the file into the app's external Downloads directory,
 * passes it to startInstall. When permission is missing, the caller's promise is rejected at once
 * and awaitingPermission is set. onPermissionResult re-checks the permission and starts the
 * install with a fresh promise.
 */
package com.huawei.hms.update.bridge

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

import java.io.File
import java.io.FileOutputStream

/**
 * pendingPromise and awaitingPermission carry state from installUpdate into
 * requestInstallPermission, so each new installUpdate call overwrites both.
 */
@Instrumented
class AppUpdateManager(
    private val reactContext: ReactApplicationContext
) {

    companion object {
        private val TAG = StringFog.decrypt(byteArrayOf(), byteArrayOf())
        /**
         * Appended to the package name to form the FileProvider authority in startInstall; it has
         * to match a declared provider or getUriForFile throws IllegalArgumentException.
         */
        private val FILE_PROVIDER_AUTHORITY_SUFFIX = StringFog.decrypt(byteArrayOf(), byteArrayOf())
    }

    /**
     * Set by each installUpdate call and read only by requestInstallPermission; on other paths it
     * keeps a promise already settled elsewhere.
     */
    private var pendingPromise: Promise? = null

    /** Whether the last install waits for the settings screen that grants the install permission. */
    var awaitingPermission = false
        /**
         * Only installUpdate (reset to false) and requestInstallPermission (true once the settings
         * activity launched) change it.
         */
        private set

    /**
     * 将文件复制到应用专属下载目录
     */
    private fun copyFileToAppDir(sourceFile: File, context: Context): File {
        LogInstrumentation.d(TAG, StringFog.decrypt(byteArrayOf(), byteArrayOf()) + sourceFile.absolutePath)
        
        // 使用 Downloads 目录
        val downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        LogInstrumentation.d(TAG, StringFog.decrypt(byteArrayOf(), byteArrayOf()) + downloadDir?.absolutePath)
        
        // The name joins a constant prefix, the current millisecond time and a constant suffix, so
        // each call writes a new file and older copies are not removed here.
        val destFile = File(downloadDir, StringFog.decrypt(byteArrayOf(), byteArrayOf()) + System.currentTimeMillis() + StringFog.decrypt(byteArrayOf(), byteArrayOf()))
        LogInstrumentation.d(TAG, StringFog.decrypt(byteArrayOf(), byteArrayOf()) + destFile.absolutePath)

        LogInstrumentation.d(TAG, StringFog.decrypt(byteArrayOf(), byteArrayOf()))
        
        // 确保目录存在
        downloadDir?.mkdirs()
        
        LogInstrumentation.d(TAG, StringFog.decrypt(byteArrayOf(), byteArrayOf()))
        
        LogInstrumentation.d(TAG, StringFog.decrypt(byteArrayOf(), byteArrayOf()))
        
        // use closes both streams even if the copy throws; an IOException here is caught neither
        // in this method nor in installUpdate.
        sourceFile.inputStream().use { input ->
            FileOutputStream(destFile).use { output ->
                input.copyTo(output)
            }
        }
        
        LogInstrumentation.d(TAG, StringFog.decrypt(byteArrayOf(), byteArrayOf()))
        
        // 设置文件权限
        LogInstrumentation.d(TAG, StringFog.decrypt(byteArrayOf(), byteArrayOf()))
        // Read access is opened to all users while write access stays owner-only; the boolean
        // results are ignored.
        destFile.setReadable(true, false)
        destFile.setWritable(true, true)
        
        LogInstrumentation.d(TAG, StringFog.decrypt(byteArrayOf(), byteArrayOf()))
        LogInstrumentation.d(TAG, StringFog.decrypt(byteArrayOf(), byteArrayOf()) + destFile.absolutePath)
        
        return destFile
    }

    /**
     * 检查是否有安装权限
     */
    private fun hasInstallPermission(): Boolean {
        // canRequestPackageInstalls exists from API 26; below it permission is reported as
        // granted, so no settings round trip happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return reactContext.packageManager.canRequestPackageInstalls()
        }
        return true
    }

    /**
     * True when the path, cut at a constant delimiter and canonicalised where possible, starts
     * with the canonical external files directory or with a fixed child of that directory's
     * grandparent; blank input or no external storage gives false.
     */
    private fun isPrivateExternalPath(path: String): Boolean {
        if (path.isBlank()) return false
        
        // Drop anything after the delimiter, then resolve the canonical path if possible
        val cleanPath = path.substringBefore(StringFog.decrypt(byteArrayOf(), byteArrayOf())).let { runCatching { File(it).canonicalPath }.getOrNull() ?: it }

        // Check standard app-specific external directory
        val privateExternalDir = reactContext.getExternalFilesDir(null) ?: return false
        
        val canonicalPrivateDir = runCatching { privateExternalDir.canonicalPath }.getOrNull() ?: privateExternalDir.absolutePath
        
        if (cleanPath.startsWith(canonicalPrivateDir)) {
            return true
        }
        
        // Also check a path located two levels above the app's external files directory
        val androidDataDir = File(privateExternalDir.parentFile?.parentFile, StringFog.decrypt(byteArrayOf(), byteArrayOf()))
        val androidDataPath = runCatching { androidDataDir.canonicalPath }.getOrNull() ?: androidDataDir.absolutePath
        
        return cleanPath.startsWith(androidDataPath)
    }
    
    /**
     * 请求安装权限
     */
    private fun requestInstallPermission() {
        // Below API 26 nothing happens and pendingPromise stays unsettled; installUpdate only
        // calls this on 26 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent(StringFog.decrypt(byteArrayOf(), byteArrayOf()))
            intent.data = Uri.parse(StringFog.decrypt(byteArrayOf(), byteArrayOf()) + reactContext.packageName)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            
            try {
                reactContext.startActivityForResult(intent, AppUpdaterModule.REQUEST_CODE_INSTALL_APK, null)
                // Raised only after the activity launched; if the launch throws, the flag stays
                // false as reset by installUpdate.
                awaitingPermission = true
                // The caller's promise is rejected right away rather than after the settings
                // result; the install resumes through onPermissionResult with its own promise.
                pendingPromise?.reject(StringFog.decrypt(byteArrayOf(), byteArrayOf()), StringFog.decrypt(byteArrayOf(), byteArrayOf()))
            } catch (e: Exception) {
                pendingPromise?.reject(StringFog.decrypt(byteArrayOf(), byteArrayOf()), StringFog.decrypt(byteArrayOf(), byteArrayOf()) + e.message)
            }
        }
    }
    
    /**
     * 安全启动 Activity，失败时返回 false
     */
    private fun safeStartActivity(intent: Intent): Boolean {
        // Any exception from startActivity becomes false, which startInstall turns into a
        // rejection.
        return try {
            reactContext.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun startInstall(file: File, promise: Promise) {
        try {
            val intent = Intent(StringFog.decrypt(byteArrayOf(), byteArrayOf()))
            
            val uri = try {
                val auth = "${reactContext.packageName}$FILE_PROVIDER_AUTHORITY_SUFFIX"
                val providerUri = FileProvider.getUriForFile(reactContext, auth, file)
                
                // 授予读取 URI 的权限
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                providerUri
            } catch (e: IllegalArgumentException) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    throw e
                }
                // 直接使用 file:// URI
                Uri.fromFile(file)
            }

            intent.setDataAndType(uri, StringFog.decrypt(byteArrayOf(), byteArrayOf()) )
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            
            // 使用安全的启动方法
            val success = safeStartActivity(intent)
            
            // Resolving below only means the installer activity started, not that installation
            // finished.
            if (!success) {
                throw IllegalStateException(StringFog.decrypt(byteArrayOf(), byteArrayOf()) )
            }

            val result = Arguments.createMap()
            result.putString(StringFog.decrypt(byteArrayOf(), byteArrayOf()), StringFog.decrypt(byteArrayOf(), byteArrayOf()) )
            result.putString(StringFog.decrypt(byteArrayOf(), byteArrayOf()) , StringFog.decrypt(byteArrayOf(), byteArrayOf()) )
            promise.resolve(result)
            
        } catch (e: Exception) {
            // Every failure in this method, including the rethrown provider error, rejects the
            // promise passed in, with the exception attached.
            promise.reject(StringFog.decrypt(byteArrayOf(), byteArrayOf()), StringFog.decrypt(byteArrayOf(), byteArrayOf()) + e.message, e)
        }
    }

    /**
     * 安装更新包
     */
    fun installUpdate(file: File, pendingPromise: Promise) {
        // The flag is cleared so a true left from an earlier permission request does not carry
        // into this call.
        this.pendingPromise = pendingPromise
        awaitingPermission = false

        if (!file.exists()) {
            pendingPromise.reject(StringFog.decrypt(byteArrayOf(), byteArrayOf()) , StringFog.decrypt(byteArrayOf(), byteArrayOf()) + file.absolutePath)
            return
        }
        
        if (!file.canRead()) {
            pendingPromise.reject(StringFog.decrypt(byteArrayOf(), byteArrayOf()) , StringFog.decrypt(byteArrayOf(), byteArrayOf()) + file.absolutePath)
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !hasInstallPermission()) {
            requestInstallPermission()
            return
        }

        LogInstrumentation.d(TAG, StringFog.decrypt(byteArrayOf(), byteArrayOf()) )
        
        val filePath = file.absolutePath
        // Files under the app's private external storage are copied to a freshly named file in its
        // Downloads directory before installing; any other path goes to the installer unchanged.
        val finalFile = if (isPrivateExternalPath(filePath)) {
            LogInstrumentation.d(TAG, StringFog.decrypt(byteArrayOf(), byteArrayOf()) )
            copyFileToAppDir(file, reactContext).also {
                LogInstrumentation.d(TAG, StringFog.decrypt(byteArrayOf(), byteArrayOf()) + it.absolutePath)
            }
        } else {
            LogInstrumentation.d(TAG, StringFog.decrypt(byteArrayOf(), byteArrayOf()) )
            file
        }

        startInstall(finalFile, pendingPromise)
    }
    
    /**
     * 处理权限请求结果
     */
    fun onPermissionResult(file: File, promise: Promise) {
        // Below API 26 the promise is never settled; the file goes to startInstall as given,
        // without the private-path copy that installUpdate performs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (hasInstallPermission()) {
                startInstall(file, promise)
            } else {
                promise.reject(StringFog.decrypt(byteArrayOf(), byteArrayOf()) , StringFog.decrypt(byteArrayOf(), byteArrayOf()) )
            }
        }
    }
}
