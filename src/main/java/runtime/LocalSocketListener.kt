/*
 * Binds a Unix-domain server socket at a file path and accepts clients in a loop on an IO
 * coroutine, giving each client its own child coroutine that runs the subclass's handle. start
 * must come before stop or shutdown. stop closes the server, which makes the blocked accept throw
 * and ends the loop, then cancels the job and removes the file. readFully is the helper subclasses
 * use to read fixed-size frames.
 */
package runtime

import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.io.File
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** A Unix socket at a file that sslocal connects to; each connection is handled on its own. */
abstract class LocalSocketListener(val socketFile: File, private val scope: CoroutineScope) {
    private var server: ServerSocketChannel? = null
    private var job: Job? = null

    protected abstract suspend fun handle(channel: SocketChannel)

    open fun start() {
        // A socket file left from an earlier run would make bind fail, so it is removed first.
        socketFile.delete()
        val channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
        channel.bind(UnixDomainSocketAddress.of(socketFile.absolutePath))
        server = channel
        job = scope.launch(Dispatchers.IO) {
            while (true) {
                val client = try { channel.accept() } catch (e: Exception) { break }
                launch {
                    try {
                        // use closes the client however handle ends, and a failure in one client
                        // is only logged, so it never stops the accept loop or other clients.
                        client.use { handle(it) }
                    } catch (e: Exception) {
                        LogInstrumentation.w("LocalSocketListener", "${socketFile.name}: ${e.message}")
                    }
                }
            }
        }
    }

    fun stop() {
        runCatching { server?.close() }
        job?.cancel()
        socketFile.delete()
    }

    /** Stops listening; the accept loop is joined in the given scope. */
    fun shutdown(scope: CoroutineScope) {
        val running = job
        stop()
        // The join runs in the caller's scope, so the caller can wait for the cancelled loop to
        // end without blocking here.
        scope.launch { running?.join() }
    }

    protected fun SocketChannel.readFully(size: Int, order: java.nio.ByteOrder = java.nio.ByteOrder.BIG_ENDIAN): ByteBuffer? {
        val buffer = ByteBuffer.allocate(size).order(order)
        while (buffer.hasRemaining()) {
            // A negative read means end of stream, so a frame cut short gives null, which the
            // subclasses take as the peer having closed.
            if (read(buffer) < 0) return null
        }
        return buffer.flip()
    }

    companion object {
        /** The workers' own scope, for those the service does not give one. */
        fun ownScope() = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
