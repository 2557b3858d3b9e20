/*
 * Checks how WebService reports a request that fails because the server is down. With the
 * five-argument constructor, the listener receives the method, the id 7 and the literal
 * waring_internet_error, and no toast appears. With the four-argument form, SyncGetReturnByThread
 * shows the internet-error toast and does not call the listener.
 */
package com.fw.gps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.fw.gps.xinmai.R;
import com.fw.gps.xinmai.ServerTest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class WebServiceTest extends ServerTest {
	@Test
	public void failureIsDeliveredByTheFiveArgumentFormAndToastedByTheOthers() {
		// Stopping the server before any request makes both calls below fail.
		server.stop();
		Context app = RuntimeEnvironment.getApplication();
		List<String> received = new ArrayList<>();
		WebService delivering = new WebService(app, 7, false, false, "GetDeviceList");
		delivering.addWebServiceListener((method, id, result) -> received.add(method + " " + id + " " + result));
		delivering.SyncGet(new HashMap<String, Object>());
		waitFor(() -> !received.isEmpty());
		assertEquals("GetDeviceList 7 waring_internet_error", received.get(0));
		assertNull(ShadowToast.getTextOfLatestToast());

		WebService toasting = new WebService(app, 8, (String) null, "GetDeviceList");
		toasting.addWebServiceListener((method, id, result) -> received.add(result));
		toasting.SyncGetReturnByThread(new HashMap<String, Object>());
		assertEquals(string(R.string.waring_internet_error), toast());
		// The single entry is the one from the first listener, so the second listener received
		// nothing.
		assertEquals(1, received.size());
	}
}
