/*
 * Encodes text as UTF-8 bytes; unpaired surrogates become '?'.
 */
package t;

import java.nio.charset.StandardCharsets;

public final class Utf8 {
  private Utf8() {
  }

  public static byte[] encode(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }
}
