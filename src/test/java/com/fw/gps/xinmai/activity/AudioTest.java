/*
 * Drives the Audio screen for the voice device against the local tracking server: listing,
 * playing, recording, deleting and paging voice messages. open builds the screen and waits until
 * the list holds the expected count. item and row read the adapter, and call queries the server
 * directly, so each test can check both the app side and the server side. Robolectric's shadow
 * media player and dialogs replace real playback and dialogs. The After hook pauses the screen so
 * its poller stops between tests.
 */
package com.fw.gps.xinmai.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.fw.audio.AudioModel;
import com.fw.gps.xinmai.R;
import com.fw.gps.xinmai.ServerTest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The voice device's messages (Home's recording item opens Audio with no extras). */
public class AudioTest extends ServerTest {
	private ActivityController<Audio> controller;

	/** Stops the screen's 5 s poller. */
	@After
	public void pause() {
		if (controller != null)
			controller.pause();
	}

	private Audio open(int voices) {
		// The intent carries no extras, as when Home opens the screen. setup runs create, start
		// and resume.
		controller = Robolectric.buildActivity(Audio.class, new Intent(RuntimeEnvironment.getApplication(), Audio.class)).setup();
		waitFor(() -> list().getAdapter().getCount() == voices);
		return controller.get();
	}

	private ListView list() {
		return (ListView) controller.get().findViewById(R.id.listview);
	}

	private AudioModel item(int position) {
		return (AudioModel) list().getAdapter().getItem(position);
	}

	/** The row view of a voice, with the adapter's listeners. */
	private View row(int position) {
		return list().getAdapter().getView(position, null, list()).findViewById(R.id.rl);
	}

	/** A raw call to the stand-in server, as another client would make it. */
	private String call(String query) throws IOException {
		// This goes around the app, so the server's state can be read or changed on its own terms.
		try (InputStream in = new URL(server.getBasePath() + "/" + query).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	private void waitForToast(int text) {
		waitFor(() -> string(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void listShowsTheVoicesOldestFirstAndPlaysADownloadedOne() throws IOException {
		loginDevice(VOICE_DEVICE);
		MediaPlayer[] player = new MediaPlayer[1];
		// Keeps the player the screen creates so that its playing state can be polled.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
		String file = RuntimeEnvironment.getApplication().getFilesDir() + "/TestRecord/v1.wav";
		// Registers the download path with a 1000 ms length, so the shadow player accepts that
		// source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
		open(2);
		assertEquals("1", item(0).getId());
		assertFalse(item(0).isFromMe());
		assertEquals("2", item(1).getId());
		assertTrue(item(1).isFromMe());

		row(0).performClick();
		waitFor(() -> player[0].isPlaying());
		// Equal bytes show that the app downloaded the server's voice1.wav into TestRecord before
		// playing it.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/voice/voice1.wav")),
				Files.readAllBytes(new File(file).toPath()));
	}

	@Test
	public void recordCommandSendsTheChosenLengthAndTheNewVoiceArrives() throws IOException {
		loginDevice(VOICE_DEVICE);
		open(2);
		click(controller.get(), R.id.btn_command);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's first child is the length spinner; choosing index 1 makes the server log
		// "Record (60)".
		Spinner length = (Spinner) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
		length.setSelection(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(R.string.commandsendsuccess);
		assertTrue(call("GetCommandList?DeviceID=5003&PageNo=1&PageCount=1").contains("Record (60)"));

		// The new voice arrives only on a poll, and a resume triggers one at once.
		controller.pause().resume(); // back on the screen: the poller asks at once
		waitFor(() -> list().getAdapter().getCount() == 3);
		assertEquals("3", item(2).getId());
	}

	@Test
	public void model182RecordsAtOnceWithoutAskingTheLength() throws IOException {
		loginDevice(VOICE_DEVICE);
		// Model 182 skips the length dialog and sends a plain "Record" with no length.
		appData().setSelectedDeviceModel(182);
		open(2);
		click(controller.get(), R.id.btn_command);
		waitForToast(R.string.commandsendsuccess);
		assertTrue(call("GetCommandList?DeviceID=5003&PageNo=1&PageCount=1").contains("\"Record\""));
	}

	@Test
	public void deleteAsksFirstAndKeepsTheVoiceWhenTheServerRefuses() throws IOException {
		loginDevice(VOICE_DEVICE);
		open(2);
		row(0).performLongClick();
		// The negative button cancels, so both the list and the server keep voice 1.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(2, list().getAdapter().getCount());
		assertTrue(call("GetVoiceList?DeviceID=5003&PageNo=1&PageCount=30").contains("\"VoiceId\":\"1\""));

		row(0).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(R.string.deleteSuccess);
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("2", item(0).getId());
		assertFalse(call("GetVoiceList?DeviceID=5003&PageNo=1&PageCount=30").contains("\"VoiceId\":\"1\""));

		// Deleting voice 2 behind the app's back makes the app's next delete fail, and the app
		// keeps the row.
		assertEquals("1", call("DelVoice?VoiceID=2")); // already gone on the server
		row(0).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(R.string.deleteFailed);
		assertEquals(1, list().getAdapter().getCount());
	}

	@Test
	public void pullLoadsOlderPagesUntilNoneAreLeft() throws IOException {
		loginDevice(VOICE_DEVICE);
		for (int i = 0; i < 30; i++) // 32 voices: page 1 holds ids 32..3
			call("GetResponse?CommandID=" + call("SendCommandByAPP?DeviceID=5003&CommandType=REC&Paramter="));
		open(30);
		// The first page holds the newest 30 voices, ids 3 to 32, shown oldest first.
		assertEquals("3", item(0).getId());
		assertEquals("32", item(29).getId());

		pull();
		waitFor(() -> list().getAdapter().getCount() == 32);
		// A pull loads the older page and puts ids 1 and 2 before 3.
		assertEquals("1", item(0).getId());
		assertEquals("2", item(1).getId());

		pull();
		// The third page is empty, so the app toasts no_result and the list stays at 32.
		waitForToast(R.string.no_result);
		assertEquals(32, list().getAdapter().getCount());
	}

	/** Scrolls to the top and drags down. */
	private void pull() {
		list().setSelection(0);
		// The drag below is sent only once the first row is actually at the top.
		waitFor(() -> list().getFirstVisiblePosition() == 0);
		long t = SystemClock.uptimeMillis();
		// The finger goes down at y 20 and moves to y 200, a 180 px downward drag within 100 ms.
		list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		list().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
		list().dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 200, 0));
	}
}
