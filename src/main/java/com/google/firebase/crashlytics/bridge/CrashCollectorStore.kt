/*
 * Keeps crash logs as JSON files in app-private storage and, while collection is enabled, converts
 * crash files written by xCrash into that same format. Each public method first calls initialize,
 * which creates the directories, defaults the enabled flag to true, starts xCrash or else installs
 * its own default uncaught-exception handler, and then either imports new tombstones or deletes
 * them. Directory and log-file access runs under one lock. Shared preferences remember which
 * tombstone names were already imported, so repeated initialize calls do not import the same file
 * twice.
 */
package com.google.firebase.crashlytics.bridge

import android.content.Context
import android.util.Log
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.io.File
import java.util.UUID
import org.json.JSONObject
import xcrash.ICrashCallback
import xcrash.XCrash

@Instrumented
internal class CrashCollectorStore private constructor(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Holds one JSON file per log, named by log id.
     */
    private val crashDir = File(context.filesDir, "CrashCollector/crashes")
    /**
     * Passed to xCrash as its log directory and read back by importTombstonesLocked.
     */
    private val tombstoneDir = File(context.filesDir, "CrashCollector/tombstones")
    private val lock = Any()
    /**
     * Guards the one-time directory and preference setup; xCrash startup is tracked separately so
     * that a failed start is retried on the next initialize.
     */
    @Volatile
    private var initialized = false
    @Volatile
    private var xCrashInitialized = false
    @Volatile
    private var uncaughtHandlerInstalled = false
    /**
     * Saved so the fallback handler can forward each crash to whatever handler was installed
     * before it.
     */
    private var previousUncaughtHandler: Thread.UncaughtExceptionHandler? = null

    fun initialize() {
        synchronized(lock) {
            if (!initialized) {
                crashDir.mkdirs()
                tombstoneDir.mkdirs()
                // Writes the default only when the key is absent, so a stored false survives later
                // starts.
                if (!prefs.contains(PREFS_ENABLED_KEY)) {
                    prefs.edit().putBoolean(PREFS_ENABLED_KEY, true).apply()
                }
                initialized = true
            }

            if (!xCrashInitialized) {
                xCrashInitialized = initXCrashLocked()
            }

            if (!xCrashInitialized && !uncaughtHandlerInstalled) {
                installUncaughtHandlerLocked()
            }

            // Runs on every initialize, so tombstones written since the previous call are picked
            // up by the next public call.
            if (isEnabledRaw()) {
                importTombstonesLocked()
            } else {
                cleanupTombstonesLocked()
            }
        }
    }

    /**
     * Calling this can import pending tombstones as a side effect of initialize.
     */
    fun isEnabled(): Boolean {
        initialize()
        return isEnabledRaw()
    }

    /**
     * Whichever value is set, the imported-name set is cleared and every tombstone file still on
     * disk is deleted without being imported, so the cleared set cannot cause old files to be
     * imported again.
     */
    fun setEnabled(enabled: Boolean) {
        initialize()
        prefs.edit().putBoolean(PREFS_ENABLED_KEY, enabled).apply()
        synchronized(lock) {
            resetImportedTombstonesLocked()
            cleanupTombstonesLocked()
        }
    }

    /**
     * A missing directory gives an empty list, and files that cannot be read or parsed are skipped
     * rather than failing the whole call; the result is newest first.
     */
    fun allLogs(): List<CrashLogModel> {
        initialize()
        synchronized(lock) {
            return crashDir
                .listFiles()
                ?.filter { it.isFile && it.extension == "json" }
                ?.mapNotNull { file ->
                    runCatching { CrashLogModel.fromJson(JSONObject(file.readText())) }.getOrNull()
                }
                ?.sortedByDescending { it.timestamp }
                .orEmpty()
        }
    }

    /**
     * Throws IllegalStateException when collection is disabled; otherwise the log is written
     * before it is returned.
     */
    fun record(payload: CrashRecordPayload): CrashLogModel {
        initialize()
        if (!isEnabled()) {
            throw IllegalStateException("crash collection is disabled")
        }
        val model =
            CrashLogModel(
                id = createLogId(),
                timestamp = System.currentTimeMillis(),
                source = payload.source,
                platform = "react-native",
                message = payload.message,
                stack = payload.stack,
                fatal = payload.fatal,
                metadata = payload.metadata,
            )
        persistLog(model)
        return model
    }

    /**
     * Counts only files that were actually deleted; leftover .tmp files are not touched.
     */
    fun clearLogs(): Int {
        initialize()
        synchronized(lock) {
            val files = crashDir.listFiles()?.filter { it.isFile && it.extension == "json" }.orEmpty()
            var deleted = 0
            files.forEach { file ->
                if (file.delete()) {
                    deleted += 1
                }
            }
            return deleted
        }
    }

    fun deleteLog(logId: String): Boolean {
        initialize()
        // Only letters, digits, underscore and hyphen are accepted, up to 128 characters, so an id
        // such as ../x never becomes a path outside crashDir.
        if (!isValidLogId(logId)) {
            return false
        }
        synchronized(lock) {
            val file = File(crashDir, "$logId.json")
            return file.exists() && file.delete()
        }
    }

    /**
     * Returns true only when XCrash.init returns 0; a nonzero code or any thrown Throwable is
     * logged and gives false. The callbacks do nothing, because crash files are read later from
     * tombstoneDir.
     */
    private fun initXCrashLocked(): Boolean {
        return try {
            val callback =
                object : ICrashCallback {
                    override fun onCrash(logPath: String, emergency: String) {}
                }
            val options =
                XCrash.InitParameters()
                    .setLogDir(tombstoneDir.absolutePath)
                    .setJavaCallback(callback)
                    .setNativeCallback(callback)
                    .setAnrCallback(callback)
            val code = XCrash.init(appContext, options)
            if (code != 0) {
                LogInstrumentation.w(TAG, "xCrash init failed, errno=$code")
            }
            code == 0
        } catch (throwable: Throwable) {
            LogInstrumentation.w(TAG, "xCrash init failed with throwable", throwable)
            false
        }
    }

    private fun installUncaughtHandlerLocked() {
        previousUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler()
        // This handler is installed only when xCrash did not start, and records only while it has
        // not (a later initialize may start it), so a Java crash is not recorded twice.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                if (isEnabled() && !xCrashInitialized) {
                    val payload =
                        CrashRecordPayload(
                            source = "native",
                            message = throwable.message ?: throwable.javaClass.simpleName,
                            stack = Log.getStackTraceString(throwable),
                            fatal = true,
                            metadata = mapOf("thread" to (thread.name ?: "unknown"), "exceptionClass" to throwable.javaClass.name),
                        )
                    persistLog(
                        CrashLogModel(
                            id = createLogId(),
                            timestamp = System.currentTimeMillis(),
                            source = payload.source,
                            platform = "react-native",
                            message = payload.message,
                            stack = payload.stack,
                            fatal = payload.fatal,
                            metadata = payload.metadata,
                        )
                    )
                }
            } catch (persistThrowable: Throwable) {
                LogInstrumentation.w(TAG, "persist uncaught crash failed", persistThrowable)
            } finally {
                // Runs even when persisting fails, so the previous handler still gets every crash;
                // with no previous handler nothing more is done.
                previousUncaughtHandler?.uncaughtException(thread, throwable)
            }
        }
        uncaughtHandlerInstalled = true
    }

    private fun importTombstonesLocked() {
        // Sorted oldest first by modification time, so logs are imported in crash order.
        val files =
            tombstoneDir
                .listFiles()
                ?.filter { it.isFile && it.name.startsWith("tombstone") }
                ?.sortedBy { it.lastModified() }
                .orEmpty()
        if (files.isEmpty()) {
            return
        }

        val imported = loadImportedTombstonesLocked().toMutableSet()
        files.forEach { file ->
            if (!imported.contains(file.name)) {
                try {
                    val model = parseTombstoneToLog(file)
                    if (model != null) {
                        persistLog(model)
                    }
                } catch (throwable: Throwable) {
                    LogInstrumentation.w(TAG, "parse tombstone failed: ${file.absolutePath}", throwable)
                } finally {
                    // Marks the name as imported even when the file was blank or failed to parse,
                    // so a broken tombstone is not tried again.
                    imported.add(file.name)
                }
            }
        }

        // Above 256 names, the saved set keeps only names of files still present, taking the first
        // 256 in oldest-first order; for example, with 290 of 300 names still on disk, the 256
        // earliest-modified of those 290 are saved.
        if (imported.size > MAX_IMPORTED_TOMBSTONES) {
            val allNames = files.map { it.name }
            val trimmed =
                allNames.filter { imported.contains(it) }.take(MAX_IMPORTED_TOMBSTONES).toSet()
            saveImportedTombstonesLocked(trimmed)
        } else {
            saveImportedTombstonesLocked(imported)
        }
    }

    /**
     * Returns null for a blank file. A lastModified of 0 falls back to the current time, and the
     * stack keeps at most 131072 characters of the raw text.
     */
    private fun parseTombstoneToLog(file: File): CrashLogModel? {
        val text = file.readText()
        if (text.isBlank()) {
            return null
        }
        val crashType = detectCrashType(text)
        val message = extractCrashMessage(text, crashType)
        return CrashLogModel(
            id = createLogId(),
            timestamp = file.lastModified().takeIf { it > 0L } ?: System.currentTimeMillis(),
            source = "native",
            platform = "react-native",
            message = message,
            stack = text.take(MAX_STACK_CHARS),
            fatal = true,
            metadata =
                mapOf(
                    "collector" to "xcrash",
                    "crashType" to crashType,
                    "tombstoneFile" to file.name,
                ),
        )
    }

    private fun detectCrashType(text: String): String {
        // The first marker found wins, checked in the order native, java, anr.
        return when {
            text.contains("Crash type: 'native'") -> "native"
            text.contains("Crash type: 'java'") -> "java"
            text.contains("Crash type: 'anr'") -> "anr"
            else -> "unknown"
        }
    }

    /**
     * A java crash uses the first line starting with java., such as
     * "java.lang.NullPointerException: x". A native crash uses a line like "signal 11 (SIGSEGV),
     * code 1 (SEGV_MAPERR), fault addr 0x0". Each type falls back to the Crash type line and then
     * to a fixed text; unknown types may also use the first non-blank line.
     */
    private fun extractCrashMessage(text: String, crashType: String): String {
        val javaMessage =
            Regex("""(?m)^\s*java\.[^\n]+""")
                .find(text)
                ?.value
                ?.trim()
        val nativeMessage =
            Regex("""(?m)^\s*signal\s+\d+\s+\([^)]+\),\s+code\s+\d+\s+\([^)]+\),\s+fault addr\s+[^\n]+""")
                .find(text)
                ?.value
                ?.trim()
        val crashTypeLine = Regex("""Crash type:\s*'[^']+'""").find(text)?.value?.trim()
        val fallback = text.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }

        return when (crashType) {
            "java" -> javaMessage ?: crashTypeLine ?: "java crash"
            "native" -> nativeMessage ?: crashTypeLine ?: "native crash"
            "anr" -> crashTypeLine ?: "anr detected"
            else -> crashTypeLine ?: fallback ?: "unknown crash"
        }
    }

    private fun persistLog(model: CrashLogModel) {
        synchronized(lock) {
            crashDir.mkdirs()
            val json = JSONObjectInstrumentation.toString(model.toJson())
            // Writes to a .tmp file first, which allLogs and clearLogs ignore, so a half-written
            // log is never parsed. If renaming fails, the temp file is copied over the target and
            // then deleted.
            val target = File(crashDir, "${model.id}.json")
            val tmp = File(crashDir, "${model.id}.tmp")
            tmp.writeText(json)
            if (!tmp.renameTo(target)) {
                tmp.copyTo(target, overwrite = true)
                tmp.delete()
            }
        }
    }

    private fun cleanupTombstonesLocked() {
        if (!tombstoneDir.exists()) {
            return
        }
        // Deletes only plain files; subdirectories are left in place.
        tombstoneDir.listFiles()?.forEach { file ->
            if (file.isFile) {
                file.delete()
            }
        }
    }

    private fun loadImportedTombstonesLocked(): Set<String> {
        // Copied so the set returned by preferences is never modified directly.
        return prefs.getStringSet(PREFS_IMPORTED_TOMBSTONES_KEY, emptySet())?.toSet() ?: emptySet()
    }

    private fun saveImportedTombstonesLocked(value: Set<String>) {
        prefs.edit().putStringSet(PREFS_IMPORTED_TOMBSTONES_KEY, value).apply()
    }

    private fun resetImportedTombstonesLocked() {
        prefs.edit().remove(PREFS_IMPORTED_TOMBSTONES_KEY).apply()
    }

    private fun isEnabledRaw(): Boolean {
        // A missing key counts as enabled.
        return prefs.getBoolean(PREFS_ENABLED_KEY, true)
    }

    private fun isValidLogId(logId: String): Boolean {
        return LOG_ID_REGEX.matches(logId)
    }

    private fun createLogId(): String {
        // Produces ids like "1700000000000-" followed by a UUID, always 50 characters or fewer,
        // which fit LOG_ID_REGEX.
        return "${System.currentTimeMillis()}-${UUID.randomUUID()}"
    }

    companion object {
        private const val TAG = "CrashCollectorStore"
        private const val PREFS_NAME = "telescope_crash_collector_prefs"
        private const val PREFS_ENABLED_KEY = "enabled"
        private const val PREFS_IMPORTED_TOMBSTONES_KEY = "imported_tombstones"
        /**
         * Upper bound on tombstone names kept in preferences.
         */
        private const val MAX_IMPORTED_TOMBSTONES = 256
        /**
         * 128 * 1024 = 131072 characters.
         */
        private const val MAX_STACK_CHARS = 128 * 1024

        @Volatile
        private var instance: CrashCollectorStore? = null

        /**
         * Double-checked creation over a volatile field, so only the context from the first call
         * is used and later contexts are ignored.
         */
        fun getInstance(context: Context): CrashCollectorStore {
            return instance ?: synchronized(this) {
                instance ?: CrashCollectorStore(context.applicationContext).also { instance = it }
            }
        }

        private val LOG_ID_REGEX = Regex("^[A-Za-z0-9_-]{1,128}$")
    }
}
