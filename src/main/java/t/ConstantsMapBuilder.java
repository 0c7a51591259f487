/*
 * Builds a LinkedHashMap so iteration follows the given order. A repeated key keeps its first
 * position but takes its last value.
 */
package t;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ConstantsMapBuilder {
    private ConstantsMapBuilder() {
    }

    /** The entries in their order, as Kotlin's mapOf. */
    public static Map<String, String> mapOf(ConstantEntry... entries) {
        Map<String, String> map = new LinkedHashMap<>();
        for (ConstantEntry entry : entries) {
            map.put(entry.key, entry.value);
        }
        return map;
    }
}
