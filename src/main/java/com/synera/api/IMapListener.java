/*
 * Callbacks that the map sends its app about view changes, gestures, location fixes and cache
 * work. Long-press details arrive as a Bundle keyed by Map's constants, as MapExampleActivity
 * reads them.
 */
package com.synera.api;

import android.location.Location;
import android.os.Bundle;

import com.synera.api.type.MapLocation;

public interface IMapListener {

	void onRenderModeChanged(int renderMode);

	void onMapStatusUpdated(MapLocation location, int zoomLevel, float scale);

	void preZoom(int zoomLevel);

	void postZoom(int zoomLevel);

	void onScale(float scale);

	void onClick(MapLocation location, short type);

	void onLongClick(Bundle data);

	void onDoubleClick(MapLocation location, short type);

	void onGetCurrentLocation(MapLocation location, Location rawLocation);

	void onFinishClearCache(long duration);

	void onFihishCheckCacheSize(long size);

	void onMessage(String message);

}
