/*
 * Lets the user download and manage offline map packages through the Baidu MKOfflineMap module.
 * onCreate creates and initialises the module, then initView fills the all-cities list from
 * getOfflineCityList and the local list from getAllUpdateInfo and opens on the city tab. Tapping a
 * city asks for confirmation and starts its download. Local rows start, pause, update or remove a
 * package. Download events and row actions call updateView, which re-reads the local package list
 * and its cityID index. The two tab methods switch which list is shown, and onDestroy tears the
 * module down.
 */
package com.fw.gps.xinmai.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.fw.gps.xinmai.R;

import java.util.ArrayList;
import java.util.HashMap;

public class OfflineMap extends Activity implements MKOfflineMapListener{
	private MKOfflineMap mOffline = null;
	/**
	 * Backing list for LocalMapAdapter; updateView replaces it with a fresh query each time.
	 */
	private ArrayList<MKOLUpdateElement> localMapList = null; 
	/**
	 * Local packages keyed by cityID as a string, rebuilt every time the list is refreshed.
	 */
	private HashMap<String, MKOLUpdateElement> localMapDict = null;
	private ArrayList<MKOLSearchRecord> allMapList = null;
	private LocalMapAdapter lAdapter = null;
	private AllListAdapter myAllListAdapter;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.offlinemap);
		
		mOffline = new MKOfflineMap();
		// The module must be initialised before initView queries the city and package lists.
		mOffline.init(this);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				OfflineMap.this.finish();
			}
		});
		initView();

	}
	private void initView() {
		ListView allCityList = (ListView) findViewById(R.id.allcitylist);
		allMapList = mOffline.getOfflineCityList();
		// A null result becomes an empty list, so the adapter's getCount returns 0 instead of
		// failing.
		if(allMapList == null)
			allMapList = new ArrayList<MKOLSearchRecord>();
		myAllListAdapter = new AllListAdapter(this);
		allCityList.setAdapter(myAllListAdapter);
		allCityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position,
					long arg3) {
				AlertDialog.Builder builder = new AlertDialog.Builder(OfflineMap.this);
				// position is final so the dialog's button callback still refers to the city that
				// was tapped.
				builder.setMessage("确定要下载" + allMapList.get(position).cityName + "的离线地图吗");
				builder.setTitle("提示");
				builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Progress for this download comes back through onGetOfflineMapState.
						mOffline.start(allMapList.get(position).cityID);
					}
				});
				builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
		
		
		localMapDict = new HashMap<String, MKOLUpdateElement>();
		localMapList = mOffline.getAllUpdateInfo();
		if(localMapList == null)
			localMapList = new ArrayList<MKOLUpdateElement>();
		for(MKOLUpdateElement item : localMapList){
			localMapDict.put(String.valueOf(item.cityID), item);
		}
		ListView localMapListView = (ListView) findViewById(R.id.localmaplist);
		lAdapter = new LocalMapAdapter();
		localMapListView.setAdapter(lAdapter);
		LinearLayout cl = (LinearLayout) findViewById(R.id.citylist_layout);
		LinearLayout lm = (LinearLayout) findViewById(R.id.localmap_layout);
		// The screen opens on the all-cities tab with the local list hidden.
		lm.setVisibility(View.GONE);
		cl.setVisibility(View.VISIBLE);
	}
	@Override
	public void onGetOfflineMapState(int type, int state) {
		switch (type) {
		case MKOfflineMap.TYPE_DOWNLOAD_UPDATE: {
			// For this event type, state is a cityID, and the list refreshes only when the module
			// returns info for it; for TYPE_NEW_OFFLINE, state is only logged as a count.
			MKOLUpdateElement update = mOffline.getUpdateInfo(state);
			if(update!=null){
				updateView();
			}
		}
			break;
		case MKOfflineMap.TYPE_NEW_OFFLINE:
			Log.d("OfflineDemo", String.format("add offlinemap num:%d", state));
			break;
		default:
			break;
		}

	}
	
	/**
	 * The active tab gets list_tab2 with white text and the other tab gets list_tab with black
	 * text; clickLocalMapListButton does the mirror image.
	 */
	public void clickCityListButton(View view){
		LinearLayout cl = (LinearLayout) findViewById(R.id.citylist_layout);
		LinearLayout lm = (LinearLayout) findViewById(R.id.localmap_layout);
		lm.setVisibility(View.GONE);
		cl.setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.clButton)).setBackgroundResource(R.drawable.list_tab2);
		((Button) findViewById(R.id.localButton)).setBackgroundResource(R.drawable.list_tab);
		((Button) findViewById(R.id.clButton)).setTextColor(Color.rgb(255, 255, 255));
		((Button) findViewById(R.id.localButton)).setTextColor(Color.rgb(0, 0, 0));
	}
	public void clickLocalMapListButton(View view){
		LinearLayout cl = (LinearLayout) findViewById(R.id.citylist_layout);
		LinearLayout lm = (LinearLayout) findViewById(R.id.localmap_layout);
		lm.setVisibility(View.VISIBLE);
		cl.setVisibility(View.GONE);
		((Button) findViewById(R.id.clButton)).setBackgroundResource(R.drawable.list_tab);
		((Button) findViewById(R.id.localButton)).setBackgroundResource(R.drawable.list_tab2);
		((Button) findViewById(R.id.clButton)).setTextColor(Color.rgb(0, 0, 0));
		((Button) findViewById(R.id.localButton)).setTextColor(Color.rgb(255, 255, 255));
	}

	@SuppressLint("InflateParams") public class LocalMapAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return localMapList.size();
		}
		@Override
		public Object getItem(int index) {
			return localMapList.get(index);
		}
		@Override
		public long getItemId(int index) {
			return index;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int index, View view, ViewGroup arg2) {
			final MKOLUpdateElement e = (MKOLUpdateElement) getItem(index);
			// Recycled rows are reused, and initViewItem resets every text, state and listener so
			// a recycled row does not keep the previous city's data.
			if (view == null) {
				view = View.inflate(OfflineMap.this, R.layout.offlinemap_loc_item, null);
			}
			initViewItem(view, e);
			return view;
		}
		
		void initViewItem(View view, final MKOLUpdateElement e) {
			Button start = (Button) view.findViewById(R.id.start);
			Button remove = (Button) view.findViewById(R.id.remove);
			TextView title = (TextView) view.findViewById(R.id.title);
			TextView update = (TextView) view.findViewById(R.id.update);
			TextView ratio = (TextView) view.findViewById(R.id.ratio);
			ratio.setText(e.ratio + "%");
			title.setText(e.cityName);
			if (e.update) {
				update.setText("可更新");
			} else {
				update.setText("最新");
			}
			// The label is chosen by status first, then update, then ratio. For example, a status
			// other than 3 or 1 with no update and ratio 60 shows an enabled start label, while
			// the same with ratio 100 shows a disabled button.
			if (e.status == 3) {
				start.setText("开始");
				start.setEnabled(true);
			} else if (e.status == 1) {
				start.setText("暂停");
				start.setEnabled(true);
			} else {
				if (e.update) {
					start.setText("更新");
					start.setEnabled(true);
				} else {
					if (e.ratio < 100) {
						start.setText("开始");
						start.setEnabled(true);
					} else {
						start.setText("更新");
						start.setEnabled(false);
					}
				}
			}
			

			remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The package is removed, then the list is re-read so its row disappears.
					mOffline.remove(e.cityID);
 					updateView();
				}
			});
			start.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Chooses the action with the same status values as the label, but checks
					// ratio before update. A package at 100 with an update available is removed
					// and then downloaded again.
					if (e.status == 3) {
						mOffline.start(e.cityID);
					} else if (e.status == 1) {
						mOffline.pause(e.cityID);
					} else {
						if (e.ratio < 100) {
							mOffline.start(e.cityID);
						} else {
							if (e.update) {
								mOffline.remove(e.cityID);
								mOffline.start(e.cityID);
							}
						}
					}
					// Reloads the list so the row shows the new status and the next tap acts on it.
					updateView();
				}
			});
		}
	}

	/**
	 * Re-reads every local package from the module, rebuilds the cityID index in step, and redraws
	 * the local list; a null result again becomes an empty list.
	 */
	public void updateView(){
		localMapList = mOffline.getAllUpdateInfo();
		if(localMapList == null){
			localMapList = new ArrayList<MKOLUpdateElement>();
		}
		localMapDict.clear();
		for(MKOLUpdateElement item : localMapList){
			localMapDict.put(String.valueOf(item.cityID), item);
		}
		lAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private class AllListAdapter extends BaseAdapter {
		private Context mContext;
		public AllListAdapter(Context context) {
			mContext = context;
		}
		@Override
		public int getCount() {
			return allMapList.size();
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@SuppressLint("InflateParams") 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout _rl;
			if (convertView == null) {
				_rl = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.offlinemap_all_item, parent, false);
			} else {
				_rl = (RelativeLayout) convertView;
			}
			TextView title = (TextView) _rl.findViewById(R.id.textView_title);
			title.setText(allMapList.get(position).cityName);
			TextView size = (TextView) _rl.findViewById(R.id.textView_size);
			size.setText(formatDataSize(allMapList.get(position).size));
			return _rl;
		}
	}

	/**
	 * Sizes below 1 MiB are shown as whole kilobytes with integer division, so 524288 gives "512K"
	 * and 1023 gives "0K"; larger sizes are shown with one decimal, so 1572864 gives "1.5M".
	 */
	public String formatDataSize(int size) {
		String ret = "";
		if (size < (1024 * 1024)) {
			ret = String.format("%dK", size / 1024);
		} else {
			ret = String.format("%.1fM", size / (1024 * 1024.0));
		}
		return ret;
	}
	@Override
	protected void onDestroy() {
		/**
		 * 退出时，销毁离线地图模块
		 */
		mOffline.destroy();
		super.onDestroy();
	}
}
