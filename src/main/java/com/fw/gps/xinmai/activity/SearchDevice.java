/*
 * Searches the device list cached by the application and lets the user pick one. onCreate copies
 * the cached JSON array into deviceList once, and each search rebuilds resultList from it. The
 * adapter and the item click listener both read resultList, so a tapped position indexes the same
 * list the row was drawn from. Picking a row stores the device in AppData, broadcasts the
 * com.fw.gps.device action with its id and a fromSearch flag, and closes the screen.
 */
package com.fw.gps.xinmai.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.xinmai.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchDevice extends Activity implements OnClickListener{
	/**
	 * Every device parsed from the cached array; searches filter it but never change it.
	 */
	private List<device> deviceList;
	private MyAdapter myAdapter;
	EditText et_search;
	ListView lv;
	/**
	 * Starts empty, so the list shows no rows until the first search finds a match.
	 */
	List<device> resultList = new ArrayList<device>();
	private Activity mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.search_device);

		mContext = this;
		findViewById(R.id.btn_search).setOnClickListener(this);
		findViewById(R.id.button_back).setOnClickListener(this);
		et_search = (EditText)findViewById(R.id.et_search);
		lv = (ListView) findViewById(R.id.lv);
		
		initList();
		
		myAdapter = new MyAdapter(mContext);
		lv.setAdapter(myAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

				AppData.GetInstance(SearchDevice.this).setSelectedDevice(resultList.get(position).id);
				AppData.GetInstance(SearchDevice.this).setSelectedDeviceName(resultList.get(position).name);
				AppData.GetInstance(SearchDevice.this).setCommand(resultList.get(position).sendCommand);
				Intent intent = new Intent();
				// The choice is announced by broadcast with the device id and fromSearch set to
				// true; this activity then finishes without returning a result.
				intent.setAction("com.fw.gps.device");
				intent.putExtra("deviceId", resultList.get(position).id);
				intent.putExtra("fromSearch", true);

				sendBroadcast(intent);
				SearchDevice.this.finish();
				
			}
		});

	}
	/**
	 * A JSONException on any entry, such as a missing sn or status key, stops the loop and keeps
	 * only the devices parsed before it; a null cached array leaves the list empty.
	 */
	private void initList() {
		try {
			deviceList = new ArrayList<device>();
			Application application = (com.fw.gps.util.Application) this
					.getApplication();
			if (application.GetDeviceListArray() != null) {
				JSONObject locData = null;
				for (int i = 0; i < application.GetDeviceListArray().length(); i++) {
					locData = application.GetDeviceListArray().getJSONObject(i);
					device d = new device();
					d.id = locData.getInt("id");
					d.sn = locData.getString("sn");
					d.sendCommand = locData.getString("sendCommand");
					d.name = locData.getString("name");
					d.status = locData.getString("status");
					deviceList.add(d);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:
			String keyWord = et_search.getText().toString().trim();
			// A blank or all-space keyword is ignored, leaving the previous results on screen.
			if(!TextUtils.isEmpty(keyWord)){
				searchDevice(keyWord);
			}
			break;
		case R.id.button_back:
			finish();
			break;
		}

	}

	/**
	 * Matches ignore case: the name need only contain the keyword, but the serial number must
	 * equal it. Keyword "ab" matches name "Car AB1" and serial "AB" but not serial "AB1".
	 */
	void searchDevice(String keyWord) {
		keyWord = keyWord.toLowerCase();
		resultList.clear();
		for (int i=0;i<deviceList.size();i++) {
			if (deviceList.get(i).name.toLowerCase().contains(keyWord) || deviceList.get(i).sn.toLowerCase().equals(keyWord)) {
				resultList.add(deviceList.get(i));
			}
		}
		// The adapter is still notified when nothing matched, so rows from the previous search
		// disappear.
		if(resultList.size()<=0){
			Toast.makeText(SearchDevice.this, R.string.no_result, 2000).show();
		}
		myAdapter.notifyDataSetChanged();
	}

	/**
	 * Back only finishes the activity, so nothing is selected or broadcast.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class MyAdapter extends BaseAdapter {
		
		private Context mContext;
		
		public MyAdapter(Context mContext) {
			this.mContext = mContext;
		}

		public int getCount() {
			
			return resultList.size();
		}

		public Object getItem(int item) {
			
			return item;
		}

		public long getItemId(int id) {
			return id;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder=new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.search_device_item, parent,false);
			
			mViewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			mViewHolder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
			mViewHolder.tv_name.setText(resultList.get(position).name);
			String sStatus="";
			int iStatus;
			// Status is a numeric code, optionally followed by a dash and extra text. "2-10min"
			// gives code 2 and suffix "10min", shown as the stationary label, a space and "10min".
			// "3" gives the offline label followed by a space.
			if(resultList.get(position).status.indexOf("-")>=0)
			{
				String[] sl=resultList.get(position).status.split("-", 2);
				iStatus=Integer.parseInt(sl[0]);
				if(sl.length>1)
				{
					sStatus=sl[1];
				}
			}
			else
			{
				iStatus=Integer.valueOf(resultList.get(position).status);
			}
    		// A code outside 0 to 4 shows only the suffix text, or nothing when there was no dash.
    		switch(iStatus){
    		case 0:sStatus=getResources().getString(R.string.notenabled)+" "+sStatus;break;
        		case 1:sStatus=getResources().getString(R.string.movement)+" "+sStatus;break;
            	case 2:sStatus=getResources().getString(R.string.stationary)+" "+sStatus;break;
                case 3:sStatus=getResources().getString(R.string.offline)+" "+sStatus;break;
                case 4:sStatus=getResources().getString(R.string.arrears)+" "+sStatus;break;
    		}
			mViewHolder.tv_status.setText(sStatus);
			return convertView;
		}
		
	}

	class ViewHolder {
		TextView tv_name;
		TextView tv_status;
	}

	/**
	 * Holds one cached device; initList fills only id, sn, sendCommand, name and status.
	 */
	class device{
		int id;
		String sn;
		String sendCommand;
		String name;
		String carNum;
		String deviceName;
		String status;
		String model;
	}
}
