package com.fw.gps.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** The geofence circle over the map: an outline of radius pixels centred in the view. */
public class RingView extends View {
	/** Radius in pixels. */
	public double radius;
	/**
	 * The 3 px stroke is drawn 1.5 px inside radius, so its outer edge lands on radius; radius 100
	 * puts the stroke's centre line at 98.5.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RingView(Context context) {
		super(context);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		paint.setColor(Color.rgb(255, 64, 64));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// radius is a plain field, so a new value shows only after invalidate().
		super.onDraw(canvas);
		// the stroke lies just inside the radius, so a view of 2 * radius shows all of it
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f,
				Math.max(0, (float) radius - paint.getStrokeWidth() / 2), paint);
	}
}
