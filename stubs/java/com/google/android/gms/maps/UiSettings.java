// Stand-in for the Google Maps SDK's UiSettings: which gestures and buttons the map offers.
package com.google.android.gms.maps;

public final class UiSettings {
	boolean scrollGesturesEnabled = true;
	boolean myLocationButtonEnabled = true;

	UiSettings() {
	}

	/** When off, dragging does not move the map. */
	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGesturesEnabled = enabled;
	}

	/** Kept only: this stand-in draws no my-location button. */
	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
