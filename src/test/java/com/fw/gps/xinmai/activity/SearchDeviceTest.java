/*
 * Searches the device list of an account login by name and by SN, then picks a result. search()
 * types the word, taps search and joins the names of the shown rows with commas, giving "" when
 * nothing matches. Main is started first so that it can receive the pick and set the selected
 * device.
 */
package com.fw.gps.xinmai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.fw.gps.xinmai.R;
import com.fw.gps.xinmai.ServerTest;

import org.junit.Test;

public class SearchDeviceTest extends ServerTest {
	/** Searches for the word; returns the names of the rows shown. */
	private static String search(SearchDevice screen, String word) {
		type(screen, R.id.et_search, word);
		click(screen, R.id.btn_search);
		ListView list = screen.findViewById(R.id.lv);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.append(i > 0 ? "," : "").append(((android.widget.TextView) list.getAdapter().getView(i, null, list)
					.findViewById(R.id.tv_name)).getText());
		return names.toString();
	}

	@Test
	public void findsByNameOrSnAndPickingSelectsTheDeviceInMain() {
		loginAccount();
		start(Main.class);
		SearchDevice screen = start(SearchDevice.class);
		// "SEDAN" finds "Sedan B12345", so matching ignores case.
		assertEquals("Sedan B12345", search(screen, "SEDAN"));
		// "b" matches all three names, which come back in list order.
		assertEquals("Sedan B12345,E-bike B67890,Tracker B24680", search(screen, "b"));
		assertEquals("E-bike B67890", search(screen, LOCK_DEVICE));
		assertEquals("", search(screen, "nothing"));
		// An empty result also shows the no-result toast.
		assertEquals(string(R.string.no_result), toast());

		assertEquals("Tracker B24680", search(screen, VOICE_DEVICE));
		ListView list = screen.findViewById(R.id.lv);
		list.performItemClick(null, 0, 0);
		assertTrue(screen.isFinishing());
		// Main gets the broadcast and completes the selection from the device list
		waitFor(() -> appData().getSelectedDeviceModel() == 106);
		assertEquals(5003, appData().getSelectedDevice());
		assertEquals("Tracker B24680", appData().getSelectedDeviceName());
		assertEquals(VOICE_DEVICE, appData().getSelectedDeviceSN());
	}
}
