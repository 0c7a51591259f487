/*
 * Holds the notification's channel name, title and text as read from JSON. A missing channelName
 * or title falls back to ShadowsocksR, while text stays null unless the key is present.
 */
package config

import org.json.JSONObject

/** The foreground notification's texts. */
class NotificationConfig(
    val channelName: CharSequence = "ShadowsocksR",
    val title: CharSequence? = "ShadowsocksR",
    val text: CharSequence? = null,
) {
    companion object {
        fun fromJson(json: JSONObject) = NotificationConfig(
            json.optString("channelName", "ShadowsocksR"),
            json.optString("title", "ShadowsocksR"),
            if (json.has("text")) json.optString("text") else null,
        )
    }
}
