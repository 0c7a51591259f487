/*
 * Four lifecycle states, each carrying the lowercase string sent to JS.
 */
package model

/** The connection states the JS side sees, by their wire names. */
enum class ConnectionState(val wireName: String) {
    DISCONNECTED("disconnected"),
    CONNECTING("connecting"),
    CONNECTED("connected"),
    DISCONNECTING("disconnecting"),
}
