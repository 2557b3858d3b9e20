/*
 * Lets the user place a circular geofence for the selected device on a Baidu map and save it to
 * the server. The fence centre is always the visible map centre, which is marked by a RingView
 * kept in the middle of the map layout. The radius comes from a seek bar in 100 m steps, and
 * setRadius converts it to screen pixels at the current zoom. onCreate wires the controls, starts
 * a location client for the phone's own position and calls GetData. The GetData reply reaches
 * onWebServiceReceive and is handed to refreshhandler, which draws the device marker. Saving sends
 * the centre and radius in a second request, and the two replies are told apart by the id (0 or 1)
 * passed to WebService.
 */
package com.fw.gps.xinmai.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.fw.gps.model.Location;
import com.fw.gps.model.RingView;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.fw.gps.xinmai.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceZonePoint extends Activity implements WebService.WebServiceListener {

	private BaiduMap mBaiduMap;
	private MapView mMapView = null;
	/**
	 * Receives fixes from mLocClient; as an inner class it reads and writes this activity's map
	 * and position fields directly.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();
	LocationClient mLocClient;

	private Location location;

	private Button button_save;
	private Button button_back;

	private EditText edit_name;
	private TextView textView_Radius;
	private SeekBar seekBar_Radius;

	private double lat;
	private double lng;

	/**
	 * Stays 0 when adding; when editing it holds the id from the intent and is sent back in the
	 * save request.
	 */
	private int GeofenceID;

	/**
	 * Zoom level seen by the last setRadius call; onMapStatusChange compares against it so the
	 * ring is only resized when the zoom really changed.
	 */
	private float zoom;

	private Handler refreshhandler;

	private RingView ringView;

	private ImageView mMark;
	Drawable mark;

	/**
	 * Latest phone fix from MyLocationListenner; null until the first fix arrives.
	 */
	private LatLng location_person;

	/**
	 * Device position from the last tracking reply, set in refreshhandler; null until then.
	 */
	private LatLng location_device;

	/**
	 * True between onResume and onPause; a fix arriving while it is false stops the location
	 * client.
	 */
	private boolean start;

	private RelativeLayout relativeLayout_map;

	Button button_location;

	/**
	 * Each flag is cleared after its first source (phone fix, device reply) so the fit-both-points
	 * framing happens once per source; both are cleared up front when an existing fence position
	 * is shown.
	 */
	boolean isFirstLoc = true;
	boolean isFirstRequest = true;

	/**
	 * Read by the listeners as 0 = frame both points once, 1 = keep the map on the phone, 2 = keep
	 * the map on the device.
	 */
	private int location_type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicezonepoint);

		TextView textView_Title = ((TextView) findViewById(R.id.textView_Title));
		edit_name = (EditText) findViewById(R.id.editText_name);

		Intent _intent = this.getIntent();
		GeofenceID = 0;
		// "New" defaults to true, so a missing extra means add mode; in edit mode a missing or
		// empty lat/lng string leaves that coordinate at 0.
		if (!_intent.getBooleanExtra("New", true)) {
			if (_intent.getStringExtra("lat") != null
					&& _intent.getStringExtra("lat").length() > 0)
				lat = Double.parseDouble(_intent.getStringExtra("lat"));
			if (_intent.getStringExtra("lng") != null
					&& _intent.getStringExtra("lng").length() > 0)
				lng = Double.parseDouble(_intent.getStringExtra("lng"));
			GeofenceID = _intent.getIntExtra("id", 0);
			edit_name.setText(_intent.getStringExtra("name"));
			textView_Title.setText(getResources().getString(
					R.string.editelEctronic));
		} else {
			textView_Title.setText(getResources().getString(
					R.string.addElectronic));
		}

		textView_Radius = (TextView) findViewById(R.id.textView_radius);
		seekBar_Radius = (SeekBar) findViewById(R.id.seekBar_Radius);

		// Maps metres to seek-bar steps as radius/100 - 1, the inverse of (progress + 1) * 100
		// used elsewhere; e.g. "500" gives progress 4, which saves back as 500.
		if (_intent.getStringExtra("radius") != null
				&& _intent.getStringExtra("radius").length() > 0) {
			seekBar_Radius.setProgress((int) (Double
					.parseDouble(_intent.getStringExtra("radius")) / 100 - 1));
		}

		button_back = (Button) findViewById(R.id.button_back);
		button_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Result 0 tells the caller nothing was saved; a successful save sets 1.
				setResult(0);
				finish();

			}
		});

		button_save = (Button) findViewById(R.id.button_save);
		button_save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (edit_name.getText().toString().trim() == null
						|| edit_name.getText().toString().trim().length() == 0) {

					Toast.makeText(DeviceZonePoint.this,
							R.string.name_empty, 3000).show();
					return;

				}

				// The saved centre is the midpoint of the visible bounds, the same point the ring
				// sits on; e.g. NE latitude 40.02 and SW 39.98 give 40.00. Any exception reading
				// the bounds aborts the save with a toast.
				double lat;
				double lng;
				try {
					lat = (mBaiduMap.getMapStatus().bound.northeast.latitude + mBaiduMap
							.getMapStatus().bound.southwest.latitude) / 2;
					lng = (mBaiduMap.getMapStatus().bound.northeast.longitude + mBaiduMap
							.getMapStatus().bound.southwest.longitude) / 2;
				} catch (Exception e) {
					Toast.makeText(DeviceZonePoint.this,
							R.string.point_error, 3000).show();
					return;
				}

				double radius;

				try {
					// Progress 0 maps to 100 m, so each seek-bar step adds 100 m.
					radius = (seekBar_Radius.getProgress() + 1) * 100;

					if (radius < 100) {
						Toast.makeText(DeviceZonePoint.this,
								R.string.radius_error_100, 3000)
								.show();
						return;
					}
				} catch (Exception e) {
					Toast.makeText(DeviceZonePoint.this,
							R.string.radius_error, 3000).show();
					return;
				}

				WebService ws = new WebService(DeviceZonePoint.this, 0,
						true, "SaveGeofence");

				HashMap<String, Object> property = new HashMap<String, Object>();
				// Login type 0 sends the stored user id; any other login type sends -1.
				if (AppData.GetInstance(DeviceZonePoint.this).getLoginType() == 0) {
					property.put("UserID", AppData.GetInstance(
							DeviceZonePoint.this).getUserId());
				} else {
					property.put("UserID", -1);
				}
				property.put("DeviceID",
						AppData.GetInstance(DeviceZonePoint.this)
								.getSelectedDevice());
				property.put("GeofenceName", edit_name.getText().toString()
						.trim());
				property.put("Lat", String.valueOf(lat));
				property.put("Lng", String.valueOf(lng));
				property.put("Radius", String.valueOf(radius));
				// Holds the id received when editing, or 0 when adding.
				property.put("GeofenceID", GeofenceID);
				property.put("MapType", "Baidu");

				ws.addWebServiceListener(DeviceZonePoint.this);

				// The reply comes back through onWebServiceReceive with id 0.
				ws.SyncGet(property);

			}
		});

		mMapView = (MapView) findViewById(R.id.bmapsView);
		mBaiduMap = mMapView.getMap();

		mMapView.showScaleControl(true);
		mMapView.showZoomControls(false);

		// The ring is centred in the map layout by these rules; setRadius later sets its size and
		// margins so its middle stays on the map centre.
		ringView = new RingView(this);
		relativeLayout_map = (RelativeLayout) findViewById(R.id.relativeLayout_map);
		android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		relativeLayout_map.addView(ringView, lp);

		mLocClient = new LocationClient(getApplicationContext());
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Asks for a fix every 10000 ms while the client runs.
		option.setScanSpan(10000);
		mLocClient.setLocOption(option);
		mBaiduMap.setMyLocationEnabled(true);

		// A zero on either axis is treated as no stored position, falling back to the default
		// view.
		if (lat != 0 && lng != 0) {
			isFirstLoc = false;
			isFirstRequest = false;
			LatLng p = new LatLng(lat, lng);
			MapStatus.Builder builder = new MapStatus.Builder();
			builder.target(p).zoom(15.0f);
			mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder
					.build()));
		} else {
			// 地图初始化
			MapStatus.Builder builder = new MapStatus.Builder();
			// Default centre at zoom 5, used until fixes or a device reply reframe the map.
			builder.target(new LatLng(35.9150, 112.4035)).zoom(5.0f);
			mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder
					.build()));
		}

		findViewById(R.id.button_zoomin).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Steps zoom by one level and disables this button at the map's maximum;
						// the opposite button is re-enabled because zoom out is possible again.
						mBaiduMap.setMapStatus(MapStatusUpdateFactory
								.zoomTo(mBaiduMap.getMapStatus().zoom + 1));

						if (mBaiduMap.getMapStatus().zoom >= mBaiduMap
								.getMaxZoomLevel())
							findViewById(R.id.button_zoomin).setEnabled(false);

						findViewById(R.id.button_zoomout).setEnabled(true);
					}
				});

		findViewById(R.id.button_zoomout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Mirror of zoom in: one level down, disabled at the minimum, zoom in
						// re-enabled.
						mBaiduMap.setMapStatus(MapStatusUpdateFactory
								.zoomTo(mBaiduMap.getMapStatus().zoom - 1));
						if (mBaiduMap.getMapStatus().zoom <= mBaiduMap
								.getMinZoomLevel())
							findViewById(R.id.button_zoomout).setEnabled(false);
						findViewById(R.id.button_zoomin).setEnabled(true);
					}
				});

		findViewById(R.id.button_increase).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Keeps the step inside the seek bar's range before redrawing the ring.
						if (seekBar_Radius.getProgress() < seekBar_Radius
								.getMax()) {
							seekBar_Radius.setProgress(seekBar_Radius
									.getProgress() + 1);
							setRadius();
						}
					}
				});

		findViewById(R.id.button_reduce).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (seekBar_Radius.getProgress() > 0) {
							seekBar_Radius.setProgress(seekBar_Radius
									.getProgress() - 1);
							setRadius();
						}
					}
				});

		findViewById(R.id.btn_watchlocat).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Does nothing until a tracking reply has set the device position.
						if (location_device != null) {

							MapStatus.Builder builder = new MapStatus.Builder();
							builder.target(location_device).zoom(15.0f);
							mBaiduMap
									.setMapStatus(MapStatusUpdateFactory
											.newMapStatus(builder.build()));
						}
					}
				});

		findViewById(R.id.btn_mlocat).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Does nothing until the first phone fix has arrived.
						if (location_person != null) {

							MapStatus.Builder builder = new MapStatus.Builder();
							builder.target(location_person).zoom(15.0f);
							mBaiduMap
									.setMapStatus(MapStatusUpdateFactory
											.newMapStatus(builder.build()));
						}
					}
				});

		mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

			@Override
			public void onMapStatusChange(MapStatus mapStatus) {
				// The ring's pixel size depends only on metres per pixel, which changes with zoom,
				// so plain panning skips the recalculation.
				if (zoom != mBaiduMap.getMapStatus().zoom) {
					setRadius();
				}
			}

			@Override
			public void onMapStatusChangeFinish(MapStatus mapStatus) {

				// Centre of the visible bounds, compared below against the followed point.
				LatLng center = new LatLng(
						(mapStatus.bound.northeast.latitude + mapStatus.bound.southwest.latitude) / 2,
						(mapStatus.bound.northeast.longitude + mapStatus.bound.southwest.longitude) / 2);

				// In follow modes, any finished gesture that leaves the map off the followed point
				// moves it back there.
				if (location_type == 1) {
					if (location_person != null) {
						if (center.latitude != location_person.latitude
								|| center.longitude != location_person.longitude) {

							MapStatus.Builder builder = new MapStatus.Builder();
							builder.target(location_person);
							mBaiduMap
									.setMapStatus(MapStatusUpdateFactory
											.newMapStatus(builder.build()));
						}
					}
				} else if (location_type == 2) {
					if (location_device != null) {
						if (center.latitude != location_device.latitude
								|| center.longitude != location_device.longitude) {

							MapStatus.Builder builder = new MapStatus.Builder();
							builder.target(location_device);
							mBaiduMap
									.setMapStatus(MapStatusUpdateFactory
											.newMapStatus(builder.build()));
						}
					}
				}
			}

			@Override
			public void onMapStatusChangeStart(MapStatus mapStatus) {

			}

			@Override
			public void onMapStatusChangeStart(MapStatus arg0, int arg1) {

			}

		});

		seekBar_Radius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar _sb) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar _sb) {
			}

			@Override
			public void onProgressChanged(SeekBar _sb, int _progress,
					boolean _input) {

				// Fires for drags and for setProgress calls, so the label and ring follow every
				// change.
				setRadius();

			}

		});

		// First sizing of the ring, done once the map has bounds to measure.
		mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {

			@Override
			public void onMapLoaded() {
				setRadius();
			}
		});

		// Created in onCreate before GetData so the reply has somewhere to post; marker updates
		// then run on the main thread.
		refreshhandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					super.handleMessage(msg);

					location_device = new LatLng(location.lat, location.lng);
					// CaseData picks the icon from the course (parsed as a double, then truncated
					// to int) and the numeric status.
					Drawable image = getResources().getDrawable(
							CaseData.returnIconInt(
									(int) Double.parseDouble(location.course),
									location.intStatus));
					MapViewLayoutParams.Builder layoutParamsBuilderMark = new MapViewLayoutParams.Builder();
					layoutParamsBuilderMark.position(location_device);
					layoutParamsBuilderMark.align(4, 32);
					layoutParamsBuilderMark
							.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);

					// The marker view is added once; later replies move it with updateViewLayout
					// instead of adding another view.
					if (mMark == null) {
						mMark = new ImageView(DeviceZonePoint.this);
						mMark.setImageDrawable(image);

						mMapView.addView(mMark,
								layoutParamsBuilderMark.build());
					} else {
						mMark.setImageDrawable(image);
						mMapView.updateViewLayout(mMark,
								layoutParamsBuilderMark.build());
					}

					// Device-follow mode recentres on every reply; mode 0 frames both points only
					// on the first reply.
					if (location_type == 2) {
						MapStatus.Builder builder3 = new MapStatus.Builder();
						builder3.target(location_device);
						mBaiduMap.setMapStatus(MapStatusUpdateFactory
								.newMapStatus(builder3.build()));
					} else if (location_type == 0 && isFirstRequest) {
						showAllPoint();
					}

					isFirstRequest = false;
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		};

		GetData();

	}

	/**
	 * Frames whichever of the phone and device positions are known. It is called after the first
	 * phone fix and after the first device reply, so the later of the two calls includes both
	 * points.
	 */
	private void showAllPoint() {
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		if (location_person != null) {
			bounds.include(location_person);
		}
		if (location_device != null) {
			bounds.include(location_device);
		}

		mBaiduMap.setMapStatus(MapStatusUpdateFactory
				.newLatLngBounds(bounds.build()));
	}

	/**
	 * Updates the radius label and resizes the ring so its on-screen radius equals the chosen
	 * metres at the current zoom.
	 */
	private void setRadius() {
		zoom = mBaiduMap.getMapStatus().zoom;

		int radius = (seekBar_Radius.getProgress() + 1) * 100;

		textView_Radius.setText(getResources().getString(R.string.radius) + " "
				+ radius + " m");

		// Both points share the NE latitude, so this is the ground distance across the top edge of
		// the visible map, in metres.
		double _dis = Distance(mBaiduMap.getMapStatus().bound.northeast.latitude,
				mBaiduMap.getMapStatus().bound.northeast.longitude,
				mBaiduMap.getMapStatus().bound.northeast.latitude,
				mBaiduMap.getMapStatus().bound.southwest.longitude);

		// Pixels = metres × (layout width / visible metres); e.g. 500 m on a 1080 px layout
		// showing 2160 m gives a ring radius of 250 px.
		_dis = (radius / _dis * relativeLayout_map.getWidth());

		ringView.radius = _dis;
		android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) ringView
				.getLayoutParams();

		// Diameter in pixels; the cast truncates the radius before doubling, e.g. 250.7 gives 500.
		lp.width = (int) _dis * 2;
		lp.height = (int) _dis * 2;

		// Equal margins on opposite sides keep the ring centred; e.g. (1080 - 500) / 2 = 290 px
		// left and right.
		lp.setMargins((relativeLayout_map.getWidth() - lp.width) / 2,
				(relativeLayout_map.getHeight() - lp.height) / 2,
				(relativeLayout_map.getWidth() - lp.width) / 2,
				(relativeLayout_map.getHeight() - lp.height) / 2);
		ringView.setLayoutParams(lp);
	}

	/**
	 * Great-circle distance in metres by the haversine formula, with degrees in and R as the
	 * equatorial radius; e.g. two equator points one degree of longitude apart give about 111319
	 * m.
	 */
	public static double Distance(double lat1, double long1, double lat2,
			double long2) {
		double a, b, R;
		R = 6378137; // 地球半径
		double lat1_ = lat1 * Math.PI / 180.0;
		double lat2_ = lat2 * Math.PI / 180.0;
		a = lat1_ - lat2_;
		b = (long1 - long2) * Math.PI / 180.0;
		double d;
		double sa2, sb2;
		sa2 = Math.sin(a / 2.0);
		sb2 = Math.sin(b / 2.0);
		d = 2
				* R
				* Math.asin(Math.sqrt(sa2 * sa2 + Math.cos(lat1_)
						* Math.cos(lat2_) * sb2 * sb2));
		return d;
	}

	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;

			// The accuracy circle comes from the fix, while the heading passed to the map is fixed
			// at 100.
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);

			location_person = new LatLng(location.getLatitude(), location
					.getLongitude());

			// A fix arriving after onPause stops the client instead of moving the map; while
			// running, follow mode recentres and mode 0 frames both points only on the first fix.
			if (start) {
				if (location_type == 1) {
					MapStatus.Builder builder = new MapStatus.Builder();
					builder.target(location_person);
					mBaiduMap.setMapStatus(MapStatusUpdateFactory
							.newMapStatus(builder.build()));
				} else if (location_type == 0 && isFirstLoc) {
					showAllPoint();
				}
			} else {
				if (mLocClient != null)
					mLocClient.stop();
			}
			isFirstLoc = false;

		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	@Override
	protected void onDestroy() {
		// 在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Cleared first so a fix delivered during shutdown stops the client rather than moving the
		// map.
		start = false;
		mMapView.onPause();
		if (mLocClient != null)
			mLocClient.stop();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Set before starting the client so the first new fix is treated as live.
		start = true;
		mMapView.onResume();
		if (mLocClient != null)
			mLocClient.start();
		super.onResume();
	}

	/**
	 * Requests the selected device's current position with its time zone and the UI language; the
	 * reply comes back through onWebServiceReceive with id 1.
	 */
	private void GetData() {
		WebService ws = new WebService(this, 1, false,
				"GetTracking");

		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(this)
				.getSelectedDevice());
		property.put("Model", 0);
		property.put("TimeZone", AppData.GetInstance(this).getTimeZone());
		property.put("MapType", "Baidu");
		property.put("Language", getResources().getConfiguration().locale
				.getLanguage());
		ws.addWebServiceListener(this);

		ws.SyncGetReturnByThread(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		if (id == 0) {
			// The save reply is expected to be a plain integer, and a positive value means
			// success. An empty or non-numeric reply counts as a failure.
			int saved = 0;
			try {
				saved = Integer.parseInt(result);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			if (saved > 0) {
				Toast.makeText(this, R.string.saveSucess, 3000)
						.show();
				// Result 1 tells the caller a fence was saved.
				this.setResult(1);
				this.finish();
			} else {
				Toast.makeText(this, R.string.savefailed, 3000)
						.show();
			}
		} else if (id == 1) {
			try {
				JSONObject jsonObject = new JSONObject(result);

				int state = jsonObject.getInt("state");

				// Only state 0 fills a new Location; the handler is still notified for other
				// states.
				if (state == 0) {

					location = new Location();
					location.deviceid = AppData.GetInstance(this)
							.getSelectedDevice();
					location.name = AppData.GetInstance(this)
							.getSelectedDeviceName();
					location.time = jsonObject.getString("positionTime");
					location.lng = Double.parseDouble(jsonObject
							.getString("lng"));
					location.lat = Double.parseDouble(jsonObject
							.getString("lat"));
					location.course = jsonObject.getString("course");
					location.speed = Double.parseDouble(jsonObject
							.getString("speed"));
					location.isStop = jsonObject.getInt("isStop") == 1;
					location.strStatus = "";
					// A status like "12-text" splits at the first dash into intStatus 12 and
					// strStatus "text"; without a dash the whole value is read as an integer.
					if (jsonObject.getString("status").indexOf("-") >= 0) {
						String[] sl = jsonObject.getString("status").split("-", 2);
						location.intStatus = Integer.parseInt(sl[0]);
						if (sl.length > 1)
							location.strStatus = sl[1];
					} else {
						location.intStatus = jsonObject.getInt("status");
					}
				}

				refreshhandler.sendEmptyMessage(0);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				if (imm != null)
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			return super.dispatchTouchEvent(ev);
		}
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	/**
	 * Compares the touch point with the view's window bounds. A touch exactly on an edge counts as
	 * outside, and a null or non-EditText focus never hides the keyboard.
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

}
