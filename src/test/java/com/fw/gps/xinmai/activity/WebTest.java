/*
 * Logs in an account that has a risk page and starts Web with the same url and title extras that
 * Home passes. The test then checks the title text and that the WebView was asked to load exactly
 * that url, and fetches the url itself to check the page that is served.
 */
package com.fw.gps.xinmai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.fw.gps.xinmai.R;
import com.fw.gps.xinmai.ServerTest;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class WebTest extends ServerTest {
	@Test
	public void riskManagementShowsTheStoredPage() throws Exception {
		loginAccount();
		assertTrue(appData().HasRisk());
		String url = appData().getRiskUrl();
		// as Home's risk item starts it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Web.class).putExtra("url", url)
				.putExtra("title", string(R.string.risk_management));
		Web web = start(Web.class, intent);
		assertEquals(string(R.string.risk_management), text(web, R.id.textView_Title));
		// The shadow WebView only records the url it was given, so this checks the request and not
		// what was loaded.
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		// Reads the page directly over the network; try-with-resources closes the stream.
		try (InputStream page = new URL(url).openStream()) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Risk management"));
		}
	}
}
