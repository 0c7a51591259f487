package com.dallezo

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import java.util.concurrent.Executors

/** Detects the NAT type through the native detector, off the JS thread. */
@ReactModule(name = NativeDalleZoSpec.NAME)
class DalleZoModule(context: ReactApplicationContext) : NativeDalleZoSpec(context) {

  private val executor = Executors.newSingleThreadExecutor()

  override fun invalidate() {
    super.invalidate()
    executor.shutdownNow()
  }

  @ReactMethod
  override fun detectNatType(server: String, localAddr: String, timeoutMs: Double, promise: Promise) {
    executor.execute {
      try {
        promise.resolve(Arguments.makeNativeMap(DalleZoNativeBridge.detectNatType(server, localAddr, timeoutMs.toInt())))
      } catch (e: Throwable) {
        // A missing native library is an Error, so it is caught here too.
        promise.reject("NAT_DETECT_ERROR", e.message ?: e.toString(), e)
      }
    }
  }
}
