/*
 * A listener on the scope it is given, whose start also completes a one-shot readiness flag that
 * awaitReady turns into a boolean with a timeout. Each request byte gets exactly one reply byte,
 * and a protect call that throws counts as a failure.
 */
package runtime

import java.io.File
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The protect socket: sslocal asks, one byte per outbound socket, for it to be kept out of the VPN, and is
 * answered 0 when protect succeeded. The request carries the socket's descriptor as SCM_RIGHTS data, which a
 * JVM socket channel does not take, so here the descriptor is -1 and the protect call refuses it.
 */
class ProtectWorker(socketFile: File, scope: CoroutineScope, private val protect: (Int) -> Boolean) :
    LocalSocketListener(socketFile, scope) {
    private val ready = CompletableDeferred<Boolean>()

    override fun start() {
        super.start()
        // complete takes effect only once, so a second start leaves the first result in place.
        ready.complete(socketFile.exists())
    }

    /** Whether the socket file is there for sslocal, within 3 s. */
    suspend fun awaitReady(): Boolean = withTimeoutOrNull(3000L) { ready.await() } ?: false

    override suspend fun handle(channel: SocketChannel) {
        while (channel.readFully(1) != null) {
            val ok = runCatching { protect(-1) }.getOrDefault(false)
            channel.write(ByteBuffer.wrap(byteArrayOf(if (ok) 0 else 1)))
        }
    }
}
