/*
 * Tests for the Alert service, built with Robolectric's ServiceController. pollers() counts
 * threads now running code of Alert's inner classes, which shows when the poll loop starts and
 * stops. The first test runs the service twice, with vibration and sound off and then on. Each run
 * checks the notification for the newest warning: its title, its text, and a content intent that
 * opens Main on the device. It also checks the vibration length and that destroying the service
 * cancels the notification, ends the loop and leaves no alarms. The second test feeds a state 3001
 * reply and waits for a new login.
 */
package com.fw.gps.xinmai.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.fw.gps.xinmai.ServerTest;
import com.fw.gps.xinmai.activity.Main;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class AlertTest extends ServerTest {
	/** A test that fails before destroying Alert leaves its poll thread running: with alerts off its ticks do nothing. */
	@After
	public void silenceAlerts() {
		appData().setAlarmAlert(false);
	}

	/** Threads now in Alert's poll loop. */
	private static long pollers() {
		// Matches frames whose class name starts with "Alert$", meaning nested or anonymous
		// classes of Alert, so the count covers every thread inside such code.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
				.anyMatch(f -> f.getClassName().startsWith(Alert.class.getName() + "$"))).count();
	}

	@Test
	public void pollNotifiesTheNewestWarningWithVibrationAsSet() {
		loginAccount();
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (boolean vibrate : new boolean[] { false, true }) {
			appData().setAlertVibration(vibrate);
			appData().setAlertSound(vibrate);
			// Two start commands must still leave a single poll thread, as the next line checks.
			ServiceController<Alert> alert = Robolectric.buildService(Alert.class).create().startCommand(0, 1).startCommand(0, 2);
			waitFor(() -> pollers() == 1);
			// warning 5 of device 5003 (Branch A's, below the account) is the newest
			waitFor(() -> shadowOf(manager).getNotification(100005) != null);
			Notification n = shadowOf(manager).getNotification(100005);
			assertEquals("Tracker B24680 ID:" + VOICE_DEVICE, shadowOf(n).getContentTitle().toString());
			assertTrue(shadowOf(n).getContentText().toString().startsWith("Low battery alarm "));
			Intent open = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(Main.class.getName(), open.getComponent().getClassName());
			assertEquals(5003, open.getIntExtra("deviceId", 0));
			// 500 ms when vibration is on and 0 when it is off, read from the vibrator's shadow.
			assertEquals(vibrate ? 500 : 0, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
			alert.destroy();
			// Destroying the service removes its notifications.
			assertEquals(0, shadowOf(manager).size());
			waitFor(() -> pollers() == 0);
			// No alarm is left scheduled once the service is gone.
			assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
		}
	}

	@Test
	public void state3001LogsInAgain() {
		loginAccount();
		appData().setkey2018("expired");
		ServiceController<Alert> alert = Robolectric.buildService(Alert.class).create();
		// The reply goes straight to the service's callback, without waiting for a poll.
		alert.get().onWebServiceReceive("GetNewWarn", 0, "{\"state\":3001}");
		// the stand-in's Login reply has no key2018: the new session stores an empty one
		waitFor(() -> appData().getkey2018().isEmpty());
		alert.destroy();
	}
}
