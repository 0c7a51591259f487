/*
 * Mixes ints by XOR with the hash of a static string, and builds strings that embed a seed and the
 * nanosecond clock.
 */
package com.velrezo.noise.sgRelease;

import m926f0bbd5c55.m827bb1ca8c17_2;

public class Noise5ab6cc6e {
    public static final String NOISE = m827bb1ca8c17_2.i959a00d5b5e9(new byte[]{}, new byte[]{});

    public int mix4(int value, int salt) {
        return value ^ salt ^ NOISE.hashCode();
    }

    public String ping4(int seed) {
        // Because of System.nanoTime(), two calls with the same seed can return different strings.
        return m827bb1ca8c17_2.i959a00d5b5e9(new byte[]{}, new byte[]{}) + seed
                + m827bb1ca8c17_2.i959a00d5b5e9(new byte[]{}, new byte[]{}) + System.nanoTime();
    }
}
