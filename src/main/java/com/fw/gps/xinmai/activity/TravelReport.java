/*
 * Shows one day of trips for the device selected in AppData, fetched from the GetOBDHistory web
 * service and listed as expandable rows. The chosen day is held in date as yyyy/MM/dd. onCreate,
 * the previous and next buttons and the calendar result each set it, call GetOBDHistory and
 * relabel btn_date, adding the "today" suffix when it equals getToday. onWebServiceReceive
 * rebuilds the travels list that MyAdapter reads. Each row shows a trip's HH:mm start and end,
 * addresses and OBD figures, and can expand its detail panel or open a history map for that trip's
 * time span.
 */
package com.fw.gps.xinmai.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;
import com.fw.gps.xinmai.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelReport extends Activity implements OnClickListener, WebServiceListener {

	/**
	 * Request id given to WebService and checked in onWebServiceReceive to pick the reply handler.
	 * It shares the value 0 with SELECTDATE, but the two are used in separate places: one as a
	 * web-service id, the other as an activity request code.
	 */
	private final int _GetOBDHistory = 0;// 获取历史轨迹
	/**
	 * Request code for the CalendarView pick, matched in onActivityResult.
	 */
	private final int SELECTDATE = 0;

	private Activity mContext;
	private int DeviceID;

	// 日期控件选择
	private Button btn_date;
	/**
	 * Selected day in yyyy/MM/dd form. It is sent as StartDates and prefixed to every row's HH:mm
	 * times.
	 */
	String date;

	ListView lv;
	MyAdapter myAdapter;
	/**
	 * Backing list for MyAdapter. It is cleared and refilled in place, so the adapter keeps
	 * reading the same list.
	 */
	List<TravelModel> travels = new ArrayList<TravelModel>();
	/**
	 * Parses trip times such as "08:15" for Differ. Only hours and minutes are read.
	 */
	SimpleDateFormat sdfHM = new SimpleDateFormat("HH:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.travel_report);
		mContext = this;

		// The device id is read once here and not refreshed while the activity lives.
		DeviceID = AppData.GetInstance(this).getSelectedDevice();
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.btn_last).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
		btn_date = (Button) findViewById(R.id.btn_date);
		btn_date.setOnClickListener(this);
		// Starts on the current day, labelled with the "today" suffix.
		date = getToday();
		btn_date.setText(date + "("
				+ getResources().getString(R.string.today) + ")");
		lv = (ListView) findViewById(R.id.lv);
		myAdapter = new MyAdapter(mContext);
		lv.setAdapter(myAdapter);
		GetOBDHistory();
	}
	
	/**
	 * Uses the same yyyy/MM/dd pattern as date, so a plain string equality with date tells whether
	 * the selected day is today.
	 */
	public static String getToday(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		return sdf.format(new Date());
	}

	@Override
	public void onClick(View v) {
		Intent _intent = null;
		switch (v.getId()) {
		case R.id.btn_left:// 返回主界面
			finish();
			break;
		case R.id.btn_last:
			// Going back has no lower bound.
			date = getDate(date, -1);
			GetOBDHistory();
			if (!date.equals(getToday())) {
				btn_date.setText(date);
			} else {
				btn_date.setText(getToday() + "("
						+ getResources().getString(R.string.today) + ")");
			}
			break;
		case R.id.btn_date:
			_intent = new Intent(mContext, CalendarView.class);
			startActivityForResult(_intent, SELECTDATE);
			break;
		case R.id.btn_next:
			// Next does nothing while today is selected, so the selection never moves past the
			// current day.
			if (!date.equals(getToday())) {
				date = getDate(date, 1);
				GetOBDHistory();
				if (!date.equals(getToday())) {
					btn_date.setText(date);
				} else {
					btn_date.setText(getToday() + "("
							+ getResources().getString(R.string.today) + ")");
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Parses data, shifts it by i days through Calendar so month and year boundaries roll over,
	 * and formats it back. If data does not parse, it is returned unchanged.
	 */
	private String getDate(String data, int i) {
		try {
			SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd");
			Calendar cal = Calendar.getInstance();
			cal.setTime(sf.parse(data));
			cal.add(Calendar.DAY_OF_YEAR, i);
			data = sf.format(cal.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * The reply arrives in onWebServiceReceive with id _GetOBDHistory.
	 */
	private void GetOBDHistory() {
		WebService ws = new WebService(mContext, _GetOBDHistory, false,
				"GetOBDHistory");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", DeviceID);
		property.put("StartDates", date);
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			// A reply that is not JSON throws, and the catch below handles it.
			JSONObject jsonObject = new JSONObject(result);
			if (id == _GetOBDHistory) {
				if (jsonObject.has("Code")) {
					int Code = jsonObject.getInt("Code");
					// Code 1 means success with the trips in "arr". Any other code, or no Code at
					// all, empties the list and shows no_results.
					if (Code == 1) {
						JSONArray arr = jsonObject.getJSONArray("arr");
						// The list is cleared only after "arr" is read, so a reply with no "arr"
						// keeps the previous rows.
						travels.clear();
						for (int i = 0; i < arr.length(); i++) {
							JSONObject item = arr.getJSONObject(i);
							TravelModel mTravelModel = new TravelModel();
							mTravelModel.id = item.getInt("id");
							mTravelModel.startTime = item
									.getString("startTime");
							mTravelModel.endTime = item.getString("endTime");
							mTravelModel.startAddress = item
									.getString("startAddress");
							mTravelModel.endAddress = item
									.getString("endAddress");
							mTravelModel.obdData = item.getString("obdData");
							// obdData is split on "-" into the fields read by index in getView: 0
							// hard accelerations, 1 hard braking, 2 sharp turns, 3 distance, 4
							// fuel, 5 average speed, 6 max speed, 7 speeding count, 8 idle count.
							// Empty parts are kept (-1); fewer than nine parts throws when the row
							// is drawn.
							mTravelModel.datas = mTravelModel.obdData
									.split("-", -1);
							travels.add(mTravelModel);
						}
						myAdapter.notifyDataSetChanged();
						// Jumps back to the first trip for the newly loaded day.
						lv.setSelection(0);
					} else {
						travels.clear();
						myAdapter.notifyDataSetChanged();
						Toast.makeText(this, R.string.no_results, Toast.LENGTH_LONG).show();
					}
				} else {
					travels.clear();
					myAdapter.notifyDataSetChanged();
					Toast.makeText(this, R.string.no_results, Toast.LENGTH_LONG).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// The list may have been cleared and partly refilled before the bad item.
			myAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and simply closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * getDate and the today check both assume the "Date" extra uses the yyyy/MM/dd pattern.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SELECTDATE:
			// A cancelled pick leaves the day and the list as they were.
			if (resultCode == RESULT_OK) {
				date = data.getStringExtra("Date");
				GetOBDHistory();
				if (!date.equals(getToday())) {
					btn_date.setText(date);
				} else {
					btn_date.setText(getToday() + "("
							+ getResources().getString(R.string.today) + ")");
				}
			}
			break;
		}
	}

	/**
	 * Reads the outer travels and date directly, so rows always use the currently selected day.
	 */
	private class MyAdapter extends BaseAdapter {

		private Context mContext;

		public MyAdapter(Context context) {
			this.mContext = context;
		}

		@Override
		public int getCount() {
			return travels.size();
		}

		@Override
		public TravelModel getItem(int position) {
			return travels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycles convertView, reading its cached views from the ViewHolder tag instead of
		 * looking them up again.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v;
			final ViewHolder holder;

			if (null == convertView) {
				holder = new ViewHolder();
				v = LayoutInflater.from(mContext).inflate(
						R.layout.travel_group_item, parent, false);
				holder.iv_move = (ImageView) v.findViewById(R.id.iv_move);
				holder.tv_time = (TextView) v.findViewById(R.id.tv_time);
				holder.tv_content = (TextView) v.findViewById(R.id.tv_content);
				holder.tv_s = (TextView) v.findViewById(R.id.tv_s);
				holder.tv_e = (TextView) v.findViewById(R.id.tv_e);
				holder.tv_number_acceleration = (TextView) v
						.findViewById(R.id.tv_number_acceleration);
				holder.tv_number_slow_down = (TextView) v
						.findViewById(R.id.tv_number_slow_down);
				holder.tv_number_turn = (TextView) v
						.findViewById(R.id.tv_number_turn);
				holder.tv_driven_distance = (TextView) v
						.findViewById(R.id.tv_driven_distance);
				holder.tv_fuel_consumption = (TextView) v
						.findViewById(R.id.tv_fuel_consumption);
				holder.tv_average_speed = (TextView) v
						.findViewById(R.id.tv_average_speed);
				holder.tv_maximum_speed = (TextView) v
						.findViewById(R.id.tv_maximum_speed);
				holder.tv_number_speeding = (TextView) v
						.findViewById(R.id.tv_number_speeding);
				holder.tv_number_Idle_speed = (TextView) v
						.findViewById(R.id.tv_number_Idle_speed);
				holder.ll_group = (LinearLayout) v.findViewById(R.id.ll_group);
				holder.ll_child = (LinearLayout) v.findViewById(R.id.ll_child);
				holder.rl_top = (RelativeLayout) v.findViewById(R.id.rl_top);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ViewHolder) v.getTag();
			}
			holder.tv_time.setText(date + " " + getItem(position).startTime);
			// The duration is Differ(end, start) in milliseconds divided by 1000. For example,
			// 08:10 to 09:35 gives 5,100,000 ms, which is 5100 s and reads as 1 hour 25 minutes.
			// datas[3] supplies the distance.
			holder.tv_content.setText(getString(R.string.driving)
					+ ":"
					+ getTimeShortLag((int) (Differ(
							getItem(position).endTime,
							getItem(position).startTime) / 1000)) + " "
					+ getItem(position).datas[3] + "KM");
			holder.tv_s.setText(date + " " + getItem(position).startTime + "\n"
					+ getItem(position).startAddress);
			holder.tv_e.setText(date + " " + getItem(position).endTime + "\n"
					+ getItem(position).endAddress);
			holder.tv_number_acceleration
					.setText(getItem(position).datas[0]);// 急加速
			holder.tv_number_slow_down.setText(getItem(position).datas[1]);// 急减速
			holder.tv_number_turn.setText(getItem(position).datas[2]);// 急转弯
			holder.tv_driven_distance.setText(getItem(position).datas[3]);// 总里程
			// 历史燃料
			if (!TextUtils.isEmpty(getItem(position).datas[4])) {
				float fuel_consumption = Float
						.valueOf(getItem(position).datas[4]);
				String fuel = String.valueOf(fuel_consumption / 1000);
				holder.tv_fuel_consumption.setText(fuel);
			} else {
				holder.tv_fuel_consumption.setText("");
			}
			holder.tv_average_speed.setText(getItem(position).datas[5]);// 平均速度
			holder.tv_maximum_speed.setText(getItem(position).datas[6]);// 最大速度
			holder.tv_number_speeding.setText(getItem(position).datas[7]);// 超速次数
			holder.tv_number_Idle_speed.setText(getItem(position).datas[8]);// 怠速次数
			// Visibility is restored from the model on every bind, because a recycled view still
			// carries the previous row's state.
			if (getItem(position).isOpen) {
				holder.ll_child.setVisibility(View.VISIBLE);
				holder.iv_move.setImageResource(R.drawable.more_down);
			} else {
				holder.ll_child.setVisibility(View.GONE);
				holder.iv_move.setImageResource(R.drawable.more_right);
			}
			// Updates the views at once and flips isOpen, so the state survives recycling and
			// later rebinds.
			holder.ll_group.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getItem(position).isOpen) {
						holder.ll_child.setVisibility(View.GONE);
						holder.iv_move.setImageResource(R.drawable.more_right);
					} else {
						holder.ll_child.setVisibility(View.VISIBLE);
						holder.iv_move.setImageResource(R.drawable.more_down);
					}
					getItem(position).isOpen = !getItem(position).isOpen;
				}
			});
			// Map type 1 selects DeviceHistoryViewG; any other value selects DeviceHistoryView.
			// The span runs from the start minute at :00 to the end minute at :59, so the whole
			// last minute is covered, e.g. 08:10:00 to 09:35:59.
			holder.rl_top.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent _intent = new Intent();
					if (AppData.GetInstance(TravelReport.this).getMapType() == 1) {
						_intent.setClass(TravelReport.this,
								DeviceHistoryViewG.class);
					} else {
						_intent.setClass(TravelReport.this,
								DeviceHistoryView.class);
					}
					_intent.putExtra("start", date + " "
							+ getItem(position).startTime + ":00");
					_intent.putExtra("end", date + " "
							+ getItem(position).endTime + ":59");
					_intent.putExtra("showlbs", true);
					startActivity(_intent);
				}
			});
			return v;
		}
	}

	/**
	 * Holds one trip from the reply. isOpen is set only by the row toggle, is not read from the
	 * server, and starts collapsed.
	 */
	public class TravelModel {
		public int id;
		public String startTime;
		public String endTime;
		public String startAddress;
		public String endAddress;
		public String obdData;
		public String[] datas;

		boolean isOpen = false;
	}

	/**
	 * Caches a row's views so getView does not look them up on every bind.
	 */
	class ViewHolder {
		ImageView iv_move;
		TextView tv_time;
		TextView tv_content;
		TextView tv_s;
		TextView tv_e;
		TextView tv_number_acceleration;
		TextView tv_number_slow_down;
		TextView tv_number_turn;
		TextView tv_driven_distance;
		TextView tv_fuel_consumption;
		TextView tv_average_speed;
		TextView tv_maximum_speed;
		TextView tv_number_speeding;
		TextView tv_number_Idle_speed;
		LinearLayout ll_group;
		LinearLayout ll_child;
		RelativeLayout rl_top;
	}

	/**
	 * Returns the milliseconds from time_b to time_a, both in HH:mm. If either fails to parse, it
	 * returns 0.
	 */
	public long Differ(String time_a, String time_b) {
		long l = 0;
		try {
			Date d1 = sdfHM.parse(time_a);
			Date d2 = sdfHM.parse(time_b);
			l = d1.getTime() - d2.getTime();
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		return l;
	}

	/**
	 * Drops leftover seconds and splits the rest into days, hours and minutes. For example, 90061
	 * s is 1501 minutes, which gives 1 day, 1 hour and 1 minute. Hours appear only with days or
	 * when non-zero.
	 */
	public String SecondToStr(int second) {
		String time = "";
		int minute = second / 60;
		int day = minute / 60 / 24;
		int hour = minute / 60 - day * 24;
		int minu = minute - day * 24 * 60 - hour * 60;
		if (day > 0) {
			time += day + getString(R.string.day);
			time += hour + getString(R.string.hour);
			time += minu + getString(R.string.minute);
		} else {
			if (hour > 0) {
				time += hour + getString(R.string.hour);
				time += minu + getString(R.string.minute);
			} else {
				time += minu + getString(R.string.minute);
			}
		}
		return time;
	}

	/**
	 * Works like SecondToStr, except that under 60 seconds it shows the seconds. For example, 5100
	 * s is 85 minutes, which gives 1 hour and 25 minutes.
	 */
	public String getTimeShortLag(int second) {
		String time = "";
		if (second < 60) {
			time = String.valueOf(second) + getString(R.string.second);
		} else {
			int minute = second / 60;
			int day = minute / 60 / 24;
			int hour = minute / 60 - day * 24;
			int minu = minute - day * 24 * 60 - hour * 60;
			if (day > 0) {
				time += day + getString(R.string.day);
				time += hour + getString(R.string.hour);
				time += minu + getString(R.string.minute);
			} else {
				if (hour > 0) {
					time += hour + getString(R.string.hour);
					time += minu + getString(R.string.minute);
				} else {
					time += minu + getString(R.string.minute);
				}
			}
		}
		return time;
	}
}
