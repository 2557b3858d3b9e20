/*
 * Drives the three OBD screens against the server that ServerTest runs, logging in as a device and
 * starting each screen directly. The tests check the readings that InstrumentDisplay, DataFlow and
 * OBD show, what happens when a reply has one empty field, and which screen each button starts.
 * The helpers read private gauge fields by reflection, advance the main looper past animations and
 * build JSON replies. The last test uses a device without OBD data to check the zero and no-result
 * paths.
 */
package com.fw.gps.xinmai.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.xinmai.R;
import com.fw.gps.xinmai.ServerTest;

import java.time.Duration;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Home's OBD item opens InstrumentDisplay, which leads to OBD (check), DataFlow and TravelReport. */
public class ObdTest extends ServerTest {
	/** A private float of a gauge (CircleBar keeps its value and scale to itself). */
	private static float gauge(Activity screen, int id, String field) throws ReflectiveOperationException {
		// getDeclaredField looks only at the view's own runtime class, not its superclasses, so
		// the field must be declared there. A wrong name throws NoSuchFieldException, which fails
		// the test.
		java.lang.reflect.Field f = screen.findViewById(id).getClass().getDeclaredField(field);
		// The field is private, so without setAccessible the getFloat call would throw
		// IllegalAccessException.
		f.setAccessible(true);
		return f.getFloat(screen.findViewById(id));
	}

	/** Lets the gauge animations (1.5 s) run out. */
	private static void animate() {
		// Two seconds is half a second more than the animation, so every posted frame runs and the
		// gauges hold their final values.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** An OBD reply with each of the keys at "7" but one left empty. */
	private static String reply(String keys, String empty) throws JSONException {
		JSONObject o = new JSONObject();
		// Keys are split on single spaces, so "a b" gives two keys. Each key gets "7", except the
		// one equal to empty, which gets "".
		for (String key : keys.split(" ")) {
			o.put(key, key.equals(empty) ? "" : "7");
		}
		return o.toString();
	}

	@Test
	public void gaugesShowTheReadingsAndLeadToTheOtherScreens() throws ReflectiveOperationException, JSONException {
		loginDevice(OBD_DEVICE);
		InstrumentDisplay screen = start(InstrumentDisplay.class);
		// The screen fills its views only when the server's reply arrives, so the test polls for
		// the engine speed before checking anything else.
		waitFor(() -> text(screen, R.id.tv_engine_speed).equals("1850"));
		assertEquals("46", text(screen, R.id.tv_carSpeed));
		animate();
		// The needle angle is derived from the speed. At 46 the expected rotation is (200 - 46) ×
		// -0.61 = -93.94 degrees.
		assertEquals((200 - 46) * -0.61, screen.findViewById(R.id.iv_dot).getRotation(), 0.01);
		assertEquals(13.8, gauge(screen, R.id.cBar_battery_voltage, "value"), 0.001);
		// The expected scale is the reading plus 100 for the battery gauge (13.8 gives 113.8) and
		// the reading plus 10 for the fuel gauge (6.4 gives 16.4).
		assertEquals(113.8, gauge(screen, R.id.cBar_battery_voltage, "maxNum"), 0.001);
		assertEquals(6.4, gauge(screen, R.id.cBar_instant_fuel, "value"), 0.001);
		assertEquals(16.4, gauge(screen, R.id.cBar_instant_fuel, "maxNum"), 0.001);
		// This calls the callback directly with request id 1, skipping the server. Every key reads
		// "7" except dpdy, which is empty.
		screen.onWebServiceReceive("GetOBDIndex", 1, reply("fdjzs cs dpdy fdjfh lqywd sjyh", "dpdy"));
		assertEquals("7", text(screen, R.id.tv_carSpeed)); // an empty reading crashes nothing

		click(screen, R.id.btn_vehicle_detection);
		// nextStarted returns the started intents in order, so each button is checked right after
		// its own click.
		assertEquals(OBD.class.getName(), nextStarted().getComponent().getClassName());
		click(screen, R.id.btn_data_flow);
		assertEquals(DataFlow.class.getName(), nextStarted().getComponent().getClassName());
		click(screen, R.id.btn_right);
		assertEquals(TravelReport.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void checkScoresAndSortsTheFaultsByCodeAgainAndAgain() {
		loginDevice(OBD_DEVICE);
		OBD screen = start(OBD.class);
		for (int run = 0; run < 2; run++) { // a second check starts afresh
			// Each run waits for the check to finish, and both runs must give the same score,
			// count and fault rows.
			waitFor(() -> text(screen, R.id.tv_check_state).equals(string(R.string.detection_completed)));
			assertEquals("100%", text(screen, R.id.tv_progress));
			assertEquals("88" + string(R.string.fraction), text(screen, R.id.tv_check_result));
			assertEquals("2", text(screen, R.id.tv_fault_num));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.lv).getVisibility());
			assertEquals("System too lean (bank 1)", fault(screen, 0));
			// Rows 1 and 3 are categories without a fault. fault() also asserts the child count of
			// every row it reads.
			assertEquals(null, fault(screen, 1));
			assertEquals("Left front wheel speed sensor circuit", fault(screen, 2));
			assertEquals(null, fault(screen, 3));
			if (run == 0) {
				click(screen, R.id.btn_test_again);
				// Right after the click, the state text is back to searching before the new check
				// has answered.
				assertEquals(string(R.string.searching_please_wait), text(screen, R.id.tv_check_state));
			}
		}
	}

	/** The only fault listed under a category row, or null for none. */
	private static String fault(OBD screen, int category) {
		ListView list = (ListView) screen.findViewById(R.id.lv);
		// Passing null as the recycled view makes the adapter build a fresh row. ll_child holds
		// one child view for each fault in that category.
		ViewGroup faults = (ViewGroup) list.getAdapter().getView(category, null, list).findViewById(R.id.ll_child);
		// Only rows 0 and 2 must hold exactly one fault. Every other row must hold none.
		assertEquals(category == 0 || category == 2 ? 1 : 0, faults.getChildCount());
		return faults.getChildCount() == 0 ? null : ((TextView) faults.getChildAt(0)).getText().toString();
	}

	@Test
	public void dataFlowShowsEveryReading() throws ReflectiveOperationException, JSONException {
		loginDevice(OBD_DEVICE);
		DataFlow screen = start(DataFlow.class);
		// DataFlow also fills in on the server's reply, so the test polls for the voltage first.
		waitFor(() -> text(screen, R.id.tv_battery_voltage).equals("13.8V"));
		assertEquals("32%", text(screen, R.id.tv_engine_load));
		assertEquals("88℃", text(screen, R.id.tv_coolant_temperature));
		assertEquals("6.4L/H", text(screen, R.id.tv_instant_fuel));
		assertEquals("42kpa", text(screen, R.id.tv_manifold_absolute_pressure));
		assertEquals("LSVAA4180E2000001", text(screen, R.id.tv_VIN_code));
		assertEquals("48620km", text(screen, R.id.tv_total_mileage));
		assertEquals("62%", text(screen, R.id.tv_oil_percentage));
		animate();
		assertEquals(1850, gauge(screen, R.id.circleBar_rev, "value"), 0.001);
		assertEquals(46, gauge(screen, R.id.circleBar_speed, "value"), 0.001);
		screen.onWebServiceReceive("GetOBDData", 1, reply("fdjzs cs dpdy fdjfh lqywd sjyh jqwd kqll jqgjdyl jqmwz"
				+ " ryyljl vin zlc xhlc yl", "cs")); // an empty speed crashes nothing
		// After that reply, the voltage text is expected to still read 13.8V.
		assertEquals("13.8V", text(screen, R.id.tv_battery_voltage));
	}

	@Test
	public void aDeviceWithoutObdDataGetsZeroesAndNoResults() throws ReflectiveOperationException {
		loginDevice(LOCK_DEVICE);
		InstrumentDisplay gauges = start(InstrumentDisplay.class);
		// The no-results toast appears while the screen starts, before any polling.
		assertEquals(string(R.string.no_results), toast());
		assertEquals("0", text(gauges, R.id.tv_engine_speed));
		animate();
		// With a zero speed the needle rests at (200 - 0) × -0.61 = -122 degrees.
		assertEquals(-122, gauges.findViewById(R.id.iv_dot).getRotation(), 0.01);
		// With no reading, the fuel gauge's scale is expected to be 5.
		assertEquals(5, gauge(gauges, R.id.cBar_instant_fuel, "maxNum"), 0.001);

		// The toasts are cleared so that the next toast() call reads DataFlow's message, not
		// InstrumentDisplay's.
		ShadowToast.reset();
		DataFlow data = start(DataFlow.class);
		assertEquals(string(R.string.no_results), toast());
		assertEquals("0V", text(data, R.id.tv_battery_voltage));
		assertEquals("0km", text(data, R.id.tv_total_mileage));

		OBD check = start(OBD.class);
		waitFor(() -> text(check, R.id.tv_check_state).equals(string(R.string.detection_completed)));
		assertEquals(string(R.string.no_results), text(check, R.id.tv_check_result));
		// With no results, ll_a is shown and the report button stays hidden.
		assertEquals(View.VISIBLE, check.findViewById(R.id.ll_a).getVisibility());
		assertEquals(View.GONE, check.findViewById(R.id.btn_test_Report).getVisibility());
	}
}
