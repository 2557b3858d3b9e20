// Stand-in for the Baidu map SDK's PolylineOptions: a line through points, with colour and width in pixels.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions extends OverlayOptions {
	final List<LatLng> points = new ArrayList<LatLng>();
	int color = 0xFF000000;
	int width = 5;

	public PolylineOptions points(List<LatLng> points) {
		this.points.clear();
		this.points.addAll(points);
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions width(int width) {
		this.width = width;
		return this;
	}
}
