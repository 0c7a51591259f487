/*
 * XOR-combines ints with a fixed key and builds text from a seed and a nanosecond timestamp.
 */
package com.velrezo.noise.wcRelease;

import me223c2efaa18.md92d542a3771_2;

public class NoiseGenerator3 {
    public static final String NOISE = md92d542a3771_2.if12aba761192(new byte[]{}, new byte[]{});

    public int mix3(int left, int right) {
        // Equal inputs cancel out, so mix3(7, 7) returns NOISE.hashCode() unchanged.
        return left ^ right ^ NOISE.hashCode();
    }

    public String ping3(int seed) {
        return md92d542a3771_2.if12aba761192(new byte[]{}, new byte[]{}) + seed + md92d542a3771_2.if12aba761192(new byte[]{}, new byte[]{}) + System.nanoTime();
    }
}
