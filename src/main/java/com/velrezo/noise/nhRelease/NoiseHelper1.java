/*
 * Exposes a helper-built string constant with two utilities: an int mixer and a timestamped,
 * seed-tagged string builder.
 */
package com.velrezo.noise.nhRelease;

import mb23b2e645061.mbc4e55c2992e_2;

public class NoiseHelper1 {
    public static final String NOISE = mbc4e55c2992e_2.ibe78f30d8140(new byte[]{},
            new byte[]{});

    /**
     * XOR makes this self-inverse: mix1(mix1(a, b), b) returns a.
     */
    public int mix1(int left, int right) {
        return left ^ right ^ NOISE.hashCode();
    }

    /**
     * Output differs on every call because nanoTime is appended.
     */
    public String ping1(int seed) {
        return mbc4e55c2992e_2.ibe78f30d8140(new byte[]{},
                new byte[]{}) + seed + mbc4e55c2992e_2.ibe78f30d8140(new byte[]{},
                new byte[]{}) + System.nanoTime();
    }
}
