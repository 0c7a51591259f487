/*
 * Exposes a crash-log store to React Native JavaScript as promise-based methods. Each method
 * delegates to one CrashCollectorStore, resolves with its result (logs and records as JSON
 * strings) and turns any thrown error into a rejection with its own error code. The store is
 * initialized when the module is built and again whenever JavaScript calls initialize().
 */
package com.google.firebase.crashlytics.bridge

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.newrelic.agent.android.instrumentation.Instrumented
import org.json.JSONArray

@Instrumented
@ReactModule(name = CrashCollectorModule.NAME)
class CrashCollectorModule(private val reactContext: ReactApplicationContext) : NativeCrashCollectorSpec(reactContext) {
  /**
   * The store is obtained with the application context, not the React context.
   */
  private val store: CrashCollectorStore = CrashCollectorStore.getInstance(reactContext.applicationContext)

  init {
    // Initializing here means store calls work even if JavaScript never calls initialize().
    store.initialize()
  }

  @ReactMethod
  override fun initialize(promise: Promise) {
    runCatching {
      store.initialize()
      promise.resolve(null)
    }.onFailure { error ->
      promise.reject("E_INITIALIZE", error)
    }
  }

  @ReactMethod
  override fun getCrashLogs(promise: Promise) {
    runCatching {
      // Logs are sent as one JSON array string, so an empty store resolves with "[]".
      val array = JSONArray()
      store.allLogs().forEach { log -> array.put(log.toJson()) }
      promise.resolve(array.toString())
    }.onFailure { error ->
      promise.reject("E_GET_LOGS", error)
    }
  }

  @ReactMethod
  override fun recordCrash(payloadJson: String, promise: Promise) {
    runCatching {
      // A malformed payload throws here, before store.record runs, and the call rejects with
      // E_RECORD.
      val payload = CrashRecordPayload.fromJson(payloadJson)
      val record = store.record(payload)
      promise.resolve(record.toJson().toString())
    }.onFailure { error ->
      promise.reject("E_RECORD", error)
    }
  }

  @ReactMethod
  override fun clearCrashLogs(promise: Promise) {
    runCatching {
      // Resolves with whatever clearLogs returns.
      promise.resolve(store.clearLogs())
    }.onFailure { error ->
      promise.reject("E_CLEAR_LOGS", error)
    }
  }

  @ReactMethod
  override fun deleteCrashLog(logId: String, promise: Promise) {
    runCatching {
      // What an unknown logId yields is decided by the store.
      promise.resolve(store.deleteLog(logId))
    }.onFailure { error ->
      promise.reject("E_DELETE_LOG", error)
    }
  }

  override fun getName(): String = NAME

  @ReactMethod
  override fun enableCrashCollection(promise: Promise) {
    // Catching Throwable gives the same coverage as runCatching above.
    try {
      store.setEnabled(true)
      promise.resolve(null)
    } catch (e: Throwable) {
      promise.reject("E_ENABLE", e)
    }
  }

  @ReactMethod
  override fun disableCrashCollection(promise: Promise) {
    try {
      store.setEnabled(false)
      promise.resolve(null)
    } catch (e: Throwable) {
      promise.reject("E_DISABLE", e)
    }
  }

  @ReactMethod
  override fun isCrashCollectionEnabled(promise: Promise) {
    try {
      promise.resolve(store.isEnabled())
    } catch (e: Throwable) {
      promise.reject("E_STATUS", e)
    }
  }

  companion object {
    const val NAME = "CrashCollector"
  }
}
