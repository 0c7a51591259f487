/*
 * Reads the latest RuntimeState sample on each call and returns null while none exists; totals are
 * converted to Double to share the Traffic type with speeds.
 */
package traffic

import runtime.RuntimeState

/** Traffic totals and speed in bytes (per second), as the runtime's stat worker last stored them. */
class TrafficMonitor {
    data class Traffic(val tx: Double, val rx: Double)

    fun getTotals(): Traffic? = RuntimeState.sample()?.let { Traffic(it.tx.toDouble(), it.rx.toDouble()) }

    fun getSpeed(): Traffic? = RuntimeState.sample()?.let { Traffic(it.txSpeed, it.rxSpeed) }
}
