/*
 * Tests for the trip report screen and its date picker, run under Robolectric against the
 * ServerTest server. The first test loads today's trips for the OBD device, opens CalendarView
 * from the date button, and taps a day. It passes the picker's result back with receiveResult,
 * then checks the first trip row and the history intent that tapping the row starts. The second
 * test steps the day back and forward and checks that it stops at today. The third checks that the
 * calendar pages on neighbour-month cells and that its "limit" extra refuses later days.
 */
package com.fw.gps.xinmai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.xinmai.R;
import com.fw.gps.xinmai.ServerTest;
import com.yw.calendar.KCalendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** TravelReport (from InstrumentDisplay, no extras) lists a day's trips; CalendarView picks the day. */
public class TravelReportTest extends ServerTest {
	/**
	 * Today moved by offset days in the form the date button shows, with month and year rolling
	 * over as needed; day(-1) is yesterday.
	 */
	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("yyyy/MM/dd").format(c.getTime());
	}

	/**
	 * Builds the row afresh from the adapter with no view to reuse, so it shows the adapter's data
	 * at call time; after new data, call it again rather than reuse an old row.
	 */
	private static View row(TravelReport screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.lv);
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps a day of the calendar, paging to its month first. */
	private static void tap(CalendarView screen, int year, int month, int day) {
		KCalendar calendar = (KCalendar) screen.findViewById(R.id.calendar);
		calendar.showCalendar(year, month);
		Calendar c = Calendar.getInstance();
		// clear() drops the current time fields, so only the first of the month is set; the month
		// is made 0-based for Calendar, while showCalendar takes 1 for January.
		c.clear();
		c.set(year, month - 1, 1);
		// Cells run from Sunday in rows of seven. 2024/01/01 is a Monday (DAY_OF_WEEK 2), so day 5
		// gives cell 1 + 5 - 1 = 5, which is row child 1, column 5. The day must be at least the
		// 1st's offset below 1, or the cell is negative.
		int cell = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day - 1; // may run into the neighbour months
		((ViewGroup) calendar.getChildAt(1 + cell / 7)).getChildAt(cell % 7).performClick();
	}

	@Test
	public void tripsOfThePickedDayOpenTheirHistory() {
		loginDevice(OBD_DEVICE);
		TravelReport screen = start(TravelReport.class);
		// The screen is ready once the server's four trips for today are listed.
		waitFor(() -> ((ListView) screen.findViewById(R.id.lv)).getAdapter().getCount() == 4);
		assertEquals(day(0) + "(" + string(R.string.today) + ")", text(screen, R.id.btn_date));

		click(screen, R.id.btn_date);
		// The click only records the started intent, so the test starts CalendarView itself from
		// that intent.
		Intent pick = nextStarted();
		assertEquals(CalendarView.class.getName(), pick.getComponent().getClassName());
		CalendarView calendar = start(CalendarView.class, pick);
		tap(calendar, 2024, 1, 5);
		ShadowActivity picked = shadowOf(calendar);
		assertEquals(Activity.RESULT_OK, picked.getResultCode());
		// Hands the picker's result to TravelReport as the reply to that intent; a picked day
		// other than today has no "today" suffix.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, picked.getResultIntent());
		assertEquals("2024/01/05", text(screen, R.id.btn_date));
		View trip = row(screen, 0);
		assertEquals("2024/01/05 08:00", text(trip, R.id.tv_time));
		assertEquals(string(R.string.driving) + ":30" + string(R.string.minute) + " 12.5KM", text(trip, R.id.tv_content));
		assertEquals("1.063", text(trip, R.id.tv_fuel_consumption));
		assertEquals("92", text(trip, R.id.tv_maximum_speed));
		assertEquals("3", text(trip, R.id.tv_number_speeding));

		trip.findViewById(R.id.rl_top).performClick();
		Intent history = nextStarted();
		assertEquals(DeviceHistoryView.class.getName(), history.getComponent().getClassName());
		// The history span runs from second 00 of the trip's first minute to second 59 of its
		// last: 08:00 plus 30 minutes gives 08:30:59.
		assertEquals("2024/01/05 08:00:00", history.getStringExtra("start"));
		assertEquals("2024/01/05 08:30:59", history.getStringExtra("end"));

		// The reply goes straight to the screen's callback without the network, and its single
		// trip replaces the list's rows.
		screen.onWebServiceReceive("GetOBDHistory", 0, "{\"Code\":1,\"arr\":[{\"id\":1,\"startTime\":\"09:00\","
				+ "\"endTime\":\"09:10\",\"startAddress\":\"\",\"endAddress\":\"\",\"obdData\":\"0-0-0-2.0-170-12-40--\"}]}");
		assertEquals("", text(row(screen, 0), R.id.tv_number_Idle_speed)); // empty last counts
	}

	@Test
	public void dayStepsStopAtToday() {
		loginDevice(OBD_DEVICE);
		TravelReport screen = start(TravelReport.class);
		String today = day(0) + "(" + string(R.string.today) + ")";
		// On today, "next" changes nothing; "last" twice reaches two days back, and each "next"
		// goes forward one day until today again.
		click(screen, R.id.btn_next);
		assertEquals(today, text(screen, R.id.btn_date));
		click(screen, R.id.btn_last);
		click(screen, R.id.btn_last);
		assertEquals(day(-2), text(screen, R.id.btn_date));
		click(screen, R.id.btn_next);
		assertEquals(day(-1), text(screen, R.id.btn_date));
		click(screen, R.id.btn_next);
		assertEquals(today, text(screen, R.id.btn_date));
		click(screen, R.id.btn_next);
		assertEquals(today, text(screen, R.id.btn_date));
	}

	@Test
	public void calendarPagesOnNeighbourMonthDaysAndRefusesDaysAfterItsLimit() {
		// Without a "limit" extra, taps on neighbour-month days only page the calendar and never
		// close it.
		CalendarView screen = start(CalendarView.class);
		KCalendar calendar = (KCalendar) screen.findViewById(R.id.calendar);
		tap(screen, 2024, 1, 0); // 2023/12/31 in January's first row
		// Day 0 is the cell before January's first, so the calendar pages back to December 2023.
		assertEquals(12, calendar.getCalendarMonth());
		assertEquals("2023/12", text(screen, R.id.tv_calendar_month));
		// December 2023 starts on a Friday (offset 5), so day 37 is cell 41, the Saturday
		// 2024/01/06, and the calendar pages to January 2024.
		tap(screen, 2023, 12, 37); // 2024/01/06 in December's last row
		assertEquals(1, calendar.getCalendarMonth());
		assertEquals(2024, calendar.getCalendarYear());
		assertFalse(screen.isFinishing());

		// With limit 1, days up to one day after today can be picked.
		Intent limited = new Intent().putExtra("limit", 1);
		CalendarView tomorrowAtMost = start(CalendarView.class, limited);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 2);
		// Today plus two is past the limit: the tap is refused and the screen stays open.
		tap(tomorrowAtMost, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
		assertFalse(tomorrowAtMost.isFinishing());
		c.add(Calendar.DAY_OF_MONTH, -1);
		// Today plus one is accepted: the screen finishes with the picked day in its "Date" extra.
		tap(tomorrowAtMost, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
		assertTrue(tomorrowAtMost.isFinishing());
		assertEquals(day(1), shadowOf(tomorrowAtMost).getResultIntent().getStringExtra("Date"));
	}
}
