/*
 * Shows a street-level panorama and a small Baidu map for the selected device, and keeps both in
 * step with its latest tracked position. A GetTracking request is sent once on create and then
 * each time a per-second countdown runs out. Its JSON reply reaches onWebServiceReceive, which
 * parses position, course and status into fields and posts to refreshhandler only when one of them
 * differs from the values last shown. refreshhandler reads those shared fields to move the
 * panorama, turn it to an eight-way heading and place one reused marker on the map. The ticking
 * thread lives from onResume to onPause.
 */
package com.fw.gps.xinmai.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.baidu.lbsapi.panoramaview.PanoramaView.ImageDefinition;
import com.baidu.lbsapi.panoramaview.PanoramaViewListener;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.model.LatLng;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;
import com.fw.gps.xinmai.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PanoView extends Activity implements OnClickListener,
		WebServiceListener {

	private Activity mContext;

	private PanoramaView mPanoView;
	private TextView tv_no_panorama;

	/**
	 * Background ticker started in onResume and interrupted in onPause; null until the first
	 * resume.
	 */
	private Thread getThread = null;

	// Baidu map showing the device marker
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private ImageView mMark;

	/**
	 * Posting through this handler runs the label change on the thread that created the activity,
	 * whatever thread reports the load error.
	 */
	private Handler noPanoramaHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				tv_no_panorama.setVisibility(View.VISIBLE);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private int DeviceID;
	/**
	 * Request code given to WebService and checked in onWebServiceReceive; also reused as the
	 * message code for both handlers, which never look at it.
	 */
	final int _GetTracking = 0;
	private LatLng location_device;
	private String course;
	private int intStatus;
	/**
	 * Last values pushed to refreshhandler; Olocation_device stays null until the first successful
	 * reply, which forces the first refresh.
	 */
	private LatLng Olocation_device;
	private String Ocourse;
	private int OintStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pano_view);
		mContext = this;

		findViewById(R.id.btn_left).setOnClickListener(this);
		tv_no_panorama = (TextView) findViewById(R.id.tv_no_panorama);
		mPanoView = (PanoramaView) findViewById(R.id.panorama);
		mPanoView.setShowTopoLink(true);
		mPanoView.setPanoramaImageLevel(ImageDefinition.ImageDefinitionMiddle);
		mPanoView.setPanoramaViewListener(new PanoramaViewListener() {
			@Override
			public void onMessage(String arg0, int arg1) {
			}

			@Override
			public void onLoadPanoramaError(String arg0) {
				// Each load error reveals the no-panorama label; no code here hides it again.
				Message msg = new Message();
				noPanoramaHandler.sendMessage(msg);
			}

			@Override
			public void onLoadPanoramaEnd(String arg0) {
			}

			@Override
			public void onLoadPanoramaBegin() {
			}

			@Override
			public void onDescriptionLoadEnd(String arg0) {
			}

			@Override
			public void onCustomMarkerClick(String arg0) {
			}

			@Override
			public void onMoveEnd() {
			}

			@Override
			public void onMoveStart() {
			}
		});

		// Baidu map showing the device marker
		mMapView = (MapView) findViewById(R.id.bmapsView);
		mBaiduMap = mMapView.getMap();
		mMapView.showScaleControl(false);
		mMapView.showZoomControls(false);
		
		// First fetch happens here; later ones come from the countdown in mhandler.
		GetData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left: {
			finish();
			break;
		}
		}
	}

	private void GetData() {
		WebService ws = new WebService(this, _GetTracking, false,
				"GetTracking");
		HashMap<String, Object> property = new HashMap<String, Object>();

		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		property.put("Model", 0);
		property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		property.put("MapType", "Baidu");
		property.put("Language", getResources().getConfiguration().locale
				.getLanguage());

		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int nWhat, String strJson) {
		try {
			// Replies with another request code are ignored, and a non-zero state leaves every
			// field unchanged.
			if (nWhat == _GetTracking) {
				JSONObject jsonObject = new JSONObject(strJson);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					course = jsonObject.getString("course");

					// A status such as "1-2" keeps only the number before the first dash, here 1;
					// a plain value is read as an int.
					if (jsonObject.getString("status").indexOf("-") >= 0) {
						String status[] = jsonObject.getString("status").split(
								"-");
						intStatus = Integer.parseInt(status[0]);
					} else {
						intStatus = jsonObject.getInt("status");
					}

					location_device = new LatLng(jsonObject
							.getDouble("lat"), jsonObject.getDouble("lng"));
					// Exact comparison against the last pushed values, so an unchanged reply posts
					// nothing and the panorama is not reloaded on every poll.
					if (Olocation_device == null
							|| Olocation_device.latitude != location_device.latitude
							|| Olocation_device.longitude != location_device.longitude
							|| !course.equals(Ocourse)
							|| intStatus != OintStatus) {
						// The handler reads location_device, course and intStatus when it runs,
						// not at posting time; the O-fields are updated right after so the next
						// reply is compared against this one.
						refreshhandler.sendEmptyMessage(_GetTracking);
						Olocation_device = location_device;
						Ocourse = course;
						OintStatus = intStatus;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private Handler refreshhandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			mPanoView
					.setPanorama(location_device.longitude, location_device.latitude);
			// Snap the course to the nearest multiple of 45 degrees
			float heading = 0;
			// Course may carry a fraction, so "12.5" is read as 12.
			int intcourse = (int) Double.parseDouble(course);
			// Bounds are compared against the truncated integer, so course 67.9 becomes 67 and
			// lands in the 45 branch; 338 to 359 wrap to 0, and a negative course falls through
			// every test to 315.
			if ((intcourse >= 0 && intcourse <= 22.5) || intcourse > 337.5) {
				heading = 0;
			} else if (intcourse > 22.5 && intcourse <= 67.5) {
				heading = 45;
			} else if (intcourse > 67.5 && intcourse <= 112.5) {
				heading = 90;
			} else if (intcourse > 112.5 && intcourse <= 157.5) {
				heading = 135;
			} else if (intcourse > 157.5 && intcourse <= 202.5) {
				heading = 180;
			} else if (intcourse > 202.5 && intcourse <= 247.5) {
				heading = 225;
			} else if (intcourse > 247.5 && intcourse <= 292.5) {
				heading = 270;
			} else {
				heading = 315;
			}

			mPanoView.setPanoramaHeading(heading);

			// The icon depends on the truncated course and the status, so a change in either swaps
			// the marker image.
			Drawable mDrawable = getResources().getDrawable(
					CaseData.returnIconInt(intcourse, intStatus));

			MapViewLayoutParams.Builder layoutParamsBuilderMark = new MapViewLayoutParams.Builder();
			layoutParamsBuilderMark.position(location_device);
			layoutParamsBuilderMark.align(4, 32);
			layoutParamsBuilderMark.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);

			// The marker view is added to the map once and afterwards only re-imaged and moved, so
			// repeated refreshes never stack markers.
			if (mMark == null) {
				mMark = new ImageView(PanoView.this);
				mMark.setImageDrawable(mDrawable);
				mMapView.addView(mMark, layoutParamsBuilderMark.build());
			} else {
				mMark.setImageDrawable(mDrawable);
				mMapView.updateViewLayout(mMark, layoutParamsBuilderMark.build());
			}

			MapStatus.Builder builder = new MapStatus.Builder();
			// Recentres on the device at zoom 18 on every refresh, replacing any pan or zoom the
			// user made.
			builder.target(location_device).zoom(18.0f);
			mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

			mPanoView.setVisibility(View.VISIBLE);

		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		mPanoView.onPause();
		// Interrupting ends the loop: a sleeping thread throws at once, and one caught between
		// sends throws on its next sleep, since the interrupt flag stays set.
		if (getThread != null)
			getThread.interrupt();

		mMapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPanoView.onResume();
		mMapView.onResume();
		// Counts one tick at once; with the thread's own immediate first send, 13 remain, so the
		// first refetch after a fresh start comes after about 13 one-second sleeps, then every 15
		// ticks.
		mhandler.sendEmptyMessage(_GetTracking);

		// Ticks the countdown once per second
		getThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						mhandler.sendEmptyMessage(_GetTracking);
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();

				}
			}
		});
		getThread.start();
	}

	/**
	 * Ticks between fetches; cutdown counts down from it and is not reset on resume, so a pause
	 * keeps the partial count.
	 */
	private int cutdowntime = 15;
	private int cutdown = cutdowntime;

	// Reloads the tracking data whenever the countdown runs out
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				cutdown--;

				if (cutdown <= 0) {
					GetData();
					cutdown = cutdowntime;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Panorama and map release their resources before the activity's own teardown.
		mPanoView.destroy();

		mMapView.onDestroy();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen directly, the same as the left button.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
