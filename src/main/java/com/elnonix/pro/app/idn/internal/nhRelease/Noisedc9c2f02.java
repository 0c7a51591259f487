/*
 * Decodes one constant at class load, then XOR-mixes ints with its hash and builds timestamped
 * text.
 */
package com.elnonix.pro.app.idn.internal.nhRelease;

import decoder.StringDecoder2;

public class Noisedc9c2f02 {
    public static final String NOISE = StringDecoder2.decode(new byte[]{},
            new byte[]{});

    public int mix0(int a, int b) {
        return a ^ b ^ NOISE.hashCode();
    }

    public String ping0(int v) {
        // Both decode calls run on every invocation, unlike NOISE, which is decoded only once when
        // the class initializes.
        return StringDecoder2.decode(new byte[]{},
                new byte[]{}) + v + StringDecoder2.decode(new byte[]{},
                new byte[]{}) + System.nanoTime();
    }
}
