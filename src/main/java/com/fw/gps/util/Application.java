package com.fw.gps.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fw.gps.model.UserModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's Application: holds the account's device list (the last GetDeviceList reply, also
 * saved so that it survives a process restart) and the cached sub-account tree of UserList.
 */
public class Application extends android.app.Application {
	private static Application instance;
	/**
	 * null means not loaded in this process yet; GetDeviceListArray fills it.
	 */
	private static JSONArray deviceList;

	/** Rows of the sub-account tree, in display order. */
	public static List<UserModel> UserList = new ArrayList<UserModel>();
	/** Every user loaded so far, by user id. */
	public static Map<Integer, UserModel> UserMap = new HashMap<Integer, UserModel>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// a new process starts empty (this also matters when one process hosts several runs)
		deviceList = null;
		UserList.clear();
		UserMap.clear();
	}

	public static Application getInstance() {
		return instance;
	}

	/** The device list of the current user, restored from the saved reply if needed; never null. */
	public static JSONArray GetDeviceListArray() {
		if (deviceList != null)
			return deviceList;
		JSONArray arr = new JSONArray();
		// Before onCreate there is no Context to read the saved reply, so an empty array is
		// returned and not cached. A later call can still load it.
		if (instance != null) {
			String saved = prefs(instance).getString("DeviceList", null);
			if (saved != null) {
				try {
					// A saved reply that fails to parse or has no "arr" leaves the list empty, and
					// that empty array stays cached for this process.
					arr = new JSONObject(saved).getJSONArray("arr");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			deviceList = arr;
		}
		return arr;
	}

	/** Replaces the device list; json is the whole reply it came from, saved for a restart. */
	public void SetDeviceListArray(JSONArray arr, String json) {
		deviceList = arr;
		// The whole json is saved, not arr, and a restart reads the list back from its "arr"
		// member, so json must hold one.
		prefs(this).edit().putString("DeviceList", json).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("DeviceList", Context.MODE_PRIVATE);
	}
}
