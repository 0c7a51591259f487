/*
 * Converts values to and from JSON text with the Gson held by a JsonSerializer, adding no
 * configuration of its own.
 */
package t;

public final class JsonUtils {
    private JsonUtils() {
    }

    public static String toJson(JsonSerializer serializer, Object value) {
        return serializer.gson.toJson(value);
    }

    public static <T> T fromJson(JsonSerializer serializer, String json, Class<T> type) {
        return serializer.gson.fromJson(json, type);
    }
}
