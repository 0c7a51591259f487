/*
 * Reports this app uid's total bytes sent and received, with per-second rates since the previous
 * sample. Results come on request or as a JS event emitted every period on the handler. sample and
 * drain keep separate baselines, so polling rates never disturbs the drained totals. start
 * replaces any ticker that is already running.
 */
package app.vpn

import android.net.TrafficStats
import android.os.Handler
import android.os.Process
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

// The app's traffic totals and rates, polled on the handler while a monitor runs.
class TrafficReporter(
    private val context: ReactApplicationContext,
    private val handler: Handler,
    private val event: String,
    private val tag: String,
) {
    /**
     * Baselines are taken at construction, so the first sample's rates cover the time since then.
     */
    private var lastTx = tx()
    private var lastRx = rx()
    private var lastAt = System.currentTimeMillis()
    private var drainedTx = lastTx
    private var drainedRx = lastRx
    private var ticker: Runnable? = null

    /**
     * Negative results, which TrafficStats returns when it has no data, are clamped to 0.
     */
    private fun tx() = TrafficStats.getUidTxBytes(Process.myUid()).coerceAtLeast(0L)

    private fun rx() = TrafficStats.getUidRxBytes(Process.myUid()).coerceAtLeast(0L)

    @Synchronized
    private fun sample(): WritableMap {
        val now = System.currentTimeMillis()
        val tx = tx()
        val rx = rx()
        // Elapsed time is at least 1 ms, so two samples in the same millisecond still give a
        // finite rate. For example, 2 000 bytes over 500 ms gives 4 000 bytes per second.
        val secs = ((now - lastAt).coerceAtLeast(1L)) / 1000.0
        val map = Arguments.createMap().apply {
            putDouble("tx", tx.toDouble())
            putDouble("rx", rx.toDouble())
            putDouble("txSpeed", (tx - lastTx) / secs)
            putDouble("rxSpeed", (rx - lastRx) / secs)
        }
        lastTx = tx
        lastRx = rx
        lastAt = now
        return map
    }

    fun stats(promise: Promise) = promise.resolve(sample())

    // The bytes used since the last drain.
    @Synchronized
    fun drain(promise: Promise) {
        val tx = tx()
        val rx = rx()
        promise.resolve(Arguments.createMap().apply {
            putDouble("tx", (tx - drainedTx).toDouble())
            putDouble("rx", (rx - drainedRx).toDouble())
        })
        drainedTx = tx
        drainedRx = rx
    }

    fun start(periodMs: Double, promise: Promise) {
        // The value is truncated to whole milliseconds, and anything below 500 ms is raised to
        // 500.
        val period = periodMs.toLong().coerceAtLeast(500L)
        // Removes any earlier ticker, so only one loop posts to the handler at a time.
        release()
        val tick = object : Runnable {
            override fun run() {
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(event, sample())
                // Reschedules itself after each emit, until release removes it from the handler.
                handler.postDelayed(this, period)
            }
        }
        ticker = tick
        handler.post(tick)
        promise.resolve(true)
    }

    fun stopMonitor(promise: Promise) {
        release()
        promise.resolve(true)
    }

    fun release() {
        ticker?.let { handler.removeCallbacks(it) }
        ticker = null
    }
}
