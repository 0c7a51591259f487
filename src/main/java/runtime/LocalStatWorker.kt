/*
 * Reads fixed 16-byte frames from each connection, the tx total and then the rx total as
 * little-endian longs, and passes each pair to RuntimeState until the stream ends.
 */
package runtime

import java.io.File
import java.nio.ByteOrder
import java.nio.channels.SocketChannel

/** Takes sslocal's traffic reports (tx and rx totals, 8 bytes little-endian each) into RuntimeState. */
class LocalStatWorker(socketFile: File) : LocalSocketListener(socketFile, ownScope()) {
    override suspend fun handle(channel: SocketChannel) {
        while (true) {
            val stats = channel.readFully(16, ByteOrder.LITTLE_ENDIAN) ?: return
            RuntimeState.update(stats.getLong(), stats.getLong())
        }
    }
}
