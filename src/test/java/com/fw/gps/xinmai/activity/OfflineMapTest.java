/*
 * Takes the offline map screen, opened from Home's menu, through one city download: city list,
 * confirm dialog, local list with progress, pause, resume, completion and removal. Time moves by
 * idling the main looper, so each progress step is reached without real waiting. The Screens rule
 * from TrackingTest opens the screens and closes them after the test.
 */
package com.fw.gps.xinmai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.xinmai.R;
import com.fw.gps.xinmai.ServerTest;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class OfflineMapTest extends ServerTest {
	/**
	 * The rule destroys every screen it opened once the test ends, so that their background
	 * threads stop.
	 */
	@Rule
	public final TrackingTest.Screens screens = new TrackingTest.Screens();

	private static View row(OfflineMap screen, int list, int i) {
		ListView view = (ListView) screen.findViewById(list);
		// Passing null as the recycled view builds a fresh row that reflects the adapter's current
		// data.
		return view.getAdapter().getView(i, null, view);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The one local map's row as "name ratio state start-button". */
	private static String local(OfflineMap screen) {
		View row = row(screen, R.id.localmaplist, 0);
		// The texts are joined by single spaces, so every part is compared in one assertion.
		return text(row, R.id.title) + " " + text(row, R.id.ratio) + " " + text(row, R.id.update) + " " + text(row, R.id.start);
	}

	/** The stand-in's download takes 25% steps 200 ms apart. */
	private static void after(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void cityMapDownloadsPausesResumesAndIsRemoved() {
		loginDevice(OBD_DEVICE);
		OfflineMap screen = screens.open(screens.fromHome(R.string.offlinemap));
		ListView cities = (ListView) screen.findViewById(R.id.allcitylist);
		assertEquals(5, cities.getAdapter().getCount());
		assertEquals("深圳市 35.0M", text(row(screen, R.id.allcitylist, 3), R.id.textView_title) + " "
				+ text(row(screen, R.id.allcitylist, 3), R.id.textView_size));
		assertEquals("896K", text(row(screen, R.id.allcitylist, 4), R.id.textView_size));

		// Position 3 is the city row checked above. The item click opens a confirm dialog, and its
		// positive button starts the download.
		cities.performItemClick(null, 3, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling zero milliseconds runs only the tasks already due: the download has begun, but no
		// 200 ms step has passed.
		after(0);
		click(screen, R.id.localButton);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.localmap_layout).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.citylist_layout).getVisibility());
		assertEquals("深圳市 0% 最新 暂停", local(screen));
		// One 200 ms step raises the progress from 0% to 25%.
		after(200);
		assertEquals("深圳市 25% 最新 暂停", local(screen));

		row(screen, R.id.localmaplist, 0).findViewById(R.id.start).performClick();
		// While the download is paused, a full second passes with no progress.
		after(1000);
		assertEquals("深圳市 25% 最新 开始", local(screen));
		row(screen, R.id.localmaplist, 0).findViewById(R.id.start).performClick();
		// After resuming, 1000 ms covers the three remaining 25% steps, so the download ends at
		// 100%.
		after(1000);
		assertEquals("深圳市 100% 最新 更新", local(screen));
		// A finished map's start button is disabled.
		assertFalse(((Button) row(screen, R.id.localmaplist, 0).findViewById(R.id.start)).isEnabled());

		row(screen, R.id.localmaplist, 0).findViewById(R.id.remove).performClick();
		// Removing the only local map leaves the list empty.
		assertEquals(0, ((ListView) screen.findViewById(R.id.localmaplist)).getAdapter().getCount());
		click(screen, R.id.clButton);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.citylist_layout).getVisibility());
	}
}
