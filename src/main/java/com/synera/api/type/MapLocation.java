/*
 * A mutable pair of degrees, longitude first both in the constructor and in the JSON toString
 * writes.
 */
package com.synera.api.type;

public class MapLocation {

	public double lon;

	public double lat;

	public MapLocation(double lon, double lat) {
		this.lon = lon;
		this.lat = lat;
	}

	/**
	 * The JSON object {"lon":…,"lat":…} that MapGLSurfaceView's restore reads back.
	 */
	@Override
	public String toString() {
		return "{\"lon\":" + lon + ",\"lat\":" + lat + "}";
	}

}
