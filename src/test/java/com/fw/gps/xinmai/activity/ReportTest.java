/*
 * Covers Parking and MileageCount, two screens that take a day range and start a list screen with
 * the results. firstRow taps search on a range screen, checks which screen the resulting intent
 * names, starts that screen with the intent and returns its first row. The row tests check the
 * values the server returns for today. The last test sets the start date to tomorrow on each range
 * screen and expects a warning dialog and no started screen.
 */
package com.fw.gps.xinmai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.xinmai.R;
import com.fw.gps.xinmai.ServerTest;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Parking and MileageCount: a day range, then the report list. */
public class ReportTest extends ServerTest {
	/** Searches the default range (today) and opens the list screen that the search started. */
	private static View firstRow(Class<? extends Activity> range, Class<? extends Activity> view) {
		// The range screen is searched with its default dates, so the results are for today.
		click(start(range), R.id.mychildhistory_button);
		Intent intent = nextStarted();
		assertEquals(view.getName(), intent.getComponent().getClassName());
		// Starting the list screen with the same intent passes along whatever extras the search
		// put in it.
		ListView list = start(view, intent).findViewById(R.id.listView);
		// At least one row must exist, or getView(0) would fail with a less clear error.
		assertTrue(list.getAdapter().getCount() > 0);
		return list.getAdapter().getView(0, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void parkingListsTheDaysStops() {
		loginDevice(OBD_DEVICE);
		View row = firstRow(Parking.class, ParkingView.class);
		assertTrue(text(row, R.id.list_item_textView_StartTime).endsWith(" 00:00:00"));
		// The parking time is built from the hour and minute strings: "8", hour, "0", minute.
		assertEquals("8" + string(R.string.hour) + "0" + string(R.string.minute), text(row, R.id.list_item_textView_parkingTime));
		assertEquals("Lianhua Hill Park, Futian District, Shenzhen", text(row, R.id.list_item_textView_address));
	}

	@Test
	public void mileageListsTheDaysTotals() {
		loginDevice(OBD_DEVICE);
		View row = firstRow(MileageCount.class, MileageCountView.class);
		assertEquals("Sedan B12345", text(row, R.id.tv_name));
		assertEquals("4", text(row, R.id.tv_stop_count));
		assertEquals("6", text(row, R.id.tv_speed_limit_count));
	}

	@Test
	public void aStartAfterTheEndIsRefused() {
		loginDevice(OBD_DEVICE);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		// Each range screen is checked in turn against the same tomorrow date.
		for (Class<? extends Activity> range : new Class[] { Parking.class, MileageCount.class }) {
			Activity screen = start(range);
			click(screen, R.id.mychildhistory_editText_startdate);
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// Calendar months are zero-based, as updateDate expects, so the values pass through
			// unchanged.
			picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling runs the posted date callback, so the start field holds tomorrow before the
			// search is tapped.
			shadowOf(Looper.getMainLooper()).idle();
			click(screen, R.id.mychildhistory_button);
			assertEquals(string(R.string.waring_start_time_is_after_end),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// A null next intent means the refused search started no screen.
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		}
	}
}
