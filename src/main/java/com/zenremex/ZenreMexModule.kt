/*
 * Bridges ZenreMexCore, which handles logs, crash reports and an upload queue, to JavaScript.
 * Every method forwards to a single impl created from the React context when the module is
 * constructed. initialize and exportLogs run in a coroutine on the IO dispatcher and turn
 * exceptions into rejections. The other methods call impl on the calling thread and resolve with
 * its result unchanged. invalidate cancels the coroutine scope when the React instance is torn
 * down.
 */
package com.zenremex

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import t.ZenreMexCore

@ReactModule(name = ZenreMexModule.NAME)
class ZenreMexModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so a failed initialize does
     * not stop a later exportLogs.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val impl: ZenreMexCore =
        ZenreMexCore.create(reactContext)

    override fun getName(): String = NAME

    @ReactMethod
    fun initialize(promise: Promise) {
        // Launching moves initialization off the bridge thread; the promise settles only when
        // impl.initialize returns or throws.
        scope.launch {
            try {
                impl.initialize()
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("INIT_ERROR", e.message, e)
            }
        }
    }

    @ReactMethod
    fun log(level: String, message: String, metadata: String?, promise: Promise) {
        // metadata may be null and is passed to impl as given, and the promise resolves right
        // after impl.log returns.
        impl.log(level, message, metadata)
        promise.resolve(null)
    }

    @ReactMethod
    fun getLogFiles(promise: Promise) {
        val files = impl.getLogFiles()
        // The file names are copied into a WritableArray in the order impl returned them.
        promise.resolve(Arguments.createArray().apply {
            files.forEach { pushString(it) }
        })
    }

    @ReactMethod
    fun exportLogs(
        outputPath: String?,
        includeCrashReports: Boolean,
        compress: Boolean,
        promise: Promise
    ) {
        scope.launch {
            try {
                // A null outputPath is passed through to impl, and its result is resolved
                // unchanged; failures reject with EXPORT_ERROR.
                val result = impl.exportLogs(outputPath, includeCrashReports, compress)
                promise.resolve(result)
            } catch (e: Exception) {
                promise.reject("EXPORT_ERROR", e.message, e)
            }
        }
    }

    @ReactMethod
    fun getPendingCrashReports(promise: Promise) {
        promise.resolve(impl.getPendingCrashReports())
    }

    @ReactMethod
    fun markCrashUploaded(reportId: String, promise: Promise) {
        impl.markCrashUploaded(reportId)
        promise.resolve(null)
    }

    @ReactMethod
    fun enqueueUpload(filePath: String, taskType: String, promise: Promise) {
        promise.resolve(impl.enqueueUpload(filePath, taskType))
    }

    @ReactMethod
    fun getUploadQueueStatus(promise: Promise) {
        promise.resolve(impl.getUploadQueueStatus())
    }

    @ReactMethod
    fun retryFailedUploads(promise: Promise) {
        promise.resolve(impl.retryFailedUploads())
    }

    @ReactMethod
    fun pauseUploads(promise: Promise) {
        impl.pauseUploads()
        promise.resolve(null)
    }

    @ReactMethod
    fun resumeUploads(promise: Promise) {
        impl.resumeUploads()
        promise.resolve(null)
    }

    @ReactMethod
    fun rotateLogs(promise: Promise) {
        promise.resolve(impl.rotateLogs())
    }

    @ReactMethod
    fun cleanupCompleted(promise: Promise) {
        promise.resolve(impl.cleanupCompleted())
    }

    @ReactMethod
    fun shutdown(promise: Promise) {
        impl.shutdown()
        promise.resolve(null)
    }

    override fun invalidate() {
        super.invalidate()
        // Cancelling the scope stops any initialize or exportLogs coroutine still running once the
        // module is invalidated.
        scope.cancel()
    }

    companion object {
        const val NAME = "ZenreMex"
    }
}
