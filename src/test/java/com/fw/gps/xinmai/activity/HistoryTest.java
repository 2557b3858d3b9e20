package com.fw.gps.xinmai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.fw.gps.xinmai.R;
import com.fw.gps.xinmai.ServerTest;

import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class HistoryTest extends ServerTest {
	/** Points of the stand-in's day track, and of them the LBS fixes. */
	static final int POINTS = 37, LBS_POINTS = 2;

	@Rule
	public final TrackingTest.Screens screens = new TrackingTest.Screens();

	/** DeviceHistory's search for yesterday (a whole day of track), with or without LBS fixes. */
	private Intent searchYesterday(DeviceHistory history, boolean lbs) {
		click(history, R.id.radioButton_yesterday);
		((CheckBox) history.findViewById(R.id.checkBox_ShowLbs)).setChecked(lbs);
		click(history, R.id.mychildhistory_button);
		return nextStarted();
	}

	private static String parking(int hours, int minutes) {
		return string(R.string.parkingTime) + ":" + hours + string(R.string.hour) + minutes + string(R.string.minute);
	}

	@Test
	public void historyShowsAndPlaysYesterdaysTrack() {
		loginDevice(OBD_DEVICE);
		DeviceHistory history = screens.open(screens.fromHome(R.string.History));
		Intent search = searchYesterday(history, false);
		assertEquals(DeviceHistoryView.class.getName(), search.getComponent().getClassName());
		assertTrue(search.getStringExtra("start").endsWith(" 00:00:00"));
		assertTrue(search.getStringExtra("end").endsWith(" 23:59:59"));
		DeviceHistoryView view = screens.open(search);
		SeekBar play = (SeekBar) view.findViewById(R.id.seekBar_play);
		// Progress counts points from 0, so max is the point count minus one: without LBS fixes,
		// 37 - 2 - 1 = 34.
		waitFor(() -> play.getMax() == POINTS - LBS_POINTS - 1);

		// seeking to point 11, the 08:30 stop before a gap till 12:00
		play.setProgress(11);
		String popup = text(view, R.id.textcache);
		// The popup's first line is the device name followed by the fix type.
		assertTrue(popup, popup.startsWith("Sedan B12345 GPS\n") && popup.contains(" 08:30:00\n"));
		// The stop lasts from 08:30 to 12:00, which is 3 h 30 min of parking.
		assertTrue(popup, popup.contains(parking(3, 30) + "\n" + string(R.string.mileage) + ":"));
		// the four gaps over ten minutes are marked, the first (00:00 to 08:00) first; tapping the
		// 08:30 one shows its span
		ViewGroup map = (ViewGroup) view.findViewById(R.id.bmapsView);
		// Gap markers come first among the map's children, in time order, so child 1 is the second
		// gap, 08:30 to 12:00; two more children are not gaps.
		assertEquals(4 + 2, map.getChildCount());
		map.getChildAt(1).performClick();
		popup = text(view, R.id.textcache);
		assertTrue(popup, popup.contains(" 08:30:00\n" + string(R.string.endTime) + ":") && popup.endsWith(" 12:00:00\n" + parking(3, 30)));

		// playback at full speed runs to the last point and stops there
		((SeekBar) view.findViewById(R.id.seekBar_Speed)).setProgress(100);
		CheckBox playing = (CheckBox) view.findViewById(R.id.checkBox_play);
		playing.setChecked(true);
		// The play bar is locked while playback runs and unlocked once it stops.
		assertFalse(play.isEnabled());
		waitFor(() -> !playing.isChecked());
		assertEquals(play.getMax(), play.getProgress());
		assertTrue(play.isEnabled());
		// playing again from the end starts over
		playing.setChecked(true);
		// Checking play at the last point puts progress back to 0 at once.
		assertEquals(0, play.getProgress());
	}

	@Test
	public void lbsFixesAreShownOnlyWhenAsked() {
		loginDevice(OBD_DEVICE);
		DeviceHistory history = screens.open(new Intent(RuntimeEnvironment.getApplication(), DeviceHistory.class));
		DeviceHistoryView view = screens.open(searchYesterday(history, true));
		SeekBar play = (SeekBar) view.findViewById(R.id.seekBar_play);
		// With LBS fixes included, every point counts: 37 - 1 = 36.
		waitFor(() -> play.getMax() == POINTS - 1);
		// point 20 is the LBS fix at 13:21
		play.setProgress(20);
		assertTrue(text(view, R.id.textcache).startsWith("Sedan B12345 LBS\n"));
	}

	/**
	 * Two whole days and a third till 17:36, LBS fixes shown: 101 points, so the play bar keeps its
	 * default max of 100 and fires no change. Both map views show the first point at once all the same.
	 */
	@Test
	public void aTrackOf101PointsShowsItsFirstPointAtOnce() {
		loginDevice(OBD_DEVICE);
		// Both the Baidu and the Google view are checked with the same extras.
		for (Class<?> screen : new Class<?>[] { DeviceHistoryView.class, DeviceHistoryViewG.class }) {
			Activity view = screens.open(new Intent(RuntimeEnvironment.getApplication(), screen)
					.putExtra("start", "2024-03-01 00:00:00").putExtra("end", "2024-03-03 17:36:00").putExtra("showlbs", true));
			waitFor(() -> view.findViewById(R.id.textcache) != null);
			assertTrue(text(view, R.id.textcache).startsWith("Sedan B12345 GPS\n2024-03-01 00:00:00\n"));
			// A SeekBar's default max is 100, and 101 points also need 100, so no change fires:
			// the first point cannot rely on the bar's listener.
			assertEquals(100, ((SeekBar) view.findViewById(R.id.seekBar_play)).getMax());
		}
	}

	/** Sets a date through the date field's picker, as a user does. */
	private static void pickDate(DeviceHistory history, int field, Calendar date) {
		click(history, field);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the picker's date callback run before the next search reads the fields.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String searchRefusal(DeviceHistory history) {
		click(history, R.id.mychildhistory_button);
		// A refused search starts no screen; its reason comes in an alert dialog.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void customRangeMustRunForwardAndSpanAtMostADay() {
		loginDevice(OBD_DEVICE);
		DeviceHistory history = screens.open(new Intent(RuntimeEnvironment.getApplication(), DeviceHistory.class));
		click(history, R.id.radioButton_customer);
		// today's preset ends now: a start tomorrow is after it
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, 1);
		pickDate(history, R.id.mychildhistory_editText_startdate, day);
		assertEquals(string(R.string.waring_start_time_is_after_end), searchRefusal(history));
		// a start two days back spans more than a day
		day.add(Calendar.DAY_OF_YEAR, -3);
		pickDate(history, R.id.mychildhistory_editText_startdate, day);
		assertEquals(string(R.string.waring_time), searchRefusal(history));
	}

	@Test
	public void googleMapTypeOpensTheGoogleHistoryView() {
		loginDevice(OBD_DEVICE);
		appData().setMapType(GOOGLE);
		DeviceHistory history = screens.open(new Intent(RuntimeEnvironment.getApplication(), DeviceHistory.class));
		Intent search = searchYesterday(history, false);
		assertEquals(DeviceHistoryViewG.class.getName(), search.getComponent().getClassName());
		DeviceHistoryViewG view = screens.open(search);
		SeekBar play = (SeekBar) view.findViewById(R.id.seekBar_play);
		waitFor(() -> play.getMax() == POINTS - LBS_POINTS - 1);
		play.setProgress(11);
		String popup = text(view, R.id.textcache);
		assertTrue(popup, popup.startsWith("Sedan B12345 GPS\n") && popup.contains(" 08:30:00\n" + string(R.string.speed)));
	}
}
