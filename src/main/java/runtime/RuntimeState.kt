/*
 * Holds one sample in a volatile field: update is synchronized and derives per-second speeds from
 * the previous sample, and sample reads without locking.
 */
package runtime

/** What the running sslocal reports: the last traffic totals and the speed since the one before. */
object RuntimeState {
    class Sample(val tx: Long, val rx: Long, val txSpeed: Double, val rxSpeed: Double, val at: Long)

    @Volatile
    private var last: Sample? = null

    fun sample(): Sample? = last

    @Synchronized
    fun update(tx: Long, rx: Long) {
        val now = System.currentTimeMillis()
        val previous = last
        val seconds = previous?.let { (now - it.at) / 1000.0 } ?: 0.0
        // For example, tx 1000 and then 3000 two seconds later gives a txSpeed of 1000.0. A first
        // sample, or no time elapsed, gives 0.0.
        last = if (previous == null || seconds <= 0) Sample(tx, rx, 0.0, 0.0, now)
        else Sample(tx, rx, (tx - previous.tx) / seconds, (rx - previous.rx) / seconds, now)
    }

    fun reset() {
        last = null
    }
}
