/*
 * Lists the stop reports passed in the "list" extra as raw JSON, one row per element of its
 * reports array. MyListAdapter reads the shared list field by position and fills each row with
 * start and end times, a day-hour-minute duration, and either the address or the coordinates.
 */
package com.fw.gps.xinmai.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.xinmai.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkingView extends Activity {
	private MyListAdapter myListAdapter;
	private ListView listView;
	/**
	 * Parsed once in onCreate; stays null if the extra does not parse.
	 */
	JSONArray list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.parkingview);

		findViewById(R.id.button_back).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						ParkingView.this.finish();
					}
				});

		try {
			list = new JSONObject(getIntent().getStringExtra("list"))
					.getJSONArray("reports");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
	}

	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			// The row count is the array length, read on each call.
			return list.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns the index itself, not the JSON element.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout rowLayout = null;
			// Recycled rows are reused as they are, and every text field is overwritten below.
			if (convertView == null) {
				rowLayout = (LinearLayout) LayoutInflater.from(mContext)
						.inflate(R.layout.parking_list_item, parent, false);
			} else {
				rowLayout = (LinearLayout) convertView;
			}
			JSONObject item;
			try {
				item = list.getJSONObject(position);

				TextView textView_startTime = (TextView) rowLayout
						.findViewById(R.id.list_item_textView_StartTime);
				textView_startTime.setText(item.getString("startTime"));

				TextView textView_endTime = (TextView) rowLayout
						.findViewById(R.id.list_item_textView_EndTime);
				textView_endTime.setText(item.getString("endTime"));

				// Total minutes split into days, hours and remainder: 1565 gives 1 day, 2 hours
				// and 5 minutes.
				int parkingTime = Integer.parseInt(item
						.getString("timediffMinute"));
				int day = parkingTime / (24 * 60);
				int hour = (parkingTime - day * 24 * 60) / 60;
				int minute = parkingTime - day * 24 * 60 - hour * 60;

				TextView textView_parkingTime = (TextView) rowLayout
						.findViewById(R.id.list_item_textView_parkingTime);
				// Hours are shown whenever days are, even as 0, so 1445 reads 1 day 0 hour 5
				// minute; minutes always appear, so 45 reads just 45 minute, each number followed
				// by its string resource.
				textView_parkingTime
						.setText((day > 0 ? day
								+ ParkingView.this.getResources().getString(
										R.string.day) : "")
								+ (hour > 0 || day > 0 ? hour
										+ ParkingView.this.getResources()
												.getString(R.string.hour)
										: "") + minute
								+ ParkingView.this.getResources().getString(
										R.string.minute));
				
				// An empty address falls back to latitude and longitude labels with the raw
				// values.
				if (item.getString("address").length() > 0) {
					TextView textView_address = (TextView) rowLayout
							.findViewById(R.id.list_item_textView_address);
					textView_address.setText(item.getString("address"));
				} else {
					TextView textView_address = (TextView) rowLayout
							.findViewById(R.id.list_item_textView_address);
					textView_address.setText(ParkingView.this.getResources()
							.getString(R.string.lat)
							+ ":"
							+ item.getString("latitude")
							+ "  "
							+ ParkingView.this.getResources().getString(
									R.string.lng)
							+ ":" + item.getString("longitude"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return rowLayout;
		}
	}
}
