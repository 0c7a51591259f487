/*
 * Caches one vb861074db9f8_2 result at class load for XOR mixing, while ping1 builds a string
 * ending in a timestamp.
 */
package com.elnonix.pro.app.idn.internal.gmRelease;

import m7f9ff56d2a3b.vb861074db9f8_2;

public class Noise898b117d {

    public static final String NOISE = vb861074db9f8_2.i6fba5cabb287(new byte[]{}, new byte[]{});

    /**
     * Calling this twice with the same b returns a, because both XOR terms cancel.
     */
    public int mix1(int a, int b) {
        return a ^ b ^ NOISE.hashCode();
    }

    public String ping1(int salt) {
        return vb861074db9f8_2.i6fba5cabb287(new byte[]{}, new byte[]{}) + salt + vb861074db9f8_2.i6fba5cabb287(new byte[]{}, new byte[]{}) + System.nanoTime();
    }
}
