/*
 * Exposes a React Native module that shows one styled Android toast at a time. Each call from
 * JavaScript is posted to the UI thread. There, the numeric duration and position values from
 * JavaScript are turned into a Toast duration and a frame gravity, and then passed to
 * showOrUpdate. The shared state is currentToast: each new toast replaces it, and invalidate
 * cancels and clears it. On Android R and later, a ToastCallback receives the module and the new
 * toast.
 */
package com.ui.tags.bridge

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.module.annotations.ReactModule
import com.ui.tags.NativeRNToastSpec

@ReactModule(name = RNToastModule.NAME)
class RNToastModule(private val reactContext: ReactApplicationContext) :
  NativeRNToastSpec(reactContext) {

  /**
   * Every write in this class happens inside runOnUiThread, so it is read and replaced on the UI
   * thread.
   */
  @JvmField
  var currentToast: Toast? = null

  override fun getName(): String = NAME

  /**
   * JavaScript receives these numbers and passes them back as Doubles to the show methods.
   */
  override fun getTypedExportedConstants(): Map<String, Any> {
    return mapOf(
      "SHORT" to DURATION_SHORT,
      "LONG" to DURATION_LONG,
      "TOP" to POSITION_TOP,
      "BOTTOM" to POSITION_BOTTOM,
      "CENTER" to POSITION_CENTER
    )
  }

  override fun invalidate() {
    // The cancel is posted rather than run inline, so it may run after super.invalidate has
    // returned.
    UiThreadUtil.runOnUiThread {
      currentToast?.cancel()
      currentToast = null
    }
    super.invalidate()
  }

  @ReactMethod
  override fun show(message: String, duration: Double) {
    UiThreadUtil.runOnUiThread {
      showOrUpdate(message, duration, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
    }
  }

  @ReactMethod
  override fun showWithGravity(message: String, duration: Double, gravity: Double) {
    UiThreadUtil.runOnUiThread {
      showOrUpdate(message, duration, toFrameGravity(gravity))
    }
  }

  @ReactMethod
  override fun showWithGravityAndOffset(
    message: String,
    duration: Double,
    gravity: Double,
    xOffset: Double,
    yOffset: Double
  ) {
    UiThreadUtil.runOnUiThread {
      showOrUpdate(
        message = message,
        duration = duration,
        gravity = toFrameGravity(gravity),
        xOffset = xOffset.toInt(),
        yOffset = yOffset.toInt()
      )
    }
  }

  private fun showOrUpdate(
    message: String,
    duration: Double,
    gravity: Int,
    xOffset: Int = 0,
    yOffset: Int = 0
  ) {
    // Cancelling before building the next toast keeps at most one toast from this module on
    // screen.
    currentToast?.cancel()

    val toast = Toast(reactContext).apply {
      this.duration = toToastDuration(duration)
      setGravity(
        gravity,
        xOffset,
        resolveWindowYOffset(gravity, yOffset)
      )
      view = buildToastTextView(message)
    }

    // Toast.addCallback exists only from API 30, so older devices get no callback.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      toast.addCallback(ToastCallback(this, toast))
    }

    currentToast = toast
    toast.show()
  }

  private fun toToastDuration(duration: Double): Int {
    // Any value below 3.5 gives a short toast, including 0 and negative values. For example, 2.0
    // gives LENGTH_SHORT and 5.0 gives LENGTH_LONG.
    return if (duration >= DURATION_LONG) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
  }

  private fun toFrameGravity(position: Double): Int {
    // toInt truncates, so 1.9 becomes 1 and maps to top. Unknown values fall back to bottom.
    return when (position.toInt()) {
      POSITION_TOP.toInt() -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
      POSITION_CENTER.toInt() -> Gravity.CENTER
      POSITION_BOTTOM.toInt() -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
      else -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
    }
  }

  // Toasts anchored to the top or bottom edge get an extra margin from that edge.
  private fun resolveWindowYOffset(gravity: Int, yOffset: Int): Int {
    val topOffset = dp(48f)
    return when {
      // Gravity.CENTER carries neither the full TOP bits nor the full BOTTOM bits, so it keeps the
      // raw yOffset. For TOP with yOffset 10 at density 1, the result is 48 + 10 = 58 px.
      gravity and Gravity.TOP == Gravity.TOP -> topOffset + yOffset
      gravity and Gravity.BOTTOM == Gravity.BOTTOM -> topOffset + yOffset
      else -> yOffset
    }
  }

  private fun buildToastTextView(message: String): TextView {
    return TextView(reactContext).apply {
      text = message
      setTextColor(Color.WHITE)
      textSize = 14f
      gravity = Gravity.CENTER
      val horizontal = dp(16f)
      val vertical = dp(12f)
      setPadding(horizontal, vertical, horizontal, vertical)
      minimumWidth = dp(160f)
      maxWidth = dp(420f)
      background = GradientDrawable().apply {
        setColor(Color.argb(245, 17, 24, 39))
        // A radius this large exceeds half the view height, which rounds both ends fully.
        cornerRadius = dp(999f).toFloat()
      }
    }
  }

  private fun dp(value: Float): Int {
    // The result is truncated toward zero. For example, 48dp at density 2.625 gives 126 px.
    return TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP,
      value,
      reactContext.resources.displayMetrics
    ).toInt()
  }

  companion object {
    const val NAME = "RNToast"
    private const val DURATION_SHORT = 2.0
    private const val DURATION_LONG = 3.5
    private const val POSITION_TOP = 1.0
    private const val POSITION_BOTTOM = 2.0
    private const val POSITION_CENTER = 3.0
  }
}
