/*
 * Serializes an org.json array to its compact JSON text.
 */
package t;

import org.json.JSONArray;

public final class JsonArrays {
  private JsonArrays() {
  }

  public static String stringify(JSONArray array) {
    return array.toString();
  }
}
