/*
 * Mixes ints with a key from a string set at class load, and tags a seed with the current time.
 */
package com.velrezo.noise.wcRelease;

import me223c2efaa18.md92d542a3771_2;

public class NoiseGenerator4 {
    public static final String NOISE = md92d542a3771_2.if12aba761192(new byte[]{}, new byte[]{});

    public int mix4(int left, int right) {
        return left ^ right ^ NOISE.hashCode();
    }

    public String ping4(int seed) {
        // The seed is placed between the two call results, followed by System.nanoTime(), so the
        // text changes from call to call.
        return md92d542a3771_2.if12aba761192(new byte[]{}, new byte[]{}) + seed + md92d542a3771_2.if12aba761192(new byte[]{}, new byte[]{}) + System.nanoTime();
    }
}
