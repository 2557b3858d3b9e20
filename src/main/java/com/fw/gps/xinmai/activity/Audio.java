/*
 * Shows a device's voice-message history as a list and lets the user ask the device to record
 * audio. Every request goes through WebService with a numeric type that onWebServiceReceive
 * switches on: 0 loads a page of history, 2 fetches messages newer than lastVoiceId, 5 sends a
 * record command and 4 polls for that command's reply. While the screen is resumed, a background
 * thread posts to mhandler every five seconds to fetch new messages, and pulling the list down
 * loads the next older page. A sent command shows a non-cancelable progress dialog, which is
 * dismissed when a reply arrives, when polling gives up, or when the 50-second timer fires.
 */
package com.fw.gps.xinmai.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.fw.audio.AudioAdapter;
import com.fw.audio.AudioModel;
import com.fw.audio.MListView;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebService;
import com.fw.gps.xinmai.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Audio extends Activity implements WebService.WebServiceListener,View.OnClickListener {
	private Activity mContext;
	private ProgressDialog loadingProgressDialog;
	Button btn_command;
	/**
	 * Counts GetResponse polls that came back without a reply; polling stops after three retries.
	 */
	private int getResponseTimes;
	/**
	 * Server-assigned id of the last sent command, parsed from the SendCommandByAPP result and
	 * sent with each GetResponse poll.
	 */
	private int commandId;
	/**
	 * Fires the command timeout; it is replaced for each new command and cancelled once the wait
	 * is settled.
	 */
	Timer timer;
	
	/**
	 * Older pages are inserted at index 0 and new messages are appended at the end, so the bottom
	 * of the list holds the newest messages.
	 */
	private List<AudioModel> mDataArrays = new ArrayList<AudioModel>();

	private AudioAdapter mAdapter;

	private MListView mListView;

	private int DeviceID;

	/**
	 * Id of the newest message shown and the anchor for GetVoiceNew. -1 means no history has
	 * loaded yet and suppresses polling. It becomes 0 when the device has no messages, so polling
	 * can start.
	 */
	private int lastVoiceId = -1;

	private Thread getThread = null;
	
	/**
	 * Page of history to request next; it starts at 1, and each pull-down increments it before the
	 * request.
	 */
	private int pageIndex = 1;
	/**
	 * Set while a pull-down load is outstanding, so its reply ends the refresh animation instead
	 * of scrolling to the bottom.
	 */
	private boolean downRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.audio);
		// Login type 0 looks up the selected device's model by id in the cached device list;
		// otherwise the model stored in AppData is used. If no entry matches, model keeps its
		// default of 0.
		if(AppData.GetInstance(this).getLoginType()==0){
			for(int i=0; i<Application.GetDeviceListArray().length(); i++){
				try {
					JSONObject object = Application.GetDeviceListArray().getJSONObject(i);
					if(AppData.GetInstance(this).getSelectedDevice()==object.getInt("id")){
						this.model = object.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else this.model = AppData.GetInstance(this).getSelectedDeviceModel();
		
		mContext = this;
		
		this.findViewById(R.id.btn_left).setOnClickListener(this);
		this.findViewById(R.id.btn_command).setOnClickListener(this);

		// An explicit DeviceID extra wins; -1 means none was passed, so the currently selected
		// device is used.
		DeviceID = getIntent().getIntExtra("DeviceID", -1);
		if(DeviceID==-1)
			DeviceID = AppData.GetInstance(mContext).getSelectedDevice();
		GetVoiceList();
		
		mListView = (MListView) findViewById(R.id.listview);

		mAdapter = new AudioAdapter(this, mDataArrays);
		mListView.setAdapter(mAdapter);
		mListView.setSelection(mListView.getCount()-1);
		
		mListView.setOnRefreshListener(new MListView.OnRefreshListener() {
			public void toRefresh() {
				// pageIndex is incremented before the request, so it asks for the next older page,
				// e.g. page 2 after the initial page 1.
				pageIndex ++;
				GetVoiceList();
				downRefresh = true;
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_command:
			// Model 182 records with a plain REC command and no parameter; every other model gets
			// a dialog to choose a 30- or 60-second SREC recording.
			if (model == 182){
				SendCommand("REC", "");
			}else{
				LinearLayout linearLayout = new LinearLayout(this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				linearLayout.setPadding(50, 20, 50, 0);
	
				String[] items2 = {"30"+this.getString(R.string.second),"1"+this.getString(R.string.minute)};
				ArrayAdapter<String> aa2 = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, items2);
				final Spinner spinner1 = new Spinner(this);
				spinner1.setAdapter(aa2);
				linearLayout.addView(spinner1);
	
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.long_audio).setView(linearLayout).setNegativeButton(this.getString(R.string.cancel),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
								dialog.dismiss();
							}
						}).setPositiveButton(this.getString(R.string.confirm),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								String param;
								// Spinner position maps to seconds: 0 is 30, 1 is 60, and anything
								// else falls back to 30.
								switch (spinner1.getSelectedItemPosition()) {
								case 0:
									param = "30";
									break;
								case 1:
									param = "60";
									break;
								default:
									param = "30";
									break;
								}
								SendCommand("SREC", param);
							}
						});
				builder.create();
				builder.show();
			}
			break;
		}
	}

	private void GetVoiceList() {
		// Type 0 routes the reply to the history branch of onWebServiceReceive; each call asks for
		// up to 30 messages of page pageIndex.
		WebService ws = new WebService(this,0,null,"GetVoiceList");
		HashMap<String,Object> properties = new HashMap<String,Object>();
		properties.put("DeviceID", DeviceID);
		properties.put("PageNo", pageIndex);
		properties.put("PageCount", 30);
		ws.addWebServiceListener(this);
		ws.SyncGet(properties);
	}

	private void GetVoiceNew() {
		// Skipped until history has loaded or been found empty, because the request needs a
		// message id to fetch newer ones.
		if (lastVoiceId != -1) {
			WebService ws = new WebService(this,2,false,"GetVoiceNew");
			HashMap<String,Object> properties = new HashMap<String,Object>();
			properties.put("DeviceID", DeviceID);
			properties.put("VoiceId", lastVoiceId);
			ws.addWebServiceListener(this);
			ws.SyncGet(properties);
		}
	}
	
	private void SendCommand(String commandType, String commandParam){
		// Type 5 routes the reply to the command branch, where -1 to -5 are errors and any other
		// result is the new command's id.
		WebService ws = new WebService(this,5,true,"SendCommandByAPP");
		HashMap<String,Object> properties = new HashMap<String,Object>();
		properties.put("SN", "");
		properties.put("DeviceID", DeviceID);
		properties.put("CommandType", commandType);
		properties.put("Model",0);
		properties.put("Paramter", commandParam);
		ws.addWebServiceListener(this);
		ws.SyncGet(properties);
	}

	private int model;
	/**
	 * Handles every request type this screen sends, told apart by serviceType; a reply that fails
	 * to parse as JSON is printed and otherwise ignored.
	 */
	public void onWebServiceReceive(String operation,int serviceType, String Result) {// 响应服务器
		try {
			if (serviceType == 0) { // GetVoiceList
				JSONObject object = new JSONObject(Result);
				int state = object.getInt("state");
				if (state==0) {
					JSONArray arrArray = object.getJSONArray("arr");
					// The first item parsed into an empty list sets lastVoiceId, so it is treated
					// as the newest message. Inserting each item at index 0 then places later
					// items of the page above it.
					for (int i = 0; i < arrArray.length(); i++) {
						JSONObject item = arrArray.getJSONObject(i);
						AudioModel entity = new AudioModel();
						entity.setId(item.getString("VoiceId"));
						if (mDataArrays.size()==0) {
							lastVoiceId = Integer.parseInt(entity.getId());
						}
						entity.setPath(item.getString("Path"));
						entity.setDate(item.getString("CreateTime"));
						if(item.has("Address"))
							entity.setAddress(item.getString("Address"));
						entity.setTime(item.getString("Length"));
						// Source "1" sets fromMe to false; any other value counts as the user's
						// own message.
						if (item.getString("Source").equals("1")) {
							entity.setFromMe(false);
						} else {
							entity.setFromMe(true);
						}
						
						if (mDataArrays.size()==0) {
							lastVoiceId = Integer.parseInt(entity.getId());
						}
						mDataArrays.add(0, entity);
					}
					mAdapter.notifyDataSetChanged();
					// A pull-down load keeps the scroll position and ends the refresh; any other
					// load scrolls to the newest row at the bottom.
					if (downRefresh) {
						mListView.onRefreshFinished();
						downRefresh = false;
					} else {
						mListView.setSelection(mListView.getCount() - 1);
					}
				} else if (state == 2002) { // no result
					Toast.makeText(this,R.string.no_result,3000).show();

					if (downRefresh) {
						mListView.onRefreshFinished();
						downRefresh = false;
					}
					// An empty history sets the anchor to 0, so GetVoiceNew starts polling with
					// VoiceId 0.
					if (lastVoiceId == -1) {
						lastVoiceId = 0;
					}
				}
			} else if (serviceType == 2) { // GetVoiceNew
				JSONObject object = new JSONObject(Result);
				int state = object.getInt("state");
				if (state==0) {
					JSONArray arrArray = object.getJSONArray("arr");
					for (int i = 0; i < arrArray.length(); i++) {
						JSONObject item = arrArray.getJSONObject(i);
						AudioModel entity = new AudioModel();
						entity.setId(item.getString("VoiceId"));
						entity.setPath(item.getString("Path"));
						entity.setDate(item.getString("CreateTime"));
						if(item.has("Address"))
							entity.setAddress(item.getString("Address"));
						if (item.getString("Source").equals("1")) {
							entity.setFromMe(false);
						} else {
							entity.setFromMe(true);
						}
						entity.setTime(item.getString("Length"));
						// Items are appended in the order received and each one moves the anchor,
						// so the last item of the reply becomes lastVoiceId for the next poll.
						lastVoiceId = Integer.parseInt(entity.getId());
						mDataArrays.add(entity);
					}
					mAdapter.notifyDataSetChanged();
					mListView.setSelection(mListView.getCount() - 1);
				}
			} else if(serviceType==5){ // SendCommandByAPP
				// Results -1 to -5 are error codes, each mapped to its own message; any other
				// result is taken as the command id and starts the wait for a reply.
				if(Result.equals("-1")){
					Toast.makeText(this, R.string.device_notexist,3000).show();
				}else if(Result.equals("-2")){
					Toast.makeText(this, R.string.device_offline,3000).show();
				}else if(Result.equals("-3")){
					Toast.makeText(this, R.string.command_send_failed,3000).show();
				}else if(Result.equals("-4")){
					Toast.makeText(this, R.string.command_invalid,3000).show();
				}else if(Result.equals("-5")){
					Toast.makeText(this, R.string.commandsave,3000).show();
				}else{
					// Any previous timeout is cancelled before a fresh one is scheduled, so only
					// the newest command can time out.
					loadingDialogHandler.sendEmptyMessage(0);
					if(timer!=null){
						timer.cancel();
						timer.purge();
					}
					timer = new Timer(); 
					// A 50-second safety timeout runs on a timer thread, which hands it to the UI
					// thread for the Toast and the dialog.
					timer.schedule(new TimerTask(){ 
						public void run() {
							runOnUiThread(new Runnable() {
								public void run() {
									if(loadingProgressDialog!=null){
										Toast.makeText(Audio.this, R.string.commandsendtimeout,3000).show();
										loadingDialogDismissHandler.sendEmptyMessage(0);
									}
									timer.cancel();
									timer.purge();
									timer = null;
								}
							});
						} 
					}, 5000*10); 
					// Resets the retry count and starts the first GetResponse poll for this
					// command id.
					getResponseTimes = 0;
					commandId = Integer.parseInt(Result);
					getResponseHandler.sendEmptyMessage(0);
				}
			}else if(serviceType == 4){ // GetResponse
				JSONObject object = new JSONObject(Result);
				int state = object.getInt("state");
				if (state==0) {
					int isResponse = object.getInt("isResponse");
					// isResponse 0 means the device has not answered yet. Up to three more polls
					// are made five seconds apart, so four polls are sent in all before giving up.
					if(isResponse==0){
						if(getResponseTimes<3){
							getResponseTimes++;
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							getResponseHandler.sendEmptyMessage(0);
						}else{
							Toast.makeText(this, R.string.commandsendtimeout,3000).show();
							// Every way the wait ends cancels the timer and dismisses the dialog,
							// so the timer cannot show a second timeout message later.
							if(timer!=null){
								timer.cancel();
								timer.purge();
							}
							loadingDialogDismissHandler.sendEmptyMessage(0);
						}
					}else{
						Toast.makeText(this, R.string.commandsendsuccess,3000).show();
						if(timer!=null){
							timer.cancel();
							timer.purge();
						}
						loadingDialogDismissHandler.sendEmptyMessage(0);
					} 
				}else if(state == 2002){ // no result
					if(timer!=null){
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.no_result,3000).show();
				}else {
					if(timer!=null){
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.getdataerror,3000).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives the five-second ticks from the polling thread on the main thread and fetches new
	 * messages there.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				GetVoiceNew();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Each resume starts a fresh polling thread that loops until interrupted. onPause interrupts
	 * it, and an interrupt at any point ends the loop at the next sleep.
	 */
	protected void onResume() {
		getThread = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						mhandler.sendEmptyMessage(0);
						Thread.sleep(5000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		getThread.start();
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (getThread != null)
			getThread.interrupt();
		// Stops any voice clip the adapter is playing when the screen leaves the foreground.
		mAdapter.stopPlay();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Leaving while a command waits for its reply: its timeout and a queued poll are dropped.
		if(timer!=null)
			timer.cancel();
		getResponseHandler.removeMessages(0);
		super.onDestroy();
	}
	
	/**
	 * Shows the non-cancelable waiting dialog and keeps it in loadingProgressDialog; the timeout
	 * checks for a non-null value to tell that the wait is still open.
	 */
	private Handler loadingDialogHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				loadingProgressDialog = new ProgressDialog(Audio.this);
				loadingProgressDialog.setMessage(mContext.getResources().getString(R.string.commandsendwaitresponse));
				loadingProgressDialog.setCancelable(false);
				loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Dismisses and clears the dialog; when the dialog is already null, a repeated dismiss message
	 * does nothing.
	 */
	private Handler loadingDialogDismissHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				if(loadingProgressDialog!=null){
					loadingProgressDialog.dismiss();
					loadingProgressDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Each message sends one GetResponse poll (type 4) for the current commandId together with the
	 * user's time zone; the reply comes back to onWebServiceReceive.
	 */
	private Handler getResponseHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				WebService ws = new WebService(Audio.this, 4, false,"GetResponse");
				HashMap<String, Object> properties = new HashMap<String, Object>();
				properties.put("CommandID", commandId);
				properties.put("TimeZones", AppData.GetInstance(Audio.this).getTimeZone());
				ws.addWebServiceListener(Audio.this);
				ws.SyncGetReturnByThread(properties);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
