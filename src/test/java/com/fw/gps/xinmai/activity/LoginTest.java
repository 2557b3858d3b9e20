/*
 * Tests Login against the test server. An account login uses tab 1 and a device login uses tab 0,
 * and the tests check what each stores in appData. Other tests cover refusal of empty or wrong
 * input, the path lookup for a newly typed server, the time zone offset, the check that Google
 * Maps is installed and remember-me. Most cases go through submit and toast from ServerTest and
 * check the app state afterwards. The time zone test changes the JVM default and starts its own
 * HTTP server, and restores both in a finally block.
 */
package com.fw.gps.xinmai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fw.gps.util.Application;
import com.fw.gps.xinmai.R;
import com.fw.gps.xinmai.ServerTest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends ServerTest {
	@Test
	public void accountLoginLoadsTheDevicesAndOpensMain() {
		loginAccount();
		// Login type 0 means an account, even though the account tab is index 1; a device login
		// stores 1.
		assertEquals(0, appData().getLoginType());
		assertEquals(1001, appData().getOUserId());
		// The account has three devices, and the first one (5001, model 93) is selected.
		assertEquals(3, Application.GetDeviceListArray().length());
		assertEquals(5001, appData().getSelectedDevice());
		assertEquals(93, appData().getSelectedDeviceModel());
		assertTrue(appData().HasRisk());
	}

	@Test
	public void deviceLoginOpensHome() {
		loginDevice(OBD_DEVICE);
		assertEquals(1, appData().getLoginType());
		assertEquals(5001, appData().getSelectedDevice());
		assertEquals(93, appData().getSelectedDeviceModel());
		// A device login stores no user id, so getUserId reads 0.
		assertEquals(0, appData().getUserId());
	}

	@Test
	public void emptyFieldsAreRefused() {
		appData().setMapType(BAIDU);
		Login login = start(Login.class);
		type(login, R.id.editText_Server, "http://");
		submit(login, 1, ACCOUNT, PASSWORD);
		assertEquals(string(R.string.server_cannot_be_null), toast());
		type(login, R.id.editText_Server, "127.0.0.1");
		// A single space is refused, so the name is trimmed before the empty check.
		submit(login, 1, " ", PASSWORD);
		assertEquals(string(R.string.username_cannot_be_null), toast());
		assertEquals(string(R.string.username), ((EditText) login.findViewById(R.id.editText_UserName)).getHint());
		submit(login, 0, "", PASSWORD);
		assertEquals(string(R.string.plate_cannot_be_null), toast());
		// The hint follows the tab: username on tab 1, ID on tab 0.
		assertEquals(string(R.string.ID), ((EditText) login.findViewById(R.id.editText_UserName)).getHint());
		submit(login, 0, OBD_DEVICE, "");
		assertEquals(string(R.string.password_cannot_be_null), toast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// An unhandled key returns false.
		assertFalse(login.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void aNewServerIsAskedForItsPathAtItsPortAndTheGmtKeepsItsMinutes() throws Exception {
		// Port 0 takes any free port, and a length of -1 sends a 200 reply with no body.
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		empty.createContext("/", x -> { x.sendResponseHeaders(200, -1); x.close(); });
		empty.start();
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Marquesas")); // 9:30 behind UTC, no summer time
		try {
			// a server whose path request answers nothing: an error, and nothing is stored
			appData().setMapType(BAIDU);
			Login login = start(Login.class);
			type(login, R.id.editText_Server, "127.0.0.1:" + empty.getAddress().getPort());
			submit(login, 1, ACCOUNT, PASSWORD);
			// A path request that gets an empty reply becomes a network error, the progress dialog
			// is closed, and the stored server stays the earlier value.
			assertEquals(string(R.string.waring_internet_error), toast());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertEquals("127.0.0.1", appData().getServer());

			// The real server's port is taken from its base path; the scheme and the trailing
			// slash typed around it are dropped when the server is stored.
			String host = "127.0.0.1:" + URI.create(server.getBasePath()).getPort();
			type(login, R.id.editText_Server, "https://" + host + "/");
			submit(login, 1, ACCOUNT, PASSWORD);
			assertEquals(Main.class.getName(), nextStarted().getComponent().getClassName());
			assertEquals(host, appData().getServer());
			assertEquals(server.getBasePath(), appData().getServerPath());
			// The offset keeps its minutes: 9 hours 30 minutes behind UTC is stored as "-9:30".
			assertEquals("-9:30", appData().getTimeZone());
			appData().setTimeZone(""); // the saved server: a direct login
			assertEquals(Main.class.getName(), login(1, ACCOUNT, PASSWORD, BAIDU).getComponent().getClassName());
			assertEquals("-9:30", appData().getTimeZone());
		} finally {
			// Restored in finally, so later tests see the usual zone even after a failure.
			TimeZone.setDefault(zone);
			empty.stop(0);
		}
	}

	@Test
	public void wrongPasswordIsRefused() {
		appData().setMapType(BAIDU);
		Login login = start(Login.class);
		submit(login, 1, ACCOUNT, "wrong");
		assertEquals(string(R.string.username_or_password_error), toast());
		submit(login, 0, OBD_DEVICE, "wrong");
		// The device login is refused only after a reply, so the toast is waited for.
		waitFor(() -> string(R.string.plate_or_password_error).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void googleMapNeedsGoogleMapsInstalled() {
		appData().setMapType(GOOGLE);
		Login login = start(Login.class);
		submit(login, 1, ACCOUNT, PASSWORD);
		assertEquals(string(R.string.not_support_google_map), toast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		PackageInfo maps = new PackageInfo();
		// Once this package is installed, the Google map check passes and the same login opens
		// Main.
		maps.packageName = "com.google.android.apps.maps";
		shadowOf(login.getPackageManager()).installPackage(maps);
		submit(login, 1, ACCOUNT, PASSWORD);
		assertEquals(Main.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(GOOGLE, appData().getMapType());
	}

	@Test
	public void rememberMeRestoresTheFieldsOnTheNextStart() {
		appData().setMapType(BAIDU);
		Login login = start(Login.class);
		((CheckBox) login.findViewById(R.id.checkBox_Remember)).setChecked(true);
		submit(login, 1, ACCOUNT, PASSWORD);
		nextStarted();
		login = start(Login.class);
		// The next start opens on the tab of the last login.
		assertEquals(1, login.getTabHost().getCurrentTab());
		assertEquals(ACCOUNT, text(login, R.id.editText_UserName));
		assertEquals(PASSWORD, text(login, R.id.editText_Password));
		assertTrue(((CheckBox) login.findViewById(R.id.checkBox_Remember)).isChecked());

		// without remember me the next start shows empty fields, on the tab of the last login
		((CheckBox) login.findViewById(R.id.checkBox_Remember)).setChecked(false);
		submit(login, 0, OBD_DEVICE, PASSWORD);
		nextStarted();
		login = start(Login.class);
		assertEquals(0, login.getTabHost().getCurrentTab());
		assertEquals("", text(login, R.id.editText_UserName));
		assertEquals("", text(login, R.id.editText_Password));
		assertFalse(((CheckBox) login.findViewById(R.id.checkBox_Remember)).isChecked());
	}
}
