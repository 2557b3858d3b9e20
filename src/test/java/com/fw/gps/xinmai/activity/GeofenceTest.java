/*
 * Robolectric tests drive the geofence list DeviceZone and its editor DeviceZonePoint against the
 * server that ServerTest runs, opening screens through the Screens rule. The list is read by
 * asking its adapter for each row view, and the editor is checked by its radius text, seek bar and
 * the ring drawn over the map. A save is confirmed in the editor, and its result code is then
 * handed to the list with receiveResult. The tests then wait for the list to show the new or
 * changed row.
 */
package com.fw.gps.xinmai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.fw.gps.model.RingView;
import com.fw.gps.xinmai.R;
import com.fw.gps.xinmai.ServerTest;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class GeofenceTest extends ServerTest {
	@Rule
	public final TrackingTest.Screens screens = new TrackingTest.Screens();

	/** Row i of DeviceZone's list as "name / radius text". */
	private static String row(DeviceZone zone, int i) {
		ListView list = (ListView) zone.findViewById(R.id.listView);
		// Passing null as the convertView makes the adapter build a fresh row, so the text can be
		// read without the ListView laying out any children.
		View row = list.getAdapter().getView(i, null, list);
		return ((TextView) row.findViewById(android.R.id.text1)).getText() + " / "
				+ ((TextView) row.findViewById(android.R.id.text2)).getText();
	}

	private static int rows(DeviceZone zone) {
		// Polled through waitFor, because the list fills only when the geofence reply arrives.
		return ((ListView) zone.findViewById(R.id.listView)).getAdapter().getCount();
	}

	/** The fence circle over the map, after the layout pass: it takes the size of its radius. */
	private static void assertRingSized(DeviceZonePoint point) {
		RelativeLayout map = (RelativeLayout) point.findViewById(R.id.relativeLayout_map);
		// Takes the last child of the map layout, so this relies on the ring being added after the
		// map view.
		RingView ring = (RingView) map.getChildAt(map.getChildCount() - 1);
		// Runs the pending layout pass; until it does, the ring's width and height are still 0.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ring.radius > 0);
		// The size uses the radius truncated to int, so a radius of 37.6 gives a width and height
		// of 74.
		assertEquals(2 * (int) ring.radius, ring.getWidth());
		assertEquals(2 * (int) ring.radius, ring.getHeight());
	}

	/** Saves in DeviceZonePoint, which answers 1, and hands that back to DeviceZone as the system does. */
	private static void saveAndReturn(DeviceZone zone, Intent request, DeviceZonePoint point) {
		click(point, R.id.button_save);
		// The save reply comes asynchronously, so the test waits until the editor finishes itself.
		waitFor(point::isFinishing);
		assertEquals(string(R.string.saveSucess), ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(point).getResultCode());
		// The original request intent goes back with the result so that DeviceZone can match it,
		// as the system would.
		shadowOf(zone).receiveResult(request, 1, null);
	}

	@Test
	public void newGeofenceIsSavedAndListed() {
		loginDevice(OBD_DEVICE);
		DeviceZone zone = screens.open(screens.fromHome(R.string.Electronic));
		// The server's list holds two fences, and the first one is Office at 300 m.
		waitFor(() -> rows(zone) == 2);
		assertEquals("Office / " + string(R.string.radius) + " 300 m", row(zone, 0));

		click(zone, R.id.button_add);
		Intent add = nextStarted();
		// The "New" extra marks an add rather than an edit, and the title then reads
		// addElectronic.
		assertTrue(add.getBooleanExtra("New", false));
		DeviceZonePoint point = screens.open(add);
		assertEquals(string(R.string.addElectronic), text(point, R.id.textView_Title));
		// no name: refused before any request
		click(point, R.id.button_save);
		assertEquals(string(R.string.name_empty), toast());
		assertFalse(point.isFinishing());
		// the radius runs in 100 m steps from 100 m to 5000 m
		for (int i = 0; i < 6; i++) {
			// Six presses bring the radius down to its 100 m floor.
			click(point, R.id.button_reduce);
		}
		assertEquals(string(R.string.radius) + " 100 m", text(point, R.id.textView_radius));
		assertRingSized(point);
		for (int i = 0; i < 60; i++) {
			// From 100 m, 49 presses reach 5000 m, so the other 11 show that the top is held.
			click(point, R.id.button_increase);
		}
		assertEquals(string(R.string.radius) + " 5000 m", text(point, R.id.textView_radius));
		// The spaces around the name are gone in the list row later, so the name is trimmed before
		// it is saved.
		type(point, R.id.editText_name, " Depot ");
		// an empty reply (a server error) is a failed save: the screen stays
		point.onWebServiceReceive("SaveGeofence", 0, "");
		assertEquals(string(R.string.savefailed), ShadowToast.getTextOfLatestToast());
		assertFalse(point.isFinishing());
		saveAndReturn(zone, add, point);
		waitFor(() -> rows(zone) == 3);
		// The list prints the radius as a decimal (5000.0), while the editor printed 5000.
		assertEquals("Depot / " + string(R.string.radius) + " 5000.0 m", row(zone, 2));
	}

	@Test
	public void tappedGeofenceOpensForEditingAndIsSavedInPlace() {
		loginDevice(OBD_DEVICE);
		DeviceZone zone = screens.open(new Intent(RuntimeEnvironment.getApplication(), DeviceZone.class));
		waitFor(() -> rows(zone) == 2);
		ListView list = (ListView) zone.findViewById(R.id.listView);
		// Clicking position 0 opens the editor for Office in edit mode.
		list.performItemClick(null, 0, 0);
		Intent edit = nextStarted();
		DeviceZonePoint point = screens.open(edit);
		assertEquals(string(R.string.editelEctronic), text(point, R.id.textView_Title));
		assertEquals("Office", text(point, R.id.editText_name));
		// The progress is radius / 100 - 1, so 300 m is 2, and the later setProgress(1) gives the
		// 200 m checked at the end.
		assertEquals(2, ((SeekBar) point.findViewById(R.id.seekBar_Radius)).getProgress());
		MapStatus map = ((MapView) point.findViewById(R.id.bmapsView)).getMap().getMapStatus();
		assertEquals(22.544, map.target.latitude, 1e-9);
		assertEquals(113.958, map.target.longitude, 1e-9);
		assertEquals(15f, map.zoom, 0);

		((SeekBar) point.findViewById(R.id.seekBar_Radius)).setProgress(1);
		assertRingSized(point);
		type(point, R.id.editText_name, "Office 2");
		saveAndReturn(zone, edit, point);
		// The row count stays at 2 after an edit, so the test waits for the new name instead.
		waitFor(() -> row(zone, 0).startsWith("Office 2 /"));
		assertEquals(2, rows(zone));
		assertEquals("Office 2 / " + string(R.string.radius) + " 200.0 m", row(zone, 0));
	}
}
