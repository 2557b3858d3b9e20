// Stand-in for the Baidu map SDK's MapView: a FrameLayout that keeps a BaiduMap and places children at their LatLng.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

// It draws a plain map-coloured area with the polylines and the my-location dot; children added with
// MapViewLayoutParams are laid out at their position for the current map status.
public class MapView extends FrameLayout {
	private final BaiduMap map;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new BaiduMap(this);
		setWillNotDraw(false);
		updateBackground();
	}

	public BaiduMap getMap() {
		return map;
	}

	// The stand-in draws no scale bar or zoom buttons.
	public void showScaleControl(boolean show) {
	}

	public void showZoomControls(boolean show) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.destroy();
	}

	void updateBackground() {
		setBackgroundColor(map.getMapType() == BaiduMap.MAP_TYPE_SATELLITE ? 0xFF55664A : 0xFFE6EEDC);
	}

	// Size used for the map status; before layout, the screen's.
	int mapWidth() {
		return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
	}

	int mapHeight() {
		return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
	}

	// Pixel position in the view of a LatLng p, from off = map.offsetOf(p).
	private int pixelX(double[] off) {
		return (int) Math.round(mapWidth() / 2.0 + off[0]);
	}

	private int pixelY(double[] off) {
		return (int) Math.round(mapHeight() / 2.0 + off[1]);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof MapViewLayoutParams || super.checkLayoutParams(p);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(w, h);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			if (lp instanceof MapViewLayoutParams) {
				child.measure(childSpec(lp.width, w), childSpec(lp.height, h));
			} else {
				child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			}
		}
	}

	private static int childSpec(int size, int parentSize) {
		if (size >= 0)
			return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
		if (size == ViewGroup.LayoutParams.MATCH_PARENT)
			return MeasureSpec.makeMeasureSpec(parentSize, MeasureSpec.EXACTLY);
		return MeasureSpec.makeMeasureSpec(parentSize, MeasureSpec.AT_MOST);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			int cw = child.getMeasuredWidth(), ch = child.getMeasuredHeight();
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			if (lp instanceof MapViewLayoutParams && ((MapViewLayoutParams) lp).position != null) {
				MapViewLayoutParams mlp = (MapViewLayoutParams) lp;
				double[] off = map.offsetOf(mlp.position);
				int x = mlp.left(pixelX(off), cw);
				int y = mlp.top(pixelY(off), ch);
				child.layout(x, y, x + cw, y + ch);
			} else {
				child.layout(0, 0, cw, ch);
			}
		}
		if (right > left && bottom > top)
			map.onLaidOut();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float density = getResources().getDisplayMetrics().density;
		paint.setStyle(Paint.Style.STROKE);
		for (Overlay o : map.overlays) {
			if (!(o.options instanceof PolylineOptions))
				continue;
			PolylineOptions line = (PolylineOptions) o.options;
			Path path = new Path();
			for (int i = 0; i < line.points.size(); i++) {
				LatLng p = line.points.get(i);
				double[] off = map.offsetOf(p);
				if (i == 0)
					path.moveTo(pixelX(off), pixelY(off));
				else
					path.lineTo(pixelX(off), pixelY(off));
			}
			paint.setColor(line.color);
			paint.setStrokeWidth(line.width);
			canvas.drawPath(path, paint);
		}
		MyLocationData me = map.shownLocation();
		if (me != null) {
			LatLng p = new LatLng(me.latitude, me.longitude);
			double[] off = map.offsetOf(p);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xFFFFFFFF);
			// Only a fixed-size dot is drawn here, and the accuracy and direction of
			// MyLocationData go unused, while the SDK's location layer also shows an accuracy
			// circle and a heading.
			canvas.drawCircle(pixelX(off), pixelY(off), 8 * density, paint);
			paint.setColor(0xFF2A7FFF);
			canvas.drawCircle(pixelX(off), pixelY(off), 6 * density, paint);
		}
	}
}
