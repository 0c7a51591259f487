package com.dalmeno.os.bridge

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * One blocking billing request: a billing callback completes it, the native caller awaits it. The first
 * completion wins; once completed or timed out it is no longer active and frees its place in the pool.
 */
class IAPOperation<T> internal constructor(private val pool: IAPOperationPool) {
  private val done = CountDownLatch(1)

  @Volatile
  private var result: Result<T>? = null

  val active: Boolean
    get() = result == null

  fun complete(result: Result<T>) {
    synchronized(this) {
      if (this.result != null) return
      this.result = result
    }
    pool.release()
    done.countDown()
  }

  @Throws(InterruptedException::class)
  fun await(timeoutMs: Long): T {
    if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
      complete(Result.failure(IllegalStateException("native_timeout: no answer in $timeoutMs ms")))
    }
    return result!!.getOrThrow()
  }
}
