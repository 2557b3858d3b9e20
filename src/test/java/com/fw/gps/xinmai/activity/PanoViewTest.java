/*
 * Opens the panorama screen from the tracking screen's button and checks that it centres its small
 * map on the device. The panorama must become visible, and the map must hold one child at zoom 18
 * inside Shenzhen's bounds. A GetTracking reply fed in by hand must then move the map's target to
 * the new latitude.
 */
package com.fw.gps.xinmai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.fw.gps.xinmai.R;
import com.fw.gps.xinmai.ServerTest;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PanoViewTest extends ServerTest {
	@Rule
	public final TrackingTest.Screens screens = new TrackingTest.Screens();

	@Test
	public void panoramaOpensAtTheDevice() {
		loginDevice(OBD_DEVICE);
		// Opening the screen through the Screens rule means it is torn down after the test.
		DeviceTracking tracking = screens.open(new Intent(RuntimeEnvironment.getApplication(), DeviceTracking.class));
		click(tracking, R.id.btn_panoview);
		// The button only starts an intent; the rule then launches that intent as the system
		// would.
		PanoView pano = screens.open(nextStarted());
		View panorama = pano.findViewById(R.id.panorama);
		MapView map = (MapView) pano.findViewById(R.id.bmapsView);
		// the panorama shows once GetTracking has answered; the small map holds the device marker at zoom 18
		waitFor(() -> panorama.getVisibility() == View.VISIBLE);
		assertEquals(1, map.getChildCount());
		MapStatus status = map.getMap().getMapStatus();
		assertEquals(18f, status.zoom, 0);
		// the stand-in's track stays in Shenzhen
		assertTrue(status.target.toString(), status.target.latitude > 22.5 && status.target.latitude < 22.6
				&& status.target.longitude > 113.9 && status.target.longitude < 114.1);
		assertEquals(View.GONE, pano.findViewById(R.id.tv_no_panorama).getVisibility());
		// a course with a fraction moves the marker too
		pano.onWebServiceReceive("GetTracking", 0, "{\"state\":0,\"course\":\"100.5\",\"status\":\"1\",\"lat\":22.55,\"lng\":114.0}");
		// The test polls until the map's target latitude equals the reply's 22.55 exactly.
		waitFor(() -> map.getMap().getMapStatus().target.latitude == 22.55);
	}
}
