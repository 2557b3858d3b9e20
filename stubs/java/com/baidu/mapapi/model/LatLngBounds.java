// Stand-in for the Baidu map SDK's LatLngBounds: a north-east and a south-west corner.
package com.baidu.mapapi.model;

public class LatLngBounds {
	// Both are null for bounds built from no points.
	public final LatLng northeast;
	public final LatLng southwest;

	public LatLngBounds(LatLng northeast, LatLng southwest) {
		this.northeast = northeast;
		this.southwest = southwest;
	}

	public static class Builder {
		private double north = -Double.MAX_VALUE, south = Double.MAX_VALUE;
		private double east = -Double.MAX_VALUE, west = Double.MAX_VALUE;
		private boolean empty = true;

		public Builder include(LatLng p) {
			north = Math.max(north, p.latitude);
			south = Math.min(south, p.latitude);
			east = Math.max(east, p.longitude);
			west = Math.min(west, p.longitude);
			empty = false;
			return this;
		}

		// With no points the corners are null; the map treats such bounds as "no change".
		public LatLngBounds build() {
			if (empty)
				return new LatLngBounds(null, null);
			return new LatLngBounds(new LatLng(north, east), new LatLng(south, west));
		}
	}
}
