/*
 * Tests Monitoring, the map of all devices for an account. Markers are found as map children that
 * hold a name label and are keyed by that name. Tapping a marker selects its device and shows its
 * popup and address. Choosing another user in UserList replaces the markers when Monitoring
 * resumes. Each test pauses its controller in finally.
 */
package com.fw.gps.xinmai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.xinmai.R;
import com.fw.gps.xinmai.ServerTest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MonitoringTest extends ServerTest {
	/** The device markers on the map, by the name they show. */
	private static Map<String, View> markers(Monitoring screen) {
		// A LinkedHashMap keeps the map's child order, so the keySet string follows the order of
		// the markers.
		Map<String, View> markers = new LinkedHashMap<>();
		ViewGroup map = screen.findViewById(R.id.bmapsView);
		for (int i = 0; i < map.getChildCount(); i++) {
			TextView name = map.getChildAt(i).findViewById(R.id.textView_map_item);
			// Children without the name label, such as the map's own views, are skipped.
			if (name != null)
				markers.put(name.getText().toString(), map.getChildAt(i));
		}
		return markers;
	}

	@Test
	public void mapShowsAllDevicesAndTappingAMarkerSelectsItsDevice() {
		loginAccount();
		ActivityController<Monitoring> controller = Robolectric.buildActivity(Monitoring.class).setup();
		try {
			Monitoring screen = controller.get();
			waitFor(() -> markers(screen).size() == 3);
			assertEquals("[Sedan B12345, E-bike B67890, Tracker B24680]", markers(screen).keySet().toString());

			markers(screen).get("E-bike B67890").performClick();
			assertEquals(5002, appData().getSelectedDevice());
			assertEquals("E-bike B67890", appData().getSelectedDeviceName());
			assertEquals(110, appData().getSelectedDeviceModel());
			// Selecting a device also stores its command string.
			assertEquals("1-1-1-1-1-1-1-1-1-1", appData().getCommand());
			TextView popup = screen.findViewById(R.id.textcache);
			assertTrue(popup.getText().toString().startsWith("E-bike B67890 "));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayout_address).getVisibility());
			// The address line first ends with the loading text and is filled in later, so the
			// test waits for it to pass the name prefix.
			waitFor(() -> !text(screen, R.id.textView_address).endsWith(string(R.string.loading))
					&& text(screen, R.id.textView_address).length() > "E-bike B67890:".length());
			assertTrue(text(screen, R.id.textView_address).startsWith("E-bike B67890:"));
		} finally {
			controller.pause();
		}
	}

	@Test
	public void anotherUsersDevicesReplaceTheMarkers() {
		loginAccount();
		ActivityController<Monitoring> controller = Robolectric.buildActivity(Monitoring.class).setup();
		try {
			Monitoring screen = controller.get();
			waitFor(() -> markers(screen).size() == 3);
			// Paused while UserList is in front, as it would be when the user leaves the screen.
			controller.pause();
			UserList users = start(UserList.class);
			ListView list = users.findViewById(R.id.lv);
			waitFor(() -> list.getAdapter().getCount() == 3);
			list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1); // Branch A: one device
			// A long press switches the user asynchronously, so the test waits for the stored user
			// id to change.
			waitFor(() -> appData().getUserId() == 1002);
			controller.resume(); // back to Monitoring, which polls at once
			waitFor(() -> markers(screen).size() == 1);
			assertEquals("[Tracker B24680]", markers(screen).keySet().toString());
			markers(screen).get("Tracker B24680").performClick();
			assertEquals(5003, appData().getSelectedDevice());
		} finally {
			controller.pause();
		}
	}
}
