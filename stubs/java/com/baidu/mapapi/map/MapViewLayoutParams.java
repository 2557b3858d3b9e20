// Stand-in for the Baidu map SDK's MapViewLayoutParams: places a MapView child at a LatLng.
package com.baidu.mapapi.map;

import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;

public final class MapViewLayoutParams extends ViewGroup.LayoutParams {
	// align() values: which edge or centre of the child sits on the position.
	private static final int ALIGN_LEFT = 1;
	private static final int ALIGN_RIGHT = 2;
	private static final int ALIGN_TOP = 8;
	private static final int ALIGN_BOTTOM = 16;

	final LatLng position;
	private final int alignX;
	private final int alignY;
	private final int yOffset;

	public enum ELayoutMode {
		mapMode
	}

	private MapViewLayoutParams(Builder b) {
		super(b.width, WRAP_CONTENT);
		position = b.position;
		alignX = b.alignX;
		alignY = b.alignY;
		yOffset = b.yOffset;
	}

	// Left edge of a child of width w whose anchor is at pixel x.
	int left(int x, int w) {
		if (alignX == ALIGN_LEFT)
			return x;
		if (alignX == ALIGN_RIGHT)
			return x - w;
		return x - w / 2;
	}

	// Top edge of a child of height h whose anchor is at pixel y.
	int top(int y, int h) {
		y += yOffset;
		if (alignY == ALIGN_TOP)
			return y;
		if (alignY == ALIGN_BOTTOM)
			return y - h;
		return y - h / 2;
	}

	public static class Builder {
		private LatLng position;
		private int alignX = 4;
		private int alignY = ALIGN_BOTTOM;
		private int yOffset;
		private int width = WRAP_CONTENT;

		public Builder position(LatLng position) {
			this.position = position;
			return this;
		}

		// mapMode, the only mode, places the child by position.
		public Builder layoutMode(ELayoutMode layoutMode) {
			return this;
		}

		// x: 1 left, 2 right, 4 centre; y: 8 top, 16 bottom, 32 centre.
		public Builder align(int alignX, int alignY) {
			this.alignX = alignX;
			this.alignY = alignY;
			return this;
		}

		public Builder yOffset(int yOffset) {
			this.yOffset = yOffset;
			return this;
		}

		public Builder width(int width) {
			this.width = width;
			return this;
		}

		public MapViewLayoutParams build() {
			return new MapViewLayoutParams(this);
		}
	}
}
