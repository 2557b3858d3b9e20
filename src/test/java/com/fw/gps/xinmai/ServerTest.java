package com.fw.gps.xinmai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fw.gps.server.TrackingServer;
import com.fw.gps.util.AppData;
import com.fw.gps.xinmai.activity.Login;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the tests: a fresh stand-in tracking server on a free port for each test, its path stored as
 * Login stores it, and helpers that drive the screens and wait on the main looper for the server's replies.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	/** The stand-in server's account and device logins (stubs/server/com/fw/gps/server/data.txt). */
	protected static final String ACCOUNT = "demo", PASSWORD = "123456";
	protected static final String OBD_DEVICE = "358899050000001", LOCK_DEVICE = "358899050000002",
			VOICE_DEVICE = "801900000000003";
	/** Map types of Login's spinner. */
	protected static final int GOOGLE = 1, BAIDU = 2;

	protected TrackingServer server;

	@Before
	public void startServer() {
		// Port 0 lets the system pick a free port, so tests do not collide on a fixed one.
		server = TrackingServer.start(0);
		AppData data = AppData.GetInstance(RuntimeEnvironment.getApplication());
		data.setServer("127.0.0.1");
		// Set before each test, since every test gets a fresh server at a new path.
		data.setServerPath(server.getBasePath());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static AppData appData() {
		return AppData.GetInstance(RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	protected static void waitFor(BooleanSupplier condition) {
		// The server replies on other threads and the results are posted to the main looper, so
		// the looper is idled on each pass.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			try {
				// Gives the server thread time to answer between checks.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The next activity the app started, waiting for it. */
	protected static Intent nextStarted() {
		Intent[] started = new Intent[1];
		// Each call consumes one started intent, so repeated calls return later activities in
		// order; the array lets the lambda hand the intent back.
		waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}

	/** The text of the latest toast, waiting for one. */
	protected static String toast() {
		// Returns the latest toast, which may have been shown before this call.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	protected static <T extends Activity> T start(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	protected static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	protected static void click(Activity screen, int id) {
		View view = screen.findViewById(id);
		assertNotNull(view);
		view.performClick();
	}

	/**
	 * Logs in through Login as a user does: tab 1 is the account, tab 0 the device ID/plate. Returns the
	 * screen that Login started (Main or Home), not yet created.
	 */
	protected static Intent login(int tab, String name, String password, int mapType) {
		appData().setMapType(mapType);
		submit(start(Login.class), tab, name, password);
		// Only the intent is returned; the test has to start that screen itself.
		return nextStarted();
	}

	/** Fills Login's tab (1 account, 0 device) and presses login. */
	protected static void submit(Login login, int tab, String name, String password) {
		// The tab is chosen before the fields are filled and login is pressed.
		login.getTabHost().setCurrentTab(tab);
		type(login, R.id.editText_UserName, name);
		type(login, R.id.editText_Password, password);
		click(login, R.id.button_login);
	}

	/** An account login (Baidu map) that reached Main, with the device list loaded and a device selected. */
	protected static void loginAccount() {
		// Fails if an account login lands anywhere other than Main.
		assertEquals("com.fw.gps.xinmai.activity.Main", login(1, ACCOUNT, PASSWORD, BAIDU).getComponent().getClassName());
	}

	/** A device login (Baidu map) that reached Home. */
	protected static void loginDevice(String sn) {
		assertEquals("com.fw.gps.xinmai.activity.Home", login(0, sn, PASSWORD, BAIDU).getComponent().getClassName());
	}
}
