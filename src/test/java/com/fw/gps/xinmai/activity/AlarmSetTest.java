/*
 * Checks what AlarmSet stores in AppData after a device login. Each alarm checkbox owns one
 * character of a four-character code, where 0 means shown and 1 means hidden, and a reopened
 * screen reads the code back. Turning alarm alerts off clears and disables sound and vibration.
 * Turning alerts back on enables those two boxes again but leaves them unchecked.
 */
package com.fw.gps.xinmai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.fw.gps.xinmai.R;
import com.fw.gps.xinmai.ServerTest;

import org.junit.Test;

public class AlarmSetTest extends ServerTest {
	private static CheckBox box(AlarmSet screen, int id) {
		return screen.findViewById(id);
	}

	@Test
	public void checkboxesMakeTheFourCharacterCode() {
		loginDevice(OBD_DEVICE);
		AlarmSet screen = start(AlarmSet.class);
		assertTrue(box(screen, R.id.checkBox_alarmSpeeding).isChecked()); // "0000": all shown
		click(screen, R.id.checkBox_alarmSpeeding);
		// Speeding owns the third character and vibration the first.
		assertEquals("0010", appData().getAlarmSet());
		click(screen, R.id.checkBox_alarmVibration);
		assertEquals("1010", appData().getAlarmSet());

		screen = start(AlarmSet.class);
		// Offline and displacement stayed 0, so they read back checked, while the two cleared
		// boxes read back unchecked.
		assertFalse(box(screen, R.id.checkBox_alarmVibration).isChecked());
		assertTrue(box(screen, R.id.checkBox_alarmOffline).isChecked());
		assertFalse(box(screen, R.id.checkBox_alarmSpeeding).isChecked());
		assertTrue(box(screen, R.id.checkBox_alarmDisplacement).isChecked());
	}

	@Test
	public void alarmAlertOffTurnsSoundAndVibrationOff() {
		loginDevice(OBD_DEVICE);
		AlarmSet screen = start(AlarmSet.class);
		click(screen, R.id.checkBox_alarmAlert);
		assertFalse(appData().getAlarmAlert());
		assertFalse(appData().getAlertSound());
		assertFalse(appData().getAlertVibration());
		assertFalse(box(screen, R.id.checkBox_alertSound).isEnabled());

		screen = start(AlarmSet.class);
		assertFalse(box(screen, R.id.checkBox_alertVibration).isEnabled());
		// Turning alerts back on restores only the enabled state; each sub-option must be ticked
		// again, as sound is here.
		click(screen, R.id.checkBox_alarmAlert);
		assertTrue(box(screen, R.id.checkBox_alertSound).isEnabled());
		assertFalse(box(screen, R.id.checkBox_alertSound).isChecked());
		click(screen, R.id.checkBox_alertSound);
		assertTrue(appData().getAlertSound());
		assertFalse(appData().getAlertVibration());
	}
}
