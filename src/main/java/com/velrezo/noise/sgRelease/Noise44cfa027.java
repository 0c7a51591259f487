/*
 * Mixes ints by XOR with the hash of a static string, and builds strings that embed a seed and the
 * nanosecond clock.
 */
package com.velrezo.noise.sgRelease;

import m926f0bbd5c55.m827bb1ca8c17_2;

public class Noise44cfa027 {
    public static final String NOISE = m827bb1ca8c17_2.i959a00d5b5e9(new byte[]{}, new byte[]{});

    public int mix0(int value, int salt) {
        return value ^ salt ^ NOISE.hashCode();
    }

    public String ping0(int seed) {
        // Because of System.nanoTime(), two calls with the same seed can return different strings.
        return m827bb1ca8c17_2.i959a00d5b5e9(new byte[]{}, new byte[]{}) + seed
                + m827bb1ca8c17_2.i959a00d5b5e9(new byte[]{}, new byte[]{}) + System.nanoTime();
    }
}
