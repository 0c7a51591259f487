/*
 * Starts a child process with stderr merged into stdout, logs its output line by line under the
 * tag sslocal, and waits for it on the IO dispatcher. When the process exits, onFatal gets an
 * IOException with the exit code unless destroy ran first. destroy sets its flag before stopping
 * the process so the watcher sees it. It then waits up to two seconds before forcing the kill.
 */
package runtime

import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Runs sslocal and watches it: an exit that destroy() did not ask for is reported to onFatal. */
class GuardedProcess(private val scope: CoroutineScope, private val onFatal: suspend (IOException) -> Unit) {
    @Volatile private var process: Process? = null
    @Volatile private var destroyed = false

    fun start(command: List<String>, workDir: File) {
        // With stderr merged, a single reader drains all output, so the error stream never needs a
        // reader of its own.
        val started = ProcessBuilder(command).directory(workDir).redirectErrorStream(true).start()
        process = started
        scope.launch(Dispatchers.IO) {
            // destroy() closes the output as it ends the process.
            runCatching { started.inputStream.bufferedReader().forEachLine { LogInstrumentation.i("sslocal", it) } }
            val code = started.waitFor()
            if (!destroyed) onFatal(IOException("sslocal exited with code $code"))
        }
    }

    fun destroy() {
        destroyed = true
        // Clearing process makes a second destroy return here without touching the process again.
        val running = process ?: return
        process = null
        running.destroy()
        if (!running.waitFor(2, TimeUnit.SECONDS)) running.destroyForcibly()
    }
}
