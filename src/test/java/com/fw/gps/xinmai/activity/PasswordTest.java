/*
 * Checks the password screen for both an account login and a device login. It covers a successful
 * change, the order in which the field checks refuse input, and a wrong old password. save()
 * clears the toasts, fills the three fields and taps save, so each toast() call reads only that
 * attempt's message.
 */
package com.fw.gps.xinmai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fw.gps.xinmai.R;
import com.fw.gps.xinmai.ServerTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PasswordTest extends ServerTest {
	private static void save(Password screen, String old, String password, String confirm) {
		// Clearing the toasts first means an attempt that shows no toast cannot pass on an earlier
		// message.
		ShadowToast.reset();
		type(screen, R.id.editText_password, old);
		type(screen, R.id.editText_newpassword, password);
		type(screen, R.id.editText_newpassword2, confirm);
		click(screen, R.id.button_save);
	}

	@Test
	public void changesTheAccountPassword() {
		loginAccount();
		Password screen = start(Password.class);
		// On success the screen finishes and the new password is stored in the app data.
		save(screen, PASSWORD, "654321", "654321");
		assertEquals(string(R.string.change_password_success), toast());
		assertTrue(screen.isFinishing());
		assertEquals("654321", appData().getUserPass());
		// Logging in again with the new password must reach Main, which shows the server took the
		// change.
		assertEquals(Main.class.getName(), login(1, ACCOUNT, "654321", BAIDU).getComponent().getClassName());
	}

	@Test
	public void checksTheFieldsInOrder() {
		// No login happens here, and every attempt below is expected to be refused by a field
		// check.
		Password screen = start(Password.class);
		// A single space is expected to count as an empty old password.
		save(screen, " ", "654321", "654321");
		assertEquals(string(R.string.old_password_cannot_be_empty), toast());
		// The confirm field also differs here, yet the empty-password message wins, so the empty
		// check comes before the confirm check.
		save(screen, PASSWORD, "  ", "");
		assertEquals(string(R.string.new_password_cannot_be_empty), toast());
		// Five characters fail the length check, while the six-character passwords used elsewhere
		// pass it.
		save(screen, PASSWORD, "12345", "12345");
		assertEquals(string(R.string.new_password_length_error), toast());
		save(screen, PASSWORD, "654321", "654322");
		assertEquals(string(R.string.confirm_password_error), toast());
		// The screen stays open after every refusal.
		assertFalse(screen.isFinishing());
	}

	@Test
	public void deviceLoginChangesTheDevicePasswordOnlyWithTheRightOldOne() {
		loginDevice(LOCK_DEVICE);
		Password screen = start(Password.class);
		// A wrong old password gives the failure toast and leaves the screen open, so a second
		// attempt can follow.
		save(screen, "000000", "654321", "654321");
		assertEquals(string(R.string.change_password_fail), toast());
		assertFalse(screen.isFinishing());
		save(screen, PASSWORD, "654321", "654321");
		assertEquals(string(R.string.change_password_success), toast());
	}
}
