/*
 * Fetches the selected device's details with GetDeviceDetail when the screen opens and fills four
 * text fields from the reply. The request runs on a worker thread behind a loading dialog, and the
 * reply comes back on this thread's looper through onWebServiceReceive.
 */
package com.fw.gps.xinmai.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;
import com.fw.gps.xinmai.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the selected device's details fetched from the server.
 */
public class DeviceInfo extends Activity implements WebServiceListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deviceinfo);
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// This constructor does not deliver network errors, so on a failure only the error toast
		// appears and onWebServiceReceive is not called.
		WebService ws = new WebService(this, 1,
				(String) getResources().getText(R.string.loading), "GetDeviceDetail");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			int state = jsonObject.getInt("state");
			// State 0 means success; the name, sn, carNum and model keys must all be present,
			// because getString throws if any one is missing.
			if (state == 0) {
				((TextView) this.findViewById(R.id.textView_name))
						.setText(jsonObject.getString("name"));
				((TextView) this.findViewById(R.id.textView_sn))
						.setText(jsonObject.getString("sn"));
				((TextView) this.findViewById(R.id.textView_carnum))
						.setText(jsonObject.getString("carNum"));
				((TextView) this.findViewById(R.id.textView_model))
						.setText(jsonObject.getString("model"));
			} else {
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			// On a malformed reply or a missing key, the fields already set stay as they are and
			// nothing is shown to the user.
			e.printStackTrace();
		}
	}
}
