// Part of the Google Maps stand-in: the view a GoogleMap draws into (background, lines, markers, my position, info window).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Paints a GoogleMap's state: a background chosen by map type, each visible line of two or more
 * points, each visible marker (its icon, or a red dot when it has none) and, when enabled and
 * known, the my-location dot, all placed through map.toScreen. Layout sets the info window at its
 * marker's info-window anchor. A touch that moves past the touch slop pans the map; otherwise its
 * release goes to map.onTap.
 */
final class MapSurface extends FrameLayout {
	private final GoogleMap map;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private final PointF point = new PointF();
	private final int touchSlop;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	MapSurface(Context context, GoogleMap map) {
		super(context);
		this.map = map;
		setWillNotDraw(false);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(map.mapType == GoogleMap.MAP_TYPE_SATELLITE ? 0xff44553c : 0xfff2efe9);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		for (PolylineOptions line : map.polylines.values()) {
			if (!line.isVisible() || line.getPoints().size() < 2) {
				continue;
			}
			path.reset();
			boolean first = true;
			for (LatLng p : line.getPoints()) {
				map.toScreen(p, point);
				if (first) {
					path.moveTo(point.x, point.y);
					first = false;
				} else {
					path.lineTo(point.x, point.y);
				}
			}
			paint.setColor(line.getColor());
			paint.setStrokeWidth(line.getWidth());
			canvas.drawPath(path, paint);
		}
		paint.setStyle(Paint.Style.FILL);
		for (MarkerOptions m : map.markers.values()) {
			if (!m.isVisible() || m.getPosition() == null) {
				continue;
			}
			map.toScreen(m.getPosition(), point);
			Bitmap icon = map.iconOf(m);
			if (icon != null) {
				canvas.drawBitmap(icon, point.x - m.getAnchorU() * icon.getWidth(),
						point.y - m.getAnchorV() * icon.getHeight(), null);
			} else {
				// default marker: a red dot whose box is iconWidth x iconHeight
				float w = map.iconWidth(m);
				float h = map.iconHeight(m);
				paint.setColor(0xffdd3322);
				canvas.drawCircle(point.x + (0.5f - m.getAnchorU()) * w, point.y + (0.5f - m.getAnchorV()) * h,
						w / 2, paint);
			}
		}
		if (map.myLocationEnabled && map.myLocation != null) {
			map.toScreen(new LatLng(map.myLocation.getLatitude(), map.myLocation.getLongitude()), point);
			float r = 7 * map.density();
			paint.setColor(0xffffffff);
			canvas.drawCircle(point.x, point.y, r + 2 * map.density(), paint);
			paint.setColor(0xff2a7de1);
			canvas.drawCircle(point.x, point.y, r, paint);
		}
	}

	/** Places the info window with its bottom centre on the marker's info-window anchor. */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		View info = map.infoView;
		if (info == null || info.getParent() != this) {
			return;
		}
		MarkerOptions m = map.markers.get(map.infoMarker);
		if (m == null || m.getPosition() == null) {
			return;
		}
		map.toScreen(m.getPosition(), point);
		float w = map.iconWidth(m);
		float h = map.iconHeight(m);
		float x = point.x + (m.getInfoWindowAnchorU() - m.getAnchorU()) * w;
		float y = point.y + (m.getInfoWindowAnchorV() - m.getAnchorV()) * h;
		int iw = info.getMeasuredWidth();
		int ih = info.getMeasuredHeight();
		int l = Math.round(x - iw / 2f);
		int t = Math.round(y - ih);
		info.layout(l, t, l + iw, t + ih);
	}

	/** Dragging pans (if scroll gestures are on); a tap goes to the map's marker hit test. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = event.getX();
				downY = lastY = event.getY();
				dragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
					dragging = true;
				}
				if (dragging) {
					map.panBy(event.getX() - lastX, event.getY() - lastY);
					lastX = event.getX();
					lastY = event.getY();
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (!dragging) {
					map.onTap(event.getX(), event.getY());
				}
				return true;
			default:
				return true;
		}
	}
}
