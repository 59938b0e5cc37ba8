/*
 * Gives a marker's bounding box as four corner locations.
 */
package com.synera.api;

import com.synera.api.type.MapLocation;

public interface IMarker {

	/**
	 * The four corners of the marker's box; [0] and [2] are opposite corners.
	 */
	MapLocation[] getBound();

}
