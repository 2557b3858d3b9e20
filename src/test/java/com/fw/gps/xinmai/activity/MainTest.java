/*
 * Tests Main, the tabbed screen for account logins: its monitoring and home tabs, its user list
 * and search buttons, and choosing a device through a deviceId extra or a com.fw.gps.device
 * broadcast. After a device login, Main sends the user straight on to Home.
 */
package com.fw.gps.xinmai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fw.gps.xinmai.R;
import com.fw.gps.xinmai.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;

public class MainTest extends ServerTest {
	@Test
	public void accountMainHasBothTabsAndOpensUserListAndSearch() {
		loginAccount();
		Main main = start(Main.class);
		// Tab specs are looked up by tag, and each tab's content is read as the intent it
		// launches.
		ShadowTabHost tabs = shadowOf(main.getTabHost());
		assertEquals(Monitoring.class.getName(),
				shadowOf(tabs.getSpecByTag("tab_monitoring")).getContentAsIntent().getComponent().getClassName());
		assertEquals(Home.class.getName(),
				shadowOf(tabs.getSpecByTag("tab_home")).getContentAsIntent().getComponent().getClassName());
		click(main, R.id.button_userlist);
		assertEquals(UserList.class.getName(), nextStarted().getComponent().getClassName());
		click(main, R.id.button_search);
		assertEquals(SearchDevice.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void deviceIdExtraSelectsTheDeviceAndShowsHome() {
		loginAccount();
		Main main = start(Main.class, new Intent(RuntimeEnvironment.getApplication(), Main.class)
				.putExtra("deviceId", 5002));
		// A deviceId extra switches to tab 1, Home, after it selects the device.
		assertEquals(1, main.getTabHost().getCurrentTab());
		assertEquals(5002, appData().getSelectedDevice());
		assertEquals("E-bike B67890", appData().getSelectedDeviceName());
		assertEquals(LOCK_DEVICE, appData().getSelectedDeviceSN());
		assertEquals(110, appData().getSelectedDeviceModel());

		// an id missing from the device list keeps the selection
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.fw.gps.device").putExtra("deviceId", 9999));
		waitFor(() -> true);
		// An id that is not in the device list leaves the name, model and selection as they were.
		assertEquals(5002, appData().getSelectedDevice());
		assertEquals(110, appData().getSelectedDeviceModel());
	}

	@Test
	public void deviceLoginIsForwardedToHome() {
		loginDevice(OBD_DEVICE);
		// Only create is run, because Main finishes during create when the login was by device.
		Main main = Robolectric.buildActivity(Main.class).create().get();
		assertTrue(main.isFinishing());
		Intent home = nextStarted();
		assertEquals(Home.class.getName(), home.getComponent().getClassName());
		// Compared whole, so the intent must carry exactly these two flags and no others.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
	}
}
