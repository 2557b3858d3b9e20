// Stand-in for the Google Maps SDK's Polyline: a line on a GoogleMap that can be hidden or removed.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Polyline {
	private final GoogleMap map;
	private final PolylineOptions state;

	/** Made by GoogleMap.addPolyline; state is the map's own copy of the options. */
	public Polyline(GoogleMap map, PolylineOptions state) {
		this.map = map;
		this.state = state;
	}

	public void remove() {
		map.removePolyline(this);
	}

	public void setVisible(boolean visible) {
		state.visible(visible);
		map.redraw();
	}
}
