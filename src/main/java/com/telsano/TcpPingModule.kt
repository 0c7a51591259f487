/*
 * Times TCP connects for the JS side. startPing answers one target through a promise, resolving
 * with the milliseconds or rejecting with TCP_PING_ERROR. A batch instead registers an
 * AtomicBoolean under its id in batches. stopBatchPing, a later batch with the same id, or
 * invalidate sets that flag, and the worker reads it before each host and again before emitting.
 * Every batch, stopped or not, ends with exactly one done event.
 */
package com.telsano

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Measures how long a TCP connect to host:port takes. Batches run host by host on the pool and
 * report each result, then their end, as events.
 */
@ReactModule(name = NativeTcpPingSpec.NAME)
class TcpPingModule(context: ReactApplicationContext) : NativeTcpPingSpec(context) {

  private val executor = Executors.newCachedThreadPool()
  /**
   * Running batches by id, each mapped to its stop flag. An entry leaves when its batch finishes
   * or is stopped.
   */
  private val batches = ConcurrentHashMap<String, AtomicBoolean>()

  override fun invalidate() {
    super.invalidate()
    // Flags every running batch so its loop breaks at its next check. shutdownNow then interrupts
    // the pool's threads and refuses new work.
    batches.values.forEach { it.set(true) }
    executor.shutdownNow()
  }

  /**
   * Empty because emit never consults listener counts, so there is nothing to track.
   */
  @ReactMethod
  override fun addListener(eventName: String) {
  }

  @ReactMethod
  override fun removeListeners(count: Double) {
  }

  @ReactMethod
  override fun startPing(host: String, port: Double, timeoutMs: Double, useProactiveDns: Boolean?, promise: Promise) {
    executor.execute {
      try {
        // A null useProactiveDns counts as false. Port and timeout arrive as JS numbers and are
        // truncated to Int, so 443.9 becomes 443.
        promise.resolve(ping(host, port.toInt(), timeoutMs.toInt(), useProactiveDns == true))
      } catch (e: Exception) {
        promise.reject(PING_ERROR, e.message ?: e.toString(), e)
      }
    }
  }

  @ReactMethod
  override fun startBatchPing(batchId: String, hosts: ReadableArray, options: ReadableMap) {
    val stopped = AtomicBoolean(false)
    // Reusing an id that is still running flags the older batch to stop. That older worker's later
    // remove(batchId, stopped) then leaves the new entry in place.
    batches.put(batchId, stopped)?.set(true)
    // A missing timeoutMs falls back to 3000 ms. A given value is truncated, so 1500.7 becomes
    // 1500.
    val timeoutMs = if (options.hasKey("timeoutMs")) options.getDouble("timeoutMs").toInt() else DEFAULT_TIMEOUT_MS
    val proactiveDns = options.hasKey("useProactiveDns") && options.getBoolean("useProactiveDns")
    // Targets are read on the calling thread before the pool runs, so the worker never touches the
    // ReadableArray. An entry without a map or a host string throws here, from startBatchPing
    // itself.
    val targets = (0 until hosts.size()).map { hosts.getMap(it)!! }.map { it.getString("host")!! to it.getDouble("port").toInt() }
    executor.execute {
      for ((host, port) in targets) {
        if (stopped.get()) break
        val result = Arguments.createMap()
        result.putString("batchId", batchId)
        result.putString("host", host)
        result.putInt("port", port)
        try {
          // A failed lookup or connect becomes an error field in place of time, and the loop moves
          // on to the next host.
          result.putDouble("time", ping(host, port, timeoutMs, proactiveDns))
        } catch (e: Exception) {
          result.putString("error", e.message ?: e.toString())
        }
        // A stop during the connect drops its result.
        if (!stopped.get()) emit(EVENT_RESULT, result)
      }
      // The two-argument remove drops the entry only while it still holds this batch's flag.
      batches.remove(batchId, stopped)
      val done = Arguments.createMap()
      done.putString("batchId", batchId)
      // True whenever the flag was set, even if that happened only after the last host had already
      // been reported.
      done.putBoolean("stopped", stopped.get())
      emit(EVENT_DONE, done)
    }
  }

  @ReactMethod
  override fun stopBatchPing(batchId: String) {
    // Removing and flagging happen together. An unknown or finished id does nothing.
    batches.remove(batchId)?.set(true)
  }

  /** The connect time in ms. With proactive DNS the name is resolved before the clock starts. */
  private fun ping(host: String, port: Int, timeoutMs: Int, proactiveDns: Boolean): Double {
    // Without proactive DNS, the InetSocketAddress built after the clock starts resolves the name,
    // so lookup time is counted in the result.
    val address = if (proactiveDns) InetAddress.getByName(host) else null
    val start = System.nanoTime()
    Socket().use { socket ->
      socket.connect(if (address != null) InetSocketAddress(address, port) else InetSocketAddress(host, port), timeoutMs)
    }
    // The socket is closed right after connecting and no data is sent. Nanoseconds become
    // fractional milliseconds: 12_345_678 ns gives 12.345678.
    return (System.nanoTime() - start) / 1_000_000.0
  }

  private fun emit(event: String, payload: WritableMap) {
    reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(event, payload)
  }

  companion object {
    private const val PING_ERROR = "TCP_PING_ERROR"
    private const val EVENT_RESULT = "TcpPingResult"
    private const val EVENT_DONE = "TcpPingBatchDone"
    private const val DEFAULT_TIMEOUT_MS = 3000
  }
}
