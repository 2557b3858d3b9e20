// Stand-in for the Google Maps SDK's GoogleMap: keeps camera, markers, lines and listeners, and draws them on its fragment's view.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.LinkedHashMap;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	static final float MIN_ZOOM = 2f;
	static final float MAX_ZOOM = 21f;
	/** Width of the whole world at zoom 0, in dp (Web Mercator). */
	static final double TILE_SIZE = 256;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		/** Return true to skip the default action (showing the info window). */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface InfoWindowAdapter {
		/** The whole window, or null to use getInfoContents inside a default frame. */
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	/** Draw order is insertion order; the value is the map's own copy of the options. */
	final LinkedHashMap<Marker, MarkerOptions> markers = new LinkedHashMap<Marker, MarkerOptions>();
	final LinkedHashMap<Polyline, PolylineOptions> polylines = new LinkedHashMap<Polyline, PolylineOptions>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	int mapType = MAP_TYPE_NORMAL;
	MapSurface surface;

	private InfoWindowAdapter infoWindowAdapter;
	private OnCameraChangeListener onCameraChangeListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnMyLocationChangeListener onMyLocationChangeListener;
	private boolean cameraChangePosted;

	Marker infoMarker;
	View infoView;

	boolean myLocationEnabled;
	Location myLocation;
	private LocationListener locationListener;

	GoogleMap() {
	}

	/** Called by SupportMapFragment once its view exists. */
	void attach(MapSurface surface) {
		this.surface = surface;
		if (infoView != null) {
			addInfoView();
		}
		if (myLocationEnabled) {
			startLocation();
		}
	}

	public void setMapType(int type) {
		mapType = type;
		redraw();
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		// Before the fragment's view exists, width and height are passed as 0, and CameraUpdate
		// then fits bounds into a default 512 dp square; the Maps SDK instead throws
		// IllegalStateException for a newLatLngBounds update applied before the map has been laid
		// out.
		int w = surface != null ? surface.getWidth() : 0;
		int h = surface != null ? surface.getHeight() : 0;
		setCamera(update.apply(camera, w, h, density()));
	}

	/** The camera-change listener is told later on the main looper, once for a burst of moves. */
	void setCamera(CameraPosition next) {
		if (next.target.latitude == camera.target.latitude && next.target.longitude == camera.target.longitude
				&& next.zoom == camera.zoom) {
			return;
		}
		camera = next;
		redraw();
		if (!cameraChangePosted) {
			cameraChangePosted = true;
			handler.post(new Runnable() {
				@Override
				public void run() {
					cameraChangePosted = false;
					if (onCameraChangeListener != null) {
						onCameraChangeListener.onCameraChange(camera);
					}
				}
			});
		}
	}

	public Marker addMarker(MarkerOptions options) {
		// A marker with no position is accepted here and is never hit by taps; the Maps SDK
		// requires MarkerOptions to have a position set.
		MarkerOptions state = new MarkerOptions().position(options.getPosition()).title(options.getTitle())
				.icon(options.getIcon()).anchor(options.getAnchorU(), options.getAnchorV())
				.infoWindowAnchor(options.getInfoWindowAnchorU(), options.getInfoWindowAnchorV())
				.visible(options.isVisible());
		Marker marker = new Marker(this, state);
		markers.put(marker, state);
		redraw();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		PolylineOptions state = new PolylineOptions().color(options.getColor()).width(options.getWidth())
				.visible(options.isVisible());
		for (LatLng p : options.getPoints()) {
			state.add(p);
		}
		Polyline polyline = new Polyline(this, state);
		polylines.put(polyline, state);
		redraw();
		return polyline;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		onMyLocationChangeListener = listener;
	}

	/** When on, the phone's position (Android's LocationManager) is drawn and reported to the listener. */
	public void setMyLocationEnabled(boolean enabled) {
		// Without location permission, the SecurityException is swallowed in startLocation and no
		// position appears; the Maps SDK throws SecurityException from setMyLocationEnabled in
		// that case.
		myLocationEnabled = enabled;
		if (enabled) {
			startLocation();
		} else {
			stopLocation();
		}
		redraw();
	}

	// ---- used by Marker, Polyline and MapSurface ----

	public void redraw() {
		if (surface != null) {
			surface.invalidate();
			if (infoView != null) {
				surface.requestLayout();
			}
		}
	}

	public void removePolyline(Polyline polyline) {
		polylines.remove(polyline);
		redraw();
	}

	/** Asks the adapter for the window each time, as the app re-renders the title on every call. */
	public void showInfoWindow(Marker marker) {
		MarkerOptions state = markers.get(marker);
		if (state == null || !state.isVisible()) {
			return;
		}
		View view = null;
		if (infoWindowAdapter != null) {
			view = infoWindowAdapter.getInfoWindow(marker);
			if (view == null) {
				View contents = infoWindowAdapter.getInfoContents(marker);
				if (contents != null && surface != null) {
					detach(contents);
					FrameLayout frame = new FrameLayout(surface.getContext());
					frame.setBackgroundColor(Color.WHITE);
					int pad = Math.round(8 * density());
					frame.setPadding(pad, pad, pad, pad);
					frame.addView(contents);
					view = frame;
				}
			}
		}
		if (view == null) {
			if (state.getTitle() == null || surface == null) {
				return;
			}
			TextView text = new TextView(surface.getContext());
			text.setBackgroundColor(Color.WHITE);
			text.setTextColor(Color.BLACK);
			int pad = Math.round(8 * density());
			text.setPadding(pad, pad, pad, pad);
			text.setText(state.getTitle());
			view = text;
		}
		if (infoView != null && infoView != view && surface != null) {
			surface.removeView(infoView);
		}
		infoMarker = marker;
		infoView = view;
		// The window is added as a live child view of the surface, so its later changes show; the
		// Maps SDK instead draws the adapter's view as a snapshot image.
		addInfoView();
	}

	public void hideInfoWindow(Marker marker) {
		if (infoMarker != marker) {
			return;
		}
		if (surface != null && infoView != null) {
			surface.removeView(infoView);
		}
		infoMarker = null;
		infoView = null;
	}

	public boolean isInfoWindowShown(Marker marker) {
		return infoMarker == marker;
	}

	private void addInfoView() {
		if (surface == null) {
			return;
		}
		if (infoView.getParent() != surface) {
			detach(infoView);
			surface.addView(infoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		surface.requestLayout();
		surface.invalidate();
	}

	private static void detach(View view) {
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	/** A tap on the view: the topmost visible marker under it is clicked, a tap elsewhere closes the info window. */
	void onTap(float x, float y) {
		Marker hit = null;
		PointF p = new PointF();
		for (Marker m : markers.keySet()) {
			MarkerOptions s = markers.get(m);
			if (!s.isVisible() || s.getPosition() == null) {
				continue;
			}
			toScreen(s.getPosition(), p);
			float w = iconWidth(s);
			float h = iconHeight(s);
			float left = p.x - s.getAnchorU() * w;
			float top = p.y - s.getAnchorV() * h;
			if (x >= left && x <= left + w && y >= top && y <= top + h) {
				hit = m;
			}
		}
		if (hit == null) {
			if (infoMarker != null) {
				hideInfoWindow(infoMarker);
			}
			return;
		}
		// The default action here only opens the info window; the Maps SDK's default also moves
		// the camera to the marker.
		if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(hit)) {
			showInfoWindow(hit);
		}
	}

	/** Moves the map with a drag of (dx, dy) pixels. */
	void panBy(float dx, float dy) {
		if (!uiSettings.scrollGesturesEnabled) {
			return;
		}
		double world = worldSize();
		double x = mercatorX(camera.target.longitude) - dx / world;
		double y = mercatorY(camera.target.latitude) - dy / world;
		x = x - Math.floor(x);
		y = Math.max(0, Math.min(1, y));
		setCamera(new CameraPosition(fromMercator(x, y), camera.zoom));
	}

	// ---- projection (Web Mercator, x and y in 0..1 of the world) ----

	float density() {
		return surface != null ? surface.getResources().getDisplayMetrics().density : 1f;
	}

	private double worldSize() {
		return TILE_SIZE * density() * Math.pow(2, camera.zoom);
	}

	/** The point's pixel position in the view. */
	void toScreen(LatLng point, PointF out) {
		double world = worldSize();
		int w = surface != null ? surface.getWidth() : 0;
		int h = surface != null ? surface.getHeight() : 0;
		double dx = mercatorX(point.longitude) - mercatorX(camera.target.longitude);
		if (dx > 0.5) {
			dx -= 1;
		} else if (dx < -0.5) {
			dx += 1;
		}
		double dy = mercatorY(point.latitude) - mercatorY(camera.target.latitude);
		out.set((float) (w / 2.0 + dx * world), (float) (h / 2.0 + dy * world));
	}

	Bitmap iconOf(MarkerOptions state) {
		BitmapDescriptor icon = state.getIcon();
		return icon != null && surface != null ? icon.getBitmap(surface.getResources()) : null;
	}

	float iconWidth(MarkerOptions state) {
		Bitmap b = iconOf(state);
		// A marker without an icon counts as a 20 dp square for drawing size and taps here,
		// whereas the Maps SDK uses its default pin image.
		return b != null ? b.getWidth() : 20 * density();
	}

	float iconHeight(MarkerOptions state) {
		Bitmap b = iconOf(state);
		return b != null ? b.getHeight() : 20 * density();
	}

	static double mercatorX(double longitude) {
		return (longitude + 180.0) / 360.0;
	}

	static double mercatorY(double latitude) {
		double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	static LatLng fromMercator(double x, double y) {
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
		return new LatLng(lat, x * 360.0 - 180.0);
	}

	static float clampZoom(float zoom) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	// ---- my location ----

	private void startLocation() {
		if (surface == null || locationListener != null) {
			return;
		}
		LocationManager lm = (LocationManager) surface.getContext().getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return;
		}
		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				deliverLocation(location);
			}
		};
		Location best = null;
		for (String provider : lm.getProviders(true)) {
			try {
				lm.requestLocationUpdates(provider, 1000L, 0f, locationListener, Looper.getMainLooper());
				Location last = lm.getLastKnownLocation(provider);
				if (last != null && (best == null || last.getTime() > best.getTime())) {
					best = last;
				}
			} catch (SecurityException e) {
				// no location permission: no position
			}
		}
		if (best != null) {
			final Location fix = best;
			handler.post(new Runnable() {
				@Override
				public void run() {
					deliverLocation(fix);
				}
			});
		}
	}

	private void stopLocation() {
		if (surface == null || locationListener == null) {
			return;
		}
		LocationManager lm = (LocationManager) surface.getContext().getSystemService(Context.LOCATION_SERVICE);
		if (lm != null) {
			lm.removeUpdates(locationListener);
		}
		locationListener = null;
	}

	private void deliverLocation(Location location) {
		if (!myLocationEnabled) {
			return;
		}
		myLocation = location;
		redraw();
		if (onMyLocationChangeListener != null) {
			onMyLocationChangeListener.onMyLocationChange(location);
		}
	}
}
