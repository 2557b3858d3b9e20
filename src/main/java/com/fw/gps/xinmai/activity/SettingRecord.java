/*
 * Shows the command history of the selected device and follows up a sent command until the device
 * answers. GetData asks GetCommandList for one 30-row page, and onWebServiceReceive appends it to
 * list; scrolling to the bottom fetches the next page while the load flag blocks overlapping
 * requests. A reply with id 1 carries a command id: a waiting dialog and a 50-second timer start,
 * then GetResponse is polled after 5-second pauses through getResponseHandler. An answer, a third
 * unanswered poll, an error state or the timer ends the wait. The Handler fields move dialog,
 * polling and reload work onto the main thread.
 */
package com.fw.gps.xinmai.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.gps.xinmai.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingRecord extends Activity implements WebService.WebServiceListener {
	
	private ListView listView;
	private MyListAdapter myListAdapter;
	/**
	 * Rows of every page loaded so far, in arrival order; cleared before a reload from page 1.
	 */
	private List<JSONObject> list;

	/**
	 * Command id from the id-1 reply, sent with each GetResponse poll.
	 */
	private int commandId;
	private int getResponseTimes;

	private ProgressDialog loadingProgressDialog = null;
	
	/**
	 * One past the last visible row position, updated on every scroll; it equals the adapter count
	 * when the last row is on screen.
	 */
	private int lastVisibleIndex;
	private int pageIndex=1;
	/**
	 * Total pages, recomputed from resSize on each successful list reply; 0 until the first one.
	 */
	private int pageCount;
	private int selectItem=-1;
	/**
	 * True from GetData until the next reply of any kind arrives, which keeps scrolling from
	 * requesting another page meanwhile.
	 */
	private boolean load=false;

	/**
	 * Backstop that ends the wait after 50 seconds; it is cancelled whenever the wait ends sooner,
	 * and a new one replaces any pending one.
	 */
	Timer timer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.setting_record);
		
		list = new LinkedList<JSONObject>();
		
		listView = (ListView)findViewById(R.id.listView);

		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);

		listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastVisibleIndex = firstVisibleItem + visibleItemCount;

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				switch (scrollState) {

				case OnScrollListener.SCROLL_STATE_IDLE:
					// Loads the next page only when scrolling stops with the last row visible,
					// more pages remain and no load is pending: with pageCount 3 and pageIndex 1,
					// reaching the bottom fetches page 2.
					if (lastVisibleIndex == myListAdapter.getCount()&&pageIndex<pageCount&&!load){
						pageIndex++;
						GetData();
					}
					break;
				}

			}

		});
		
		findViewById(R.id.button_refresh).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears before the request so the reply rebuilds the list from page 1 instead of
				// appending duplicates.
				list.clear();
				pageIndex=1;
				GetData();
			}
		});
		
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.button_send).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SettingRecord.this,Setting.class);
				startActivity(intent);
			}
		});

		GetData();
	}

	private void GetData() {
		load=true;
		WebService ws = new WebService(SettingRecord.this, 0, true, "GetCommandList");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("SN", "");
		property.put("DeviceID", AppData.GetInstance(SettingRecord.this).getSelectedDevice());
		property.put("PageNo", pageIndex);
		// This page size must match the 30 used to compute pageCount from resSize.
		property.put("PageCount", 30);
		property.put("TimeZones", AppData.GetInstance(SettingRecord.this).getTimeZone());
		property.put("Language", this.getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(SettingRecord.this);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		// Cleared for every reply, including polls, so the next scroll can load again.
		load=false;
		if (id == 0) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					JSONArray jsonArray = jsonObject.getJSONArray("commandArr");
					// Rounds up: resSize 61 gives (61+29)/30 = 3 pages, 60 gives 2, and 0 gives 0.
					pageCount = (jsonObject.getInt("resSize") + 30 - 1) / 30;
					
					int len = jsonArray.length();
					for (int i = 0; i < len; i++) {
						JSONObject o = jsonArray.getJSONObject(i);
						list.add(o);
					}
					myListAdapter.notifyDataSetChanged();
				} else if (state == 2002) {
					Toast.makeText(SettingRecord.this, R.string.no_result, 3000).show();
				} else {
					Toast.makeText(SettingRecord.this, R.string.getdataerror, 3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (id == 1) {
			// Negative codes report why the command failed; any other reply is taken as the new
			// command id.
			if(result.equals("-1"))
	    	{
	    		Toast.makeText(this, R.string.device_notexist, 3000).show();
	    	}
	    	else if(result.equals("-2"))
	    	{
	    		Toast.makeText(this,R.string.device_offline,  3000).show();
	    	}
	    	else if(result.equals("-3"))
	    	{
	    		Toast.makeText(this, R.string.command_send_failed, 3000).show();
	    	}
	    	else if(result.equals("-4"))
	    	{
	    		Toast.makeText(this, R.string.command_invalid, 3000).show();
	    	}
			else {
				loadingDialogHandler.sendEmptyMessage(0);
				
				// Cancelling the old timer keeps a second command from being timed out by the
				// first one's timer.
				if(timer!=null){
					timer.cancel();
					timer.purge();
				}

				timer=new Timer();
				timer.schedule(
						new TimerTask() {
							@Override
							public void run() {
								
								// The toast and the dialog belong to the UI thread, so the
								// timeout is handled there and the timer thread is free at once.
								runOnUiThread(new Runnable() {
									public void run() {
										// A null dialog means the wait already ended, so the
										// timeout toast is skipped.
										if(loadingProgressDialog!=null){
											Toast.makeText(SettingRecord.this, R.string.commandsendtimeout, 3000).show();
											loadingDialogDismissHandler.sendEmptyMessage(0);
										}
										timer=null;
									}
								});
							}
						}, 50000);

				// The first poll waits 5 seconds so the device has time to answer.
				try {						
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The counter starts at 1 for the first poll. With the check below, polls 1 and 2
				// retry and poll 3 gives up, about 15 seconds plus network time after the command
				// id arrived.
				getResponseTimes=1;
				commandId=Integer.parseInt(result);
				getResponseHandler.sendEmptyMessage(0);
			}
		}else if(id == 2)
		{
			try {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if(state==0)
				{
					int isResponse = jsonObject.getInt("isResponse");
					if(isResponse==0)
					{
						// Each unanswered poll raises the counter, so the third one gives up.
						if(getResponseTimes>=3)
						{
							Toast.makeText(SettingRecord.this, R.string.commandsendtimeout, 3000).show();
							if(timer!=null){
								timer.cancel();
								timer.purge();
							}
							loadingDialogDismissHandler.sendEmptyMessage(0);
							return;
						}
						getResponseTimes++;
						try {						
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						getResponseHandler.sendEmptyMessage(0);
					}
					else
					{
						// The device answered: stop the timer, close the dialog and reload from
						// page 1 so the row shows its new status.
						Toast.makeText(SettingRecord.this, R.string.commandsendsuccess, 3000).show();
						if(timer!=null){
							timer.cancel();
							timer.purge();
						}
						loadingDialogDismissHandler.sendEmptyMessage(0);
						getListHandler.sendEmptyMessage(0);
					}
				}
				else if (state == 2002) {
					// State 2002 and any other error state end the wait the same way, differing
					// only in the toast.
					if(timer!=null){
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(SettingRecord.this, R.string.no_result, 3000).show();
				}
				else
				{
					if(timer!=null){
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(SettingRecord.this, R.string.getdataerror, 3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private class MyListAdapter extends BaseAdapter {

		private Context mContext;
		
		public MyListAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int item) {
			return item;
		}

		public long getItemId(int id) {
			return id;
		}

		/**
		 * Rows are recycled, so every view in the row is set on each call, including hiding the
		 * reply text.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout rowLayout;
			if(convertView==null)
			{
				rowLayout = (RelativeLayout) LayoutInflater.from(
					mContext).inflate(R.layout.setting_record_list_item, parent,false);
			}
			else
			{
				rowLayout=(RelativeLayout) convertView;
			}
			
			TextView textView_Name = (TextView)rowLayout.findViewById(R.id.list_item_textView_Name);
			TextView textView_Status = (TextView)rowLayout.findViewById(R.id.list_item_textView_Status);
			TextView textView_SendTime = (TextView)rowLayout.findViewById(R.id.list_item_textView_SendTime);
			TextView textView_ReTime = (TextView)rowLayout.findViewById(R.id.list_item_textView_ReTime);
			TextView textView_Command = (TextView)rowLayout.findViewById(R.id.list_item_textView_Command);
			try {
				
				textView_Name.setText(list.get(position).getString("commandName"));
				textView_SendTime.setText(getResources().getString(R.string.sendtime)+":"+list.get(position).getString("sendDate"));
				// An empty responseDate blanks the field so a recycled row does not keep an old
				// time.
				if(list.get(position).getString("responseDate").length()>0)
					textView_ReTime.setText(getResources().getString(R.string.responsetime)+":"+list.get(position).getString("responseDate"));
				else
					textView_ReTime.setText("");
				// isResponse takes precedence over isSend: answered, then sending, then waiting to
				// send.
				if(list.get(position).getInt("isResponse")==1)
					textView_Status.setText(R.string.commandsendsuccess);
				else if(list.get(position).getInt("isSend")==1)
					textView_Status.setText(R.string.commandsending);
				else
					textView_Status.setText(R.string.commandwaitsend);
				if(list.get(position).getString("responseText").length()>0)
				{
					textView_Command.setVisibility(View.VISIBLE);
					textView_Command.setText(list.get(position).getString("responseText"));
				}
				else
				{
					textView_Command.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return rowLayout;
		}
	}

	/**
	 * Each Handler is created in a field initializer and so is bound to the main thread; dialogs
	 * and requests started through them run there, whichever thread sends the message.
	 */
	private Handler loadingDialogHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try{
				super.handleMessage(msg);
				// The user cannot cancel the dialog; a non-null loadingProgressDialog marks that a
				// wait is in progress.
				loadingProgressDialog=new ProgressDialog(SettingRecord.this);
				loadingProgressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
				loadingProgressDialog.setCancelable(false);
				loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingProgressDialog.show();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	};

	private Handler loadingDialogDismissHandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try{
				super.handleMessage(msg);
				if (loadingProgressDialog != null) {
					loadingProgressDialog.dismiss();
					// Nulling the field is what tells the timer and later dismiss calls that the
					// wait is over.
					loadingProgressDialog = null;
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	};

	private Handler getResponseHandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try{
				super.handleMessage(msg);
				// Built with id 2, matching the branch of onWebServiceReceive that handles poll
				// replies.
				WebService ws = new WebService(SettingRecord.this, 2, false, "GetResponse");
				HashMap<String, Object> property = new HashMap<String, Object>();
				property.put("CommandID", commandId);
				property.put("TimeZones", AppData.GetInstance(SettingRecord.this).getTimeZone());
				ws.addWebServiceListener(SettingRecord.this);
				ws.SyncGetReturnByThread(property);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	};

	private Handler getListHandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try{
				super.handleMessage(msg);
				// Resets paging and reloads page 1 so the answered command shows its final status.
				list.clear();
				pageIndex=1;
				GetData();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	};
}
