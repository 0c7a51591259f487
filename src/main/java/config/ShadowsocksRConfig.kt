/*
 * Parses the config JSON into the server profile and the tunnel settings. fromJson never throws
 * for a missing key: absent profile fields become empty strings or 0, so Profile.validate is what
 * rejects an unusable profile. Optional sub-objects stay null when absent, and appFilter is parsed
 * by AppFilterConfig.
 */
package config

import org.json.JSONObject

/** The service's view of the module's config JSON. */
class ShadowsocksRConfig(
    val profile: Profile,
    val mtu: Int,
    val remoteDnsAddress: String,
    val routing: JSONObject?,
    val aclPath: String?,
    val urlTest: JSONObject?,
    val appFilter: AppFilterConfig?,
) {
    /**
     * Returns the same Profile object as profile.
     */
    val server: Profile get() = profile

    class Profile(
        val host: String,
        val remotePort: Int,
        val password: String,
        val method: String,
        val userId: Any?,
        val userPass: Any?,
        val protocol: String?,
        val protocolParam: String?,
        val obfs: String?,
        val obfsParam: String?,
    ) {
        /** The session name the system shows. */
        val name: String get() = host

        fun validate() {
            require(host.isNotBlank()) { "host" }
            // Port 0, which fromJson gives for a missing remotePort, fails here, as does anything
            // above 65535.
            require(remotePort in 1..65535) { "remotePort" }
            // An empty password fails, but a password of spaces passes, while host and method need
            // non-whitespace text.
            require(password.isNotEmpty()) { "password" }
            require(method.isNotBlank()) { "method" }
        }
    }

    companion object {
        /**
         * Unlike optString, this gives null for a missing key or a JSON null, so optional fields
         * stay absent instead of becoming empty strings.
         */
        private fun JSONObject.str(key: String) = if (has(key) && !isNull(key)) getString(key) else null

        fun fromJson(json: JSONObject): ShadowsocksRConfig {
            val p = json.optJSONObject("profile") ?: JSONObject()
            return ShadowsocksRConfig(
                Profile(p.optString("host"), p.optInt("remotePort"), p.optString("password"), p.optString("method"),
                    p.opt("userId"), p.opt("userPass"), p.str("protocol"), p.str("protocolParam"), p.str("obfs"), p.str("obfsParam")),
                json.optInt("mtu", 1500),
                json.optString("remoteDnsAddress", "8.8.8.8"),
                json.optJSONObject("routing"),
                json.str("aclPath"),
                json.optJSONObject("urlTest"),
                json.optJSONObject("appFilter")?.let { AppFilterConfig.fromJson(it) },
            )
        }
    }
}
