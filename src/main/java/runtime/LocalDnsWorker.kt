/*
 * Serves each sslocal connection in a loop: read a two-byte big-endian length, read that many
 * query bytes, pass them to the resolver, then write the answer back behind its own length, until
 * the peer closes.
 */
package runtime

import java.io.File
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

/** Answers sslocal's DNS queries (each framed by a 2-byte length, as DNS over TCP) through the resolver. */
class LocalDnsWorker(socketFile: File, private val resolver: suspend (ByteArray) -> ByteArray) :
    LocalSocketListener(socketFile, ownScope()) {
    override suspend fun handle(channel: SocketChannel) {
        while (true) {
            // The mask turns the signed short into 0 to 65535, so a prefix of 0x8000 reads as
            // 32768, not -32768.
            val length = channel.readFully(2)?.short?.toInt()?.and(0xffff) ?: return
            val query = channel.readFully(length) ?: return
            val answer = resolver(query.array())
            val reply = ByteBuffer.allocate(2 + answer.size).putShort(answer.size.toShort()).put(answer).flip()
            while (reply.hasRemaining()) channel.write(reply)
        }
    }
}
