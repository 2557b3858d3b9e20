/*
 * Shows a device's recorded location history on a Baidu map and replays it point by point. GetData
 * asks the web service for the track between the start and end times passed in the intent.
 * onWebServiceReceive parses the reply into list, computes cumulative distances and stop gaps,
 * draws the track line and sizes the play seek bar. While the activity is resumed, a background
 * thread keeps posting ticks to mhandler, which advance the seek bar while play is checked. Each
 * progress change goes through moveToPoint, which recenters the map, moves the single marker and
 * can refresh the one popup view that stop markers share.
 */
package com.fw.gps.xinmai.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.fw.gps.model.Location;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.fw.gps.xinmai.R;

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

public class DeviceHistoryView extends Activity implements WebService.WebServiceListener {

	private BaiduMap mBaiduMap;
	private MapView mMapView = null;
	private Button button_back;
	private SeekBar seekBar_play;
	private SeekBar seekBar_speed;
	private String start;
	private String end;
	private CheckBox checkBox_play;
	private List<Location> list;
	/**
	 * Set when fresh data has been loaded; the next moveToPoint zooms in to 15 and then clears it,
	 * so later moves keep the user's zoom.
	 */
	boolean isRequest = false;
	private ImageView mMark;
	/**
	 * One popup view, created on first use, that both refreshPop and refreshStopPop fill and
	 * reposition.
	 */
	private View mPopupW;
	private Thread playThread = null;
	private boolean activityStart;
	// 初始化轨迹线控件
	Overlay polygonOverlay;
	Drawable drawable;
	/**
	 * Cumulative distance in meters from the first point, indexed like list.
	 */
	double[] mileages;
	/**
	 * Indices i-1 where the gap to point i exceeds ten minutes; i-1 is at most size-2, so
	 * refreshStopPop can always read index+1.
	 */
	List<Integer> stopList;

	/**
	 * Created on the main thread, so ticks from playThread change the seek bar there. Each tick
	 * moves playback one point while play is checked; at the last point it unchecks play, which
	 * re-enables the seek bar.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				if (checkBox_play.isChecked()) {
					if (seekBar_play.getProgress() < seekBar_play.getMax())
						seekBar_play.setProgress(seekBar_play.getProgress() + 1);
					else
						checkBox_play.setChecked(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		start = getIntent().getStringExtra("start");
		end = getIntent().getStringExtra("end");
		list = new LinkedList<Location>();
		setContentView(R.layout.devicehistoryview);
		button_back = (Button) findViewById(R.id.mylocation_button_back);
		button_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mMapView = (MapView) findViewById(R.id.bmapsView);
		mBaiduMap = mMapView.getMap();
		mMapView.showScaleControl(true);
		mMapView.showZoomControls(false);

		MapStatus.Builder builder = new MapStatus.Builder();
		builder.target(new LatLng(35.915, 112.4035)).zoom(5.0f);
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder
				.build()));

		checkBox_play = (CheckBox) findViewById(R.id.checkBox_play);
		// Checking play at the end rewinds to 0 so playback restarts. The seek bar is disabled
		// while playing so a drag can't fight the ticks.
		checkBox_play.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (checkBox_play.isChecked()) {
					if (seekBar_play.getProgress() >= seekBar_play.getMax())
						seekBar_play.setProgress(0);
					seekBar_play.setEnabled(false);
				} else
					seekBar_play.setEnabled(true);
			}
		});
		seekBar_play = (SeekBar) findViewById(R.id.seekBar_play);
		seekBar_speed = (SeekBar) findViewById(R.id.seekBar_Speed);
		seekBar_play.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			public void onStartTrackingTouch(SeekBar arg0) {
			}

			// Fires for user drags and for handler ticks alike, so every progress change redraws
			// the current point.
			public void onProgressChanged(SeekBar arg0, int progress,
					boolean arg2) {
				moveToPoint(progress);
			}
		});

		findViewById(R.id.button_zoomin).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Zoom buttons step one level and grey out at the map's limits; stepping
						// one way always re-enables the other button.
						mBaiduMap.setMapStatus(MapStatusUpdateFactory
								.zoomTo(mBaiduMap.getMapStatus().zoom + 1));
						if (mBaiduMap.getMapStatus().zoom >= mBaiduMap
								.getMaxZoomLevel())
							findViewById(R.id.button_zoomin)
									.setEnabled(false);
						findViewById(R.id.button_zoomout)
								.setEnabled(true);
					}
				});

		findViewById(R.id.button_zoomout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						mBaiduMap.setMapStatus(MapStatusUpdateFactory
								.zoomTo(mBaiduMap.getMapStatus().zoom - 1));
						if (mBaiduMap.getMapStatus().zoom <= mBaiduMap
								.getMinZoomLevel())
							findViewById(R.id.button_zoomout)
									.setEnabled(false);
						findViewById(R.id.button_zoomin)
								.setEnabled(true);
					}
				});

		((CheckBox) findViewById(R.id.checkBox_maptype))
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (((CheckBox) findViewById(R.id.checkBox_maptype))
								.isChecked()) {
							mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
						} else {
							mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
						}
					}
				});
		GetData();
	}

	//画轨迹线
	public void drawLine() {
		// Removes the previous track so repeated calls don't stack lines.
		if (polygonOverlay != null)
			polygonOverlay.remove();

		List<LatLng> pts = new ArrayList<LatLng>();
		for (int i = 0; i < list.size(); i++) {
			LatLng p = new LatLng(list.get(i).lat, list.get(i).lng);
			
			// Only adjacent repeats are dropped: A,A,B,A becomes A,B,A.
			if (pts.size()>0)
			{
				//排除重合的点
				if (pts.get(pts.size() - 1).latitude != p.latitude
						|| pts.get(pts.size() - 1).longitude != p.longitude) {
					pts.add(p);
				}
			}else{
				pts.add(p);
			}
			
		}

		// A polyline needs two distinct points, so a track that never moves draws no line.
		if (pts.size() > 1) {
			OverlayOptions polylineOptions = new PolylineOptions().points(pts)
					.color(Color.rgb(0, 255, 51)).width(5);
			polygonOverlay = mBaiduMap
					.addOverlay(polylineOptions);
		}

	}
	
	private void GetData() {
		list.clear();
		// The reply arrives through onWebServiceReceive because this activity registers as
		// listener before SyncGet.
		WebService ws = new WebService(this, 0, true,
				"GetDevicesHistory");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID",
				AppData.GetInstance(DeviceHistoryView.this).getSelectedDevice());
		property.put("StartTime", start);
		property.put("EndTime", end);
		property.put("TimeZones", AppData.GetInstance(DeviceHistoryView.this)
				.getTimeZone());
		// The intent's showlbs flag is sent as "1" or "0"; at most 10000 points are requested.
		property.put("ShowLBS",getIntent().getBooleanExtra("showlbs", false) ? "1" : "0");
		property.put("MapType", "Baidu");
		property.put("SelectCount", 10000);
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	//计算每个点的里程数并将停车点标注出来
	private void setMileageAndMidd() {

		// Arrays are allocated even for an empty list, so later code sees empty rather than null.
		mileages = new double[list.size()];
		stopList = new ArrayList<Integer>();
		if (list.size() > 0) {

			mileages = new double[list.size()];
			mileages[0] = 0;
			for (int i = 1; i < list.size(); i++) {
				double distance = DistanceUtil
						.getDistance(new LatLng(list.get(i).lat, list.get(i).lng),
								new LatLng(list.get(i - 1).lat, list
										.get(i - 1).lng));
				mileages[i] = mileages[i - 1] + distance;

				//时间间隔大于10分钟，做停车点标注
				if (Differ(list.get(i).time, list.get(i - 1).time) / 60000 > 10) {
					stopList.add(i - 1);
				}
			}

			for (int i = 0; i < stopList.size(); i++) {
				int index = stopList.get(i);
				LatLng p = new LatLng(list.get(index).lat,
						list.get(index).lng);
				Drawable image = getResources().getDrawable(
						R.drawable.midd_point);
				MapViewLayoutParams.Builder layoutParamsBuilderMark = new MapViewLayoutParams.Builder();
				layoutParamsBuilderMark.position(p);
				layoutParamsBuilderMark
						.align(4, 32);
				layoutParamsBuilderMark.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
				ImageView middMark = new ImageView(DeviceHistoryView.this);
				middMark.setImageDrawable(image);
				// Tapping a stop shows its popup and clears isShowPop, so playback stops
				// overwriting that popup until the moving marker is tapped.
				middMark.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						refreshStopPop(index);

						isShowPop = false;
					}
				});
				mMapView.addView(middMark, layoutParamsBuilderMark.build());
			}

		}
	}
	
	//停车点弹出框显示
	private void refreshStopPop(int index) {

		String viewText = list.get(index).name + "\n"
				+ getString(R.string.startTime) + ":" + list.get(index).time
				+ "\n" + getString(R.string.endTime) + ":"
				+ list.get(index + 1).time;

		// The stop lasts until the next point's time. Example: 1505 minutes gives day 1, hour
		// (1505-1440)/60 = 1, minute 5. Hours are shown whenever days are, even as 0.
		int dif = (int) (Differ(list.get(index + 1).time,
				list.get(index).time) / 60000);
		int day = dif / (24 * 60);
		int hour = (dif - day * 24 * 60) / 60;
		int minute = dif - day * 24 * 60 - hour * 60;

		viewText = viewText
				+ "\n"
				+ getResources().getString(R.string.parkingTime)
				+ ":"
				+ (day > 0 ? day + getString(R.string.day) : "")
				+ (hour > 0 || day > 0 ? hour + getString(R.string.hour) : "")
				+ minute + getString(R.string.minute);
		
		// 显示气泡图标
		MapViewLayoutParams.Builder layoutParamsBuilderPop = new MapViewLayoutParams.Builder();
		layoutParamsBuilderPop.position(new LatLng(list.get(index).lat,
				list.get(index).lng));
		layoutParamsBuilderPop.yOffset(-dip2px(10));
		layoutParamsBuilderPop.align(4, 16);
		layoutParamsBuilderPop.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
		if (mPopupW == null) {
			mPopupW = getLayoutInflater().inflate(R.layout.pop_view, null);
			pop_textView = (TextView) mPopupW.findViewById(R.id.textcache);
			pop_textView.setText(viewText);
			mMapView.addView(mPopupW, layoutParamsBuilderPop.build());
		} else {
			pop_textView.setText(viewText);
			mMapView.updateViewLayout(mPopupW, layoutParamsBuilderPop.build());
		}

	}
	
	// 求时间相差毫秒数，解析失败时为0
	public static long Differ(String time_a, String time_b) {
		// Returns time_a minus time_b in milliseconds, or 0 if either string doesn't parse. Both
		// use the same default time zone, so the zone cancels out.
		long l = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date d1 = sdf.parse(time_a);
			Date d2 = sdf.parse(time_b);
			l = d1.getTime() - d2.getTime();
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		return l;
	}
	
	
	@Override
	protected void onDestroy() {
		// The map view has its own lifecycle and must be destroyed with the activity.
		mMapView.clearAnimation();
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// 取消线程死循环
		activityStart = false;
		// Unchecking play makes pending ticks do nothing.
		checkBox_play.setChecked(false);
		if (playThread!=null) {  
			// The interrupt ends the loop: sleep throws InterruptedException and the exception
			// exits while(true). If the interrupt lands between sleeps, the flag stays set and the
			// next sleep throws at once.
			playThread.interrupt();
        }
		// 回退到后台
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// 开启死循环线程
		activityStart = true;

		// A new ticker is started on every resume and stopped in onPause. It posts ticks even when
		// play is unchecked; the handler ignores them.
		playThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						mhandler.sendEmptyMessage(0);
						// Delay is 2^((100 - speed) / 100 * 5) * 20 ms. Speed 100 gives 20 ms,
						// speed 50 about 113 ms, speed 0 gives 2^5 * 20 = 640 ms.
						Thread.sleep((long) (Math.pow(2,
								(100 - seekBar_speed.getProgress()) / 100.0
										* 5) * 20));
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		playThread.start();

		// 进入前台
		mMapView.onResume();
		super.onResume();
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			list.clear();
			int state = jsonObject.getInt("state");
			// A non-zero state leaves the list empty, which ends in the no-result toast below.
			if (state == 0) {
				JSONArray jsonArray = jsonObject.getJSONArray("devices");
				int arrayLength = jsonArray.length();
				for (int i = 0; i < arrayLength; i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					Location l = new Location();
					l.deviceid = AppData.GetInstance(DeviceHistoryView.this)
							.getSelectedDevice();
					l.name = AppData.GetInstance(DeviceHistoryView.this)
							.getSelectedDeviceName();
					l.time = item.getString("pt");
					l.lng = Double.parseDouble(item.getString("lng"));
					l.lat = Double.parseDouble(item.getString("lat"));
					// Course stays a string and is parsed as an int each time an icon or heading
					// label is needed.
					l.course = item.getString("c");
					l.speed = Double.parseDouble(item.getString("s"));
					// intStatus 2 marks a stopped point and 1 a moving one; moveToPoint uses it to
					// pick the marker icon.
					l.isStop = item.getInt("stop") == 1;
					l.isGPS = item.getInt("g");
					l.StopTime = item.getString("stm");
					if (l.isStop)
						l.intStatus = 2;
					else
						l.intStatus = 1;
					list.add(l);
				}
			}
			
			// With no points there is nothing to replay, so the activity closes.
			if(list.size()==0){
				Toast.makeText(DeviceHistoryView.this, R.string.no_result, 3000).show(); 
				finish();
			}else{
				setMileageAndMidd();
				drawLine();
				// Set before the seek bar updates so the first point shown gets the zoom-in.
				isRequest = true;
				// setProgress(0) runs before setMax. Neither fires a change event when progress is
				// already 0 and the max stays (101 points), so the first point is shown here.
				seekBar_play.setProgress(0);
				// One seek bar step per point, so progress doubles as the index into list and
				// mileages.
				seekBar_play.setMax(list.size() - 1);
				moveToPoint(0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(DeviceHistoryView.this, R.string.no_result, Toast.LENGTH_LONG).show();
			finish();
		}

	}

	// 移动到某个距离后的某个点
	private void moveToPoint(int index) {

		if (list.size() > 0) {
			final LatLng p = new LatLng(list.get(index).lat,
					list.get(index).lng);

			// The first move after loading zooms to street level; later moves only pan, keeping
			// any zoom the user chose.
			if (isRequest) {
				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(p).zoom(15.0f);
				mBaiduMap.setMapStatus(MapStatusUpdateFactory
						.newMapStatus(builder.build()));
				isRequest = false;
			} else {
				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(p);
				mBaiduMap.setMapStatus(MapStatusUpdateFactory
						.newMapStatus(builder.build()));
			}

			// 设置Marker图标
			Drawable image = getResources().getDrawable(
					CaseData.returnIconInt(
							Integer.parseInt(list.get(index).course),
							list.get(index).intStatus));
			MapViewLayoutParams.Builder layoutParamsBuilderMark = new MapViewLayoutParams.Builder();
			layoutParamsBuilderMark.position(p);
			layoutParamsBuilderMark.align(4, 32);
			layoutParamsBuilderMark.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
			// One marker view is added once and then only repositioned, so only one marker ever
			// shows the current point.
			if (mMark == null) {
				mMark = new ImageView(this);
				mMark.setImageDrawable(image);
				mMapView.addView(mMark, layoutParamsBuilderMark.build());
			} else {
				mMark.setImageDrawable(image);
				mMapView.updateViewLayout(mMark, layoutParamsBuilderMark.build());
			}
			// Re-registered on each call so a tap shows the popup for the point now displayed, not
			// an older index.
			mMark.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshPop(index);
					isShowPop = true;
				}
			});

			// The point popup follows playback unless a stop marker was tapped last.
			if (isShowPop) {

				refreshPop(index);

			}

		}
	}

	/**
	 * Starts true so the first point's popup appears when data loads.
	 */
	boolean isShowPop = true;
	private TextView pop_textView;

	private void refreshPop(final int index) {
		String strLocation = "";
		// Maps the reply's "g" code to a positioning label; a code with no case, such as 3, leaves
		// the label empty.
		switch (list.get(index).isGPS) {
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
		default:
			break;
		}

		String viewText = list.get(index).name + " " + strLocation + "\n"
				+ list.get(index).time + "\n"
				+ getResources().getString(R.string.speed) + ":"
				+ list.get(index).speed + "Km/h  "
				+ getResources().getString(R.string.course) + ":"
				+ getResources().getString(
					CaseData.returnCourse(Integer
									.parseInt(list.get(index).course)));

		if (list.get(index).isStop) {
			// StopTime is split into days, hours and minutes the same way as in refreshStopPop.
			int day = Integer.parseInt(list.get(index).StopTime)
					/ (24 * 60);
			int hour = (Integer.parseInt(list.get(index).StopTime)
					- day * 24 * 60) / 60;
			int minute = Integer.parseInt(list.get(index).StopTime)
					- day * 24 * 60 - hour * 60;

			viewText = viewText
					+ "\n"
					+ getResources().getString(R.string.parkingTime)
					+ ":"
					+ (day > 0 ? day + getResources().getString(R.string.day)
							: "")
					+ (hour > 0 || day > 0 ? hour
							+ getResources().getString(R.string.hour) : "")
					+ minute + getResources().getString(R.string.minute);
		}
		
		DecimalFormat decimalFormat = new DecimalFormat("0.00");
		String distance;
		// Above 1000 m the distance is shown in km with two decimals (1530 becomes "1.53km");
		// exactly 1000 stays "1000.00m".
		if (mileages[index]>1000) {
			distance = decimalFormat.format(mileages[index] / 1000) + "km";
		}else {
			distance = decimalFormat.format(mileages[index]) + "m";
		}
		viewText = viewText + "\n"+ getString(R.string.mileage)+":"+distance;

		// 显示气泡图标
		MapViewLayoutParams.Builder layoutParamsBuilderPop = new MapViewLayoutParams.Builder();
		layoutParamsBuilderPop.position(new LatLng(list.get(index).lat,
				list.get(index).lng));
		// Raises the popup 10 dp above the point so it doesn't cover the marker.
		layoutParamsBuilderPop.yOffset(-dip2px(10));
		layoutParamsBuilderPop.align(4, 16);
		layoutParamsBuilderPop.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
		// The same popup view is reused, so a point popup replaces any stop popup.
		if (mPopupW == null) {
			mPopupW = getLayoutInflater().inflate(R.layout.pop_view, null);
			pop_textView = (TextView) mPopupW.findViewById(R.id.textcache);
			pop_textView.setText(viewText);
			mMapView.addView(mPopupW, layoutParamsBuilderPop.build());
		} else {
			pop_textView.setText(viewText);
			mMapView.updateViewLayout(mPopupW, layoutParamsBuilderPop.build());
		}

	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public int dip2px(float dipValue) {
		final float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to nearest: 10 dp at density 2.75 is 27.5 + 0.5,
		// which gives 28 px.
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public int px2dip(float pxValue) {
		final float scale = getResources().getDisplayMetrics().density;
		// Same rounding in reverse: 31 px at density 2.0 gives 15.5 + 0.5, which is 16 dp.
		return (int) (pxValue / scale + 0.5f);
	}

}
