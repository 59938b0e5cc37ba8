/*
 * Squares the time left: input 0 gives 1, 0.5 gives 0.25 and 1 gives 0.
 */
package com.synera.api.type;

import android.view.animation.Interpolator;

/**
 * The share of a fling's velocity applied in a frame: 1 at the start, falling to 0 at the end.
 */
public class CustomInterpolatorFling implements Interpolator {

	@Override
	public float getInterpolation(float input) {
		return (1 - input) * (1 - input);
	}

}
