package com.google.firebase.crashlytics.bridge

import org.json.JSONObject

/** A JSON object's values as strings, by key; null for no object. */
internal fun jsonObjectToStringMap(json: JSONObject?): Map<String, String>? {
  if (json == null) return null
  val map = LinkedHashMap<String, String>()
  json.keys().forEach { key -> map[key] = json.optString(key) }
  return map
}
