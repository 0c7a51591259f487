/*
 * Combines two ints with the hash of a decoded constant, and builds ping strings that end with the
 * current nanosecond clock reading.
 */
package com.elnonix.pro.app.idn.internal.wcRelease;

import m75a802cfe8c0.v3b0bc66e0c4f_2;

/**
 * Mixes integers with a decoded constant and builds time-stamped ping strings.
 */
public class NoiseSource0 {
    public static final String NOISE = v3b0bc66e0c4f_2.i3b3eaa27a29b(new byte[]{}, new byte[]{});

    /**
     * XOR commutes, so argument order does not matter; for example, mix0(5, 3) and mix0(3, 5) both
     * give 6 ^ NOISE.hashCode().
     */
    public int mix0(int first, int second) {
        return (first ^ second) ^ NOISE.hashCode();
    }

    public String ping0(int code) {
        return (v3b0bc66e0c4f_2.i3b3eaa27a29b(new byte[]{}, new byte[]{})) + code + (v3b0bc66e0c4f_2.i3b3eaa27a29b(new byte[]{}, new byte[]{})) + System.nanoTime();
    }
}
