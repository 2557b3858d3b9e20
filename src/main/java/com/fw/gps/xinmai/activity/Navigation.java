/*
 * Offers a set of place categories and opens a nearby search for the chosen one around the phone's
 * current position. The map type in AppData picks one of two location paths, Baidu's
 * LocationClient or Android's LocationManager. The chosen path is set up in onCreate, started in
 * onResume and stopped in onPause. Each listener keeps its latest fix in a field and stops updates
 * after that fix. navi reads the field for the active map type and builds a Baidu Map app intent,
 * a Baidu web search or a Google Maps search, showing web pages in NavigationView.
 */
package com.fw.gps.xinmai.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.inner.GeoPoint;
import com.fw.gps.util.AppData;
import com.fw.gps.xinmai.R;

import java.util.List;

public class Navigation extends Activity {
	LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();
	private Location location_android;
	/**
	 * Last Baidu fix in bd09ll coordinates, stored as integer micro-degrees. It is null until the
	 * first fix, which navi treats as not located yet.
	 */
	private GeoPoint location_baidu;
	private LocationManager locationManager;
	private String locationProvider;
	LocationListener locationListener = new LocationListener() {
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}

		// The first fix ends updates, so the location is taken once per onResume rather than
		// tracked.
		public void onLocationChanged(Location location) {
			location_android = location;
            Toast.makeText(Navigation.this, "定位完成",
                    3000).show();
			if (locationManager != null) {
				locationManager.removeUpdates(locationListener);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.navigation);

		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});

		// map type 1 uses the Android location service, others use Baidu location
		if(AppData.GetInstance(this).getMapType()!=1){
			mLocClient = new LocationClient(getApplicationContext());
			mLocClient.registerLocationListener(myListener);
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);
			option.setCoorType("bd09ll");
			// Requests a fix every 10000 ms, though the listener stops the client after the first
			// one.
			option.setScanSpan(10000);
			mLocClient.setLocOption(option);
		}else{
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Only enabled providers are listed, and network is preferred over GPS. With neither,
			// the provider stays null, so no updates are requested and navi searches without
			// coordinates.
			List<String> providers = locationManager.getProviders(true);
			if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
				locationProvider = LocationManager.NETWORK_PROVIDER;
			} else if (providers.contains(LocationManager.GPS_PROVIDER)) {
				locationProvider = LocationManager.GPS_PROVIDER;
			}
			// The last known fix lets navi work before any new update arrives; it may be null.
			if (locationProvider != null)
				location_android = locationManager
						.getLastKnownLocation(locationProvider);
		}


		findViewById(R.id.button_hospital).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						navi(getResources().getString(R.string.Hospital));
					}
				});
		findViewById(R.id.button_parkinglot).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						navi(getResources().getString(R.string.Parkinglot));
					}
				});
		findViewById(R.id.button_stations).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						navi(getResources().getString(R.string.Stations));
					}
				});
		findViewById(R.id.button_bank).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						navi(getResources().getString(R.string.Bank));
					}
				});
		findViewById(R.id.button_food).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						navi(getResources().getString(R.string.Food));
					}
				});
		findViewById(R.id.button_hotel).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						navi(getResources().getString(R.string.Hotel));
					}
				});
		findViewById(R.id.button_supermarket).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						navi(getResources().getString(R.string.Supermarket));
					}
				});
		findViewById(R.id.button_resort).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						navi(getResources().getString(R.string.Resort));
					}
				});
		findViewById(R.id.button_bus).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						navi(getResources().getString(R.string.Bus));
					}
				});

	}

	@Override
	protected void onPause() {
		// Both sources are checked because only one of them is created, depending on the map type.
		if (mLocClient != null)
			mLocClient.stop();
		if (locationManager != null)
			locationManager.removeUpdates(locationListener);
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mLocClient != null)
			mLocClient.start();
		// Asks for updates at most every 3000 ms and 1 metre; the listener removes itself after
		// the first.
		if (locationManager != null && locationProvider != null)
			locationManager.requestLocationUpdates(locationProvider, 3000, 1,
					locationListener);
		super.onResume();
	}

	private void navi(String search) {
		try {
			// With the Baidu map type a fix is required; without one the user only gets a wait
			// toast.
			if(AppData.GetInstance(this).getMapType() != 1){
				if (location_baidu == null) {
		            Toast.makeText(this, "等待定位,请稍候再试", 3000).show();
				} else {
					Intent intent;
					// Uses the Baidu Map app's intent URI when the app is installed.
					// Otherwise the Baidu web place search is opened inside NavigationView.
					if (isInstalled("com.baidu.BaiduMap")) {
						// Coordinates are turned back from micro-degrees, e.g. 39915000 / 1e6 =
						// 39.915, and the search is limited to a 1500 metre radius in bd09ll.
						String path = "intent://map/place/search?query=" + search
                                + "&location=" + location_baidu.getLatitudeE6() / 1e6+ "," + location_baidu.getLongitudeE6() / 1e6
                                + "&coord_type=bd09ll"
                                + "&radius=1500"
								+ "&referer=ExampleCo|GPS#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
						// Parses the intent URI into an intent aimed at the Baidu Map package; a
						// malformed URI throws and is caught below.
						intent = Intent.getIntent(path);
					}else{
						String path = "http://api.map.baidu.com/place/search?query=" + search
								+ "&location=" + location_baidu.getLatitudeE6() / 1e6+ "," + location_baidu.getLongitudeE6() / 1e6
								+ "&coord_type=bd09ll"
								+ "&radius=1500"
								+ "&output=html";
						// NavigationView receives the page address as url and the category as
						// search.
						intent=new Intent();
						intent.putExtra("url", path);
						intent.putExtra("search", search);
						intent.setClass(this, NavigationView.class);
					}
					startActivity(intent);
				}
			}else{
				String path;
				// Without an Android fix the search runs without a position; with one, the URL
				// centres the map on it at zoom 13.5.
				if (location_android == null) {
					path = "https://www.google.com/maps/search/" + search
							+ "/";
				} else {
					path = "https://www.google.com/maps/search/" + search
							+ "/@" + location_android.getLatitude() + ","
							+ location_android.getLongitude() + ",13.5z";
				}
				Intent intent=new Intent();
				intent.putExtra("url", path);
				intent.putExtra("search", search);
				intent.setClass(this, NavigationView.class);
				startActivity(intent);
			}
		} catch (Exception e) {
			// Any failure, such as a URI that will not parse or no activity to start, is only
			// logged and nothing is opened.
			e.printStackTrace();
		}
	}

	/**
	 * Asks the package manager whether the app is installed; the manifest's queries make the
	 * package visible to it.
	 */
	private boolean isInstalled(String packageName) {
		try {
			getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			// The package manager reports a missing package by throwing, so this catch is the only
			// false path.
			return false;
		}
	}

	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				// Degrees are scaled to integer micro-degrees and truncated, e.g. 39.9151234
				// becomes 39915123.
				location_baidu = new GeoPoint( (int)(location.getLatitude()*1E6),(int)
                        (location.getLongitude() * 1E6));
                Toast.makeText(Navigation.this, "定位完成",
                        3000).show();
				// Stopping after the first fix means one location per onResume, which restarts the
				// client.
				if (mLocClient != null) {
					mLocClient.stop();
				}
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

}
