/*
 * Lets the user pick a day from a month calendar and returns it to the caller as the "Date" extra
 * with RESULT_OK. The optional "limit" extra, counted in days from today, sets the latest
 * selectable day; 0 leaves the calendar unbounded. Tapping a day from a neighbouring month only
 * flips the view to that month. A day in the shown month is highlighted and returned, and the
 * screen closes. The header text follows the shown month through the date-changed listener.
 */
package com.fw.gps.xinmai.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fw.gps.xinmai.R;
import com.yw.calendar.KCalendar;

import java.util.Calendar;
import java.util.Date;

public class CalendarView extends Activity implements View.OnClickListener {
	private KCalendar calendar;
	private Activity mContext;
	String date = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.calendar);
		mContext = this;
		this.findViewById(R.id.btn_left).setOnClickListener(this);
		this.findViewById(R.id.btn_right).setOnClickListener(this);

		// For example, a limit of 7 caps selection at one week from today; a negative limit moves
		// the cutoff into the past.
		int limit = getIntent().getIntExtra("limit", 0);

		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, limit);
		Date maxDate = c.getTime();

		calendar = (KCalendar) findViewById(R.id.calendar);

		if (limit != 0)
			calendar.setMaxDay(maxDate);

		final TextView tv_calendar_month = (TextView) findViewById(R.id.tv_calendar_month);
		tv_calendar_month.setText(calendar.getCalendarYear() + "/"
				+ calendar.getCalendarMonth() + "/");
		
		if (date != null) {
			int years = Integer.parseInt(date.split("/")[0]);
			int month = Integer.parseInt(date.split("/")[1]);
			tv_calendar_month.setText(years + "/" + month);
			calendar.showCalendar(years, month);
			calendar.setCalendarDayBgColor(date,R.drawable.calendar_date_focused);
		}

		calendar.setOnCalendarClickListener(new KCalendar.OnCalendarClickListener() {
			public void onCalendarClick(int row, int col, String dateFormat) {
				// dateFormat is split on '/', and its second part is the month.
				int month = Integer.parseInt(dateFormat.split("/")[1]);
				// A difference of 1 or -11 means the previous month, with -11 covering the year
				// wrap: when January (1) is shown, tapping a December (12) day gives 1 - 12 = -11.
				if (calendar.getCalendarMonth() - month ==1 || calendar.getCalendarMonth() - month ==-11) { // 点击上月日期
					calendar.lastMonth();
				} else if (month - calendar.getCalendarMonth() == 1 || month-calendar.getCalendarMonth() ==-11) { // 点击下月日期
					calendar.nextMonth();
				} else {
					// Clearing all highlights first leaves only the tapped day marked.
					calendar.removeAllBgColor();
					calendar.setCalendarDayBgColor(dateFormat,R.drawable.calendar_date_focused);
					date = dateFormat;
					Intent intent = new Intent();
					intent.putExtra("Date", date);
					setResult(RESULT_OK, intent);
					finish();
				}
			}

			public void onCalendarNorClick(){
				
			}
		});

		calendar.setOnCalendarDateChangedListener(new KCalendar.OnCalendarDateChangedListener() {

			public void onCalendarDateChanged(int year, int month) {
				tv_calendar_month.setText(year + "/" + month);
			}
			
		});

		ImageButton btn_last_month = (ImageButton) findViewById(R.id.btn_last_month);
		btn_last_month.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				calendar.lastMonth();
			}
		});

		ImageButton btn_next_month = (ImageButton) findViewById(R.id.btn_next_month);
		btn_next_month.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				calendar.nextMonth();
			}
		});
		
		TextView tv_calendar_now = (TextView) findViewById(R.id.tv_calendar_now);
		tv_calendar_now.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				calendar.toNow();
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		}
	}
	
	/**
	 * A back-key press closes the screen without setting a result, so the caller gets the default
	 * cancelled result; every other key gets default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (!((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN))) {
			result = super.onKeyDown(keyCode, event);
		} else {
			finish();
			result = true;
		}
		return result;
	}
}
