/*
 * Turns a byte array into a UTF-8 string; the key argument is accepted but never read.
 */
package support;

import java.nio.charset.StandardCharsets;

/** Stand-in for the hidden-string decoder: gives the data bytes as text and ignores the key. */
public final class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(byte[] data, byte[] key) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
