/*
 * Ease-out curve (input-1)^5 + 1, the same shape as Constants.sInterpolator: 0 maps to 0 and 1
 * maps to 1.
 */
package com.dravonex.deerreader.utils;

import android.view.animation.Interpolator;

public class ClampInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        return (float) (Math.pow(input - 1.0f, 5) + 1.0);
    }
}
