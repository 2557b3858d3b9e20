/*
 * Lets the user pick a time range for the selected device's track history and opens the history
 * screen with it. Three radio buttons choose today, yesterday or a custom range. The custom choice
 * enables four fields whose date and time pickers edit two Calendars, and each change is copied
 * into startTime or endTime. The search button checks that the range is ordered and no longer than
 * a day. It then starts DeviceHistoryViewG or DeviceHistoryView depending on the map type, passing
 * both times and the showlbs checkbox. onCreate ends by selecting today, so both times are set
 * before search can run.
 */
package com.fw.gps.xinmai.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TimePicker;

import com.fw.gps.util.AppData;
import com.fw.gps.xinmai.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DeviceHistory extends Activity implements OnClickListener {
	
	private RadioButton radioButton_today;
	private RadioButton radioButton_yesterday;
	private RadioButton radioButton_customer;
	private CheckBox checkBox_showlbs;
	private EditText editText_startdate;
	private EditText editText_starttime;
	private EditText editText_enddate;
	private EditText editText_endtime;
	private Button button_search;
	/**
	 * Working copies behind the pickers. A date picker changes only year, month and day, and a
	 * time picker only hour and minute, so the other part and the seconds stay as the last preset
	 * left them.
	 */
	private Calendar startCalendar = Calendar.getInstance();
	private Calendar endCalendar = Calendar.getInstance();
	
	/**
	 * Both stay null until onClick(radioButton_today) runs at the end of onCreate, and the search
	 * handler relies on that call having set them.
	 */
	private Date startTime;
	private Date endTime;
	SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy/MM/dd");
	/**
	 * Full format used for the start and end extras sent to the history screen. sdfdate and
	 * sdftime only fill the four text fields.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	SimpleDateFormat sdftime = new SimpleDateFormat("HH:mm");
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicehistory);
		findViewById(R.id.button_back).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						DeviceHistory.this.finish();
					}
				});

		radioButton_today = (RadioButton) findViewById(R.id.radioButton_today);
		radioButton_yesterday = (RadioButton) findViewById(R.id.radioButton_yesterday);
		radioButton_customer = (RadioButton) findViewById(R.id.radioButton_customer);
		radioButton_today.setOnClickListener(this);
		radioButton_yesterday.setOnClickListener(this);
		radioButton_customer.setOnClickListener(this);
		
		checkBox_showlbs = (CheckBox) findViewById(R.id.checkBox_ShowLbs);
		checkBox_showlbs.setChecked(false);
		
		button_search = (Button) findViewById(R.id.mychildhistory_button);
		button_search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {//提交查询按钮
				Intent _intent = new Intent();
				// Map type 1 selects DeviceHistoryViewG and any other value selects
				// DeviceHistoryView. The target is set before validation but is only started when
				// both checks pass.
				if (AppData.GetInstance(DeviceHistory.this).getMapType() == 1) {
					_intent.setClass(DeviceHistory.this,
							DeviceHistoryViewG.class);
				} else {
					_intent.setClass(DeviceHistory.this,
							DeviceHistoryView.class);
				}
				// after is strict, so equal start and end times pass this check.
				if (startTime.after(endTime)) {//判断开始时间 是否在结束时间之后
					AlertDialog.Builder db = new AlertDialog.Builder(
							DeviceHistory.this)
							.setTitle(R.string.waring)
							.setMessage(R.string.waring_start_time_is_after_end)
							.setOnCancelListener(
									new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(
												DialogInterface dialog) {
											dialog.dismiss();
										}
									});
					AlertDialog dialog = db.create();
					// The single confirm button and a cancel both just dismiss the dialog, leaving
					// the chosen times in place for editing.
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
					
					long diff = endTime.getTime() - startTime.getTime();
					
					// The gap in milliseconds is divided by 86,400,000.0 as a double, so only
					// spans over exactly 24 hours are refused. 00:00:00 to 23:59:59 gives about
					// 0.99999 and passes, and exactly 24 hours gives 1.0 and passes. 00:00 to
					// 00:01 the next day gives about 1.0007 and is refused.
					if ((diff) / ((24 * 60 * 60 * 1000.0)) > 1) {//判断时间间隔时间是否大于一天
						AlertDialog.Builder db = new AlertDialog.Builder(
								DeviceHistory.this)
								.setTitle(R.string.waring)
								.setMessage(R.string.waring_time)
								.setOnCancelListener(
										new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(
													DialogInterface dialog) {
												dialog.dismiss();
											}
										});
						AlertDialog dialog = db.create();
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
						
						// The extras carry formatted strings, not Date objects, so the receiving
						// screen gets second precision.
						_intent.putExtra("start", sdf.format(startTime));
						_intent.putExtra("end", sdf.format(endTime));
						_intent.putExtra("showlbs", checkBox_showlbs.isChecked());
						startActivity(_intent);
					}
				}
			}
		});
		editText_startdate = (EditText) findViewById(R.id.mychildhistory_editText_startdate);
		editText_starttime = (EditText) findViewById(R.id.mychildhistory_editText_starttime);
		editText_enddate = (EditText) findViewById(R.id.mychildhistory_editText_enddate);
		editText_endtime = (EditText) findViewById(R.id.mychildhistory_editText_endtime);
		// The fields are not focusable, so a tap reaches the click listener and opens a picker
		// instead of a keyboard, and text can never be typed in.
		editText_startdate.setCursorVisible(false);
		editText_startdate.setFocusable(false);
		editText_startdate.setFocusableInTouchMode(false);
		editText_starttime.setCursorVisible(false);
		editText_starttime.setFocusable(false);
		editText_starttime.setFocusableInTouchMode(false);
		editText_enddate.setCursorVisible(false);
		editText_enddate.setFocusable(false);
		editText_enddate.setFocusableInTouchMode(false);
		editText_endtime.setCursorVisible(false);
		editText_endtime.setFocusable(false);
		editText_endtime.setFocusableInTouchMode(false);
		editText_startdate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				DatePickerDialog dialog = new DatePickerDialog(
						DeviceHistory.this, new OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// monthOfYear from the picker is zero-based like Calendar.MONTH,
								// so it is stored as is. The hour and minute set earlier are kept.
								startCalendar.set(Calendar.YEAR, year);
								startCalendar.set(Calendar.MONTH, monthOfYear);
								startCalendar
										.set(Calendar.DAY_OF_MONTH, dayOfMonth);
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
		editText_starttime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The final true asks for a 24-hour picker, matching the HH:mm text of the field.
				TimePickerDialog dialog = new TimePickerDialog(
						DeviceHistory.this, new OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view,
									int hourOfDay, int minute) {
								startCalendar.set(Calendar.HOUR_OF_DAY,
										hourOfDay);
								startCalendar.set(Calendar.MINUTE, minute);
								startTime = startCalendar.getTime();
								editText_starttime.setText(sdftime
										.format(startTime));
							}
						}, startCalendar.get(Calendar.HOUR_OF_DAY),
						startCalendar.get(Calendar.MINUTE), true);
				dialog.show();
			}
		});
		editText_enddate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				DatePickerDialog dialog = new DatePickerDialog(
						DeviceHistory.this, new OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								endCalendar.set(Calendar.YEAR, year);
								endCalendar.set(Calendar.MONTH, monthOfYear);
								endCalendar.set(Calendar.DAY_OF_MONTH,
										dayOfMonth);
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
		editText_endtime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				TimePickerDialog dialog = new TimePickerDialog(
						DeviceHistory.this, new OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view,
									int hourOfDay, int minute) {
								endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
								endCalendar.set(Calendar.MINUTE, minute);
								endTime = endCalendar.getTime();
								editText_endtime
										.setText(sdftime.format(endTime));
							}
						}, endCalendar.get(Calendar.HOUR_OF_DAY),
						endCalendar.get(Calendar.MINUTE), true);
				dialog.show();
			}
		});		
		// Selecting today here sets startTime and endTime and fills the fields before the user can
		// press search.
		onClick(radioButton_today);
	}
	@Override
	public void onClick(View v) {
		if (v == radioButton_today) {//今天
			
			radioButton_today.setChecked(true);
			radioButton_yesterday.setChecked(false);
			radioButton_customer.setChecked(false);
			// Disabled fields take no clicks, so the pickers only open in custom mode.
			editText_startdate.setEnabled(false);
			editText_starttime.setEnabled(false);
			editText_enddate.setEnabled(false);
			editText_endtime.setEnabled(false);
			// The Date setters leave milliseconds untouched, so start is today at 00:00:00 plus
			// the current millisecond part. End keeps the current hour and minute with seconds
			// forced to 59, e.g. 14:37 gives 14:37:59.
			startTime = new Date();
			startTime.setHours(0);
			startTime.setMinutes(0);
			startTime.setSeconds(0);
			endTime = new Date();
			endTime.setSeconds(59);
			editText_startdate.setText(sdfdate.format(startTime));
			editText_starttime.setText(sdftime.format(startTime));
			editText_enddate.setText(sdfdate.format(endTime));
			editText_endtime.setText(sdftime.format(endTime));
			// Syncs the Calendars so a later switch to custom opens the pickers on these values.
			startCalendar.setTime(startTime);
			endCalendar.setTime(endTime);
			
		} else if (v == radioButton_yesterday) {//昨天
			radioButton_today.setChecked(false);
			radioButton_yesterday.setChecked(true);
			radioButton_customer.setChecked(false);
			editText_startdate.setEnabled(false);
			editText_starttime.setEnabled(false);
			editText_enddate.setEnabled(false);
			editText_endtime.setEnabled(false);
			startTime = new Date();
			startTime.setHours(0);
			startTime.setMinutes(0);
			startTime.setSeconds(0);
			// Builds today's 00:00:00 to 23:59:59 first, then steps both back one day through
			// Calendar.add, which carries across month and year ends: on 1 March the range becomes
			// the last day of February.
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
			editText_starttime.setText(sdftime.format(startTime));
			editText_enddate.setText(sdfdate.format(endTime));
			editText_endtime.setText(sdftime.format(endTime));
			
		} else if (v == radioButton_customer) {//自定义
			
			// Custom mode keeps whatever startTime and endTime the previous preset left and only
			// unlocks the fields so they can be changed.
			radioButton_today.setChecked(false);
			radioButton_yesterday.setChecked(false);
			radioButton_customer.setChecked(true);
			
			editText_startdate.setEnabled(true);
			editText_starttime.setEnabled(true);
			editText_enddate.setEnabled(true);
			editText_endtime.setEnabled(true);
		}
	}

}
