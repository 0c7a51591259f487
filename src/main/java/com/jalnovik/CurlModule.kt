package com.jalnovik

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Hands each request, as JSON, to the native curl bridge on the pool, and answers with its parsed
 * response. A request carries its requestId, by which cancelRequest stops it.
 */
@ReactModule(name = NativeCurlSpec.NAME)
class CurlModule(context: ReactApplicationContext) : NativeCurlSpec(context) {

  private val executor = Executors.newCachedThreadPool()

  override fun invalidate() {
    super.invalidate()
    executor.shutdownNow()
  }

  @ReactMethod
  override fun addListener(eventType: String) {
  }

  @ReactMethod
  override fun removeListeners(count: Double) {
  }

  @ReactMethod
  override fun performRequest(requestMap: ReadableMap, promise: Promise) {
    val requestJson = JSONObject(requestMap.toHashMap()).toString()
    executor.execute {
      try {
        val response = JSONObject(CurlNativeBridge.INSTANCE.performRequest(requestJson))
        // The native side answers a failed transfer with its error instead of a status.
        if (response.has("error")) {
          promise.reject(CURL_ERROR, response.getString("error"))
        } else {
          promise.resolve(Arguments.makeNativeMap(toMap(response)))
        }
      } catch (e: Throwable) {
        promise.reject(CURL_ERROR, e.message ?: e.toString(), e)
      }
    }
  }

  @ReactMethod
  override fun cancelRequest(requestId: String, promise: Promise) {
    try {
      CurlNativeBridge.INSTANCE.cancelRequest(requestId)
      promise.resolve(null)
    } catch (e: Throwable) {
      promise.reject(CURL_ERROR, e.message ?: e.toString(), e)
    }
  }

  private fun toMap(json: JSONObject): Map<String, Any?> =
    json.keys().asSequence().associateWith { key -> json.get(key).let { if (it is JSONObject) toMap(it) else it } }

  companion object {
    private const val CURL_ERROR = "CURL_ERROR"
  }
}
