/*
 * Loads the selected device's warnings page by page with GetWarnList and appends each page to one
 * list, which the SimpleAdapter shows as two-line rows. onCreate requests page 1, and the scroll
 * listener requests each later page. GetData, the scroll listener and onWebServiceReceive share
 * the state in pageIndex, hasMore and load.
 */
package com.fw.gps.xinmai.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;
import com.fw.gps.xinmai.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pages through the selected device's warnings, newest first as the server sends them. The next page of 30 loads when the
 * list is scrolled to its end and the last page was full.
 */
public class DeviceMessage extends Activity implements WebServiceListener {

	private static final int PAGE_COUNT = 30;

	private List<Map<String, String>> list;
	private SimpleAdapter myListAdapter;

	/**
	 * One past the last visible row, updated on every scroll. It matches the adapter count exactly
	 * when the last row is on screen.
	 */
	private int lastVisibleIndex;
	/**
	 * One-based page number sent as PageNo. It is incremented before each later request.
	 */
	private int pageIndex = 1;
	private boolean hasMore = false;
	/**
	 * Set while a page request is in flight, so scrolling cannot start a second one.
	 */
	private boolean load = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicemessage);

		list = new ArrayList<Map<String, String>>();

		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ListView listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new SimpleAdapter(this, list, android.R.layout.simple_list_item_2,
				new String[] { "warnTxt", "warnTime" }, new int[] { android.R.id.text1, android.R.id.text2 });
		listView.setAdapter(myListAdapter);
		listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: with 30 rows loaded, 22 as the first visible row and 8 rows visible,
				// the value is 30, which equals the count.
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A request starts only when scrolling stops with the last row shown, the previous
				// page came back full, and no request is pending.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
						&& lastVisibleIndex == myListAdapter.getCount() && hasMore && !load) {
					pageIndex++;
					GetData();
				}
			}
		});

		GetData();
	}

	private void GetData() {
		// Set before sending the request, so a scroll that ends before the reply arrives cannot
		// request the same page twice.
		load = true;
		WebService ws = new WebService(this, 0, true, "GetWarnList");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		property.put("PageNo", pageIndex);
		property.put("PageCount", PAGE_COUNT);
		property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		// Two-letter language code of the device locale, sent so the server can return the warning
		// texts in that language.
		property.put("Language", this.getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		load = false;
		try {
			JSONObject jsonObject = new JSONObject(result);
			int state = jsonObject.getInt("state");
			if (state == 0) {
				JSONArray jsonArray = jsonObject.getJSONArray("arr");
				for (int i = 0; i < jsonArray.length(); i++) {
					Map<String, String> row = new HashMap<String, String>();
					row.put("warnTxt", jsonArray.getJSONObject(i).getString("warnTxt"));
					row.put("warnTime", jsonArray.getJSONObject(i).getString("warnTime"));
					list.add(row);
				}
				// A full page of 30 rows means more may follow, while a short page such as 12 rows
				// ends the paging. A last page of exactly 30 rows costs one extra request, which
				// returns no rows.
				hasMore = jsonArray.length() == PAGE_COUNT;
				myListAdapter.notifyDataSetChanged();
			} else if (state == 2002) {
				// State 2002 is handled as no results and stops further paging. The rows already
				// loaded stay in the list.
				hasMore = false;
				Toast.makeText(this, R.string.no_result, 3000).show();
			} else {
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
