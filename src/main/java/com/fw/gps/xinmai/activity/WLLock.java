/*
 * Shows the battery level and lock state of the device chosen in AppData, and sends lock or unlock
 * commands to it. onCreate fetches GetDeviceStatus, and the reply sets the battery icon and text
 * along with the lock icon, the state text and the button label. After that, the button label is
 * the only record of the lock state. SendCommandByAPP picks LOCK1 or LOCK0 from the label, and a
 * successful command reply flips all three views based on that same label.
 */
package com.fw.gps.xinmai.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;
import com.fw.gps.xinmai.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WLLock extends Activity implements WebServiceListener,
		View.OnClickListener {

	/**
	 * Request ids that onWebServiceReceive uses to tell the status reply from the command reply.
	 */
	final int _GetDeviceStatus = 0;
	final int _SendCommandByAPP = 1;
	private ImageView iv_lock, iv_bat;
	private TextView tv_state, tv_bat;
	private Button btn_lock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wl_lock);
		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.btn_lock).setOnClickListener(this);
		findViewById(R.id.ll_record).setOnClickListener(this);
		iv_lock = (ImageView) findViewById(R.id.iv_lock);
		iv_bat = (ImageView) findViewById(R.id.iv_bat);
		tv_state = (TextView) findViewById(R.id.tv_state);
		tv_bat = (TextView) findViewById(R.id.tv_bat);
		btn_lock = (Button) findViewById(R.id.btn_lock);
		GetDeviceStatus();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.ll_record:
			startActivity(new Intent(this, SettingRecord.class));
			break;
		case R.id.btn_lock:
			SendCommandByAPP();
			break;
		}
	}

	/**
	 * 获取现在数据
	 */
	private void GetDeviceStatus() {
		// Sends the selected device together with the stored time zone, the alarm filter and the
		// locale's language code.
		WebService ws = new WebService(this, _GetDeviceStatus, false,
				"GetDeviceStatus");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		property.put("FilterWarn", AppData.GetInstance(this).getAlarmSet());
		property.put("Language", getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject;
			if (id == _GetDeviceStatus) {
				jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					// dataContext is split on "-": field 1 is the battery percentage and field 2
					// is the lock flag, where only "1" means locked. Example: "a-55-1" gives the
					// bat_b icon, the text "55%" and a locked view whose button offers unlock.
					String[] strs = jsonObject.getString("dataContext").split(
							"-");
					int bat = Integer.valueOf(strs[1]);
					// Above 70 shows bat_a, 31 to 70 shows bat_b, and 30 or below shows bat_c.
					if (bat > 70) {
						iv_bat.setImageResource(R.drawable.bat_a);
					} else if (bat > 30) {
						iv_bat.setImageResource(R.drawable.bat_b);
					} else {
						iv_bat.setImageResource(R.drawable.bat_c);
					}
					tv_bat.setText(bat + "%");
					boolean lock = strs[2].equals("1");
					if (lock) {
						iv_lock.setImageResource(R.drawable.ic_lock);
						tv_state.setText(R.string.has_lock);
						btn_lock.setText(R.string.unlock);
					} else {
						iv_lock.setImageResource(R.drawable.ic_unlock);
						tv_state.setText(R.string.has_unlock);
						btn_lock.setText(R.string.lock);
					}

				}
			} else if (id == _SendCommandByAPP) {
				// The command reply is compared as a plain string, not parsed as JSON; each of -1
				// to -5 shows its own message and leaves the views unchanged.
				if (result.equals("-1")) {
					Toast.makeText(this, R.string.device_notexist, 3000).show();

				} else if (result.equals("-2")) {
					Toast.makeText(this, R.string.device_offline, 3000).show();

				} else if (result.equals("-3")) {
					Toast.makeText(this, R.string.command_send_failed, 3000)
							.show();

				} else if (result.equals("-4")) {
					Toast.makeText(this, R.string.command_invalid, 3000).show();

				} else if (result.equals("-5")) {
					Toast.makeText(this, R.string.commandsave, 3000).show();

				} else {
					// Any other reply counts as success. If the button read lock, the device is
					// now locked, so the view switches to locked and the button to unlock;
					// otherwise the reverse happens.
					if(btn_lock.getText().toString().equals(getString(R.string.lock))){
						iv_lock.setImageResource(R.drawable.ic_lock);
						tv_state.setText(R.string.has_lock);
						btn_lock.setText(R.string.unlock);
					}else{
						iv_lock.setImageResource(R.drawable.ic_unlock);
						tv_state.setText(R.string.has_unlock);
						btn_lock.setText(R.string.lock);
					}
					
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends LOCK1 when the button reads lock and LOCK0 otherwise, with an empty SN and parameter
	 * and a Model of 0; the reply comes back with id _SendCommandByAPP.
	 */
	private void SendCommandByAPP() {
		String CommandType ;
		if(btn_lock.getText().toString().equals(getString(R.string.lock)))
			CommandType="LOCK1";
		else
			CommandType="LOCK0";
		WebService ws = new WebService(this, _SendCommandByAPP, true,
				"SendCommandByAPP");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("SN", "");
		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		property.put("CommandType", CommandType);
		property.put("Model", 0);
		property.put("Paramter", "");
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}
}
