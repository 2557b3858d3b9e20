/*
 * Checks that DeviceMessage lists the OBD device's two warnings newest first, reading each row's
 * first text line.
 */
package com.fw.gps.xinmai.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.xinmai.R;
import com.fw.gps.xinmai.ServerTest;

import org.junit.Test;

public class DeviceMessageTest extends ServerTest {
	private static String warning(ListView list, int position) {
		// Building the row through the adapter checks the displayed text without scrolling.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1)).getText().toString();
	}

	@Test
	public void listsTheDevicesWarningsNewestFirst() {
		loginDevice(OBD_DEVICE);
		ListView list = start(DeviceMessage.class).findViewById(R.id.listView);
		waitFor(() -> list.getAdapter().getCount() > 0);
		// The wait above ends at any count, so this exact count catches a list that was only
		// partly filled.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Geofence alarm: left Office", warning(list, 0));
		assertEquals("Speeding alarm (92 km/h)", warning(list, 1));
	}
}
