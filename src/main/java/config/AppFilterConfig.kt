/*
 * Reads the per-app routing block from JSON. Missing keys give a disabled filter, an empty mode
 * and no packages. A missing packages array makes a zero-length List, so the !! is never reached.
 */
package config

import org.json.JSONObject

/** Per-app routing: "proxy" sends only the listed apps through the VPN, "bypass" all but them. */
class AppFilterConfig(val enabled: Boolean, val mode: String, val packages: List<String>) {
    companion object {
        fun fromJson(json: JSONObject): AppFilterConfig {
            val list = json.optJSONArray("packages")
            return AppFilterConfig(json.optBoolean("enabled"), json.optString("mode"),
                List(list?.length() ?: 0) { list!!.getString(it) })
        }
    }
}
