/*
 * Parses a crash report passed as a JSON string, using the same defaults for missing keys as
 * CrashLogModel.fromJson.
 */
package com.google.firebase.crashlytics.bridge

import org.json.JSONObject

internal data class CrashRecordPayload(
  val source: String,
  val message: String,
  val stack: String?,
  val fatal: Boolean,
  val metadata: Map<String, String>?
) {
  companion object {
    fun fromJson(payloadJson: String): CrashRecordPayload {
      // Malformed input makes this constructor throw JSONException, and fromJson does not catch
      // it.
      val json = JSONObject(payloadJson)
      // Metadata stays null when the key is absent or holds JSON null.
      val metadata = if (json.has("metadata") && !json.isNull("metadata")) {
        jsonObjectToStringMap(json.optJSONObject("metadata"))
      } else {
        null
      }

      return CrashRecordPayload(
        source = json.optString("source", "unknown"),
        message = json.optString("message", "unknown crash"),
        stack = json.optString("stack", null),
        fatal = if (json.has("fatal")) json.optBoolean("fatal") else true,
        metadata = metadata
      )
    }
  }
}
