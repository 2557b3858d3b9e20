/*
 * Tests for the lock screen of LOCK_DEVICE. Each test waits until the battery reading shows, which
 * means the state has loaded, before pressing btn_lock. An accepted command swaps the state text
 * and the button label, and a freshly started screen reads the new state back. A command for a
 * device id the server lacks is refused with a toast, and both texts stay as they were.
 */
package com.fw.gps.xinmai.activity;

import static org.junit.Assert.assertEquals;

import com.fw.gps.xinmai.R;
import com.fw.gps.xinmai.ServerTest;

import org.junit.Test;

public class WLLockTest extends ServerTest {
	@Test
	public void showsTheStateAndTogglesTheLock() {
		loginDevice(LOCK_DEVICE);
		WLLock lock = start(WLLock.class);
		waitFor(() -> text(lock, R.id.tv_bat).equals("76%"));
		assertEquals(string(R.string.has_lock), text(lock, R.id.tv_state));
		assertEquals(string(R.string.unlock), text(lock, R.id.btn_lock));

		click(lock, R.id.btn_lock); // sends LOCK0
		// The label changes only once the server has accepted the command.
		waitFor(() -> text(lock, R.id.btn_lock).equals(string(R.string.lock)));
		assertEquals(string(R.string.has_unlock), text(lock, R.id.tv_state));
		WLLock again = start(WLLock.class); // the device took it
		waitFor(() -> text(again, R.id.tv_state).equals(string(R.string.has_unlock)));

		click(lock, R.id.btn_lock); // sends LOCK1
		waitFor(() -> text(lock, R.id.btn_lock).equals(string(R.string.unlock)));
		assertEquals(string(R.string.has_lock), text(lock, R.id.tv_state));
	}

	@Test
	public void aRefusedCommandKeepsTheState() {
		loginDevice(LOCK_DEVICE);
		WLLock lock = start(WLLock.class);
		waitFor(() -> text(lock, R.id.tv_bat).equals("76%"));
		appData().setSelectedDevice(9999); // removed from the server
		click(lock, R.id.btn_lock);
		// The toast shows right after the click, and neither text changes.
		assertEquals(string(R.string.device_notexist), toast());
		assertEquals(string(R.string.has_lock), text(lock, R.id.tv_state));
		assertEquals(string(R.string.unlock), text(lock, R.id.btn_lock));
	}
}
