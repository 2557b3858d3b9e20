package com.fw.gps.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's persisted settings and session state, kept in SharedPreferences so that every value
 * outlives the process. Values are committed at once, since some screens kill the process.
 */
public class AppData {
	/** Sent as the "LoginAPP" parameter of every Login request. */
	public static final String LoginApp = "xinmai";

	/**
	 * Replaced when a different application context comes in, so no stale Context is kept.
	 */
	private static AppData instance;
	private final Context app;
	private final SharedPreferences prefs;

	/**
	 * Its own file, "AppData", apart from the "DeviceList" file Application writes.
	 */
	private AppData(Context app) {
		this.app = app;
		prefs = app.getSharedPreferences("AppData", Context.MODE_PRIVATE);
	}

	/** One instance per application context (a new one only when the application changes). */
	public static synchronized AppData GetInstance(Context context) {
		// The application context outlives any Activity; the passed context is kept only when it
		// has none.
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.app != app)
			instance = new AppData(app);
		return instance;
	}

	private void put(String key, String value) {
		// commit() blocks the calling thread until the value is on disk. Each setter is its own
		// edit, so setting several keys means several writes.
		prefs.edit().putString(key, value).commit();
	}

	private void put(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	private void put(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	// selected device
	public int getSelectedDevice() { return prefs.getInt("SelectedDevice", 0); }
	/**
	 * 0 until a device is chosen; requests then send DeviceID 0.
	 */
	public void setSelectedDevice(int id) { put("SelectedDevice", id); }
	/**
	 * Name and SN read null, not empty, until first set.
	 */
	public String getSelectedDeviceName() { return prefs.getString("SelectedDeviceName", null); }
	public void setSelectedDeviceName(String name) { put("SelectedDeviceName", name); }
	public String getSelectedDeviceSN() { return prefs.getString("SelectedDeviceSN", null); }
	public void setSelectedDeviceSN(String sn) { put("SelectedDeviceSN", sn); }
	public int getSelectedDeviceModel() { return prefs.getInt("SelectedDeviceModel", 0); }
	public void setSelectedDeviceModel(int model) { put("SelectedDeviceModel", model); }
	public int getSelectedDeviceVoice() { return prefs.getInt("SelectedDeviceVoice", 0); }
	public void setSelectedDeviceVoice(int voice) { put("SelectedDeviceVoice", voice); }
	/** Dash-separated command permissions of the selected device. */
	public String getCommand() { return prefs.getString("Command", ""); }
	public void setCommand(String command) { put("Command", command); }

	// login
	/** 0 = user account, 1 = device ID/plate. */
	public int getLoginType() { return prefs.getInt("LoginType", 0); }
	public void setLoginType(int type) { put("LoginType", type); }
	/** 1 = Google, 2 = Baidu, 0 = not chosen yet. */
	public int getMapType() { return prefs.getInt("MapType", 0); }
	public void setMapType(int type) { put("MapType", type); }
	/**
	 * Both user ids read 0 before any login.
	 */
	public int getUserId() { return prefs.getInt("UserId", 0); }
	public void setUserId(int id) { put("UserId", id); }
	/** The user that logged in, root of the sub-account tree. */
	public int getOUserId() { return prefs.getInt("OUserId", 0); }
	public void setOUserId(int id) { put("OUserId", id); }
	public String getUserName() { return prefs.getString("UserName", ""); }
	public void setUserName(String name) { put("UserName", name); }
	public String getUserPass() { return prefs.getString("UserPass", ""); }
	public void setUserPass(String pass) { put("UserPass", pass); }
	public boolean getLoginRemember() { return prefs.getBoolean("LoginRemember", false); }
	public void setLoginRemember(boolean remember) { put("LoginRemember", remember); }
	/**
	 * Server and ServerPath read null until set; WebService treats a null path as empty.
	 */
	public String getServer() { return prefs.getString("Server", null); }
	public void setServer(String server) { put("Server", server); }
	/** Base URL of the web service, the first line of http://<server>/getapp.aspx. */
	public String getServerPath() { return prefs.getString("ServerPath", null); }
	public void setServerPath(String path) { put("ServerPath", path); }
	/**
	 * Empty until set; requests send it unchanged as TimeZones.
	 */
	public String getTimeZone() { return prefs.getString("TimeZone", ""); }
	public void setTimeZone(String timeZone) { put("TimeZone", timeZone); }
	public String getkey2018() { return prefs.getString("key2018", ""); }
	public void setkey2018(String key) { put("key2018", key); }
	public void setnew201710(int value) { put("new201710", value); }
	public boolean HasRisk() { return prefs.getBoolean("HasRisk", false); }
	public void setHasRisk(boolean hasRisk) { put("HasRisk", hasRisk); }
	public String getRiskUrl() { return prefs.getString("RiskUrl", ""); }
	public void setRiskUrl(String url) { put("RiskUrl", url); }

	// alarms
	/** Four flags, '0' = that warning is shown: vibration, offline, speeding, displacement. */
	public String getAlarmSet() { return prefs.getString("AlarmSet", "0000"); }
	/**
	 * The default "0000" shows all four warnings. Code reading it expects four characters in the
	 * order given above.
	 */
	public void setAlarmSet(String set) { put("AlarmSet", set); }
	/**
	 * Alerts, sound and vibration are all on until first set.
	 */
	public boolean getAlarmAlert() { return prefs.getBoolean("AlarmAlert", true); }
	public void setAlarmAlert(boolean alert) { put("AlarmAlert", alert); }
	public boolean getAlertSound() { return prefs.getBoolean("AlertSound", true); }
	public void setAlertSound(boolean sound) { put("AlertSound", sound); }
	public boolean getAlertVibration() { return prefs.getBoolean("AlertVibration", true); }
	public void setAlertVibration(boolean vibration) { put("AlertVibration", vibration); }
}
