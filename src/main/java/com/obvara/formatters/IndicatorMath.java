/*
 * Stateless float helpers for indicator animation: a frame-rate floor, a smoothstep-eased
 * rise-and-fall pulse, and a wrapped phase percentage.
 */
package com.obvara.formatters;

import t.Interpolator;

public final class IndicatorMath {
    public static final IndicatorMath INSTANCE;
    public static final int MIN_FRAME_RATE = 60;

    private final float lerp(float from, float to, float fraction) {
        return Interpolator.interpolate(to, from, fraction, from);
    }

    // Smoothstep of f clamped to [0, 1].
    private final float smooth(float f) {
        float clamped = Math.min(1.0f, Math.max(0.0f, f));
        // Example: smooth(0.25) gives 0.0625 × 2.5 = 0.15625.
        return clamped * clamped * (3.0f - (clamped * 2.0f));
    }

    private IndicatorMath() {
    }

    static {
        INSTANCE = new IndicatorMath();
    }

    public final int normalizeFrameRate(int frameRate) {
        // A rate of 30 becomes 60, while 120 stays 120.
        return Math.max(MIN_FRAME_RATE, frameRate);
    }

    public final float pulse(float f, float start, float peak, float end, float low, float high) {
        // The 0.001 floor stops division by zero when two phases touch; with start 0 and peak 1, f
        // = 0.5 eases to 0.5 before rising toward high.
        return f < start ? low :
                f < peak ? lerp(low, high, smooth((f - start) / Math.max(peak - start, 0.001f))) :
                        f < end ? lerp(high, low, smooth((f - peak) / Math.max(end - peak, 0.001f))) :
                                low;
    }

    // Position of (time - delay) within one period, as a percentage.
    public final float staggeredPercent(long time, long delay, long duration) {
        // Adding duration before the second modulo wraps negatives: time 250, delay 300 and
        // duration 1000 give 950, so 95.0. A duration of 0 throws ArithmeticException.
        return 100f * (((time - delay) % duration + duration) % duration) / duration;
    }
}
