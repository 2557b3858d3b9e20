/*
 * Exercises the device settings menu in three ways. It sends a setting command and polls
 * GetResponse until the device answers or the third poll gives up. It checks which items the menu
 * shows for each model and for the permission string in the app data. It checks the toasts for a
 * device the server no longer has and for one that is offline. open() waits for the loading dialog
 * to close, pick() taps an item by its title and returns the latest alert dialog, and deviceStatus
 * edits the server's data by reflection.
 */
package com.fw.gps.xinmai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.server.TrackingServer;
import com.fw.gps.xinmai.R;
import com.fw.gps.xinmai.ServerTest;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingTest extends ServerTest {
	/** Setting opened as Home opens it, once its settings have loaded. */
	private static Setting open() {
		Setting setting = start(Setting.class);
		// A dialog shows while the settings load, so waiting for it to close means the menu's
		// values come from the server.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return setting;
	}

	/** The menu's items, as shown. */
	private static String[] items(Setting setting) {
		ListView list = setting.findViewById(R.id.listView);
		String[] items = new String[list.getAdapter().getCount()];
		for (int i = 0; i < items.length; i++)
			items[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textView_name)).getText().toString();
		return items;
	}

	/** Taps the menu item and returns the latest alert dialog then. */
	private static AlertDialog pick(Setting setting, int item) {
		ListView list = setting.findViewById(R.id.listView);
		// The item is found by its title, so reordering the menu does not matter; a missing title
		// gives -1.
		int position = Arrays.asList(items(setting)).indexOf(string(item));
		list.performItemClick(null, position, position);
		// If the tap opens no alert, this returns whichever alert was already latest, and the
		// permission test relies on that.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void confirm(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void sendsACommandWaitsForTheAnswerAndReloadsTheSettings() {
		loginDevice(OBD_DEVICE);
		Setting setting = open();
		AlertDialog dialog = pick(setting, R.string.Idle_alarm_setting);
		// The dialog's view is a LinearLayout whose first child is the value field, which holds
		// the current value "5".
		EditText value = (EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0);
		assertEquals("5", value.getText().toString());
		value.setText("8");
		long sent = System.currentTimeMillis();
		confirm(dialog); // accepted: the wait dialog shows at once, the first GetResponse poll 5 s later
		Dialog sending = ShadowDialog.getLatestDialog();
		// Polls until the latest dialog is no longer the one shown at confirm time.
		waitFor(() -> ShadowDialog.getLatestDialog() != sending);
		assertTrue(System.currentTimeMillis() - sent < 4000); // the UI thread did not sleep
		// Idling five seconds runs the delayed first poll, which receives the device's answer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(string(R.string.commandsendsuccess), toast());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Reopening the item shows "8", which proves the settings reloaded after the answer.
		dialog = pick(setting, R.string.Idle_alarm_setting);
		assertEquals("8", ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0)).getText().toString());

		confirm(dialog); // a device that never answers: the third unanswered poll gives up
		Dialog again = ShadowDialog.getLatestDialog();
		waitFor(() -> ShadowDialog.getLatestDialog() != again);
		for (int i = 0; i < 3; i++) {
			Thread.currentThread().interrupt(); // skips the 5 s pause before the next poll
			// Each reply says the device has not answered. After the third, the screen stops
			// polling and shows the timeout toast.
			setting.onWebServiceReceive("GetResponse", 2, "{\"state\":0,\"isResponse\":0}");
		}
		// Thread.interrupted clears the flag, so the interrupt does not leak into later code on
		// this thread.
		Thread.interrupted();
		assertEquals(string(R.string.commandsendtimeout), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuFollowsTheModelAndThePermissionString() {
		loginDevice(OBD_DEVICE);
		String[] obd = items(open());
		// The OBD model shows ten items, with the idle alarm first and the password change last.
		assertEquals(10, obd.length);
		assertEquals(string(R.string.Idle_alarm_setting), obd[0]);
		assertEquals(string(R.string.change_password), obd[9]);

		loginDevice(LOCK_DEVICE);
		appData().setCommand("0-1-1-1-1-1-1-1-1-0"); // no cut-off (flag 0), no SOS (flag 9)
		Setting setting = open();
		assertEquals(string(R.string.oilon), items(setting)[0]);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// assertSame shows that tapping a disabled item opens no new dialog.
		assertSame(before, pick(setting, R.string.oiloff));
		assertSame(before, pick(setting, R.string.sosnumber));
		AlertDialog dialog = pick(setting, R.string.oilon);
		// The oilon flag is 1, so tapping that item opens its own dialog, titled with the item.
		assertNotSame(before, dialog);
		assertEquals(string(R.string.oilon), shadowOf(dialog).getTitle());
		dialog.dismiss();

		appData().setCommand("0-0-0-0-0"); // shorter than 10 characters: not checked
		assertNotSame(dialog, pick(setting, R.string.oiloff));

		pick(setting, R.string.change_password);
		// The password item starts the Password screen instead of opening a dialog.
		assertEquals(Password.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void refusedCommandsOnlyToast() throws Exception {
		loginDevice(LOCK_DEVICE);
		// The server has no device with this id.
		appData().setSelectedDevice(9999); // removed from the server
		Setting setting = open();
		confirm(pick(setting, R.string.oilon));
		assertEquals(string(R.string.device_notexist), toast());

		appData().setSelectedDevice(5002);
		deviceStatus("5002", "3"); // offline: the server keeps the command
		confirm(pick(setting, R.string.oilon));
		waitFor(() -> string(R.string.commandsave).equals(toast()));
		// The save toast arrives with no dialog left showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // no wait for an answer
	}

	/** Sets a device's status in the stand-in server's data. */
	@SuppressWarnings("unchecked")
	private void deviceStatus(String id, String status) throws Exception {
		// The private data field of TrackingServer is read by reflection from the server instance
		// that ServerTest runs.
		Field data = TrackingServer.class.getDeclaredField("data");
		data.setAccessible(true);
		// The status is changed in place in every matching device map, so the server uses it on
		// its next request.
		for (Map<String, String> device : ((Map<String, List<Map<String, String>>>) data.get(server)).get("device"))
			if (device.get("id").equals(id))
				device.put("status", status);
	}
}
