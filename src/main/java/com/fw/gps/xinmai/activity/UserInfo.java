/*
 * Loads the logged-in user's profile from the GetUserInfo service, sending the user id and time
 * zone from AppData, and fills six text views. The request starts in onCreate with a loading
 * message. In the reply, state 0 fills the fields; any other state or a JSON error shows
 * getdataerror.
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

public class UserInfo extends Activity implements WebServiceListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.userinfo);
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The id 1 is not checked in onWebServiceReceive, since only this one request is made.
		WebService ws = new WebService(this, 1,
				(String) getResources().getText(R.string.loading), "GetUserInfo");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("UserID", AppData.GetInstance(this).getUserId());
		property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			// A reply without "state" throws here and ends in the error toast.
			int state = jsonObject.getInt("state");
			// The fields are filled one by one, so a missing key throws partway, leaving earlier
			// views filled, and then shows the error toast.
			if (state == 0) {
				((TextView) this.findViewById(R.id.textView_customername))
						.setText(jsonObject.getString("name"));
				((TextView) this.findViewById(R.id.textView_username))
						.setText(jsonObject.getString("loginName"));
				((TextView) this.findViewById(R.id.textView_contact))
						.setText(jsonObject.getString("contact"));
				((TextView) this.findViewById(R.id.textView_contactphone))
						.setText(jsonObject.getString("phone"));
				((TextView) this.findViewById(R.id.textView_email))
						.setText(jsonObject.getString("email"));
				((TextView) this.findViewById(R.id.textView_address))
						.setText(jsonObject.getString("address"));
			} else {
				Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
		}
	}
}
