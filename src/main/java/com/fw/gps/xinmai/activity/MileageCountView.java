/*
 * Shows the report rows passed in by MileageCount as the list extra, one list item per entry of
 * its reports array. onCreate parses the array into the shared list field before creating the
 * adapter, which reads it for the row count and for each row's text.
 */
package com.fw.gps.xinmai.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.xinmai.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MileageCountView extends Activity {
	/**
	 * Held by the activity and read by the inner adapter; it is set once in onCreate and not
	 * changed afterwards.
	 */
	JSONArray list;
	private ListView listView;
	private MyListAdapter myListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mileage_count_view);

		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
		try {
			// The extra is the full response text, so the reports array is extracted again here.
			list = new JSONObject(getIntent().getStringExtra("list"))
					.getJSONArray("reports");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		// A cache colour hint of 0 is transparent, letting the list background show while
		// scrolling.
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);

	}

	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return list.length();
		}

		/**
		 * Returns the position itself, not the JSON entry; rows fetch their data from list
		 * directly.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder;
			// Rows are recycled. A new row inflates the layout and stores its text views in a
			// ViewHolder tag, and a reused row takes them back from the tag.
			if (convertView == null) {
				mViewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.mileage_count_item, parent, false);
				mViewHolder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				mViewHolder.tv_mileage = (TextView) convertView
						.findViewById(R.id.tv_mileage);
				mViewHolder.tv_warn_count = (TextView) convertView
						.findViewById(R.id.tv_warn_count);
				mViewHolder.tv_stop_count = (TextView) convertView
						.findViewById(R.id.tv_stop_count);
				mViewHolder.tv_speed_limit_count = (TextView) convertView
						.findViewById(R.id.tv_speed_limit_count);

				mViewHolder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_time);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}

			try {
				// Fields are filled in order, so a missing key throws JSONException and stops
				// filling the remaining fields of that row; the exception is only logged.
				JSONObject item = list.getJSONObject(position);
				mViewHolder.tv_name.setText(item.getString("name"));
                mViewHolder.tv_mileage.setText(item.getString("distance"));
                mViewHolder.tv_warn_count.setText(item.getString("warnCount"));
                mViewHolder.tv_stop_count.setText(item.getString("stopCount"));
                mViewHolder.tv_speed_limit_count.setText(item.getString("speedLimitCount"));
                mViewHolder.tv_time.setText(item.getString("createDate"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}

	}

	class ViewHolder {
		TextView tv_name;
		TextView tv_mileage;
		TextView tv_warn_count;
        TextView tv_stop_count;
        TextView tv_speed_limit_count;
        TextView tv_time;
	}

}
