/*
 * Parses the server map from JS into a typed profile and checks its required fields.
 * fromReadableMap never throws on a missing key: absent required fields become an empty string or
 * 0. validate then turns them into invalid_config errors, one field at a time in the order host,
 * port, password, method. Optional strings and nested maps become null when missing or null.
 */
package model

import com.facebook.react.bridge.ReadableMap
import org.json.JSONObject

/** The server map of start and update. */
data class ServerProfile(
    val host: String,
    val remotePort: Int,
    val password: String,
    val method: String,
    val userId: String?,
    val userPass: String?,
    val protocol: String?,
    val protocolParam: String?,
    val obfs: String?,
    val obfsParam: String?,
    val routing: Routing?,
    val aclSource: AclSource?,
    val urlTest: UrlTest?,
) {
    class Routing(private val values: Map<String, Any?>) {
        /**
         * Keeps the raw map from toHashMap and builds JSON only when toJson is called.
         */
        fun toJson() = JSONObject(values)
    }

    data class AclSource(val path: String?)

    data class UrlTest(val url: String?, val intervalSec: Int?, val timeoutSec: Int?, val expectedStatus: Int?, val reportPath: String?)

    /** Throws the first field that cannot be used. */
    fun validate() {
        /**
         * A missing host arrives as an empty string and fails first, before the port is checked.
         */
        if (host.isBlank()) throw VpnError.invalidConfig("host", "must not be empty")
        /**
         * 0, the value for a missing remotePort, fails here, as does 70000.
         */
        if (remotePort !in 1..65535) throw VpnError.invalidConfig("remotePort", "must be 1-65535")
        if (password.isEmpty()) throw VpnError.invalidConfig("password", "must not be empty")
        if (method.isBlank()) throw VpnError.invalidConfig("method", "must not be empty")
    }

    companion object {
        /**
         * Missing keys and explicit nulls both give null, so the ?: defaults below treat them the
         * same.
         */
        private fun ReadableMap.str(key: String) = if (hasKey(key) && !isNull(key)) getString(key) else null
        private fun ReadableMap.int(key: String) = if (hasKey(key) && !isNull(key)) getInt(key) else null
        private fun ReadableMap.map(key: String) = if (hasKey(key) && !isNull(key)) getMap(key) else null

        fun fromReadableMap(map: ReadableMap) = ServerProfile(
            host = map.str("host") ?: "",
            remotePort = map.int("remotePort") ?: 0,
            password = map.str("password") ?: "",
            method = map.str("method") ?: "",
            userId = map.str("userId"),
            userPass = map.str("userPass"),
            protocol = map.str("protocol"),
            protocolParam = map.str("protocolParam"),
            obfs = map.str("obfs"),
            obfsParam = map.str("obfsParam"),
            routing = map.map("routing")?.let { Routing(it.toHashMap()) },
            aclSource = map.map("aclSource")?.let { AclSource(it.str("path")) },
            urlTest = map.map("urlTest")?.let {
                // A urlTest map with none of these keys still yields a UrlTest whose fields are
                // all null.
                UrlTest(it.str("url"), it.int("intervalSec"), it.int("timeoutSec"), it.int("expectedStatus"), it.str("reportPath"))
            },
        )
    }
}
