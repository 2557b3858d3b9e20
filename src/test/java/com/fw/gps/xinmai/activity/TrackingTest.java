/*
 * Tests the live tracking screens for Baidu and Google maps, and holds helpers that other tests in
 * the package share. Screens is a JUnit rule that starts activities from intents, opens Home and
 * taps a menu item by its title, and tears down every screen it started after each test. phoneAt
 * feeds a location to the platform's location manager, find searches a view tree for a text, at
 * compares a map's centre, and background reads which drawable a view was given. The tests check
 * the info popup and address, the three follow modes of the location button, and the switch to the
 * Google screen.
 */
package com.fw.gps.xinmai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.fw.gps.xinmai.R;
import com.fw.gps.xinmai.ServerTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class TrackingTest extends ServerTest {
	/** The phone's own position in the tests: north-east of Shenzhen, some km from every track point. */
	static final double PHONE_LAT = 22.75, PHONE_LNG = 114.25;

	@Rule
	public final Screens screens = new Screens();

	/**
	 * Opens screens and closes them after the test, so that their ticker threads end; also opens Home and
	 * taps its menu items. Used by the other screen tests of this package too.
	 */
	static class Screens extends ExternalResource {
		/**
		 * Holds every controller started through open, in start order, and after() tears them down
		 * in that same order.
		 */
		private final List<ActivityController<?>> opened = new ArrayList<>();

		/** Starts the screen of an intent the app started, as the system would. */
		@SuppressWarnings("unchecked")
		<T extends Activity> T open(Intent started) {
			try {
				// The class named in the intent's component is loaded by name. An intent without a
				// component throws NullPointerException, and a name that cannot load becomes a
				// test failure.
				Class<T> screen = (Class<T>) Class.forName(started.getComponent().getClassName());
				// setup() runs create, start, postCreate, resume and visible, so the returned
				// screen is ready to use.
				ActivityController<T> c = Robolectric.buildActivity(screen, started).setup();
				opened.add(c);
				return c.get();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}

		/** Taps the item of Home's menu grid titled title and returns the intent Home started. */
		Intent fromHome(int title) {
			// granted, so that Home does not ask
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.VIBRATE);
			// Home is opened through open, so it is also torn down after the test.
			Home home = open(new Intent(RuntimeEnvironment.getApplication(), Home.class));
			View item = find(home.getWindow().getDecorView(), string(title));
			assertTrue("no item " + string(title), item != null);
			item.performClick();
			// The started intent is returned, not launched, so callers can check its class before
			// opening it.
			return nextStarted();
		}

		@Override
		protected void after() {
			for (ActivityController<?> c : opened) {
				try {
					// A screen that is already finished may throw, and the exception is caught so
					// that the remaining screens still close.
					c.pause().stop().destroy();
				} catch (RuntimeException e) {
					// already gone
				}
			}
		}
	}

	static View find(View view, String text) {
		// Searches depth-first: a view is tested before its children, and earlier children before
		// later ones. The text must match exactly and with the same case, and null is returned if
		// nothing matches.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Gives the phone a position, as its location service would. */
	static void phoneAt(double lat, double lng) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// The location is stamped with the current time.
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// The shadow location manager passes the location to the listeners registered on it.
		shadowOf(lm).simulateLocation(l);
	}

	static boolean at(BaiduMap map, double lat, double lng) {
		MapStatus s = map.getMapStatus();
		// Uses exact double equality, so only a target set from the same values matches.
		return s.target.latitude == lat && s.target.longitude == lng;
	}

	static int background(View view) {
		// getCreatedFromResId gives the resource id the drawable was loaded from, which tells
		// which icon the button shows.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void trackingShowsTheDeviceWithItsAddress() {
		loginDevice(OBD_DEVICE);
		Intent started = screens.fromHome(R.string.Tracking);
		assertEquals(DeviceTracking.class.getName(), started.getComponent().getClassName());
		DeviceTracking tracking = screens.open(started);
		// The textcache view exists only once the device popup has been built.
		waitFor(() -> tracking.findViewById(R.id.textcache) != null);
		String popup = text(tracking, R.id.textcache);
		assertTrue(popup, popup.startsWith("Sedan B12345 "));
		assertTrue(popup, popup.contains("\nICCID:89860012345678900001\nVIN:LSVAA4180E2000001\n"));
		// GetAddressByLatlng: the nearest place of the stand-in's list, after the device name
		waitFor(() -> !text(tracking, R.id.textView_address).endsWith(string(R.string.loading)));
		String address = text(tracking, R.id.textView_address);
		assertTrue(address, address.startsWith("Sedan B12345:") && address.endsWith(", Shenzhen"));

		click(tracking, R.id.btn_panoview);
		assertEquals(PanoView.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void locationButtonCyclesTheFollowModes() {
		phoneAt(PHONE_LAT, PHONE_LNG);
		loginDevice(OBD_DEVICE);
		DeviceTracking tracking = screens.open(new Intent(RuntimeEnvironment.getApplication(), DeviceTracking.class));
		BaiduMap map = ((MapView) tracking.findViewById(R.id.bmapsView)).getMap();
		// The distance row becomes visible only once both the phone's and the device's positions
		// are known.
		waitFor(() -> tracking.findViewById(R.id.textcache) != null
				&& tracking.findViewById(R.id.linearLayout_distance).getVisibility() == View.VISIBLE);
		String distance = text(tracking, R.id.textView_distance);
		assertTrue(distance, distance.startsWith(string(R.string.distance_between_you_and_car)) && distance.endsWith("km"));
		// mode 0 at first: both points in sight
		MapStatus all = map.getMapStatus();
		assertFalse(at(map, PHONE_LAT, PHONE_LNG));

		View button = tracking.findViewById(R.id.button_location);
		// The first tap follows the phone at zoom 15.
		button.performClick();
		assertEquals(R.drawable.location_person, background(button));
		assertTrue(at(map, PHONE_LAT, PHONE_LNG));
		assertEquals(15f, map.getMapStatus().zoom, 0);
		// following: a pan away is undone
		map.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(new LatLng(22.3, 113.8)).build()));
		waitFor(() -> at(map, PHONE_LAT, PHONE_LNG));

		// The second tap follows the device, and its target is saved as the device's position.
		button.performClick();
		assertEquals(R.drawable.location_car, background(button));
		LatLng device = map.getMapStatus().target;
		assertFalse(at(map, PHONE_LAT, PHONE_LNG));
		map.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(new LatLng(22.3, 113.8)).build()));
		waitFor(() -> at(map, device.latitude, device.longitude));

		// The third tap returns to the first mode and the map goes back to the view with both
		// points.
		button.performClick();
		assertEquals(R.drawable.location_normal, background(button));
		assertTrue(at(map, all.target.latitude, all.target.longitude));

		// navigation with the map app installed opens it
		shadowOf(tracking.getPackageManager()).addPackage("com.baidu.BaiduMap");
		click(tracking, R.id.button_carandperson);
		assertEquals("com.baidu.BaiduMap", nextStarted().getPackage());
	}

	@Test
	public void googleMapTypeOpensTheGoogleTrackingScreen() {
		loginDevice(OBD_DEVICE);
		// With the Google map type set, Home's tracking item starts DeviceTrackingG instead of
		// DeviceTracking.
		appData().setMapType(GOOGLE);
		Intent started = screens.fromHome(R.string.Tracking);
		assertEquals(DeviceTrackingG.class.getName(), started.getComponent().getClassName());
		DeviceTrackingG tracking = screens.open(started);
		// the marker's info window (pop_view) on the SupportMapFragment's map
		waitFor(() -> tracking.findViewById(R.id.textcache) != null);
		String popup = text(tracking, R.id.textcache);
		assertTrue(popup, popup.startsWith("Sedan B12345 ") && popup.contains("\nICCID:89860012345678900001\n"));
	}
}
