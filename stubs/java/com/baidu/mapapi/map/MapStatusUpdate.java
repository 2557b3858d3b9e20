// Stand-in for the Baidu map SDK's MapStatusUpdate: one change to apply to the map's status.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {
	// Exactly one of these is set.
	final MapStatus status;
	final float zoom;
	final LatLngBounds bounds;

	MapStatusUpdate(MapStatus status, float zoom, LatLngBounds bounds) {
		this.status = status;
		this.zoom = zoom;
		this.bounds = bounds;
	}
}
