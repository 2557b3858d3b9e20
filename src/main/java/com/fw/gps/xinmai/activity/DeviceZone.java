/*
 * Shows the selected device's geofences from the GetGeofence web call and opens DeviceZonePoint to
 * add or edit one. onCreate binds the adapter to the shared row list and calls GetData. The reply
 * reaches onWebServiceReceive, which refills that list and notifies the adapter. When
 * DeviceZonePoint finishes with result code 1, GetData runs again, so the list refreshes after a
 * save.
 */
package com.fw.gps.xinmai.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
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
 * Lists the selected device's geofences. Adding one or tapping one opens DeviceZonePoint, and a
 * save there (result code 1) reloads the list.
 */
public class DeviceZone extends Activity implements WebServiceListener {

	/** Rows: the fence ("fence", its JSON), its name and its radius text. */
	private List<Map<String, Object>> list;
	private SimpleAdapter myListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicezone);

		// The list must exist before the adapter is built over it. The adapter keeps this same
		// list object, so replies clear and refill it in place and never replace it.
		list = new ArrayList<Map<String, Object>>();

		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.button_add).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeviceZone.this, DeviceZonePoint.class);
				// A new fence passes only this flag; editing a fence adds the fence's own fields
				// as well.
				intent.putExtra("New", true);
				// Adding and editing share request code 0; onActivityResult ignores the request
				// code and checks only the result code.
				startActivityForResult(intent, 0);
			}
		});

		ListView listView = (ListView) findViewById(R.id.listView);
		// Only "name" and "radius" are displayed; the row's "fence" entry stays hidden and is read
		// back on a tap.
		myListAdapter = new SimpleAdapter(this, list, android.R.layout.simple_list_item_2,
				new String[] { "name", "radius" }, new int[] { android.R.id.text1, android.R.id.text2 });
		listView.setAdapter(myListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				try {
					// DeviceZonePoint reads lat, lng and radius as Strings and id as an int.
					JSONObject o = (JSONObject) list.get(position).get("fence");
					Intent intent = new Intent(DeviceZone.this, DeviceZonePoint.class);
					intent.putExtra("New", false);
					intent.putExtra("lat", o.getString("lat"));
					intent.putExtra("lng", o.getString("lng"));
					intent.putExtra("radius", o.getString("radius"));
					intent.putExtra("id", o.getInt("geofenceID"));
					intent.putExtra("name", o.getString("geofenceName"));
					startActivityForResult(intent, 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		GetData();
	}

	private void GetData() {
		WebService ws = new WebService(this, 0, true, "GetGeofence");
		HashMap<String, Object> property = new HashMap<String, Object>();
		// The fences fetched belong to whichever device AppData has selected at the moment of the
		// call.
		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// DeviceZonePoint returns 1 after a save (not RESULT_OK).
		if (resultCode == 1) {
			GetData();
		}
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			// State 0 carries the fences in "arr", and 2002 means the device has none. Any other
			// state keeps the old rows and shows the error toast.
			int state = jsonObject.getInt("state");
			if (state == 0) {
				list.clear();
				JSONArray jsonArray = jsonObject.getJSONArray("arr");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject o = jsonArray.getJSONObject(i);
					Map<String, Object> row = new HashMap<String, Object>();
					row.put("fence", o);
					row.put("name", o.getString("geofenceName"));
					// For example, a radius of "500" shows as the R.string.radius text, a space,
					// then "500 m".
					row.put("radius", getResources().getString(R.string.radius) + " " + o.getString("radius") + " m");
					list.add(row);
				}
				myListAdapter.notifyDataSetChanged();
			} else if (state == 2002) {
				// Clearing the list here means that after the last fence is deleted, its row does
				// not linger.
				list.clear();
				myListAdapter.notifyDataSetChanged();
				Toast.makeText(this, R.string.no_result, 3000).show();
			} else {
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			// A reply that fails to parse is only logged, and no toast is shown.
			e.printStackTrace();
		}
	}
}
