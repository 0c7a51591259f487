package com.dalmeno.os.bridge

/** Lets at most `size` operations of one kind be active at once; one more is refused as busy. */
class IAPOperationPool(private val size: Int) {
  private var active = 0

  @Synchronized
  fun <T> begin(): IAPOperation<T> {
    check(active < size) { "native_busy: $active operations in progress" }
    active++
    return IAPOperation(this)
  }

  @Synchronized
  internal fun release() {
    active--
  }
}
