/*
 * Maps animation progress t onto the smoothstep curve 3t² − 2t³.
 */
package com.talvovex.bxactions;

import android.view.animation.Interpolator;

class SmoothInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float t) {
        return t * t * (3.0f - 2.0f * t);
    }
}
