// Stand-in for the Google Maps SDK's Marker: a marker on a GoogleMap, changed in place; the map redraws it.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
	private final GoogleMap map;
	private final MarkerOptions state;

	/** Made by GoogleMap.addMarker; state is the map's own copy of the options. */
	public Marker(GoogleMap map, MarkerOptions state) {
		this.map = map;
		this.state = state;
	}

	public void setPosition(LatLng position) {
		state.position(position);
		map.redraw();
	}

	public void setIcon(BitmapDescriptor icon) {
		state.icon(icon);
		map.redraw();
	}

	public void setTitle(String title) {
		state.title(title);
	}

	public String getTitle() {
		return state.getTitle();
	}

	/** Hiding a marker also closes its info window. */
	public void setVisible(boolean visible) {
		state.visible(visible);
		if (!visible) {
			map.hideInfoWindow(this);
		}
		map.redraw();
	}

	/** Shows this marker's info window (from the map's InfoWindowAdapter), closing any other one. */
	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		map.hideInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return map.isInfoWindowShown(this);
	}
}
