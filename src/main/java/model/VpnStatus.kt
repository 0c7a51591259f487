/*
 * Snapshot of the connection for a status query. Only connected stamps connectedAt with the
 * current wall-clock milliseconds and requires a host. connecting and disconnecting accept a null
 * host, and disconnected carries none.
 */
package model

/** A status answer: the state, and the host and connect time when there is one. */
data class VpnStatus(
    val state: ConnectionState,
    val error: String? = null,
    val connectedAt: Long? = null,
    val serverHost: String? = null,
) {
    companion object {
        fun connected(host: String) = VpnStatus(ConnectionState.CONNECTED, connectedAt = System.currentTimeMillis(), serverHost = host)
        fun connecting(host: String?) = VpnStatus(ConnectionState.CONNECTING, serverHost = host)
        fun disconnecting(host: String?) = VpnStatus(ConnectionState.DISCONNECTING, serverHost = host)
        fun disconnected() = VpnStatus(ConnectionState.DISCONNECTED)
    }
}
