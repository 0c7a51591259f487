/*
 * Converts numbers and strings from the JS app into the float, string, int and key/value forms
 * that event calls take. isValid tells which numeric fields the caller should skip before
 * converting.
 */
package app.vpn

import org.json.JSONObject

/** Turns the JS app's numbers and strings into the values Gism events take. */
object EventParams {
  fun toAmount(value: Double): Float = value.toFloat()

  /** JS passes a negative or non-finite number for a field it leaves out. */
  fun isValid(value: Double): Boolean = value.isFinite() && value >= 0

  /**
   * Truncates through Long, so 42.9 gives "42" with no decimal point.
   */
  fun toContentId(value: Double): String = value.toLong().toString()

  fun toIntValue(value: Double): Int = value.toInt()

  /** The key/value pairs of a JSON object string; anything else throws. */
  fun parseParams(params: String): List<Pair<String, Any>> {
    val json = JSONObject(params)
    return json.keys().asSequence().map { it to json.get(it) }.toList()
  }
}
