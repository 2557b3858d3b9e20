/*
 * Shows the currently selected tracked device on a Google map next to the phone's own position,
 * with a marker, an info window of status text, a distance readout and a street address. A
 * background thread posts a tick to mhandler once per second, and every cutdowntime ticks GetData
 * requests the latest position. onWebServiceReceive parses the reply into location, and
 * refreshhandler then rebuilds the marker, line, distance and camera on the handler's thread.
 * My-location callbacks update location_person and redraw the same line and distance. The location
 * button cycles location_type, which onCameraChange enforces by moving the camera back to the
 * followed point.
 */
package com.fw.gps.xinmai.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.Location;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.fw.gps.xinmai.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTrackingG extends FragmentActivity implements WebService.WebServiceListener,
		GoogleMap.OnMyLocationChangeListener, GoogleMap.OnCameraChangeListener {
	/**
	 * Reloaded from AppData on every onResume and sent as the DeviceID request parameter.
	 */
	private int deviceId = 0;
	/**
	 * Seconds between position requests, since the ticker thread sends one tick per second.
	 */
	private int cutdowntime = 15;
	/**
	 * Ticks left before the next request; setting it to 1 and sending a tick forces a request on
	 * that tick.
	 */
	private int cutdown = cutdowntime;

	/**
	 * True until the first refresh, which fits the camera to both points unless the device is
	 * being followed.
	 */
	boolean isFirst = true;

	/**
	 * Ticker thread started in onResume and interrupted in onPause; a new one is made on each
	 * resume.
	 */
	private Thread getThread = null;

	// 0: free map, 1: follow own position, 2: follow device
	private int location_type = 0;
	Button button_location;
	/**
	 * Device model, read in onCreate; drawLine draws only when it equals 106.
	 */
	int model;

	/**
	 * Created on the main thread with the activity, so ticks posted from the ticker thread run
	 * here on the UI thread. Example: after cutdown is reset to 15, the next 14 ticks show 14 down
	 * to 1, and the following tick brings it to 0, calls GetData and shows 15 again.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				cutdown--;
				if (cutdown <= 0) {
					GetData();
					cutdown = cutdowntime;
				}
				textView_timeout.setText(getResources().getString(R.string.refresh_timeout)
						.replace("#n", String.valueOf(cutdown)));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	private TextView textView_timeout;
	/**
	 * Passed as the third WebService argument; true only for the first request and for requests
	 * forced by the refresh button.
	 */
	private boolean firstLoad = true;
	/**
	 * When true, GetAddress shows the loading text before its lookup finishes.
	 */
	private boolean getAddressFirstLoad = true;
	private TextView textview_address;
	/**
	 * The id 0 passed to WebService is the one onWebServiceReceive checks before parsing the
	 * reply. Model is always sent as 0 here, independent of the model field.
	 */
	private void GetData() {
		WebService webService = new WebService(this, 0, firstLoad, "GetTracking");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", deviceId);
		params.put("Model", 0);
		params.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		params.put("MapType", "Google");
		params.put("Language", getResources().getConfiguration().locale.getLanguage());

		webService.addWebServiceListener(this);
		webService.SyncGetReturnByThread(params);
		firstLoad = false;
	}
	/**
	 * Latest parsed reply; replaced with a new object on each successful reply and read by
	 * refreshhandler and setDistance.
	 */
	private Location location;
	private View markerView;
	private Marker markerCar;
	/**
	 * Device position set by refreshhandler; null until the first reply is drawn.
	 */
	private LatLng location_device;
	/**
	 * Phone position from onMyLocationChange; null until the first fix.
	 */
	private LatLng location_person;
	/**
	 * Last coordinates sent to the geocoder, so an unchanged position is not looked up again.
	 */
	private double alat;
	private double alng;
	/**
	 * 通过经纬度获取地址
	 */
	private void GetAddress(final double lat, final double lng) {
		// Same coordinates as the previous call: nothing to do, as the label already shows their
		// address or a lookup for them has been started.
		if (alat == lat && alng == lng) {

		} else {
			alat = lat;
			alng = lng;
			if (getAddressFirstLoad) {
				textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName() + ":"
						+ getResources().getString(R.string.loading));
			}
			// The lookup runs off the UI thread and asks for up to 5 matches but uses only the
			// first address line, which addressHandler writes to the label. With no match or an
			// IOException the label keeps its old text.
			Thread getAddressThread = new Thread(new Runnable() {
				@Override
				public void run() {
					Geocoder gc = new Geocoder(DeviceTrackingG.this);
					try {
						List<Address> lstPlacemark = gc.getFromLocation(lat, lng, 5);
						if (lstPlacemark.size() > 0) {
							Address place = lstPlacemark.get(0);
							Message msg = new Message();
							msg.obj = place.getAddressLine(0);
							addressHandler.sendMessage(msg);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			getAddressThread.start();
			getAddressFirstLoad = false;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicetrackingg);

		// With login type 0 the model comes from the device list entry whose id matches the
		// selected device; a JSON error on one entry skips it and the scan goes on. Otherwise
		// AppData holds the model directly. If no entry matches, model keeps its default of 0.
		if (AppData.GetInstance(this).getLoginType() == 0) {
			for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
				try {
					JSONObject device = Application.GetDeviceListArray().getJSONObject(i);
					if (AppData.GetInstance(this).getSelectedDevice() == device.getInt("id")) {
						model = device.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			model = AppData.GetInstance(this).getSelectedDeviceModel();
		}
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				firstLoad = true;
				getAddressFirstLoad = true;
				// Setting cutdown to 1 makes the next tick fire GetData right away. firstLoad is
				// passed to WebService, and resetting getAddressFirstLoad brings the "loading"
				// address text back.
				cutdown = 1;
				mhandler.sendEmptyMessage(0);
			}
		});
		textview_address = (TextView) this.findViewById(R.id.textView_address);
		textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName() + ":"
				+ getResources().getString(R.string.loading));
		textView_timeout = (TextView) this.findViewById(R.id.textView_timeout);
		// Hides the distance panel at start, since neither position is known yet.
		setDistance();
		button_location = (Button) this.findViewById(R.id.button_location);
		button_location.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cycles 0 to 1 to 2 and back to 0. Following the device is reachable only once a
				// reply has been parsed; before that a press in mode 1 falls to the last branch
				// and returns to the free map. Both follow modes disable scroll gestures, and
				// returning to 0 re-enables them and fits both points.
				if (location_type == 0) {
					location_type = 1;
					button_location.setBackgroundResource(R.drawable.location_person);
					mMap.getUiSettings().setScrollGesturesEnabled(false);
					if (location_person != null)
						mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));

				} else if (location_type == 1 && location != null) {
					location_type = 2;
					if (location_device != null)
						mMap.moveCamera(CameraUpdateFactory.newLatLng(location_device));
					mMap.getUiSettings().setScrollGesturesEnabled(false);
					location_type = 2;
					button_location.setBackgroundResource(R.drawable.location_car);
				} else {
					location_type = 0;
					button_location.setBackgroundResource(R.drawable.location_normal);
					mMap.getUiSettings().setScrollGesturesEnabled(true);
					showAll();
				}

			}
		});
		CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox_maptype);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Sets the satellite or normal map type from the box state.
				if (((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked()) {
					mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				} else {
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
			}
		});
		// Map type 1 hides the navigation button; its listener is still set below.
		if (AppData.GetInstance(this).getMapType() == 1) {
			findViewById(R.id.button_carandperson).setVisibility(View.GONE);
		}
		findViewById(R.id.button_carandperson).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {

					// Both ends of the route are needed, so the button does nothing until the
					// phone and the device each have a position.
					if (location_person == null || location_device == null) {
						return;
					}
					// Builds an intent URI asking an external map app for a driving route from the
					// phone's position to the device, labelled with the selected device name; the
					// trailing part names that app's scheme and package.
					String url = "intent://map/direction?"
							+ "origin=latlng:" + location_person.latitude + "," + location_person.longitude
							+ "|name:我的位置"
							+ "&destination=latlng:" + location_device.latitude + "," + location_device.longitude
							+ "|name:" + AppData.GetInstance(DeviceTrackingG.this).getSelectedDeviceName()
							+ "&mode=driving&src=Fw|GPS#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
					Intent intent = Intent.getIntent(url);
					// Starts the route only when that package is installed; otherwise a long toast
					// and an error log entry are shown.
					if (isInstalled("com.baidu.BaiduMap")) {
						startActivity(intent);
					} else {
						Toast.makeText(DeviceTrackingG.this, "要实现人车导航，请先安装百度地图", Toast.LENGTH_LONG).show();
						Log.e("GasStation", "没有安装百度地图客户端");
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * 检测百度地图
	 * 
	 * @return true 是否安装百度地图
	 */
	private boolean isInstalled(String packageName) {
		// Asks the package manager; the manifest's queries make the package visible to it.
		try {
			// Throws NameNotFoundException for a package that isn't installed, which maps to
			// false.
			getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	/**
	 * The single line drawn between device and phone; drawLine removes it before adding a new one.
	 */
	private Polyline thePolyline;

	@Override
	protected void onPause() {
		// Interrupting the sleeping ticker ends its loop through InterruptedException, so no more
		// ticks are posted while paused.
		if (getThread != null) {
			getThread.interrupt();
		}
		mMap.setMyLocationEnabled(false);
		super.onPause();
	}
	@Override
	protected void onResume() {
		// Reread because the selection can change while the activity is paused.
		deviceId = AppData.GetInstance(this).getSelectedDevice();
		// With cutdown at 1, this first tick fetches at once; the ticker's own first tick follows
		// right after and brings the count to 14.
		cutdown = 1;
		mhandler.sendEmptyMessage(0);
		getThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						mhandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		getThread.start();

		// The map must be set up before the my-location layer is turned on.
		setUpMapIfNeeded();
		mMap.setMyLocationEnabled(true);

		super.onResume();
	}
	@SuppressWarnings("deprecation")
	@Override
	public void onWebServiceReceive(String methodName, int id, String value) {
		try {
			// Only replies for request id 0, as made by GetData, are handled.
			if (id == 0) {
				JSONObject jsonObject = new JSONObject(value);
				int state = jsonObject.getInt("state");
				// With a nonzero state, location keeps its previous object and the marker is still
				// redrawn from it.
				if (state == 0) {
					location = new Location();
					location.deviceid = AppData.GetInstance(DeviceTrackingG.this).getSelectedDevice();
					location.name = AppData.GetInstance(DeviceTrackingG.this).getSelectedDeviceName();
					location.time = jsonObject.getString("positionTime");
					location.lng = Double.parseDouble(jsonObject.getString("lng"));
					location.lat = Double.parseDouble(jsonObject.getString("lat"));
					location.course = jsonObject.getString("course");
					location.speed = Double.parseDouble(jsonObject.getString("speed"));
					location.isStop = jsonObject.getInt("isStop") == 1;
					// stm and ofl are optional: a missing key throws, the exception is ignored,
					// and the field keeps its Location default.
					try {
						location.StopTime = jsonObject.getString("stm");
					} catch (Exception err) {
					}
					try {
						location.OfflineTime = jsonObject.getString("ofl");
					} catch (Exception err) {
					}
					location.isGPS = jsonObject.getInt("isGPS");

					location.strStatus = "";
					// A status such as "2-extra" is split once at the first hyphen, giving
					// intStatus 2 and strStatus "extra"; a status without a hyphen is read as a
					// plain integer.
					if (jsonObject.getString("status").indexOf("-") >= 0) {
						String[] sl = jsonObject.getString("status").split("-", 2);
						location.intStatus = Integer.parseInt(sl[0]);
						if (sl.length > 1) {
							location.strStatus = sl[1];
						}
					} else {
						location.intStatus = jsonObject.getInt("status");
					}
					location.ICCID = jsonObject.getString("ICCID");
					location.VIN = jsonObject.getString("VIN");
					location.work = jsonObject.getString("work");

				}
				// UI work is handed to refreshhandler instead of being done in this callback.
				refreshhandler.sendEmptyMessage(0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Writes the geocoded first address line after the device name; messages come from the
	 * geocoding thread.
	 */
	private Handler addressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				textview_address.setText(AppData.GetInstance(DeviceTrackingG.this).getSelectedDeviceName() + ":"
						+ (String) msg.obj);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	
	/**
	 * Rebuilds the device marker from location on the UI thread, then redraws the line and
	 * distance and moves the camera as location_type requires. Any exception, such as a parse
	 * failure, is printed and the rest of that refresh is skipped.
	 */
	private Handler refreshhandler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				GetAddress(location.lat, location.lng);
				location_device = new LatLng(location.lat, location.lng);
				// The icon depends on the course truncated to an int (for example "87.5" becomes
				// 87) and on intStatus.
				Drawable markerdrawable = getResources().getDrawable(
						CaseData.returnIconInt((int) Double.parseDouble(location.course), location.intStatus));

				// A fresh marker view is inflated each time, so the bitmap made from it reflects
				// the current icon and name.
				markerView = getLayoutInflater().inflate(R.layout.map_item_g, null);
				TextView textView = (TextView) markerView.findViewById(R.id.textView_map_item);
				ImageView imageview = (ImageView) markerView.findViewById(R.id.imageView_map_item);
				imageview.setImageDrawable(markerdrawable);
				textView.setText(location.name);
				String status = "";
				// Statuses 0 to 4 map to text; any other value leaves the status empty before the
				// optional extra line is appended.
				switch (location.intStatus) {
					case 0:
						status = getResources().getString(R.string.notenabled);
						break;
					case 1:
						status = getResources().getString(R.string.movement);

						break;
					case 2:
						status = getResources().getString(R.string.stationary);

						break;
					case 3:
						status = getResources().getString(R.string.offline);

						break;
					case 4:
						status = getResources().getString(R.string.arrears);

						break;
				}
				status = status + (TextUtils.isEmpty(location.strStatus) ? "" : ("\n" + location.strStatus));
				String strLocation = "";
				// Values other than 0, 1, 2, 4 and 5 leave the source label empty.
				switch (location.isGPS) {
					case 0:
						strLocation = "LBS";
						break;

					case 1:
						strLocation = "GPS";
						break;

					case 2:
						strLocation = "WIFI";
						break;

					case 4:
						strLocation = "北斗";
						break;
					case 5:
						strLocation = "GLONASS";
						break;
				}
				String viewText = location.name
						+ " "
						+ strLocation
						+ " "
						+ status
						+ (TextUtils.isEmpty(location.work) ? "" : ("\n" + location.work))
						+ (TextUtils.isEmpty(location.ICCID) ? "" : ("\nICCID:" + location.ICCID))
						+ (TextUtils.isEmpty(location.VIN) ? "" : ("\nVIN:" + location.VIN))
						+ "\n"
						+ location.time
						+ "\n"
						+ getResources().getString(R.string.speed)
						+ ":"
						+ location.speed
						+ "Km/h  "
						+ getResources().getString(R.string.course)
						+ ":"
						+ getResources().getString(CaseData.returnCourse((int) Double.parseDouble(location.course)));
				// Offline and stop times are in minutes, split into days, hours and minutes.
				// Example: "1575" gives day 1575/1440 = 1, hour (1575-1440)/60 = 2, minute 135-120
				// = 15. "45" shows only 45 minutes, since hours appear only when hours or days are
				// nonzero. 60 days or more (86400 minutes) shows a fixed message instead. Offline
				// status takes precedence over the stop time.
				if (location.intStatus == 3 && location.OfflineTime != null && location.OfflineTime.length() > 0) {
					int day = Integer.parseInt(location.OfflineTime) / 1440;
					int hour = (Integer.parseInt(location.OfflineTime) - day * 24 * 60) / 60;
					int minute = Integer.parseInt(location.OfflineTime) - day * 24 * 60 - hour * 60;
					if (day >= 60) {
						viewText += "\n" + getResources().getString(R.string.offline_60_day);
					} else {
						viewText += "\n" + getResources().getString(R.string.offline) + ":"
								+ (day > 0 ? day + getResources().getString(R.string.day) : "")
								+ (hour > 0 || day > 0 ? hour + getResources().getString(R.string.hour) : "") + minute
								+ getResources().getString(R.string.minute);
					}
				} else if (location.isStop && location.StopTime != null && location.StopTime.length() > 0) {
					int day = Integer.parseInt(location.StopTime) / 1440;
					int hour = (Integer.parseInt(location.StopTime) - day * 24 * 60) / 60;
					int minute = Integer.parseInt(location.StopTime) - day * 24 * 60 - hour * 60;

					viewText += "\n" + getResources().getString(R.string.parkingTime) + ":"
							+ (day > 0 ? day + getResources().getString(R.string.day) : "")
							+ (hour > 0 || day > 0 ? hour + getResources().getString(R.string.hour) : "") + minute
							+ getResources().getString(R.string.minute);
				}
				Bitmap bitmap = convertViewToBitmap(markerView);
				// The marker is created once and later moved, re-iconed and retitled, so only one
				// device marker exists.
				if (markerCar != null) {
					markerCar.setPosition(location_device);
					markerCar.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
					
					markerCar.setTitle(viewText);
				} else {
					// The horizontal anchor is half the icon's intrinsic width as a fraction of
					// the whole bitmap width; for example a 40 px icon in a 200 px bitmap gives
					// 0.1. Vertically the marker is anchored at mid-height and the info window at
					// the top edge.
					markerCar = mMap.addMarker(new MarkerOptions()
							.position(location_device)
							.title(viewText)
							.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
							.anchor((float) ((float) markerdrawable.getIntrinsicWidth() / 2.0 / (float) bitmap.getWidth()),
									0.5f)
							.infoWindowAnchor(
									(float) ((float) markerdrawable.getIntrinsicWidth() / 2.0 / (float) bitmap.getWidth()),
									0.0f));
				}

				drawLine();
				setDistance();
				// Following the device recenters on every refresh; otherwise the camera is fitted
				// to both points only on the first refresh.
				if (location_type == 2) {
					mMap.moveCamera(CameraUpdateFactory.newLatLng(location_device));
				} else {
					if (isFirst) {
						isFirst = false;
						showAll();
					}

				}
				// Opens the info window, whose text is the marker title built above.
				markerCar.showInfoWindow();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	/**
	 * Measures the view with unspecified specs so it takes its natural size, lays it out at the
	 * origin and returns its drawing cache as the bitmap.
	 */
	public static Bitmap convertViewToBitmap(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		return view.getDrawingCache();
	}

	/**
	 * 地图的监控
	 */
	@Override
	public void onCameraChange(CameraPosition cp) {
		// In a follow mode, any camera move whose target differs from the followed point is undone
		// by moving back to it.
		if (location_type == 1) {
			if (location_person != null) {
				if (cp.target.latitude != location_person.latitude
						|| cp.target.longitude != location_person.longitude) {
					mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
				}
			}

		} else if (location_type == 2) {
			if (location_device != null) {
				if (cp.target.latitude != location_device.latitude
						|| cp.target.longitude != location_device.longitude) {
					mMap.moveCamera(CameraUpdateFactory.newLatLng(location_device));
				}
			}
		}
		// Reopens the device info window after each camera change.
		if (markerCar != null)
			markerCar.showInfoWindow();
	}

	/**
	 * Fits the camera to whichever of the two positions is known.
	 */
	private void showAll() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if (location_person != null) {
			builder.include(location_person);
		}
		if (location_device != null) {
			builder.include(location_device);
		}
		// Fits the camera to the person and device with 50 px of padding. If neither position is
		// known, there is nothing to fit, and build() would throw.
		if (location_person == null && location_device == null) {
			return;
		}
		mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
	}

	/**
	 * Hides the panel unless both positions are known and neither phone coordinate is exactly 0 or
	 * -1; it also hides it at 3,000,000 m or more. Within the accuracy radius of the fix type (100
	 * m for GPS, 200 m for WIFI, 500 m for LBS) it shows the nearby text. Otherwise it shows
	 * metres below 1000, else whole kilometres truncated, so 2,500 m shows "2km".
	 */
	private void setDistance() {
		if ((location_device == null || location_person == null) || (location_person.latitude == 0)
				|| (location_person.longitude == 0) || (location_person.latitude == -1)
				|| (location_person.longitude == -1)) {
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
		} else {
			findViewById(R.id.linearLayout_distance).setVisibility(View.VISIBLE);
			double d = Distance(location_device.latitude, location_device.longitude, location_person.latitude,
					location_person.longitude);
			if (d < 3000000) {
				if ((location.isGPS == 1 && d <= 100)
						|| (location.isGPS == 2 && d <= 200)
						|| (location.isGPS == 0 && d <= 500)) {
					((TextView) findViewById(R.id.textView_distance)).setText(getString(R.string.nearby));
				} else {
					if (d < 1000) {
						((TextView) findViewById(R.id.textView_distance)).setText(getResources().getString(
								R.string.distance_between_you_and_car)
								+ " " + (int) d + "m");
					} else {
						((TextView) findViewById(R.id.textView_distance)).setText(getResources().getString(
								R.string.distance_between_you_and_car)
								+ " " + (int) (d / 1000) + "km");
					}
				}
			} else {
				findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 根据两点间经纬度坐标（double值），计算两点间距离，单位为米
	 * 
	 * @param lat1
	 * @param long1
	 * @param lat2
	 * @param long2
	 * @return
	 */
	public static double Distance(double lat1, double long1, double lat2, double long2) {
		// Haversine great-circle distance on a sphere, where a and b are the latitude and
		// longitude differences in radians. Example: two points 0.001 degrees of latitude apart
		// give a central angle of about 1.745e-5 rad, about 111.3 m.
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		double a = radLat1 - radLat2;
		double b = rad(long1) - rad(long2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		s = s * 6378137.0;// 取WGS84标准参考椭球中的地球长半径(单位:m)
		return s;
	}

	/**
	 * Degrees to radians, so 180 becomes π.
	 */
	private static double rad(double d) {
		return d * Math.PI / 180.0;
	}
	@Override
	public void onMyLocationChange(android.location.Location location) {

		// The parameter shadows the location field. The first fix fits the camera to both points;
		// later fixes recenter only when following the phone.
		if (location_person == null) {
			location_person = new LatLng(location.getLatitude(), location.getLongitude());
			showAll();
		}
		location_person = new LatLng(location.getLatitude(), location.getLongitude());
		if (location_type == 1) {
			mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
		}
		drawLine();
		setDistance();
	}
	private GoogleMap mMap;
	/**
	 * Listener setup runs only once a map is obtained; after that mMap stays set and later calls
	 * do nothing.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			if (mMap != null) {
				setUpMap();
			}
		}
	}
	/**
	 * Returning a view from getInfoWindow makes the map use it as the whole window. It shows the
	 * marker title in one view that is reused for every render.
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		private final View mWindow = getLayoutInflater().inflate(R.layout.pop_view, null);

		@Override
		public View getInfoWindow(Marker marker) {
			render(marker, mWindow);
			return mWindow;
		}

		@Override
		public View getInfoContents(Marker marker) {
			render(marker, mWindow);
			return mWindow;
		}

		private void render(Marker marker, View view) {
			TextView titleUi = (TextView) view.findViewById(R.id.textcache);
			titleUi.setText(marker.getTitle());
		}
	}
	/**
	 * Registers this activity for my-location and camera callbacks and hides the built-in
	 * my-location button.
	 */
	private void setUpMap() {
		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		mMap.setOnMyLocationChangeListener(this);
		mMap.setOnCameraChangeListener(this);
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
	}

	public void drawLine() {
		// Draws only when both positions are known and model is 106; the previous line is removed
		// first, so at most one segment shows.
		if (location_device != null && location_person != null && model == 106) {

			if (thePolyline != null) {
				thePolyline.remove();

			}
			int pathColor = Color.rgb(0, 255, 0x33);
			PolylineOptions polylineOptions = new PolylineOptions().add(location_device).add(location_person);
			thePolyline = mMap.addPolyline(polylineOptions.color(pathColor).width(5f));
		}

	}

}
