// Stand-in for the Google Maps SDK's BitmapDescriptor: a marker image, kept as a bitmap or as a resource id.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {
	private Bitmap bitmap;
	private final int resId;

	BitmapDescriptor(Bitmap bitmap, int resId) {
		this.bitmap = bitmap;
		this.resId = resId;
	}

	/** Used by the map when drawing: decodes a resource image on first use (null if it is no bitmap). */
	public Bitmap getBitmap(Resources res) {
		if (bitmap == null && resId != 0 && res != null) {
			bitmap = BitmapFactory.decodeResource(res, resId);
		}
		return bitmap;
	}
}
