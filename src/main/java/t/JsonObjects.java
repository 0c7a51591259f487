/*
 * Serializes an org.json object to its compact JSON text.
 */
package t;

import org.json.JSONObject;

public final class JsonObjects {
  private JsonObjects() {
  }

  public static String stringify(JSONObject object) {
    return object.toString();
  }
}
