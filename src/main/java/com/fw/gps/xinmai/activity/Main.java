package com.fw.gps.xinmai.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.xinmai.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen of an account login: the tabs Monitoring (all devices) and Home (the selected
 * device), plus buttons for the user tree and the device search. The extra "deviceId" (from a
 * warning notification) and the "com.fw.gps.device" broadcast select a device and show Home.
 */
public class Main extends TabActivity {
	private TabHost tabhost;

	/**
	 * SearchDevice has already stored the chosen device; the rest of its data comes from the list.
	 */
	private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			selectDevice(intent.getIntExtra("deviceId", 0));
			showHome();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A device login has no device list: its main screen is Home.
		if (AppData.GetInstance(this).getLoginType() == 1) {
			Intent intent = new Intent(this, Home.class);
			// Reuses a running Home instead of stacking a second one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		tabhost = this.getTabHost();

		// Tab order matters: showHome addresses Home as index 1, the second tab added.
		tabhost.addTab(tabhost.newTabSpec("tab_monitoring")
				.setIndicator(tabView(R.drawable.location_normal, R.string.main_monitoring))
				.setContent(new Intent(this, Monitoring.class)));
		tabhost.addTab(tabhost.newTabSpec("tab_home")
				.setIndicator(tabView(R.drawable.login_tab_car, R.string.main_home))
				.setContent(new Intent(this, Home.class)));

		findViewById(R.id.button_userlist).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Main.this, UserList.class));
			}
		});
		findViewById(R.id.button_search).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Main.this, SearchDevice.class));
			}
		});

		// Registered only on the account path; onDestroy unregisters it under the same condition.
		registerReceiver(deviceReceiver, new IntentFilter("com.fw.gps.device"));
		// Covers a notification that created this screen; onNewIntent covers one arriving while it
		// runs.
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes getIntent return the newest intent rather than the one that first created the
		// screen.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onDestroy() {
		// tabhost is null when onCreate forwarded a device login to Home.
		if (tabhost != null) {
			unregisterReceiver(deviceReceiver);
		}
		super.onDestroy();
	}

	private View tabView(int icon, int title) {
		// Inflated with no parent; the TabHost attaches it as the indicator.
		View view = LayoutInflater.from(this).inflate(R.layout.tab_item_view, null);
		((ImageView) view.findViewById(R.id.tab_item_view_imageview)).setImageResource(icon);
		((TextView) view.findViewById(R.id.tab_item_view_textview)).setText(title);
		return view;
	}

	/**
	 * A warning notification passes the device of the warning as "deviceId".
	 */
	private void handleIntent(Intent intent) {
		if (intent.hasExtra("deviceId")) {
			selectDevice(intent.getIntExtra("deviceId", 0));
			showHome();
		}
	}

	/**
	 * Stores the device with this id from the device list as the selected one; an unknown id
	 * leaves the selection unchanged.
	 */
	private void selectDevice(int deviceId) {
		JSONArray array = Application.GetDeviceListArray();
		if (array == null)
			return;
		try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject = array.getJSONObject(i);
				if (deviceId == jsonObject.getInt("id")) {
					// All five values come from the same list entry, so the selection stays
					// consistent; the loop stops at the first matching id.
					AppData.GetInstance(this).setSelectedDevice(jsonObject.getInt("id"));
					AppData.GetInstance(this).setSelectedDeviceName(jsonObject.getString("name"));
					AppData.GetInstance(this).setSelectedDeviceSN(jsonObject.getString("sn"));
					AppData.GetInstance(this).setCommand(jsonObject.getString("sendCommand"));
					AppData.GetInstance(this).setSelectedDeviceModel(jsonObject.getInt("model"));
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Home reads the selected device in onResume. Switching to its tab resumes it (at once, or
	 * when this screen comes back to the front); if it is already shown and running, it is
	 * paused and resumed here.
	 */
	private void showHome() {
		// Index 1 is the Home tab.
		if (tabhost.getCurrentTab() != 1) {
			tabhost.setCurrentTab(1);
		} else if (isResumed()) {
			getLocalActivityManager().dispatchPause(false);
			getLocalActivityManager().dispatchResume();
		}
	}
}
