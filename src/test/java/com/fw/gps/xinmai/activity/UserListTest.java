package com.fw.gps.xinmai.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.fw.gps.model.UserModel;
import com.fw.gps.util.Application;
import com.fw.gps.xinmai.R;
import com.fw.gps.xinmai.ServerTest;

import org.junit.Test;

public class UserListTest extends ServerTest {
	/** The tree's rows as the list shows them: level, name, "+" when open. */
	private static String rows(ListView list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Reads Application.UserList by list position, so this assumes the adapter shows that
			// list in the same order.
			UserModel u = Application.UserList.get(i);
			b.append(i > 0 ? "," : "").append(u.level).append(' ').append(u.userName).append(u.isOpen == 1 ? "+" : "");
		}
		return b.toString();
	}

	@Test
	public void tapExpandsAndCollapsesTheTree() {
		loginAccount();
		UserList screen = start(UserList.class);
		ListView list = screen.findViewById(R.id.lv);
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("0 Demo Fleet+,1 Branch A,1 Branch B", rows(list));

		list.performItemClick(null, 1, 1); // expands Branch A, which has no sub-accounts
		// Expanding loads asynchronously, and isOpen is set only once the load finishes.
		waitFor(() -> Application.UserList.get(1).isOpen == 1);
		assertEquals("0 Demo Fleet+,1 Branch A+,1 Branch B", rows(list));
		list.performItemClick(null, 0, 0); // collapses the root
		assertEquals("0 Demo Fleet", rows(list));
		list.performItemClick(null, 0, 0); // the root is the last row: its children are appended
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("0 Demo Fleet+,1 Branch A,1 Branch B", rows(list));
	}

	@Test
	public void longPressLoadsThatUsersDevices() {
		loginAccount();
		UserList screen = start(UserList.class);
		ListView list = screen.findViewById(R.id.lv);
		waitFor(() -> list.getAdapter().getCount() == 3);
		// The listener is called directly. Position 1 is Branch A, whose user id 1002 becomes
		// current once its devices load.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		waitFor(() -> appData().getUserId() == 1002);
		assertEquals(1, Application.GetDeviceListArray().length());
		assertEquals(VOICE_DEVICE, Application.GetDeviceListArray().optJSONObject(0).optString("sn"));

		// Branch B has no devices: refused, the current user and the list stay
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
		// The refusal is immediate, so the toast is checked without waiting.
		assertEquals(string(R.string.nodevice), toast());
		assertEquals(1002, appData().getUserId());
		assertEquals(1, Application.GetDeviceListArray().length());
	}
}
