/*
 * Drives a persistent upload queue held behind RustUploadQueueBridge. Callers enqueue file tasks,
 * and one background thread started by start() polls the bridge for ready tasks. It claims each
 * task with markUploading, POSTs the file over HttpURLConnection and reports the outcome back as
 * completed or failed. Pausing sets both a local flag and the bridge's own state. Status counts
 * come from bridge JSON parsed with Gson. close() stops the worker before the bridge handle is
 * destroyed.
 */
package com.zenremex

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import t.JsonSerializer
import t.UploadQueueStatus
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class UploadManager(queueDir: File) {
    private val gson = Gson()
    @JvmField val jsonSerializer = JsonSerializer(gson)
    @JvmField val queueBridge: RustUploadQueueBridge
    /**
     * Gson needs the full generic type here to build UploadTask objects rather than a list of
     * maps.
     */
    private val uploadTaskListType = object : TypeToken<List<UploadTask>>() {}.type
    @JvmField val paused = AtomicBoolean(false)
    @JvmField val started = AtomicBoolean(false)
    @JvmField val closed = AtomicBoolean(false)
    /**
     * A single thread means uploads run one at a time and only one worker loop can run at once.
     */
    @JvmField val executor = Executors.newSingleThreadExecutor()
    /**
     * Volatile because the worker thread reads it during each upload.
     */
    @Volatile
    private var endpointUrl: String? = null
    @Volatile
    private var headers: Map<String, String> = emptyMap()

    init {
        queueBridge = RustUploadQueueBridge(
            queueDir.absolutePath,
            1000,
            3_600_000,
            10
        )
    }

    fun enqueue(taskType: String, filePath: String, metaJson: String? = null): String {
        val taskId = queueBridge.enqueue(taskType, filePath, metaJson)
        // A null or empty id is the bridge's only failure signal, so callers never receive a blank
        // id.
        if (taskId.isNullOrEmpty()) {
            throw IllegalArgumentException("Failed to enqueue upload task")
        }
        return taskId
    }

    /**
     * Each count getter re-reads the full status JSON from the bridge, and none is cached.
     */
    fun getQueuedCount(): Int = getStatus().total

    fun pause() {
        paused.set(true)
        queueBridge.pause()
    }

    fun resume() {
        paused.set(false)
        queueBridge.resume()
    }

    fun getPendingCount(): Int = getStatus().pending

    fun getDoneCount(): Int = getStatus().completed

    fun getStatus(): UploadQueueStatus {
        return try {
            val json = queueBridge.getStatusJson()
            // A null parse, such as from an empty JSON string, or any exception yields zero counts
            // with the local paused flag, so status reads never throw.
            gson.fromJson(json, UploadQueueStatus::class.java) ?: UploadQueueStatus(0, 0, 0, 0, 0, paused.get())
        } catch (error: Exception) {
            Log.e(TAG, "Failed to parse queue status: ${error.message}")
            UploadQueueStatus(0, 0, 0, 0, 0, paused.get())
        }
    }

    fun start() {
        // Repeated start() calls submit only one worker while the flag stays set.
        if (started.compareAndSet(false, true)) {
            executor.execute { workerLoop() }
        }
    }

    fun stop() {
        // This only clears the flag. The worker exits at its next loop check, after finishing the
        // current batch.
        started.set(false)
    }

    // The worker is stopped before the handle goes, so it never reaches a released queue: one
    // still uploading after the wait releases the handle itself when its loop ends.
    fun close() {
        closed.set(true)
        stop()
        // shutdownNow interrupts the worker's sleep, ending its loop.
        executor.shutdownNow()
        if (executor.awaitTermination(5, TimeUnit.SECONDS)) queueBridge.destroy()
    }

    fun recoverInterruptedTasks(): Int = queueBridge.recoverPending()

    fun workerLoop() {
        while (started.get()) {
            if (!paused.get()) {
                val tasks = readReadyTasks()
                for (task in tasks) {
                    // Pause is checked between tasks, so it takes effect after the upload in
                    // progress, not mid-transfer.
                    if (paused.get()) break
                    processTask(task)
                }
            }
            try {
                Thread.sleep(1000)
            } catch (_: InterruptedException) {
                // Restores the interrupt flag before leaving the loop.
                Thread.currentThread().interrupt()
                break
            }
        }
        if (closed.get()) queueBridge.destroy()
    }

    private fun readReadyTasks(): List<UploadTask> {
        return try {
            val json = queueBridge.getReadyTasksJson()
            gson.fromJson<List<UploadTask>>(json, uploadTaskListType) ?: emptyList()
        } catch (error: Exception) {
            Log.e(TAG, "Failed to parse ready tasks: ${error.message}")
            emptyList()
        }
    }

    private fun processTask(task: UploadTask) {
        // If the bridge refuses the claim, the task is skipped and not marked failed.
        if (!queueBridge.markUploading(task.id)) {
            return
        }

        val result = performUpload(task)
        if (result.first) {
            queueBridge.markCompleted(task.id)
        } else {
            queueBridge.markFailed(task.id, result.second ?: "upload failed")
        }
    }

    // Returns whether the upload succeeded and, if not, an error message.
    private fun performUpload(task: UploadTask): Pair<Boolean, String?> {
        // Without a configured endpoint, the task's own: enqueue takes it first (as the bridge's
        // enqueueUpload hands it on).
        val endpoint = endpointUrl ?: task.taskType
        // Example: no endpointUrl and an empty taskType return false with "upload endpoint not
        // configured" before any connection is opened.
        if (endpoint.isNullOrEmpty()) {
            Log.w(TAG, "Upload endpoint not configured")
            return false to "upload endpoint not configured"
        }

        val file = File(task.filePath)
        if (!file.exists()) {
            Log.w(TAG, "File not found: ${task.filePath}")
            return false to "file not found"
        }

        var connection: HttpURLConnection? = null
        return try {
            val url = URL(endpoint)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty(
                "Content-Type",
                when {
                    // Content type depends only on the extension: a.zip is sent as
                    // application/zip, a.bin as application/octet-stream.
                    task.filePath.endsWith(".zip") -> "application/zip"
                    task.filePath.endsWith(".json") -> "application/json"
                    else -> "application/octet-stream"
                }
            )
            // These are applied after Content-Type, so a Content-Type entry here overrides the one
            // above.
            for ((key, value) in headers) {
                connection.setRequestProperty(key, value)
            }

            // The file is streamed as the raw request body, not multipart, and both streams close
            // even on error.
            connection.outputStream.use { os ->
                file.inputStream().use { input ->
                    input.copyTo(os)
                }
            }

            val responseCode = connection.responseCode

            // Example: 204 counts as success, while 500 becomes "http status 500".
            if (responseCode in 200..299) true to null else false to "http status $responseCode"
        } catch (error: Exception) {
            Log.e(TAG, "Upload failed: ${error.message}")
            false to (error.message ?: "upload failed")
        } finally {
            // Runs on every path once a connection exists.
            connection?.disconnect()
        }
    }

    fun openQueue() {
        // A failed load is only logged, not thrown, so callers are not told.
        if (!queueBridge.load()) {
            Log.w(TAG, "Failed to load upload queue from Rust core")
        }
    }

    companion object {
        private const val TAG = "ZenreMex.Upload"
    }
}
