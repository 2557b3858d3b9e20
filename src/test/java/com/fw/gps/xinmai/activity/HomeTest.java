/*
 * Tests Home, the menu screen: its title built from GetDeviceStatus replies, the alarm bar, which
 * menu cells appear for each model, login kind and map type, and the back and logout dialogs.
 * home() grants permissions, builds each Home through a full setup and records its controller so
 * that pauseHomes can pause it after the test. The grid is collected by walking the view flipper's
 * tree, and single cells are then found by their label text.
 */
package com.fw.gps.xinmai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fw.gps.xinmai.R;
import com.fw.gps.xinmai.ServerTest;
import com.fw.gps.xinmai.service.Alert;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeTest extends ServerTest {
	/**
	 * Every Home a test starts, in start order; gridFollowsModelVoiceRiskAndMapType reaches the
	 * first one through get(0).
	 */
	private final List<ActivityController<Home>> homes = new ArrayList<>();

	/** Starts Home (its permissions granted); it is paused after the test, which ends its status poll. */
	private Home home() {
		// Granted before setup, so Home is created with each of these permissions already held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.VIBRATE);
		// setup() takes the activity through create, start and resume, so Home is showing when it
		// is returned.
		ActivityController<Home> c = Robolectric.buildActivity(Home.class).setup();
		homes.add(c);
		return c.get();
	}

	@After
	public void pauseHomes() {
		for (ActivityController<Home> c : homes)
			c.pause();
	}

	/** The cells of the menu grid (both pages) by their labels. */
	private static List<TextView> grid(Home home) {
		List<TextView> cells = new ArrayList<>();
		collect(home.findViewById(R.id.viewFlipper), cells);
		return cells;
	}

	/**
	 * Depth-first, so cells come in tree order across both flipper pages; Buttons are left out
	 * even though they are TextViews, and so are labels with no text.
	 */
	private static void collect(View view, List<TextView> cells) {
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), cells);
		else if (view instanceof TextView && !(view instanceof Button) && ((TextView) view).length() > 0)
			cells.add((TextView) view);
	}

	private static List<String> titles(Home home) {
		List<String> titles = new ArrayList<>();
		for (TextView cell : grid(home))
			titles.add(cell.getText().toString());
		return titles;
	}

	private static TextView cell(Home home, int title) {
		// Returns the first cell whose label matches; an AssertionError with the label makes a
		// missing cell fail the test plainly.
		for (TextView cell : grid(home))
			if (cell.getText().toString().equals(string(title)))
				return cell;
		throw new AssertionError("no cell " + string(title));
	}

	@Test
	public void titleShowsTheStatusAndTheAlarmBarTheLastWarning() {
		loginDevice(OBD_DEVICE);
		Home home = home();
		// Starting Home starts the Alert service; getNextStartedService takes that start off the
		// queue.
		assertEquals(Alert.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// The title is the device name alone until a status reply adds to it.
		waitFor(() -> text(home, R.id.textView_Title).length() > "Sedan B12345".length());
		String title = text(home, R.id.textView_Title);
		// the stand-in's status follows the time of day: moving or stationary
		assertTrue(title, title.startsWith("Sedan B12345 " + string(R.string.movement) + " ")
				|| title.equals("Sedan B12345 " + string(R.string.stationary) + " "));
		assertEquals(View.VISIBLE, home.findViewById(R.id.linearlayout_alarm).getVisibility());
		String alarm = text(home, R.id.textView_alarm);
		assertTrue(alarm, alarm.endsWith(" Geofence alarm: left Office"));
	}

	@Test
	public void statusRepliesAreParsedIntoTheTitle() {
		loginDevice(OBD_DEVICE);
		appData().setSelectedDevice(0); // no poll: only the replies below reach the title
		Home home = home();
		// Each pair is a status value and the title it gives: "1-" is moving and "3-" is offline,
		// each followed by the text after the dash; a bare 4 is arrears with an empty suffix; an
		// unknown 7 adds nothing.
		String[][] cases = { { "\"1-30km/h\"", "Sedan B12345 " + string(R.string.movement) + " 30km/h" },
				{ "\"3-2024-01-01\"", "Sedan B12345 " + string(R.string.offline) + " 2024-01-01" },
				{ "4", "Sedan B12345 " + string(R.string.arrears) + " " }, { "\"7-x\"", "Sedan B12345 " } };
		for (String[] c : cases) {
			// An empty warnTxt hides the alarm bar after every reply.
			home.onWebServiceReceive("GetDeviceStatus", 0,
					"{\"state\":0,\"status\":" + c[0] + ",\"warnTxt\":\"\",\"warnTime\":\"\"}");
			assertEquals(c[1], text(home, R.id.textView_Title));
			assertEquals(View.GONE, home.findViewById(R.id.linearlayout_alarm).getVisibility());
		}
		// 3001: the session is gone, back to Login
		home.onWebServiceReceive("GetDeviceStatus", 0, "{\"state\":3001}");
		assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	@Test
	public void gridFollowsModelVoiceRiskAndMapType() {
		loginAccount();
		// Each device id is paired with the one model-specific cell it should show.
		int[][] devices = { { 5001, R.string.obd_detection }, { 5002, R.string.wllock }, { 5003, R.string.long_audio } };
		int[] extras = { R.string.obd_detection, R.string.wllock, R.string.long_audio };
		for (int[] device : devices) {
			appData().setSelectedDevice(device[0]);
			List<String> titles = titles(home());
			for (int extra : extras)
				assertEquals(device[0] + " " + string(extra), extra == device[1], titles.contains(string(extra)));
			assertTrue(titles.contains(string(R.string.risk_management)));
			assertTrue(titles.contains(string(R.string.UserInfo)));
			assertTrue(titles.contains(string(R.string.Navigation)));
		}
		// The first Home belongs to device 5001, selected while logged in by account, so the risk
		// cell is present there.
		cell(homes.get(0).get(), R.string.risk_management).performClick();
		Intent web = nextStarted();
		assertEquals(Web.class.getName(), web.getComponent().getClassName());
		assertEquals(appData().getRiskUrl(), web.getStringExtra("url"));

		// a device login: no risk page, no user info; Google maps: no navigation, no offline map
		loginDevice(OBD_DEVICE);
		// The Google map type is set before home() builds the grid, because the grid is built from
		// the settings at that point.
		appData().setMapType(GOOGLE);
		List<String> titles = titles(home());
		assertTrue(titles.contains(string(R.string.obd_detection)));
		for (int absent : new int[] { R.string.risk_management, R.string.UserInfo, R.string.Navigation,
				R.string.offlinemap })
			assertFalse(string(absent), titles.contains(string(absent)));
	}

	@Test
	public void logoutStopsTheAlertsAndOpensLoginAndBackAsksToExit() {
		loginDevice(OBD_DEVICE);
		Home home = home();
		// Back does not finish Home; it asks for confirmation first.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.sure_to_exit), shadowOf(exit).getMessage().toString());
		// The negative button only closes the dialog.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(home.isFinishing());
		// Keys that Home does not handle return false, so the system can still use them.
		assertFalse(home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

		cell(home, R.string.logout).performClick();
		AlertDialog logout = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.sure_to_logout), shadowOf(logout).getMessage().toString());
		logout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		// Logout stops the Alert service that Home started.
		assertEquals(Alert.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(home.isFinishing());
	}
}
