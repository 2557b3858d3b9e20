/*
 * Lets the user change a password. The save button checks the old, new and confirmation fields in
 * turn and stops at the first failing check with a toast. It then sends the old and new text to
 * UpdateUserPass or UpdateDevicePass, depending on the stored login type. The activity registers
 * itself as listener, so the reply arrives in onWebServiceReceive, which reads the new-password
 * field again to save it locally before closing the screen.
 */
package com.fw.gps.xinmai.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.gps.xinmai.R;

import java.util.HashMap;

public class Password extends Activity implements

		WebService.WebServiceListener {
	/**
	 * All three fields are read after trimming, both on save and when the reply arrives.
	 */
	private EditText editText_password;
	private EditText editText_newpassword;
	private EditText editText_newpassword2;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.password);

		editText_password = (EditText) findViewById(R.id.editText_password);

		editText_newpassword = (EditText) findViewById(R.id.editText_newpassword);

		editText_newpassword2 = (EditText) findViewById(R.id.editText_newpassword2);

		findViewById(R.id.button_back).setOnClickListener(

		new OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();

			}

		});

		findViewById(R.id.button_save).setOnClickListener(

		new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Checks run in order and only the first failure is shown; a field holding only
				// spaces counts as empty.
				if (editText_password.getText().toString().trim().length() == 0) {

					Toast.makeText(

							Password.this,

							R.string.old_password_cannot_be_empty,

							3000).show();

				} else if (editText_newpassword.getText().toString().trim()

				.length() == 0) {

					Toast.makeText(

							Password.this,

							R.string.new_password_cannot_be_empty,

							3000).show();

				} else if (editText_newpassword.getText().toString().trim()

				.length() < 6) {

					// Length is counted after trimming, so " abc12 " (5 characters) is rejected
					// while "abcdef" passes.
					Toast.makeText(

							Password.this,

							R.string.new_password_length_error,

							3000).show();

				} else if (!editText_newpassword2.getText().toString().trim()

				.equals(editText_newpassword.getText().toString().trim())) {

					// The confirmation is compared with the new password after both are trimmed,
					// so trailing spaces in either do not cause a mismatch.
					Toast.makeText(

							Password.this,

							R.string.confirm_password_error,

							3000).show();

				} else {

					// Login type 0 changes the account password keyed by user id; any other type
					// changes the password of the selected device.
					if (AppData.GetInstance(Password.this).getLoginType() == 0) {

						WebService ws = new WebService(

								Password.this,

								0,

								true,

								"UpdateUserPass");

						HashMap<String, Object> property = new HashMap<String, Object>();

						property.put(

								"UserID",

								AppData.GetInstance(Password.this)

								.getUserId());

						property.put("OldPass", editText_password.getText()

						.toString().trim());

						property.put("NewPass",

								editText_newpassword.getText().toString()

								.trim());

						ws.addWebServiceListener(Password.this);

						ws.SyncGet(property);

					} else {

						WebService ws = new WebService(

								Password.this,

								0,

								true,

								"UpdateDevicePass");

						HashMap<String, Object> property = new HashMap<String, Object>();

						property.put(

								"DeviceID",

								AppData.GetInstance(Password.this)

								.getSelectedDevice());

						property.put("OldPass", editText_password.getText()

						.toString().trim());

						property.put("NewPass",

								editText_newpassword.getText().toString()

								.trim());

						ws.addWebServiceListener(Password.this);

						ws.SyncGet(property);

					}

				}

			}

		});

	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {

		// The reply is parsed as an integer and only 1 counts as success; on any other value the
		// screen stays open with the fields as typed.
		if (Integer.parseInt(result) == 1) {

			AppData.GetInstance(this).setUserPass(

					editText_newpassword.getText().toString().trim());

			Toast.makeText(

					this,

					R.string.change_password_success,

					3000).show();

			finish();

		} else {

			Toast.makeText(

					this,

					R.string.change_password_fail,

					3000).show();

		}

	}

}
