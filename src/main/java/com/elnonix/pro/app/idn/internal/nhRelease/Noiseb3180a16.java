/*
 * Decodes one constant at class load, then mixes ints against its hash and builds timestamped
 * text.
 */
package com.elnonix.pro.app.idn.internal.nhRelease;

import decoder.StringDecoder2;

public class Noiseb3180a16 {
    public static final String NOISE = StringDecoder2.decode(new byte[]{},
            new byte[]{});

    public int mix2(int a, int b) {
        return a ^ b ^ NOISE.hashCode();
    }

    public String ping2(int v) {
        // Repeated calls with the same v give different strings because System.nanoTime is
        // appended at the end.
        return StringDecoder2.decode(new byte[]{},
                new byte[]{}) + v + StringDecoder2.decode(new byte[]{},
                new byte[]{}) + System.nanoTime();
    }
}
