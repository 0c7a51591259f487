/*
 * Gives other code static access to the clipboard and to a clipboard-history directory once a
 * React context has been installed. install stores the context in a volatile field, and every
 * accessor throws IllegalStateException until it has been called. Clipboard reads and writes are
 * routed through runOnMainThread, which runs the block inline when already on the main thread and
 * otherwise posts it to the main looper and blocks the caller until it finishes, rethrowing any
 * failure on the calling thread.
 */
package com.ralmero.app.clipboard.bridge

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File
import java.util.concurrent.CountDownLatch

object ClipboardPlatformBridge {
  /**
   * Volatile makes a context installed on one thread visible to accessors called from other
   * threads.
   */
  @Volatile
  private var reactContext: ReactApplicationContext? = null

  @JvmStatic
  fun install(context: ReactApplicationContext) {
    reactContext = context
  }

  @JvmStatic
  fun getClipboardText(): String {
    val context = reactContext ?: throw IllegalStateException("React context is not ready")
    return runOnMainThread {
      val clipboardManager =
        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      val primaryClip = clipboardManager.primaryClip
      if (primaryClip == null || primaryClip.itemCount == 0) {
        return@runOnMainThread ""
      }

      // Only the first clip item is read; coerceToText also produces text for items holding a URI
      // or intent.
      primaryClip.getItemAt(0)
        .coerceToText(context)
        ?.toString()
        .orEmpty()
    }
  }

  @JvmStatic
  fun getHistoryBaseDir(): String {
    val context = reactContext ?: throw IllegalStateException("React context is not ready")
    // The directory sits under the app's private files dir; a failed mkdirs when the directory
    // does not already exist is reported as an exception.
    val dir = File(context.filesDir, "Clipboard")
    if (!dir.exists() && !dir.mkdirs()) {
      throw IllegalStateException("Failed to create clipboard history dir")
    }
    return dir.absolutePath
  }

  @JvmStatic
  fun setClipboardText(text: String) {
    val context = reactContext ?: throw IllegalStateException("React context is not ready")
    runOnMainThread {
      val clipboardManager =
        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      clipboardManager.setPrimaryClip(ClipData.newPlainText("text", text))
    }
  }

  // Runs the block on the main thread and waits for its result
  private fun <T> runOnMainThread(block: () -> T): T {
    // Running inline here avoids posting to the main looper and then waiting on it from the main
    // thread itself, which would block forever.
    if (Looper.getMainLooper().thread === Thread.currentThread()) {
      return block()
    }

    val latch = CountDownLatch(1)
    // Written on the main thread and read after await; the latch countdown makes the write visible
    // to the waiting thread.
    var result: Result<T>? = null
    Handler(Looper.getMainLooper()).post {
      result = runCatching(block)
      latch.countDown()
    }
    latch.await()
    // getOrThrow rethrows an exception from the block on the calling thread instead of losing it
    // on the main thread.
    return result?.getOrThrow() ?: error("Main thread execution failed")
  }
}
