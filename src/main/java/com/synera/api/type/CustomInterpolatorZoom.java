/*
 * Inverted square: input 0.5 gives 0.75, so three quarters of the zoom is done halfway.
 */
package com.synera.api.type;

import android.view.animation.Interpolator;

/**
 * Eases a zoom from 0 to 1: fast start, slow end.
 */
public class CustomInterpolatorZoom implements Interpolator {

	@Override
	public float getInterpolation(float input) {
		return 1 - (1 - input) * (1 - input);
	}

}
