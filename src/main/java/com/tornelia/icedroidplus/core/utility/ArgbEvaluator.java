/*
 * Interpolates each 8-bit channel of two packed ARGB ints on its own. Both arguments must be
 * Integers, or the casts throw.
 */
package com.tornelia.icedroidplus.core.utility;

import android.animation.TypeEvaluator;

/**
 * Blends two ARGB colours, each channel on its own, for colour animations.
 */
public class ArgbEvaluator implements TypeEvaluator<Object> {

    private static final ArgbEvaluator INSTANCE = new ArgbEvaluator();

    public static ArgbEvaluator getInstance() {
        return INSTANCE;
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        int start = (Integer) startValue;
        int end = (Integer) endValue;
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int from = (start >>> shift) & 0xff;
            int to = (end >>> shift) & 0xff;
            // For example, 0xFF000000 to 0xFFFFFFFF at 0.5: alpha stays 255, and each colour
            // channel gives 0 + (int)(0.5 * 255) = 127, so the result is 0xFF7F7F7F.
            result |= (from + (int) (fraction * (to - from))) << shift;
        }
        return result;
    }
}
