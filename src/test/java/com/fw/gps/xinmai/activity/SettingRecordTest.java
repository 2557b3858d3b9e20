/*
 * Checks the command record list after a lock command is sent from the WLLock screen. The new,
 * unanswered command is listed first, with a sending state, an empty reply time and hidden reply
 * text. The earlier, answered command is listed below it with its reply.
 */
package com.fw.gps.xinmai.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.xinmai.R;
import com.fw.gps.xinmai.ServerTest;

import org.junit.Test;

public class SettingRecordTest extends ServerTest {
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheCommandsNewestFirstWithTheirState() {
		loginDevice(LOCK_DEVICE);
		WLLock lock = start(WLLock.class);
		// The initial state comes from the server, so the test polls until the locked text shows.
		waitFor(() -> text(lock, R.id.tv_state).equals(string(R.string.has_lock)));
		click(lock, R.id.btn_lock); // sends LOCK0, not answered yet
		// The state text switches on the click itself, before any answer.
		waitFor(() -> text(lock, R.id.tv_state).equals(string(R.string.has_unlock)));
		click(lock, R.id.ll_record);

		// SettingRecord is started with the intent the record row started, so any extras it
		// carries reach the screen.
		ListView list = start(SettingRecord.class, nextStarted()).findViewById(R.id.listView);
		// The list fills once the server answers, so the test polls for both rows.
		waitFor(() -> list.getAdapter().getCount() == 2);
		View sent = list.getAdapter().getView(0, null, list);
		assertEquals("Unlock", text(sent, R.id.list_item_textView_Name));
		assertEquals(string(R.string.commandsending), text(sent, R.id.list_item_textView_Status));
		// No answer has come yet, so the reply time is empty.
		assertEquals("", text(sent, R.id.list_item_textView_ReTime));
		assertEquals(View.GONE, sent.findViewById(R.id.list_item_textView_Command).getVisibility());
		View answered = list.getAdapter().getView(1, null, list);
		assertEquals("Lock", text(answered, R.id.list_item_textView_Name));
		assertEquals(string(R.string.commandsendsuccess), text(answered, R.id.list_item_textView_Status));
		assertEquals("LOCK1 OK", text(answered, R.id.list_item_textView_Command));
	}
}
