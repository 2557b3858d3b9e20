// Stand-in for the Baidu map SDK's MKOfflineMap: a short fixed city list with simulated downloads.
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

// A download advances by 25% every 200 ms on the main thread and each step is reported to the listener.
public class MKOfflineMap {
	public static final int TYPE_DOWNLOAD_UPDATE = 0;
	public static final int TYPE_NEW_OFFLINE = 6;

	// Values of MKOLUpdateElement.status.
	private static final int DOWNLOADING = 1;
	private static final int SUSPENDED = 3;
	private static final int FINISHED = 4;

	private static final int STEP = 25;
	private static final long STEP_DELAY = 200;

	private static final int[] CITY_IDS = { 101, 102, 103, 104, 105 };
	private static final String[] CITY_NAMES = { "北京市", "上海市", "广州市", "深圳市", "成都市" };
	private static final int[] CITY_SIZES = { 52428800, 47185920, 39845888, 36700160, 917504 };

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<MKOLUpdateElement> local = new ArrayList<MKOLUpdateElement>();
	private final HashMap<Integer, Step> steps = new HashMap<Integer, Step>();
	private MKOfflineMapListener listener;

	public boolean init(MKOfflineMapListener listener) {
		this.listener = listener;
		return true;
	}

	public ArrayList<MKOLSearchRecord> getOfflineCityList() {
		ArrayList<MKOLSearchRecord> list = new ArrayList<MKOLSearchRecord>();
		for (int i = 0; i < CITY_IDS.length; i++) {
			MKOLSearchRecord r = new MKOLSearchRecord();
			r.cityID = CITY_IDS[i];
			r.cityName = CITY_NAMES[i];
			r.size = CITY_SIZES[i];
			list.add(r);
		}
		return list;
	}

	// The cities downloaded or downloading, as the live elements.
	public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
		return new ArrayList<MKOLUpdateElement>(local);
	}

	public MKOLUpdateElement getUpdateInfo(int cityID) {
		for (MKOLUpdateElement e : local) {
			if (e.cityID == cityID)
				return e;
		}
		return null;
	}

	// Starts or resumes a city's download; false for an unknown or finished city.
	public boolean start(int cityID) {
		MKOLUpdateElement e = getUpdateInfo(cityID);
		if (e == null) {
			int i = indexOf(cityID);
			if (i < 0)
				return false;
			e = new MKOLUpdateElement();
			e.cityID = cityID;
			e.cityName = CITY_NAMES[i];
			local.add(e);
		} else if (e.status == FINISHED || e.status == DOWNLOADING) {
			return false;
		}
		e.status = DOWNLOADING;
		report(cityID);
		Step step = new Step(e);
		steps.put(cityID, step);
		handler.postDelayed(step, STEP_DELAY);
		return true;
	}

	public boolean pause(int cityID) {
		MKOLUpdateElement e = getUpdateInfo(cityID);
		if (e == null || e.status != DOWNLOADING)
			return false;
		e.status = SUSPENDED;
		stopStep(cityID);
		return true;
	}

	public boolean remove(int cityID) {
		MKOLUpdateElement e = getUpdateInfo(cityID);
		if (e == null)
			return false;
		local.remove(e);
		stopStep(cityID);
		return true;
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
		listener = null;
	}

	private void stopStep(int cityID) {
		Step step = steps.remove(cityID);
		if (step != null)
			handler.removeCallbacks(step);
	}

	private static int indexOf(int cityID) {
		for (int i = 0; i < CITY_IDS.length; i++) {
			if (CITY_IDS[i] == cityID)
				return i;
		}
		return -1;
	}

	private void report(final int cityID) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityID);
			}
		});
	}

	// The progress steps of one download, until it finishes or is paused or removed.
	private class Step implements Runnable {
		private final MKOLUpdateElement e;

		Step(MKOLUpdateElement e) {
			this.e = e;
		}

		@Override
		public void run() {
			e.ratio = Math.min(100, e.ratio + STEP);
			if (e.ratio >= 100) {
				e.status = FINISHED;
				steps.remove(e.cityID);
			} else {
				handler.postDelayed(this, STEP_DELAY);
			}
			if (listener != null)
				listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, e.cityID);
		}
	}
}
