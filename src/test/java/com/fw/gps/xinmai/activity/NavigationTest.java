/*
 * Tests the Navigation screen's category searches. A search is refused until the location client
 * has a fix. After that it opens NavigationView with a place-search URL centred on the phone's
 * fix, or opens the map app when that package is installed.
 */
package com.fw.gps.xinmai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.fw.gps.xinmai.R;
import com.fw.gps.xinmai.ServerTest;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NavigationTest extends ServerTest {
	@Rule
	public final TrackingTest.Screens screens = new TrackingTest.Screens();

	@Test
	public void categorySearchOpensNearTheFix() {
		loginDevice(OBD_DEVICE);
		Navigation navigation = screens.open(screens.fromHome(R.string.Navigation));
		// no fix yet: the user is asked to wait
		click(navigation, R.id.button_hospital);
		assertEquals("等待定位,请稍候再试", toast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// the location client's next scan brings the phone's fix
		TrackingTest.phoneAt(TrackingTest.PHONE_LAT, TrackingTest.PHONE_LNG);
		// Moves the main looper clock ahead so that the client's scheduled scan runs and delivers
		// the fix.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		click(navigation, R.id.button_bank);
		Intent search = nextStarted();
		assertEquals(NavigationView.class.getName(), search.getComponent().getClassName());
		assertEquals("Bank", search.getStringExtra("search"));
		// The location in the URL is the phone's fix, and the search radius is 1500.
		String url = "http://api.map.baidu.com/place/search?query=Bank&location=22.75,114.25&coord_type=bd09ll"
				+ "&radius=1500&output=html";
		assertEquals(url, search.getStringExtra("url"));

		NavigationView view = screens.open(search);
		assertEquals("Bank", text(view, R.id.textView_Title));
		assertEquals(url, shadowOf((WebView) view.findViewById(R.id.webView)).getLastLoadedUrl());

		// with the map app installed, the search opens in it
		shadowOf(navigation.getPackageManager()).addPackage("com.baidu.BaiduMap");
		click(navigation, R.id.button_bank);
		// The intent is aimed at the map app's package instead of NavigationView.
		assertEquals("com.baidu.BaiduMap", nextStarted().getPackage());
	}
}
