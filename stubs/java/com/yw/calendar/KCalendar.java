// Stand-in for the calendar widget com.yw.calendar.KCalendar: a month grid (Sunday first) that reports taps as "yyyy/MM/dd".
package com.yw.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Builds a header of short weekday names and a 6 x 7 grid of day cells, starting on the Sunday on
 * or before the first of the shown month. fill rewrites every cell's number, colour, typeface and
 * background, and runs again after each change of month, maximum day or backgrounds. Each cell
 * keeps its date in dates as a zero-padded "yyyy/MM/dd" string, so plain string comparison with
 * maxDay orders the days. A tap reports that string, or calls onCalendarNorClick when the day is
 * past maxDay. Days outside the month or past maxDay are dimmed; today is bold, and blue unless
 * dimmed.
 */
public class KCalendar extends LinearLayout {
	public interface OnCalendarClickListener {
		/** A day was tapped (row 0-5, col 0-6, Sunday is col 0); it may belong to the previous or next month. */
		void onCalendarClick(int row, int col, String dateFormat);

		/** A day after the maximum day (setMaxDay) was tapped; it is not selectable. */
		void onCalendarNorClick();
	}

	public interface OnCalendarDateChangedListener {
		/** The shown month changed; month is 1-12. */
		void onCalendarDateChanged(int year, int month);
	}

	private static final int COLOR_DAY = 0xff333333;
	private static final int COLOR_DIM = 0xffbbbbbb;
	private static final int COLOR_TODAY = 0xff1e88e5;

	private final TextView[][] cells = new TextView[6][7];
	private final String[][] dates = new String[6][7];
	/** Day ("yyyy/MM/dd") to background drawable. */
	private final HashMap<String, Integer> dayBackgrounds = new HashMap<String, Integer>();
	private int year;
	private int month;
	private String maxDay;
	private OnCalendarClickListener onCalendarClickListener;
	private OnCalendarDateChangedListener onCalendarDateChangedListener;

	public KCalendar(Context context) {
		this(context, null);
	}

	public KCalendar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		int pad = dp(6);

		LinearLayout header = new LinearLayout(context);
		String[] names = new DateFormatSymbols().getShortWeekdays();
		for (int col = 0; col < 7; col++) {
			TextView name = new TextView(context);
			name.setText(names[Calendar.SUNDAY + col]);
			name.setGravity(Gravity.CENTER);
			name.setTextColor(Color.GRAY);
			name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			name.setPadding(0, pad, 0, pad);
			header.addView(name, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		for (int row = 0; row < 6; row++) {
			LinearLayout line = new LinearLayout(context);
			for (int col = 0; col < 7; col++) {
				final int r = row;
				final int c = col;
				TextView cell = new TextView(context);
				cell.setGravity(Gravity.CENTER);
				cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				cell.setMinHeight(dp(40));
				cell.setPadding(0, pad, 0, pad);
				cell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onCellClick(r, c);
					}
				});
				cells[row][col] = cell;
				line.addView(cell, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
			}
			addView(line, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}

		Calendar now = Calendar.getInstance();
		year = now.get(Calendar.YEAR);
		month = now.get(Calendar.MONTH) + 1;
		fill();
	}

	/** Shows the given month (1-12); the date-changed listener hears of a different month. */
	public void showCalendar(int year, int month) {
		boolean changed = year != this.year || month != this.month;
		this.year = year;
		this.month = month;
		fill();
		if (changed && onCalendarDateChangedListener != null) {
			onCalendarDateChangedListener.onCalendarDateChanged(year, month);
		}
	}

	public int getCalendarYear() {
		return year;
	}

	/** 1-12. */
	public int getCalendarMonth() {
		return month;
	}

	public void lastMonth() {
		if (month == 1) {
			showCalendar(year - 1, 12);
		} else {
			showCalendar(year, month - 1);
		}
	}

	public void nextMonth() {
		if (month == 12) {
			showCalendar(year + 1, 1);
		} else {
			showCalendar(year, month + 1);
		}
	}

	public void toNow() {
		Calendar now = Calendar.getInstance();
		showCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
	}

	/** Days after this one are dimmed and not selectable. */
	public void setMaxDay(Date day) {
		Calendar c = Calendar.getInstance();
		c.setTime(day);
		maxDay = format(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
		fill();
	}

	/** Paints the day's cell ("yyyy/M/d", padded or not) with a drawable resource. */
	public void setCalendarDayBgColor(String date, int drawableRes) {
		String[] parts = date.split("/");
		dayBackgrounds.put(format(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
				Integer.parseInt(parts[2].trim())), drawableRes);
		fill();
	}

	public void removeAllBgColor() {
		dayBackgrounds.clear();
		fill();
	}

	public void setOnCalendarClickListener(OnCalendarClickListener listener) {
		onCalendarClickListener = listener;
	}

	public void setOnCalendarDateChangedListener(OnCalendarDateChangedListener listener) {
		onCalendarDateChangedListener = listener;
	}

	private void onCellClick(int row, int col) {
		if (onCalendarClickListener == null) {
			return;
		}
		String date = dates[row][col];
		if (maxDay != null && date.compareTo(maxDay) > 0) {
			onCalendarClickListener.onCalendarNorClick();
		} else {
			onCalendarClickListener.onCalendarClick(row, col, date);
		}
	}

	/** Writes the 6 x 7 days around the shown month into the cells. */
	private void fill() {
		Calendar now = Calendar.getInstance();
		String today = format(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, 1);
		c.add(Calendar.DAY_OF_MONTH, -(c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
		for (int row = 0; row < 6; row++) {
			for (int col = 0; col < 7; col++) {
				int m = c.get(Calendar.MONTH) + 1;
				String date = format(c.get(Calendar.YEAR), m, c.get(Calendar.DAY_OF_MONTH));
				dates[row][col] = date;
				TextView cell = cells[row][col];
				cell.setText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
				boolean dim = m != month || (maxDay != null && date.compareTo(maxDay) > 0);
				cell.setTextColor(dim ? COLOR_DIM : date.equals(today) ? COLOR_TODAY : COLOR_DAY);
				cell.setTypeface(date.equals(today) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
				Integer bg = dayBackgrounds.get(date);
				if (bg != null) {
					cell.setBackgroundResource(bg);
				} else {
					cell.setBackground(null);
				}
				c.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
	}

	private static String format(int year, int month, int day) {
		return String.format(Locale.US, "%04d/%02d/%02d", year, month, day);
	}

	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}
}
