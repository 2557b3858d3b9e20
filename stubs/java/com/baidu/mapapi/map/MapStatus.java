// Stand-in for the Baidu map SDK's MapStatus: the camera (target, zoom, overlook, rotate) and the visible bounds.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatus {
	// Unset in a status made by the Builder: target null, zoom NaN (applying keeps the map's own).
	public final LatLng target;
	public final float zoom;
	public final float overlook;
	public final float rotate;
	// Visible area, centred on target; null in a status made by the Builder.
	public final LatLngBounds bound;

	MapStatus(LatLng target, float zoom, float overlook, float rotate, LatLngBounds bound) {
		this.target = target;
		this.zoom = zoom;
		this.overlook = overlook;
		this.rotate = rotate;
		this.bound = bound;
	}

	public static class Builder {
		private LatLng target;
		private float zoom = Float.NaN;

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		public MapStatus build() {
			return new MapStatus(target, zoom, 0, 0, null);
		}
	}
}
