/*
 * Runs a two-tab login screen: one tab signs in with a plate or device ID, the other with a user
 * name, and both send the same "Login" web-service call. Choices and credentials are kept in the
 * AppData singleton. When the typed server differs from the stored one, a background thread first
 * fetches the server path and saves it, then logs in. onWebServiceReceive handles the replies. A
 * device login opens Home directly. A user login first requests the device list, picks a selected
 * device from it, then opens Main.
 */
package com.fw.gps.xinmai.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.Noti;
import com.fw.gps.util.WebService;
import com.fw.gps.xinmai.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tab index 0 is the plate tab and index 1 the user-name tab, because of the order in which
 * onCreate adds them. onClick, getServerPath and onWebServiceReceive rely on these indexes to
 * choose the LoginType value and the reply branch.
 */
public class Login extends TabActivity implements View.OnClickListener,WebService.WebServiceListener {
	private TabHost tabhost;
	private EditText editText_Server;
	private EditText editText_UserName;
	private EditText editText_Password;
	private Spinner spinner_mapType;
	private CheckBox checkBox_Remember;
	private Button button_login;

	// http请求
	private Runnable getServerPathRunnable = new Runnable() {
		public void run() {
			// Looper.prepare gives this worker thread a message queue, so code run from
			// getServerPath on this thread can create handlers or toasts. Looper.loop then blocks
			// to dispatch that queue, and nothing here ever quits it.
			Looper.prepare();
			getServerPath();
			Looper.loop();
		}
	};

	// 加载消息框
	private Handler loadingDialogHandler = new Handler() {
		// The three handlers are created while the activity is built on the main thread, so
		// getServerPath can post to them from its worker thread. The dialog, its dismissal and the
		// error toast then run on the UI thread.
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// 加载框
				loadingProgressDialog = new ProgressDialog(Login.this);
				loadingProgressDialog.setMessage(getResources().getString(
						R.string.loading));
				loadingProgressDialog.setCancelable(false);
				loadingProgressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingProgressDialog.show();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	// 关闭消息框
	private Handler loadingDialogDismissHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// The dismiss handler may run before any dialog was shown, so it checks for null
				// first.
				if (loadingProgressDialog != null) {
					loadingProgressDialog.dismiss();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	// 服务器连接失败
	private Handler loadingErrorHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				Toast.makeText(Login.this, R.string.waring_internet_error, 3000)
						.show();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Shared by the show and dismiss handlers. Each show message replaces the reference with a new
	 * dialog.
	 */
	private ProgressDialog loadingProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Remove Title Bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		tabhost = this.getTabHost();
		/* 一元素加入TabHost */
		View view_tab_1 = LayoutInflater.from(this).inflate(
				R.layout.tab_item_view, null);
		TextView tv_tab_tab_1 = (TextView) view_tab_1
				.findViewById(R.id.tab_item_view_textview);
		ImageView iv_tab_tab_1 = (ImageView) view_tab_1
				.findViewById(R.id.tab_item_view_imageview);
		iv_tab_tab_1.setImageResource(R.drawable.login_tab_account);
		tv_tab_tab_1.setText(R.string.loginbyUserName);

		View view_tab_2 = LayoutInflater.from(this).inflate(
				R.layout.tab_item_view, null);
		TextView tv_tab_tab_2 = (TextView) view_tab_2
				.findViewById(R.id.tab_item_view_textview);
		ImageView iv_tab_tab_2 = (ImageView) view_tab_2
				.findViewById(R.id.tab_item_view_imageview);
		iv_tab_tab_2.setImageResource(R.drawable.login_tab_car);
		tv_tab_tab_2.setText(R.string.loginbyPlate);

		// The plate tab is added first so it gets index 0, and the user-name tab gets index 1.
		tabhost.addTab(tabhost.newTabSpec("tab_plate")
				.setIndicator(view_tab_2)
				.setContent(R.id.login_layout_plate));
		tabhost.addTab(tabhost.newTabSpec("tab_username")
				.setIndicator(view_tab_1)
				.setContent(R.id.login_layout_user));

		// Switching tabs changes the user-name hint and clears both fields, so credentials typed
		// for one login kind are not sent as the other.
		tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				if (tabId == "tab_username") {
					editText_UserName.setHint(R.string.username);
				} else {
					editText_UserName.setHint(R.string.ID);
				}
				editText_UserName.setText("");
				editText_Password.setText("");
			}
		});
		
		editText_Server = (EditText) findViewById(R.id.editText_Server);
		editText_UserName = (EditText) findViewById(R.id.editText_UserName);
		editText_Password = (EditText) findViewById(R.id.editText_Password);
		spinner_mapType = (Spinner) findViewById(R.id.spinner_mapType);
		String[] mapTypes = new String[] {
				getResources().getString(R.string.googleMap),
				getResources().getString(R.string.baiduMap) };
		// Create an ArrayAdapter using the string array and a default spinner
		// layout
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mapTypes);
		// Apply the adapter to the spinner
		spinner_mapType.setAdapter(adapter);
		// The stored map type is 1-based (1 = Google, 2 = Baidu) and spinner positions are
		// 0-based, so a stored 2 selects position 1. With nothing stored (0 or below), a locale
		// language containing "zh" defaults to Baidu (2); any other language defaults to Google
		// (1).
		if (AppData.GetInstance(this).getMapType()>0 && spinner_mapType.getCount() > 1) {
			spinner_mapType.setSelection(AppData.GetInstance(this).getMapType()-1);
		} else {
			if (getResources().getConfiguration().locale.getLanguage().indexOf("zh") > -1) {
				AppData.GetInstance(this).setMapType(2);
				spinner_mapType.setSelection(1);
			} else {
				AppData.GetInstance(this).setMapType(1);
				spinner_mapType.setSelection(0);
			}
		}
		spinner_mapType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Stores the position plus one, matching the 1-based map type read above.
				AppData.GetInstance(Login.this).setMapType(arg2 + 1);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		checkBox_Remember = (CheckBox) findViewById(R.id.checkBox_Remember);
		checkBox_Remember.setChecked(AppData.GetInstance(this)
				.getLoginRemember());
		button_login = (Button) findViewById(R.id.button_login);
		button_login.setOnClickListener(this);

		
		// Uses the last saved server if there is one; otherwise it falls back to the built-in
		// host.
		if (AppData.GetInstance(this).getServer() != null
				&& AppData.GetInstance(this).getServer().length() > 0) {
			editText_Server.setText(AppData.GetInstance(this).getServer());
		} else {
			editText_Server.setText("www.gps-server.example");
		}
		// A stored login type of 0 means the last success came from the user-name tab (index 1),
		// as written in onWebServiceReceive.
		if(AppData.GetInstance(this).getLoginType()==0)
		{
			editText_UserName.setHint(R.string.username);
			tabhost.setCurrentTab(1);
		}
		else
		{
			editText_UserName.setHint(R.string.ID);
			tabhost.setCurrentTab(0);
		}
		// Credentials are refilled only when "remember" was last checked.
		if (AppData.GetInstance(this).getLoginRemember()) {
			editText_UserName.setText(AppData.GetInstance(this).getUserName());
			editText_Password.setText(AppData.GetInstance(this).getUserPass());
		}
		
		Noti.createChannel(this);
	}

	@Override
	public void onClick(View v) {
		
		// Choosing Google maps without the Google Maps app installed only shows a toast, and no
		// login is attempted.
		if( AppData.GetInstance(this).getMapType() == 1 && !isGoogleMapsInstalled()){
			Toast.makeText(this, R.string.not_support_google_map, 3000).show();
		}else{
		
			// The remember flag is saved before validation, so it is stored even when the attempt
			// then fails.
			AppData.GetInstance(Login.this).setLoginRemember(
					checkBox_Remember.isChecked());
	
			final String server = editText_Server.getText().toString()
					.trim().replaceFirst("^https?://", "").replace("/", "");
	
			final String userName = editText_UserName.getText().toString()
					.trim();
			final String password = editText_Password.getText().toString()
					.trim();
			// Fields are checked in order: server, then name, then password. Only the first
			// missing one is reported.
			if (server == null || server.length() == 0) {
				Toast.makeText(this, R.string.server_cannot_be_null, 3000).show();
			} else if (userName == null || userName.length() == 0) {
				if (tabhost.getCurrentTabTag() == "tab_username") {
					Toast.makeText(this, R.string.username_cannot_be_null, 3000).show();
				} else {
					Toast.makeText(this, R.string.plate_cannot_be_null, 3000).show();
				}
			} else if (password == null || password.length() == 0) {
				Toast.makeText(this, R.string.password_cannot_be_null, 3000).show();
			} else if (server.equals(AppData.GetInstance(this).getServer())) {
				// Server unchanged: log in directly without re-reading the server path
				int offset = Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET);
				// The zone offset plus the DST offset is in milliseconds. It is turned into whole
				// minutes, then split into hours and leftover minutes. For UTC+5:30, 19800000 ms
				// gives n=330, h=5 and n=30, so "5:30". For UTC-3:30 it gives n=-210, h=-3 and
				// n=-30, sent as "-3:30" after Math.abs.
				int n = offset / 60000;
				int h = n / 60;
				n = n - h * 60;

				// Request code 0 is the value onWebServiceReceive checks to take its login branch.
				WebService ws = new WebService(this,
						0, (String) getResources().getText(R.string.loging),
						"Login");
				HashMap<String, Object> arguments = new HashMap<String, Object>();
				arguments.put("Name", userName);
				arguments.put("Pass", password);
				
				// The plate tab (index 0) sends LoginType 1 and the user-name tab sends 0.
				if (tabhost.getCurrentTab() == 0) {
					arguments.put("LoginType", 1);
				} else {
					arguments.put("LoginType", 0);
				}
				
				arguments.put("GMT", h + ":"+ String.format("%02d", Math.abs(n)));
				arguments.put("LoginAPP", AppData.LoginApp);
				ws.addWebServiceListener(this);
				ws.SyncGet(arguments);
			} else {
	
				// A server that differs from the stored one, including the first run, needs its
				// path fetched first. Android forbids network calls on the main thread, so this
				// runs on a worker thread.
				Thread getThread = new Thread(getServerPathRunnable);
				getThread.start();
			}
		}
	}

	public void getServerPath() {
		// Posts to the handler so the loading dialog appears on the UI thread.
		loadingDialogHandler.sendEmptyMessage(0);
		try {
			String server = editText_Server.getText().toString().trim();
			server = server.replaceFirst("^https?://", "");
			server = server.replace("/", "");
			// Only the first line of the reply is used as the server path. An empty body gives
			// null, which is turned into an IOException so the error path runs.
			String path = "http://" + server + "/getapp.aspx";
			URL myURL = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) myURL.openConnection();
			conn.connect();
			BufferedReader reader;
			String serverPath = null;
			reader = new BufferedReader(new InputStreamReader(conn
					.getInputStream()));
			serverPath = reader.readLine();
			Log.i("ServerPath", String.valueOf(serverPath));
			reader.close();
			conn.disconnect();
			if (serverPath == null)
				throw new IOException("No server path from " + path);
			
			// Same GMT split as in onClick; for example UTC+8 gives h=8, n=0, sent as "8:00".
			int offset = Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET);
			int n = offset / 60000;
			int h = n / 60;
			n = n - h * 60;

			// Server and path are saved only after a successful read, so a later click with the
			// same server skips this fetch and logs in directly.
			AppData.GetInstance(this).setServer(server);
			AppData.GetInstance(this).setServerPath(serverPath);
			// The loading dialog is closed before the login request starts.
			loadingDialogDismissHandler.sendEmptyMessage(0);
			
			final String userName = editText_UserName.getText().toString()
					.trim();
			final String password = editText_Password.getText().toString()
					.trim();
			
			WebService ws = new WebService(this,
					0, (String) getResources().getText(R.string.loging),
					"Login");
			
			HashMap<String, Object> arguments = new HashMap<String, Object>();
			arguments.put("Name", userName);
			arguments.put("Pass", password);
			// Same tab-to-LoginType mapping as in onClick: index 0 sends 1, otherwise 0.
			if (tabhost.getCurrentTab() == 0) {
				arguments.put("LoginType", 1);
			} else {
				arguments.put("LoginType", 0);
			}
			
			
			arguments.put("GMT", h + ":" + String.format("%02d", Math.abs(n)));
			arguments.put("LoginAPP", AppData.LoginApp);
			ws.addWebServiceListener(this);
			ws.SyncGet(arguments);

		} catch (IOException ex) {
			// Any IOException, including a malformed URL or a failed connection, closes the dialog
			// and shows the network error toast.
			loadingDialogDismissHandler.sendEmptyMessage(0);
			loadingErrorHandler.sendEmptyMessage(0);
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first Back event shows the exit dialog. Auto-repeat events from a held key are
		// swallowed without showing it.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {

			dialog();
		}

		// Every Back press returns true, so the activity is never finished by default; other keys
		// go to the superclass.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);// only Back is consumed
	}

	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Confirming ends the whole process instead of only finishing this
						// activity.
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
	public void onWebServiceReceive(String methodName, int requestCode,
			String result) {
		try {
			JSONObject jo;
			// A reply that is not valid JSON, or lacks a required key, raises JSONException and
			// shows the data-error toast below.
			jo = new JSONObject(result);

			int state = jo.getInt("state");
			// Request code 0 is the login reply; any other code is treated as the device-list
			// reply sent below with code 1.
			if (requestCode == 0) {
				if (state == 0) {

					AppData.GetInstance(this).setUserName(
							editText_UserName.getText().toString());
					AppData.GetInstance(this).setUserPass(
							editText_Password.getText().toString());
					// Saved so the next onCreate reopens the same tab: 0 for the user-name tab, 1
					// for the plate tab.
					if (tabhost.getCurrentTab() == 1) {
						AppData.GetInstance(this).setLoginType(0);
					} else {
						AppData.GetInstance(this).setLoginType(1);
					}
					
					if (tabhost.getCurrentTab() == 1) {
						JSONObject userJo = new JSONObject(jo
								.getString("userInfo"));

						int userID = userJo.getInt("userID");
						
						int oldUserID = AppData.GetInstance(this).getUserId();
						// When a different user signs in, the previous user's selected device is
						// cleared so it is not carried over.
						if(oldUserID != userID)
						{
							AppData.GetInstance(this).setSelectedDevice(0);
							AppData.GetInstance(this).setSelectedDeviceName(null);
							AppData.GetInstance(this).setSelectedDeviceSN(null);
						}

						AppData.GetInstance(this).setUserId(userID);
						AppData.GetInstance(this).setOUserId(userID);
						
						// The optional fields fall back to 0 and an empty string when absent.
						if(userJo.has("new201710")){
							AppData.GetInstance(this).setnew201710(userJo.getInt("new201710"));
						}else{
							AppData.GetInstance(this).setnew201710(0);
						}
						
						if(userJo.has("key2018")){
							AppData.GetInstance(this).setkey2018(userJo.getString("key2018"));
						}else{
							AppData.GetInstance(this).setkey2018("");
						}
						
						AppData.GetInstance(this).setTimeZone(userJo.getString("timeZone"));
						// The risk flag is true only when the reply carries an "fkurl" value.
						if(userJo.has("fkurl")){
							AppData.GetInstance(this).setRiskUrl(userJo.getString("fkurl"));
							AppData.GetInstance(this).setHasRisk(true);
						}
						else{
							AppData.GetInstance(this).setHasRisk(false);
						}

						// Request code 1 routes the reply to the device-list branch. Page 1 with a
						// page size of 10000 and IsAll true asks for the devices in a single page.
						WebService ws = new WebService(this,
								1, (String) getResources().getText(R.string.loading),
								"GetDeviceList");
						HashMap<String, Object> arguments = new HashMap<String, Object>();
						arguments.put("ID", AppData.GetInstance(this).getUserId());
						arguments.put("PageNo", 1);
						arguments.put("PageCount", 10000);
						arguments.put("TypeID", 0);
						arguments.put("IsAll", true);
						arguments.put("Language", getResources().getConfiguration().locale.getLanguage());
						ws.addWebServiceListener(this);
						ws.SyncGetReturnByThread(arguments);
					} else {
						// A device login reads everything from "deviceInfo", sets the user id to 0
						// and goes straight to Home without fetching a device list.
						JSONObject deviceJo = new JSONObject(jo
								.getString("deviceInfo"));
						int id = deviceJo.getInt("deviceID");
						AppData.GetInstance(this).setSelectedDevice(id);
						AppData.GetInstance(this).setSelectedDeviceName(
								deviceJo.getString("deviceName"));
						AppData.GetInstance(this)
								.setSelectedDeviceSN(
										deviceJo.getString("sn"));
						AppData.GetInstance(this)
						.setSelectedDeviceModel(
								deviceJo.getInt("model"));
						
						if(deviceJo.has("new201710")){
							AppData.GetInstance(this).setnew201710(deviceJo.getInt("new201710"));
						}else{
							AppData.GetInstance(this).setnew201710(0);
						}
						
						if(deviceJo.has("key2018")){
							AppData.GetInstance(this).setkey2018(deviceJo.getString("key2018"));
						}else{
							AppData.GetInstance(this).setkey2018("");
						}
						
						if(deviceJo.has("fkurl")){
							AppData.GetInstance(this).setRiskUrl(deviceJo.getString("fkurl"));
							AppData.GetInstance(this).setHasRisk(true);
						}
						else{
							AppData.GetInstance(this).setHasRisk(false);
						}
						AppData.GetInstance(this).setSelectedDeviceVoice(
								deviceJo.getInt("voice"));
						AppData.GetInstance(this).setCommand(
								deviceJo.getString("sendCommand"));
						AppData.GetInstance(this).setUserId(0);
						AppData.GetInstance(this).setTimeZone(deviceJo.getString("timeZone"));

						Intent intent = new Intent();
						intent.setClass(Login.this, Home.class);
						startActivity(intent);
						finish();
					}
				} else {
					// A non-zero login state shows an error message that matches the active tab.
					if (tabhost.getCurrentTab() == 1) {
						Toast.makeText(this, R.string.username_or_password_error, 3000).show();
					} else {
						Toast.makeText(this, R.string.plate_or_password_error, 3000).show();
					}
				}
			}else
			{	
				// The saved selection is kept only if that id is in the new list. For example,
				// saved 42 with ids [7, 42] keeps 42; saved 42 with ids [7] falls back to 7, the
				// first entry.
				if (state == 0) {
					Application app = (Application) getApplication();
					app.SetDeviceListArray(jo.getJSONArray("arr"), result);
					int deviceId = AppData.GetInstance(this)
							.getSelectedDevice();
					// The selection is reset to 0 before the search, so an id missing from the
					// list is not kept. It stays 0 only if the list is empty.
					AppData.GetInstance(this).setSelectedDevice(0);
					for (int i = 0; i < Application.GetDeviceListArray()
							.length(); i++) {
						JSONObject jsonObject = Application.GetDeviceListArray()
								.getJSONObject(i);
						if (deviceId == jsonObject.getInt("id")) {
							AppData.GetInstance(this).setSelectedDevice(
									jsonObject.getInt("id"));
							AppData.GetInstance(this).setSelectedDeviceName(
									jsonObject.getString("name"));
							AppData.GetInstance(this).setSelectedDeviceSN(
									jsonObject.getString("sn"));
							AppData.GetInstance(this).setCommand(jsonObject.getString("sendCommand"));
							AppData.GetInstance(this).setSelectedDeviceModel(jsonObject.getInt("model"));
							break;
						}
					}

					if (AppData.GetInstance(this)
							.getSelectedDevice() == 0
							&& Application.GetDeviceListArray().length() > 0) {
						JSONObject jsonObject = Application.GetDeviceListArray()
								.getJSONObject(0);
						AppData.GetInstance(this).setSelectedDevice(
								jsonObject.getInt("id"));
						AppData.GetInstance(this).setSelectedDeviceName(
								jsonObject.getString("name"));
						AppData.GetInstance(this).setSelectedDeviceSN(
								jsonObject.getString("sn"));
						AppData.GetInstance(this).setCommand(jsonObject.getString("sendCommand"));
						AppData.GetInstance(this).setSelectedDeviceModel(jsonObject.getInt("model"));
					}

					Intent intent = new Intent();


					// A user login with a device list continues to Main, while a device login went
					// to Home.
					intent.setClass(Login.this, Main.class);

					startActivity(intent);
					finish();
				}else
				{
					// State 2002 gets its own no-device message; every other failure state shows
					// the generic data error.
					if(state == 2002)
						Toast.makeText(Login.this, R.string.nodevice, 3000).show();
					else
						Toast.makeText(Login.this, R.string.getdataerror, 3000).show();
				}
			}
			
		} catch (JSONException ex) {
			ex.printStackTrace();
			Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
		}
	}
	
	public boolean isGoogleMapsInstalled(){
	    try{
	        // getApplicationInfo throws NameNotFoundException when the Google Maps package is not
	        // installed, which becomes false.
	        getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
	        return true;
	    }catch (PackageManager.NameNotFoundException e){
	        return false;
	    }
	}
}
