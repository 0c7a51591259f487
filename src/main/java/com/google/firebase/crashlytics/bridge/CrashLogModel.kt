/*
 * Holds one crash record and converts it to and from a JSONObject. toJson writes the six required
 * fields and adds stack and metadata only when they have content, so a blank stack or an empty map
 * is left out. fromJson reads the keys back with defaults for any that are missing. A record
 * written with a blank stack therefore comes back with a null stack.
 */
package com.google.firebase.crashlytics.bridge

import org.json.JSONObject

internal data class CrashLogModel(
  val id: String,
  val timestamp: Long,
  val source: String,
  val platform: String,
  val message: String,
  val stack: String?,
  val fatal: Boolean,
  val metadata: Map<String, String>?
) {
  fun toJson(): JSONObject {
    val json = JSONObject()
      .put("id", id)
      .put("timestamp", timestamp)
      .put("source", source)
      .put("platform", platform)
      .put("message", message)
      .put("fatal", fatal)

    if (!stack.isNullOrBlank()) {
      json.put("stack", stack)
    }

    if (!metadata.isNullOrEmpty()) {
      val metadataJson = JSONObject()
      metadata.forEach { (key, value) -> metadataJson.put(key, value) }
      json.put("metadata", metadataJson)
    }

    return json
  }

  companion object {
    fun fromJson(json: JSONObject): CrashLogModel {
      val metadata = if (json.has("metadata") && !json.isNull("metadata")) {
        jsonObjectToStringMap(json.optJSONObject("metadata"))
      } else {
        null
      }

      return CrashLogModel(
        id = json.optString("id"),
        timestamp = json.optLong("timestamp", 0L),
        source = json.optString("source", "unknown"),
        platform = json.optString("platform", "react-native"),
        message = json.optString("message", "unknown crash"),
        stack = json.optString("stack", null),
        fatal = if (json.has("fatal")) json.optBoolean("fatal") else true,
        metadata = metadata
      )
    }
  }
}
