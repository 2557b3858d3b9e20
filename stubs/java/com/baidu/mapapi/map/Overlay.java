// Stand-in for the Baidu map SDK's Overlay: a drawing added to a BaiduMap, removable again.
package com.baidu.mapapi.map;

public class Overlay {
	private final BaiduMap map;
	final OverlayOptions options;

	Overlay(BaiduMap map, OverlayOptions options) {
		this.map = map;
		this.options = options;
	}

	public void remove() {
		map.removeOverlay(this);
	}
}
