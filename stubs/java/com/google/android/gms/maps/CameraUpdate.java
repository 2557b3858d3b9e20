// Stand-in for the Google Maps SDK's CameraUpdate: a camera move made by CameraUpdateFactory, applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	/** A null target keeps the current one; a NaN zoom keeps the current zoom. */
	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	/** The camera after this update, on a map of width x height pixels. */
	CameraPosition apply(CameraPosition current, int width, int height, float density) {
		if (bounds != null) {
			return fit(current, width, height, density);
		}
		LatLng t = target != null ? target : current.target;
		float z = Float.isNaN(zoom) ? current.zoom : GoogleMap.clampZoom(zoom);
		return new CameraPosition(t, z);
	}

	/** Centres the bounds and takes the largest zoom at which they fit inside the padding. */
	private CameraPosition fit(CameraPosition current, int width, int height, float density) {
		if (bounds.southwest == null || bounds.northeast == null) {
			return current;
		}
		// Unlike this stub, the real SDK throws IllegalStateException for a bounds update made
		// while the map still has no size.
		if (width <= 0 || height <= 0) {
			// Not laid out yet: fit into a default square.
			width = height = Math.round(512 * density);
		}
		double x1 = GoogleMap.mercatorX(bounds.southwest.longitude);
		double x2 = GoogleMap.mercatorX(bounds.northeast.longitude);
		double y1 = GoogleMap.mercatorY(bounds.northeast.latitude);
		double y2 = GoogleMap.mercatorY(bounds.southwest.latitude);
		double availW = Math.max(1, width - 2 * padding);
		double availH = Math.max(1, height - 2 * padding);
		double tile = GoogleMap.TILE_SIZE * density;
		double z = GoogleMap.MAX_ZOOM;
		if (x2 - x1 > 0) {
			z = Math.min(z, Math.log(availW / ((x2 - x1) * tile)) / Math.log(2));
		}
		if (y2 - y1 > 0) {
			z = Math.min(z, Math.log(availH / ((y2 - y1) * tile)) / Math.log(2));
		}
		LatLng centre = GoogleMap.fromMercator((x1 + x2) / 2, (y1 + y2) / 2);
		return new CameraPosition(centre, GoogleMap.clampZoom((float) z));
	}
}
