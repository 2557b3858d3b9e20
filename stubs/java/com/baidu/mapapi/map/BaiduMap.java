// Stand-in for the Baidu map SDK's BaiduMap: map status, type, my-location data, overlays and listeners of a MapView.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

// Status changes apply at once; the change callbacks are posted to the main thread, never re-entrant.
public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	private static final float MIN_ZOOM = 3;
	private static final float MAX_ZOOM = 21;
	// Bounds are never fitted closer than this, so a single point is not shown at the largest zoom.
	private static final float MAX_FIT_ZOOM = 17;

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChangeStart(MapStatus status, int reason);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	private final MapView view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LatLng target = new LatLng(39.915, 116.404);
	private float zoom = 12;
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private MyLocationData myLocationData;
	final List<Overlay> overlays = new ArrayList<Overlay>();
	private OnMapStatusChangeListener statusListener;
	private OnMapLoadedCallback loadedCallback;
	private boolean loaded;
	private boolean changePosted;

	// Delivers one start/change/finish round with the status current when it runs.
	private final Runnable statusChanged = new Runnable() {
		@Override
		public void run() {
			changePosted = false;
			OnMapStatusChangeListener l = statusListener;
			if (l == null)
				return;
			MapStatus s = getMapStatus();
			l.onMapStatusChangeStart(s);
			l.onMapStatusChange(s);
			l.onMapStatusChangeFinish(s);
		}
	};

	BaiduMap(MapView view) {
		this.view = view;
	}

	public MapStatus getMapStatus() {
		double degPerPx = degreesPerPixel(zoom);
		double halfLng = view.mapWidth() / 2.0 * degPerPx;
		double halfLat = view.mapHeight() / 2.0 * degPerPx * cosLat(target.latitude);
		double[] lat = around(target.latitude, halfLat);
		double[] lng = around(target.longitude, halfLng);
		LatLngBounds bound = new LatLngBounds(new LatLng(lat[1], lng[1]), new LatLng(lat[0], lng[0]));
		return new MapStatus(target, zoom, 0, 0, bound);
	}

	// Applies the update now; listeners hear of it later on the main thread, and only if target or zoom changed.
	public void setMapStatus(MapStatusUpdate update) {
		if (update == null)
			return;
		LatLng t = target;
		float z = zoom;
		if (update.status != null) {
			if (update.status.target != null)
				t = update.status.target;
			if (!Float.isNaN(update.status.zoom))
				z = update.status.zoom;
		} else if (update.bounds != null) {
			LatLng ne = update.bounds.northeast, sw = update.bounds.southwest;
			if (ne == null || sw == null)
				return;
			t = new LatLng((ne.latitude + sw.latitude) / 2, (ne.longitude + sw.longitude) / 2);
			z = fitZoom(ne, sw, t.latitude);
		} else if (!Float.isNaN(update.zoom)) {
			z = update.zoom;
		}
		z = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
		if (t.latitude == target.latitude && t.longitude == target.longitude && z == zoom)
			return;
		target = t;
		zoom = z;
		view.requestLayout();
		view.invalidate();
		if (!changePosted) {
			changePosted = true;
			handler.post(statusChanged);
		}
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	public void setMapType(int type) {
		mapType = type;
		view.updateBackground();
	}

	int getMapType() {
		return mapType;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		view.invalidate();
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
		view.invalidate();
	}

	// The location shown, or null when the layer is off or has no data.
	MyLocationData shownLocation() {
		return myLocationEnabled ? myLocationData : null;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay o = new Overlay(this, options);
		overlays.add(o);
		view.invalidate();
		return o;
	}

	void removeOverlay(Overlay o) {
		overlays.remove(o);
		view.invalidate();
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusListener = listener;
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		loadedCallback = callback;
	}

	// Called by the MapView once it has a size: posts the loaded callback, once.
	void onLaidOut() {
		if (loaded)
			return;
		loaded = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (loadedCallback != null)
					loadedCallback.onMapLoaded();
			}
		});
	}

	void destroy() {
		handler.removeCallbacksAndMessages(null);
		statusListener = null;
		loadedCallback = null;
	}

	// Screen offset in pixels of p from the centre of the view (x right, y down).
	double[] offsetOf(LatLng p) {
		double degPerPx = degreesPerPixel(zoom);
		double x = (p.longitude - target.longitude) / degPerPx;
		double y = -(p.latitude - target.latitude) / (degPerPx * cosLat(target.latitude));
		return new double[] { x, y };
	}

	// Web-Mercator-like scale: the world is 256 * 2^zoom pixels wide.
	private static double degreesPerPixel(float zoom) {
		return 360 / (256 * Math.pow(2, zoom));
	}

	private static double cosLat(double latitude) {
		return Math.cos(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
	}

	// The largest zoom (up to MAX_FIT_ZOOM) at which the box fits into 80% of the view.
	private float fitZoom(LatLng ne, LatLng sw, double centreLat) {
		double w = view.mapWidth() * 0.8, h = view.mapHeight() * 0.8;
		double need = Math.max((ne.longitude - sw.longitude) / w,
				(ne.latitude - sw.latitude) / (h * cosLat(centreLat)));
		if (need <= 0)
			return MAX_FIT_ZOOM;
		return (float) Math.min(MAX_FIT_ZOOM, Math.log(360 / (256 * need)) / Math.log(2));
	}

	// {low, high} about c, half-width d, chosen so that (low + high) / 2 == c exactly whenever d <= |c|
	// (the app treats the midpoint of the bounds as the centre and compares it with ==).
	private static double[] around(double c, double d) {
		if (c >= 0) {
			double high = c + d;
			return new double[] { 2 * c - high, high };
		}
		double low = c - d;
		return new double[] { low, 2 * c - low };
	}
}
