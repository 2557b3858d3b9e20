/*
 * Checks that DeviceInfo and UserInfo fill their fields from the server after an account login.
 * The replies arrive asynchronously, so each test first waits until one field is non-empty. It
 * then compares every field with the server's demo data.
 */
package com.fw.gps.xinmai.activity;

import static org.junit.Assert.assertEquals;

import com.fw.gps.xinmai.R;
import com.fw.gps.xinmai.ServerTest;

import org.junit.Test;

/** DeviceInfo and UserInfo. */
public class DeviceInfoTest extends ServerTest {
	@Test
	public void showsTheSelectedDevice() {
		loginAccount();
		// Setting the id directly skips the device list; the screen fetches device 5002, which is
		// the lock device.
		appData().setSelectedDevice(5002); // as SearchDevice selects it
		DeviceInfo info = start(DeviceInfo.class);
		waitFor(() -> text(info, R.id.textView_name).length() > 0);
		assertEquals("E-bike B67890", text(info, R.id.textView_name));
		assertEquals(LOCK_DEVICE, text(info, R.id.textView_sn));
		assertEquals("B67890", text(info, R.id.textView_carnum));
		assertEquals("110", text(info, R.id.textView_model));
	}

	@Test
	public void showsTheAccount() {
		loginAccount();
		UserInfo info = start(UserInfo.class);
		waitFor(() -> text(info, R.id.textView_customername).length() > 0);
		assertEquals("Demo Fleet", text(info, R.id.textView_customername));
		assertEquals(ACCOUNT, text(info, R.id.textView_username));
		assertEquals("Li Ming", text(info, R.id.textView_contact));
		assertEquals("13800138000", text(info, R.id.textView_contactphone));
		assertEquals("demo@example.com", text(info, R.id.textView_email));
		assertEquals("Futian District, Shenzhen", text(info, R.id.textView_address));
	}
}
