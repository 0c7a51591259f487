/*
 * Applies transform to each byte and puts separator only between items, so an empty array gives an
 * empty string. Example: bytes {1, 2} with separator ":" give transform(1) + ":" + transform(2).
 */
package t;

/** Kotlin's ByteArray.joinToString(separator, transform = ...); mask names the defaulted arguments. */
public final class ByteJoiner {
    private ByteJoiner() {
    }

    public static String joinToString(byte[] bytes, CharSequence separator, FunctionAdapter transform, int mask) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                joined.append(separator);
            }
            joined.append(transform.invoke(bytes[i]));
        }
        return joined.toString();
    }
}
