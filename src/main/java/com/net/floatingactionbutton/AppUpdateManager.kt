/*
 * Validates a downloaded package file, optionally copies it into the app cache, and launches a
 * system activity to open it, reporting the outcome through a React Native Promise. prepareInstall
 * copies the file when its canonical path lies under the app's external files area. A
 * caller-supplied isActive callback is polled throughout the copy, and a false result throws
 * CancellationException. startInstall validates the file again, checks install permission, builds
 * a URI and resolves once the activity launch returns. PreparedInstall.discard deletes the file
 * only when it is a copy, so the caller owns that cleanup.
 */
package com.net.floatingactionbutton

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext

import java.io.File
import java.util.concurrent.CancellationException

import t.AppLog

/**
 * 安装流程的原生编排。
 *
 * Promise 只返回跳转系统安装器是否成功，不表示安装已完成。
 */
class AppUpdateManager(
  private val reactContext: ReactApplicationContext,
) {
  /**
   * copied is true only for a temporary cache copy made by prepareInstall, so discard never
   * deletes the caller's original file.
   */
  internal data class PreparedInstall(
    val file: File,
    val copied: Boolean,
  ) {
    fun discard() {
      if (copied) {
        file.delete()
      }
    }
  }

  /**
   * Carries its own rejection code, so startInstall rejects with that code instead of the generic
   * one.
   */
  internal class InstallFailure(
    val code: String,
    override val message: String,
  ) : Exception(message)

  internal fun startInstall(file: File, promise: Promise) {
    try {
      validateFile(file)

      // A missing permission rejects directly and returns, so the generic catch below is not
      // reached.
      if (!hasInstallPermission()) {
        promise.reject(
          StringFog.decrypt(byteArrayOf(), byteArrayOf()),
          StringFog.decrypt(byteArrayOf(), byteArrayOf()),
        )
        return
      }

      val intent = Intent(StringFog.decrypt(byteArrayOf(), byteArrayOf()))
      // getUriForFile throws IllegalArgumentException for a file outside the provider's configured
      // paths. Below Android R this falls back to a raw file URI, while on R and above the error
      // reaches the generic catch.
      val uri = try {
        val authority = reactContext.packageName + FILE_PROVIDER_AUTHORITY_SUFFIX
        FileProvider.getUriForFile(reactContext, authority, file).also {
          // The read grant is added only when a content URI was actually produced.
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
      } catch (error: IllegalArgumentException) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          throw error
        }
        Uri.fromFile(file)
      }

      intent.setDataAndType(uri, StringFog.decrypt(byteArrayOf(), byteArrayOf()))
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

      // A failed launch becomes an exception, so it is rejected by the generic catch with its
      // message appended.
      if (!safeStartActivity(intent)) {
        throw IllegalStateException(StringFog.decrypt(byteArrayOf(), byteArrayOf()))
      }

      promise.resolve(
        Arguments.createMap().apply {
          putString(
            StringFog.decrypt(byteArrayOf(), byteArrayOf()),
            StringFog.decrypt(byteArrayOf(), byteArrayOf()),
          )
          putString(
            StringFog.decrypt(byteArrayOf(), byteArrayOf()),
            StringFog.decrypt(byteArrayOf(), byteArrayOf()),
          )
        },
      )
    } catch (error: InstallFailure) {
      promise.reject(error.code, error.message)
    } catch (error: Exception) {
      promise.reject(
        StringFog.decrypt(byteArrayOf(), byteArrayOf()),
        StringFog.decrypt(byteArrayOf(), byteArrayOf()) + error.message,
        error,
      )
    }
  }

  /**
   * Both checks throw InstallFailure with the absolute path. startInstall turns it into a
   * rejection, while prepareInstall lets it propagate.
   */
  private fun validateFile(file: File) {
    if (!file.isFile) {
      throw InstallFailure(
        StringFog.decrypt(byteArrayOf(), byteArrayOf()),
        StringFog.decrypt(byteArrayOf(), byteArrayOf()) + file.absolutePath,
      )
    }
    if (!file.canRead()) {
      throw InstallFailure(
        StringFog.decrypt(byteArrayOf(), byteArrayOf()),
        StringFog.decrypt(byteArrayOf(), byteArrayOf()) + file.absolutePath,
      )
    }
  }

  private fun hasInstallPermission(): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      reactContext.packageManager.canRequestPackageInstalls()
    } else {
      true
    }
  }

  private fun safeStartActivity(intent: Intent): Boolean {
    return try {
      reactContext.startActivity(intent)
      true
    } catch (error: Exception) {
      false
    }
  }

  internal fun prepareInstall(
    file: File,
    isActive: () -> Boolean = { true },
  ): PreparedInstall {
    checkActive(isActive)
    validateFile(file)
    val absolutePath = file.absolutePath
    val isPrivateExternalPath = isPrivateExternalPath(absolutePath)
    // Checked again after the path check, so a cancelled caller stops before any copy starts.
    checkActive(isActive)
    return if (isPrivateExternalPath) {
      PreparedInstall(copyFileToAppDir(file, reactContext, isActive)!!, copied = true)
    } else {
      PreparedInstall(file, copied = false)
    }
  }

  private fun checkActive(isActive: () -> Boolean) {
    if (!isActive()) {
      throw CancellationException(StringFog.decrypt(byteArrayOf(), byteArrayOf()))
    }
  }

  /**
   * 判断路径是否位于当前 App 的外部私有目录下。
   */
  private fun isPrivateExternalPath(path: String): Boolean {
    if (path.isBlank()) return false

    // If canonical resolution fails, the stripped string itself is compared.
    val strippedPath = path.removePrefix(StringFog.decrypt(byteArrayOf(), byteArrayOf()))
    val normalizedFile = runCatching { File(strippedPath).canonicalPath }.getOrNull() ?: strippedPath

    reactContext.getExternalFilesDir(null)?.let { dir ->
      val dirPath = dir.runCatching { canonicalPath }.getOrNull() ?: dir.absolutePath
      // This is a plain string prefix match on the resolved paths.
      if (normalizedFile.startsWith(dirPath)) return true

      // 再与外部文件目录上两级下的子目录比较
      val dataRootFile = File(dir.parentFile?.parentFile, StringFog.decrypt(byteArrayOf(), byteArrayOf()))
      val dataRoot = dataRootFile.runCatching { canonicalPath }.getOrNull() ?: dataRootFile.absolutePath
      return normalizedFile.startsWith(dataRoot)
    }

    return false
  }

  /**
   * 将下载文件复制到 App 内部目录，避免从外部私有存储直接安装。
   */
  private fun copyFileToAppDir(
    file: File,
    context: Context,
    isActive: () -> Boolean,
  ): File? {
    val installDir = File(context.cacheDir, StringFog.decrypt(byteArrayOf(), byteArrayOf()))
    // mkdirs can fail when the directory appeared concurrently, so isDirectory is rechecked before
    // giving up.
    if (!installDir.isDirectory && !installDir.mkdirs() && !installDir.isDirectory) {
      AppLog.warn(StringFog.decrypt(byteArrayOf(), byteArrayOf()), installDir.absolutePath)
      return null
    }

    // createTempFile picks a unique name, so repeated prepares do not overwrite each other's
    // copies.
    val output = File.createTempFile(
      StringFog.decrypt(byteArrayOf(), byteArrayOf()),
      StringFog.decrypt(byteArrayOf(), byteArrayOf()),
      installDir,
    )

    return try {
      file.inputStream().use { input ->
        output.outputStream().use { outputStream ->
          val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
          while (true) {
            // isActive is polled before every read, before every write and once after the loop, so
            // cancellation mid-copy throws inside the try.
            checkActive(isActive)
            val bytesRead = input.read(buffer)
            if (bytesRead < 0) break
            checkActive(isActive)
            outputStream.write(buffer, 0, bytesRead)
          }
          checkActive(isActive)
        }
      }
      output
    } catch (error: Exception) {
      // Any failure, cancellation included, removes the partial copy before rethrowing.
      output.delete()
      throw error
    }
  }

  companion object {
    private val FILE_PROVIDER_AUTHORITY_SUFFIX = StringFog.decrypt(byteArrayOf(), byteArrayOf())
  }
}
