/*
 * Half-cosine ease: input 0.5 gives (1 - cos(π/2))/2 = 0.5, with zero slope at 0 and at 1.
 */
package com.synera.api.type;

import android.view.animation.Interpolator;

/**
 * Eases a pan from 0 to 1: slow start, fast middle, slow end.
 */
public class CustomInterpolatorPan implements Interpolator {

	@Override
	public float getInterpolation(float input) {
		return (float) (1 - Math.cos(input * Math.PI)) / 2;
	}

}
