/*
 * An immutable pair that ConstantsMapBuilder reads through its package-private fields.
 */
package t;

/** A key and its value, for a map built from entries. */
public final class ConstantEntry {
    final String key;
    final String value;

    public ConstantEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
