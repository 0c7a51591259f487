/*
 * Wraps the Gson instance that JsonUtils reads directly through the package-private field.
 */
package t;

import com.google.gson.Gson;

/** The JSON codec a component serializes with. */
public final class JsonSerializer {
    final Gson gson;

    public JsonSerializer(Gson gson) {
        this.gson = gson;
    }
}
