/*
 * Typed exception for the VPN module: a Code with its wire name, a message, and optional Details
 * naming the field, component or reason involved. The factories fix each message. For example,
 * invalidConfig("host", "must not be empty") gives the message host: must not be empty with field
 * host. fromMessage turns a null message into unknown error.
 */
package model

/** An error the module rejects with: its code, message and details. */
class VpnError(val code: Code, message: String, val details: Details? = null) : Exception(message) {

    enum class Code(val wireName: String) {
        NOT_PREPARED("not_prepared"),
        ALREADY_CONNECTING("already_connecting"),
        STOPPING("stopping"),
        INVALID_CONFIG("invalid_config"),
        SUBSYSTEM_FAILED("subsystem_failed"),
        FAILED("failed"),
    }

    /**
     * Every field is optional, and each factory fills only the one that fits its case.
     */
    data class Details(
        val field: String? = null,
        val reason: String? = null,
        val host: String? = null,
        val errno: Any? = null,
        val port: Int? = null,
        val component: String? = null,
        val exitCode: Int? = null,
    )

    companion object {
        fun notPrepared() = VpnError(Code.NOT_PREPARED, "VPN permission not granted")
        fun alreadyConnecting() = VpnError(Code.ALREADY_CONNECTING, "VPN is already connecting")
        fun stopping() = VpnError(Code.STOPPING, "VPN is stopping")
        fun fromMessage(message: String?) = VpnError(Code.FAILED, message ?: "unknown error")
        fun invalidConfig(field: String, message: String) = VpnError(Code.INVALID_CONFIG, "$field: $message", Details(field = field))
        fun fromSubsystem(component: String) = VpnError(Code.SUBSYSTEM_FAILED, "$component failed", Details(component = component))
        fun fromReason(reason: String) = VpnError(Code.FAILED, reason, Details(reason = reason))
    }
}
