/*
 * Fetches a device's stored positions between a start and end time from the web service and
 * replays them on a Google map as a car marker moving along a green track line. onResume sets up
 * the map and starts a timer thread whose handler steps seekBar_play forward while the play box is
 * checked. Each progress change calls moveToPoint, which moves the marker and sets its title from
 * getTitle. When the response arrives, onWebServiceReceive fills list, and setMileageAndMidd
 * builds the distance array and stop markers, both indexed by the same position as list. Clicking
 * a stop marker stops the car's info window from popping up at each step until another marker is
 * clicked.
 */
package com.fw.gps.xinmai.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.fw.gps.model.Location;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.fw.gps.xinmai.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays back a device's track history on a Google map.
 */
public class DeviceHistoryViewG extends FragmentActivity implements
		WebService.WebServiceListener, GoogleMap.OnCameraChangeListener,
		GoogleMap.OnMarkerClickListener {

	/**
	 * Set false by the first moveToPoint, so only that call zooms the camera to level 15.
	 */
	private boolean isFirst = true;

	/**
	 * Track points in the order the server sent them; the seek bar's progress is an index into
	 * this list.
	 */
	private List<Location> list;

	private GoogleMap mMap;

	private Button button_back;

	private CheckBox checkBox_play;

	private SeekBar seekBar_play;

	private SeekBar seekBar_speed;

	private String start;

	private String end;

	/**
	 * A new thread is started on every onResume and interrupted on every onPause.
	 */
	private Thread playThread = null;

	private Polyline thePolyline;

	/**
	 * Created on the main thread, so each tick from playThread runs here on the UI thread. It
	 * moves the play bar one point per tick while playing, and unchecks play once the last point
	 * is reached.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				if (checkBox_play.isChecked()) {
					if (seekBar_play.getProgress() < seekBar_play.getMax()) {
						seekBar_play.setProgress(seekBar_play.getProgress() + 1);
					} else {
						checkBox_play.setChecked(false);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	private View markerView;

	private Marker markerCar;

	/**
	 * mileages[i] is the running distance in metres from point 0 to point i; stopList holds each
	 * index i whose gap from point i-1 exceeds ten minutes.
	 */
	double[] mileages;
	List<Integer> stopList;
	/**
	 * Cleared by clicking a stop marker and set again by clicking any other marker; moveToPoint
	 * only pops the car's info window while this is true.
	 */
	boolean isShowPop = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		start = getIntent().getStringExtra("start");
		end = getIntent().getStringExtra("end");
		list = new LinkedList<Location>();
		setContentView(R.layout.devicehistoryviewg);

		button_back = (Button) findViewById(R.id.mylocation_button_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		checkBox_play = (CheckBox) this.findViewById(R.id.checkBox_play);
		checkBox_play.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Starting playback at the last point rewinds to 0 first. Manual seeking is
				// disabled while playing, so the bar is moved only by the handler.
				if (checkBox_play.isChecked()) {
					if (seekBar_play.getProgress() >= seekBar_play.getMax()) {
						seekBar_play.setProgress(0);
					}
					seekBar_play.setEnabled(false);
				} else {
					seekBar_play.setEnabled(true);
				}
			}
		});
		seekBar_play = (SeekBar) this.findViewById(R.id.seekBar_play);
		seekBar_speed = (SeekBar) this.findViewById(R.id.seekBar_Speed);
		seekBar_play.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Runs for user drags and handler ticks alike, so every progress change redraws
				// the car.
				moveToPoint(progress);
			}
		});

		CheckBox checkBox_maptype = (CheckBox) this
				.findViewById(R.id.checkBox_maptype);
		checkBox_maptype.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (((CheckBox) findViewById(R.id.checkBox_maptype))
						.isChecked()) {
					mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				} else {
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
			}
		});

		GetData();
	}

	/**
	 * Called from onResume, so on later resumes the map already exists and setUpMap is not run
	 * again.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	private void setUpMap() {
		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		mMap.setOnCameraChangeListener(this);
		mMap.setOnMarkerClickListener(this);
	}

	/**
	 * Any previous points are dropped before the request; the result comes back through
	 * onWebServiceReceive.
	 */
	private void GetData() {
		list.clear();

		boolean showLBS = getIntent().getBooleanExtra("showlbs", false);

		WebService ws = new WebService(DeviceHistoryViewG.this, 0, true,
				"GetDevicesHistory");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(DeviceHistoryViewG.this)
				.getSelectedDevice());
		property.put("StartTime", start);
		property.put("EndTime", end);
		property.put("TimeZones",
				AppData.GetInstance(DeviceHistoryViewG.this).getTimeZone());
		// The intent's showlbs flag is sent as "1" or "0"; it defaults to off when absent.
		property.put("ShowLBS", showLBS ? "1" : "0");
		property.put("MapType", "Google");
		property.put("SelectCount", 10000);
		ws.addWebServiceListener(DeviceHistoryViewG.this);
		ws.SyncGet(property);
	}

	/** Computes cumulative mileage and marks gaps of over ten minutes as stops. **/
	private void setMileageAndMidd() {
		LatLng latLng1;
		LatLng latLng2;
		// Only indices 1 and up get a distance added, so mileages[0] stays 0 and the array is
		// always as long as list.
		mileages = new double[list.size()];
		stopList = new ArrayList<Integer>();
		if (list.size() > 0) {
			mileages = new double[list.size()];
			mileages[0] = 0;

			for (int i = 1; i < list.size(); i++) {
				latLng1 = new LatLng(list.get(i).lat, list.get(i).lng);
				latLng2 = new LatLng(list.get(i - 1).lat, list.get(i - 1).lng);
				double dis = DistanceUtil.getDistance(latLng1, latLng2);
				mileages[i] = mileages[i - 1] + dis;

				long parkingTime = DeviceHistoryViewG.Differ(
						list.get(i).time, list.get(i - 1).time) / (60 * 1000);
				if (parkingTime > 10) {
					stopList.add(i);
				}
			}

			// Markers go on the point after the gap, and its title covers the previous point as
			// start and this point as end.
			for (int i = 0; i < stopList.size(); i++) {
				com.google.android.gms.maps.model.LatLng p = new com.google.android.gms.maps.model.LatLng(
						list.get(stopList.get(i)).lat, list.get(stopList.get(i))
								.lng);

				// the stop lies between the previous point and this one
				mMap.addMarker(new MarkerOptions()
						.position(p)
						.title("StopPoint:" + getStopTitle(stopList.get(i) - 1))
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.midd_point)));
			}

		}
	}

	/**
	 * Takes the index of the point before the gap; idx + 1 must exist in list.
	 */
	private String getStopTitle(int idx) {
		int startTimeIdx = idx;
		int endTimeIdx = idx + 1;
		String viewText = "";
		viewText += list.get(startTimeIdx).name;
		viewText += "\n";

		viewText += this.getString(R.string.startTime) + ":"
				+ list.get(startTimeIdx).time;
		viewText += "\n";

		viewText += this.getString(R.string.endTime) + ":"
				+ list.get(endTimeIdx).time;
		viewText += "\n";
		int ParkingTime = (int) (Differ(list.get(endTimeIdx).time,
				list.get(startTimeIdx).time) / (long) (60 * 1000));
		// Splits whole minutes into days, hours and minutes. For example, 1505 minutes gives 1
		// day, (1505 - 1440) / 60 = 1 hour and 5 minutes. Hours are still printed when zero if
		// there are days, so 1445 reads as 1 day 0 hour 5 minute.
		int ParkingTimeDay = ParkingTime / (24 * 60);
		int ParkingTimeHour = (ParkingTime - ParkingTimeDay * 24 * 60) / 60;
		int ParkingTimeMinute = ParkingTime - ParkingTimeDay * 24 * 60
				- ParkingTimeHour * 60;
		viewText += getResources().getString(R.string.parkingTime)
				+ ":"
				+ (ParkingTimeDay > 0 ? ParkingTimeDay
						+ getString(R.string.day) : "")
				+ (ParkingTimeHour > 0 || ParkingTimeDay > 0 ? ParkingTimeHour
						+ getString(R.string.hour) : "") + ParkingTimeMinute
				+ getString(R.string.minute);
		return viewText;
	}

	/**
	 * Differ time
	 * 
	 * @param time_a
	 * @param time_b
	 * @return milliseconds from time_b to time_a, or 0 if either cannot be parsed
	 */
	public static long Differ(String time_a, String time_b) {
		// Stays 0 when either string does not match yyyy-MM-dd HH:mm:ss. A negative result means
		// time_a is earlier.
		long between = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {

			Date d1 = sdf.parse(time_a);
			Date d2 = sdf.parse(time_b);
			between = d1.getTime() - d2.getTime();
			long between_days = between / (1000 * 3600 * 24);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return between;
	}

	@Override
	protected void onPause() {
		// Unchecking play also re-enables the play bar. The interrupt wakes the timer thread from
		// sleep and its catch ends the loop.
		checkBox_play.setChecked(false);
		if (playThread != null) {
			playThread.interrupt();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		playThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 隔一段时间发送一次信号
					while (true) {
						mhandler.sendEmptyMessage(0);
						// The delay is 20 * 2^(5 * (100 - speed) / 100) ms. Speed progress 100
						// gives 20 ms, 50 gives about 113 ms, and 0 gives 640 ms per point.
						Thread.sleep((long) (20 * Math.pow(
								2,
								5.0 * (100.0 - (double) (seekBar_speed
										.getProgress())) / 100.0)));
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		playThread.start();
		this.setUpMapIfNeeded();
		super.onResume();
	}

	@Override
	public void onWebServiceReceive(String methodName, int what,
			String soapObject) {
		try {
			JSONObject jsonObject = new JSONObject(soapObject);
			list.clear();
			// Any state other than 0 leaves list empty, which ends in the no-result toast and
			// closes the screen.
			int state = jsonObject.getInt("state");
			if (state == 0) {
				JSONArray jsonArray = jsonObject.getJSONArray("devices");
				int jsonLength = jsonArray.length();
				for (int i = 0; i < jsonLength; i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					Location l = new Location();
					l.deviceid = AppData.GetInstance(DeviceHistoryViewG.this)
							.getSelectedDevice();
					l.name = AppData.GetInstance(DeviceHistoryViewG.this)
							.getSelectedDeviceName();
					l.time = item.getString("pt");
					l.lng = Double.parseDouble(item.getString("lng"));
					l.lat = Double.parseDouble(item.getString("lat"));
					l.course = item.getString("c");
					l.speed = Double.parseDouble(item.getString("s"));
					// intStatus 2 marks a stop and 1 a moving point; it selects the icon variant
					// in moveToPoint.
					l.isStop = item.getInt("stop") == 1;
					l.isGPS = item.getInt("g");
					// StopTime is read as a string and later parsed as whole minutes by getTitle.
					l.StopTime = item.getString("stm");
					if (l.isStop) {
						l.intStatus = 2;
					} else {
						l.intStatus = 1;
					}
					list.add(l);
				}
			}
			if (list.size() == 0) {
				Toast.makeText(DeviceHistoryViewG.this, R.string.no_result,
						3000).show();
				finish();
			} else {
				// Mileages and stop markers need mMap, so the map must be set up by onResume
				// before this response arrives. setMax comes after setProgress(0), and both go
				// through moveToPoint, which needs mileages filled in. Neither fires when the bar
				// is already at 0 and its max stays (101 points), so the first point is shown here.
				setMileageAndMidd();
				drawLine();
				seekBar_play.setProgress(0);
				seekBar_play.setMax(list.size() - 1);
				moveToPoint(0);
			}

		} catch (JSONException e) {
			// A malformed or incomplete response also closes the screen with the no-result
			// message.
			e.printStackTrace();
			Toast.makeText(DeviceHistoryViewG.this, R.string.no_result, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * The car marker is added once and then moved, re-iconed and re-titled at each point. Only
	 * the first move zooms to level 15, so later moves keep the user's zoom.
	 */
	private void moveToPoint(int position) {
		// position must be within list; course must be an integer string or the parse throws.
		if (list.size() > 0) {
			com.google.android.gms.maps.model.LatLng p = new com.google.android.gms.maps.model.LatLng(
					list.get(position).lat, list.get(position).lng);
			Drawable d = getResources()
					.getDrawable(
							CaseData.returnIconInt(
									Integer.parseInt(list.get(position).course),
									list.get(position).intStatus));

			// A fresh view is inflated for each point, so each bitmap comes from its own view's
			// drawing cache.
			markerView = getLayoutInflater().inflate(R.layout.map_item_g, null);
			TextView textView = (TextView) markerView
					.findViewById(R.id.textView_map_item);
			ImageView imageView = (ImageView) markerView
					.findViewById(R.id.imageView_map_item);

			imageView.setImageDrawable(d);
			textView.setText(list.get(position).name);

			markerView.setTag(position);
			String viewText = getTitle(position);

			Bitmap bm = convertViewToBitmap(markerView);
			if (markerCar != null) {
				markerCar.setPosition(p);
				markerCar.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
				markerCar.setTitle(viewText);
			} else {
				markerCar = mMap.addMarker(new MarkerOptions()
						.position(p)
						.title(viewText)
						.icon(BitmapDescriptorFactory.fromBitmap(bm))
						.anchor((float) ((float) d.getIntrinsicWidth() / 2.0 / (float) bm
								.getWidth()), 0.5f)
						.infoWindowAnchor(
								(float) ((float) d.getIntrinsicWidth() / 2.0 / (float) bm
										.getWidth()), 0.0f));
			}
			if (isFirst) {
				isFirst = false;
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(p, 15));
			} else {
				mMap.moveCamera(CameraUpdateFactory.newLatLng(p));
			}
			if (isShowPop)
				markerCar.showInfoWindow();
		}
	}

	private String getTitle(int idx) {
		String strLocation = "";
		// Codes not listed, such as 3, leave the location label empty.
		switch (list.get(idx).isGPS) {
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
		String viewText = "";
		viewText += list.get(idx).name + " " + strLocation;
		viewText += "\n";
		viewText += list.get(idx).time;
		viewText += "\n";

		viewText += getResources().getString(R.string.speed) + ":"
				+ list.get(idx).speed + "Km/h";
		viewText += "  ";
		viewText += getResources().getString(R.string.course) + ":";
		viewText += getResources().getString(
				CaseData.returnCourse(Integer.parseInt(list.get(idx).course)));

		if (list.get(idx).isStop) {
			viewText += "\n";
			// Same day, hour and minute split as getStopTitle, applied to the server's stop
			// minutes instead of a time gap.
			int ParkingTimeDay = Integer.parseInt(list.get(idx).StopTime)
					/ (24 * 60);
			int ParkingTimeHour = (Integer.parseInt(list.get(idx).StopTime) - ParkingTimeDay
					* 24 * 60) / 60;
			int ParkingTimeMinute = Integer.parseInt(list.get(idx).StopTime)
					- ParkingTimeDay * 24 * 60 - ParkingTimeHour * 60;
			viewText += getResources().getString(R.string.parkingTime)
					+ ":"
					+ (ParkingTimeDay > 0 ? ParkingTimeDay
							+ getResources().getString(R.string.day) : "")
					+ (ParkingTimeHour > 0 || ParkingTimeDay > 0 ? ParkingTimeHour
							+ getResources().getString(R.string.hour) : "")
					+ ParkingTimeMinute
					+ getResources().getString(R.string.minute);
		}

		DecimalFormat df = new DecimalFormat("0.00");
		String mileage = "";
		// Distances over 1000 m are shown in km with two decimals: 1534.2 becomes 1.53km, while
		// exactly 1000 stays 1000.00m.
		if (mileages[idx] > 1000d)
			mileage = df.format(mileages[idx] / 1000d) + "km";
		else
			mileage = df.format(mileages[idx]) + "m";
		viewText += "\n";
		viewText += this.getString(R.string.mileage);
		viewText += ":" + mileage;

		return viewText;
	}

	public void drawLine() {
		// A previous line is hidden before a new one is drawn. No line is added for fewer than two
		// points.
		if (thePolyline != null) {
			thePolyline.setVisible(false);
		}
		int color = Color.rgb(0, 0xFF, 51);
		PolylineOptions ooPolyline = new PolylineOptions();
		for (int i = 0; i < list.size(); i++) {
			ooPolyline.add(new com.google.android.gms.maps.model.LatLng(
					list.get(i).lat, list.get(i).lng));
		}
		if (list.size() > 1) {
			thePolyline = mMap.addPolyline(ooPolyline.color(color).width(5));
		}
	}

	public static Bitmap convertViewToBitmap(View view) {
		// Measuring with UNSPECIFIED lets the view take its natural size, and layout is needed
		// before the drawing cache holds anything.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		return bitmap;
	}

	/**
	 * Shows the marker title in the pop_view layout.
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		/**
		 * One inflated view is reused for every marker's info window, refilled by render each
		 * time.
		 */
		private final View mWindow = getLayoutInflater().inflate(
				R.layout.pop_view, null);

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
			TextView titleUi = ((TextView) view.findViewById(R.id.textcache));
			String title = marker.getTitle();
			titleUi.setText(title);

		}
	}

	@Override
	public void onCameraChange(CameraPosition position) {

	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Stop marker titles start with the 10-character prefix StopPoint:; the length check keeps
		// substring from throwing on shorter titles.
		if (marker.getTitle().length() > 10
				&& marker.getTitle().substring(0, 10).equals("StopPoint:"))
			isShowPop = false;
		else
			isShowPop = true;

		if (marker.isInfoWindowShown()) {
			marker.hideInfoWindow();
		} else {
			marker.showInfoWindow();
		}
		// Returning true consumes the click, so the map neither recentres nor opens the window on
		// its own; the toggle above decides instead.
		return true;
	}

}
