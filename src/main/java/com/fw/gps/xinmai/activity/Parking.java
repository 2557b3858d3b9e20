/*
 * Lets the user choose a date range (today, yesterday or a custom span) and asks the server for a
 * stop report over it. onClick keeps the three radio buttons mutually exclusive and fills
 * startTime and endTime, mirroring them into the two calendars and the read-only text fields; in
 * custom mode the date pickers then edit the calendars. The search button checks the range and
 * sends GetStopReport with day-only strings, and onWebServiceReceive opens ParkingView with the
 * raw reply when it holds reports.
 */
package com.fw.gps.xinmai.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;
import com.fw.gps.xinmai.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parking extends Activity implements OnClickListener,
		WebServiceListener {
	private RadioButton radioButton_today;
	private RadioButton radioButton_yesterday;
	private RadioButton radioButton_customer;

	private Button button_search;

	private EditText editText_startdate;

	private EditText editText_enddate;

	/**
	 * Mirror startTime and endTime so each date picker opens on the current value and keeps its
	 * time of day.
	 */
	private Calendar startCalendar = Calendar.getInstance();
	private Calendar endCalendar = Calendar.getInstance();

	private Date startTime;
	private Date endTime;

	/**
	 * Only the day is formatted, so the hours set on startTime and endTime never reach the text
	 * fields or the request.
	 */
	SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy/MM/dd");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.parking);

		findViewById(R.id.button_back).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						Parking.this.finish();
					}
				});

		radioButton_today = (RadioButton) findViewById(R.id.radioButton_today);
		radioButton_yesterday = (RadioButton) findViewById(R.id.radioButton_yesterday);
		radioButton_customer = (RadioButton) findViewById(R.id.radioButton_customer);

		radioButton_today.setOnClickListener(this);
		radioButton_yesterday.setOnClickListener(this);
		radioButton_customer.setOnClickListener(this);

		button_search = (Button) findViewById(R.id.mychildhistory_button);
		button_search.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both times are set in onCreate before any click, so they are never null here;
				// full timestamps are compared, and since the start keeps midnight while the end
				// keeps a later time of day, the same day for both passes.
				if (startTime.after(endTime)) {
					AlertDialog.Builder db = new AlertDialog.Builder(
							Parking.this)
							.setTitle(R.string.waring)
							.setMessage(
									R.string.waring_start_time_is_after_end)
							.setOnCancelListener(
									new DialogInterface.OnCancelListener() {
										public void onCancel(
												DialogInterface dialog) {
											dialog.dismiss();
										}
									});
					AlertDialog dialog = db
							.create();
					dialog.setButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					dialog.show();
				} else {
					// Request code 0 matches the id test in onWebServiceReceive.
					WebService ws = new WebService(Parking.this, 0, true,
							"GetStopReport");
					HashMap<String, Object> property = new HashMap<String, Object>();

					property.put("DeviceID", AppData.GetInstance(Parking.this)
							.getSelectedDevice());
					property.put("TimeZones",
							AppData.GetInstance(Parking.this).getTimeZone());
					// Dates go out as yyyy/MM/dd with the time dropped, so the server receives
					// whole days.
					property.put("StartDates", sdfdate.format(startTime));
					property.put("EndDates", sdfdate.format(endTime));

					ws.addWebServiceListener(Parking.this);
					ws.SyncGet(property);
				}

			}
		});

		editText_startdate = (EditText) findViewById(R.id.mychildhistory_editText_startdate);
		editText_enddate = (EditText) findViewById(R.id.mychildhistory_editText_enddate);

		// The fields only open a picker on click; with focus off, the soft keyboard cannot edit
		// them.
		editText_startdate.setCursorVisible(false);
		editText_startdate.setFocusable(false);
		editText_startdate.setFocusableInTouchMode(false);

		editText_enddate.setCursorVisible(false);
		editText_enddate.setFocusable(false);
		editText_enddate.setFocusableInTouchMode(false);

		editText_startdate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerDialog dialog = new DatePickerDialog(Parking.this,
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// Only the date fields change, so the calendar keeps its earlier
								// time of day, midnight for the start, as set at the end of
								// onCreate or by the radio buttons.
								startCalendar.set(Calendar.YEAR, year);
								startCalendar.set(Calendar.MONTH, monthOfYear);
								startCalendar.set(Calendar.DAY_OF_MONTH,
										dayOfMonth);
								startTime = startCalendar.getTime();

								editText_startdate.setText(sdfdate
										.format(startTime));
							}
						}, startCalendar.get(Calendar.YEAR),
						startCalendar.get(Calendar.MONTH),
						startCalendar.get(Calendar.DAY_OF_MONTH));
				dialog.show();

			}
		});

		editText_enddate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DatePickerDialog dialog = new DatePickerDialog(Parking.this,
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								endCalendar.set(Calendar.YEAR, year);
								endCalendar.set(Calendar.MONTH, monthOfYear);
								endCalendar.set(Calendar.DAY_OF_MONTH,
										dayOfMonth);
								// The end keeps its earlier time of day, so picking the same day
								// as the start still leaves the end after the start.
								endTime = endCalendar.getTime();

								editText_enddate.setText(sdfdate
										.format(endTime));
							}
						}, endCalendar.get(Calendar.YEAR),
						endCalendar.get(Calendar.MONTH),
						endCalendar.get(Calendar.DAY_OF_MONTH));

				dialog.show();

			}
		});

		// Custom mode is selected first; this branch only enables the fields, so it runs before
		// startTime and endTime exist, and the defaults below are today's.
		onClick(radioButton_customer);

		// The default range is today from 00:00:00 up to the current minute, with seconds forced
		// to 59.
		startTime = new Date();
		startTime.setHours(0);
		startTime.setMinutes(0);
		startTime.setSeconds(0);
		endTime = new Date();
		endTime.setSeconds(59);

		editText_startdate.setText(sdfdate.format(startTime));
		editText_enddate.setText(sdfdate.format(endTime));

		// The calendars must follow the dates so the first picker opens on today and keeps these
		// times of day.
		startCalendar.setTime(startTime);
		endCalendar.setTime(endTime);
	}

	@Override
	public void onClick(View v) {
		// Each branch sets all three checked states, keeping exactly one selected.
		if (v == radioButton_today) {
			radioButton_today.setChecked(true);
			radioButton_yesterday.setChecked(false);
			radioButton_customer.setChecked(false);

			// Fixed ranges lock the date fields; only custom mode enables them again.
			editText_startdate.setEnabled(false);
			editText_enddate.setEnabled(false);

			startTime = new Date();
			startTime.setHours(0);
			startTime.setMinutes(0);
			startTime.setSeconds(0);
			endTime = new Date();
			endTime.setSeconds(59);

			editText_startdate.setText(sdfdate.format(startTime));
			editText_enddate.setText(sdfdate.format(endTime));

			startCalendar.setTime(startTime);
			endCalendar.setTime(endTime);
		} else if (v == radioButton_yesterday) {
			radioButton_today.setChecked(false);
			radioButton_yesterday.setChecked(true);
			radioButton_customer.setChecked(false);

			editText_startdate.setEnabled(false);
			editText_enddate.setEnabled(false);

			startTime = new Date();
			startTime.setHours(0);
			startTime.setMinutes(0);
			startTime.setSeconds(0);
			// Yesterday is built as today 00:00:00 to 23:59:59, and then both ends move back one
			// day through the calendars, which roll month and year as needed, so the first of a
			// month goes back to the previous month's last day.
			endTime = new Date();
			endTime.setHours(23);
			endTime.setMinutes(59);
			endTime.setSeconds(59);

			startCalendar.setTime(startTime);
			startCalendar.add(Calendar.DAY_OF_YEAR, -1);
			endCalendar.setTime(endTime);
			endCalendar.add(Calendar.DAY_OF_YEAR, -1);

			startTime = startCalendar.getTime();
			endTime = endCalendar.getTime();

			editText_startdate.setText(sdfdate.format(startTime));
			editText_enddate.setText(sdfdate.format(endTime));
		} else if (v == radioButton_customer) {
			radioButton_today.setChecked(false);
			radioButton_yesterday.setChecked(false);
			radioButton_customer.setChecked(true);

			editText_startdate.setEnabled(true);
			editText_enddate.setEnabled(true);
		}
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		// A non-empty reports array passes the whole reply string to ParkingView, which parses it
		// again; an empty one shows no_result, and a reply without reports throws and is only
		// logged.
		if (id == 0) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				JSONArray jsonArray = jsonObject.getJSONArray("reports");
				if (jsonArray.length() > 0) {
					Intent intent = new Intent();
					intent.setClass(this, ParkingView.class);
					intent.putExtra("list", result);
					startActivity(intent);
				} else {
					Toast.makeText(Parking.this, R.string.no_result, 3000)
							.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
