package com.monitor.nestedscrollview;

import java.nio.charset.StandardCharsets;

/** Hidden-string decoder: decodes nothing (the data bytes as UTF-8 text, the key ignored). */
public final class StringFog {
    private StringFog() {
    }

    public static String decrypt(byte[] data, byte[] key) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
