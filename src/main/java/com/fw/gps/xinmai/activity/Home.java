/*
 * Shows the home screen for the selected tracked device and polls that device's status every ten
 * seconds. onResume rebuilds a paged grid of feature buttons from the device's model and voice
 * flags and AppData settings, then starts a background thread. That thread posts to gethandler,
 * which sends a GetDeviceStatus request tagged with id 0. Replies come back through
 * onWebServiceReceive, which updates the title and the alarm banner, and onPause interrupts the
 * thread. Horizontal flings move between the two grid pages, and the Alert service started in
 * onCreate is stopped on logout or exit.
 */
package com.fw.gps.xinmai.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.HomeItem;
import com.fw.gps.util.WebService;
import com.fw.gps.xinmai.R;
import com.fw.gps.xinmai.service.Alert;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.O)
public class Home extends Activity implements WebService.WebServiceListener, OnGestureListener{

	/**
	 * Grid items in display order, rebuilt by initView on each resume and padded with blank items
	 * to a multiple of three.
	 */
	private List<HomeItem> listHome;
	/**
	 * Holds the left page and, only when more than nine items exist, the right page as a second
	 * child.
	 */
	private ViewFlipper flipper;
	LinearLayout left;
	LinearLayout right;
	TextView textView_Title;
	LinearLayout linearlayout_alarm;
	TextView textView_alarm;
	private Button button_onoroffline;
	private TextView button_onoroffline_text;
	private Button btn_lock;
	private TextView tv_lock;
	/**
	 * Set from the "yinshen" field of a status reply and flipped when a reply tagged with id 2
	 * returns "1".
	 */
	private boolean isHidden;
	
	private Thread getThread = null;
	/**
	 * Created with the no-argument constructor while the activity is constructed, so it runs on
	 * the main thread and the poll thread never touches the UI itself. Each message builds one
	 * GetDeviceStatus call with id 0, so replies are routed to the status branch of
	 * onWebServiceReceive. Any exception is printed and dropped, so a failed poll does not stop
	 * later polls.
	 */
	private Handler gethandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg){
	        try {
	            super.handleMessage( msg );
	            WebService _webservice = new WebService(Home.this, 0, null, "GetDeviceStatus");
				Map<String,Object> property=new HashMap<String,Object>();
				property.put("DeviceID", AppData.GetInstance(Home.this).getSelectedDevice());
				property.put("TimeZones", AppData.GetInstance(Home.this).getTimeZone());
				property.put("FilterWarn", AppData.GetInstance(Home.this).getAlarmSet());
				property.put("Language", getResources().getConfiguration().locale.getLanguage());
				_webservice.addWebServiceListener(Home.this);
				_webservice.SyncGet(property);
	        }
	        catch( Exception e ){
	            e.printStackTrace();
	        }
	    }
	};
	
	/**
	 * Fed by onTouchEvent, and reports flings back to this activity through onFling.
	 */
	private GestureDetector detector;  
    /**
     * Pixels of horizontal travel a fling needs to change page, e.g. a swipe from x=400 to x=250
     * covers 150, which is more than 100, so the next page is shown.
     */
    private static final int FLING_MIN_DISTANCE = 100;  

    /**
     * Request code passed with the permission request.
     */
    private int REQUEST_PERMISSION = 1;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);
	       
        detector = new GestureDetector(this);  
        
		flipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		// Inflated without a parent; initView attaches these pages to the flipper on every
		// rebuild.
		left = (LinearLayout) this.getLayoutInflater().inflate(
				R.layout.home_left, null);
		right = (LinearLayout) this.getLayoutInflater().inflate(
				R.layout.home_right, null);
		listHome = new LinkedList<HomeItem>();
		textView_Title = (TextView) findViewById(R.id.textView_Title);
		linearlayout_alarm = (LinearLayout) findViewById(R.id.linearlayout_alarm);
		// Kept hidden until a status reply carries a non-empty warning text.
		linearlayout_alarm.setVisibility(View.GONE);
		textView_alarm = (TextView) findViewById(R.id.textView_alarm);
		
        Intent sIntent=new Intent();
        sIntent.setClass(this, Alert.class);
        // From Android O on, background service starts are restricted, so the service is started
        // as a foreground service there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            startForegroundService(sIntent);
        }else{
            startService(sIntent);
        }
        mayRequestPermissions();
	}
	
    /**
     * On Android M and later, if any one of the six permissions is missing, all six are requested
     * in a single dialog; earlier versions grant them at install time, so nothing is done.
     */
    private void mayRequestPermissions() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
    				|| checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
    				|| checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED 
    				|| checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED 
    				|| checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
    				|| checkSelfPermission(Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED) {
    			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,Manifest.permission.CALL_PHONE,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.VIBRATE },REQUEST_PERMISSION);
    			return;
    		}
    	}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    	}
    }
	
	/**
	 * Converts density-independent pixels to pixels, rounding to the nearest value by adding 0.5
	 * before truncating. For example, 60 at density 2.0 gives 120.5, which becomes 120, and 70 at
	 * density 1.5 gives 105.5, which becomes 105.
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Appends to listHome, so the order of calls here is the order of cells in the grid.
	 */
	private void AddList(int icon, int title, OnClickListener listener) {
		HomeItem item = new HomeItem();
		item.icon = icon;
		item.title = title;
		item.listener = listener;
		this.listHome.add(item);
	}
	
	/**
	 * Fields rather than locals, so if no entry in the device list matches the selected id, the
	 * values from the previous build (initially 0) stay in effect.
	 */
	private int model,voice;
	/**
	 * Finds the selected device's model and voice flag, either by matching ids in the shared
	 * device list (login type 0) or from AppData, and then adds the fixed items and the
	 * conditional ones. Model 110 adds the lock item, voice 1 adds audio, and model 93 adds OBD.
	 * Risk management, user info, navigation and offline map depend on AppData. Finally the grid
	 * is laid out onto the flipper pages.
	 */
	private void initView() {
		this.listHome.clear();
		if(AppData.GetInstance(this).getLoginType() == 0){
			for(int i=0; i<Application.GetDeviceListArray().length(); i++){
				try {
					JSONObject object=Application.GetDeviceListArray().getJSONObject(i);
					// The loop stops at the first device whose id matches; a malformed entry only
					// skips that entry.
					if(AppData.GetInstance(this).getSelectedDevice() == object.getInt("id")){
						model = object.getInt("model");
						voice = object.getInt("voice");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else{
			model = AppData.GetInstance(this).getSelectedDeviceModel();
			voice = AppData.GetInstance(this).getSelectedDeviceVoice();
		}
		
		this.AddList(R.drawable.btn_track,
				R.string.Tracking, new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent _intent = new Intent();
						// Map type 1 selects the DeviceTrackingG screen and also hides the
						// navigation and offline-map items below.
						if(AppData.GetInstance(Home.this).getMapType()==1 ){
							_intent.setClass(Home.this, DeviceTrackingG.class);
						}else{
							_intent.setClass(Home.this, DeviceTracking.class);
						}
						Home.this.startActivity(_intent);
					}
				});
		this.AddList(R.drawable.btn_history,
				R.string.History, new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent _intent = new Intent();
						_intent.setClass(Home.this, DeviceHistory.class);
						Home.this.startActivity(_intent);
					}
				});
		this.AddList(R.drawable.ic_fence,
				R.string.Electronic, new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent _intent = new Intent();
						_intent.setClass(Home.this, DeviceZone.class);
						Home.this.startActivity(_intent);
					}
				});
		this.AddList(R.drawable.ic_command,
				R.string.Command, new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent _intent = new Intent();
						_intent.setClass(Home.this, Setting.class);
						Home.this.startActivity(_intent);
					}
				});
		this.AddList(R.drawable.ic_docked,
				R.string.parking, new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent _intent = new Intent();
						_intent.setClass(Home.this, Parking.class);
						Home.this.startActivity(_intent);
					}
				});
		this.AddList(R.drawable.ic_mileage,
				R.string.mileage_count, new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent _intent = new Intent();
						_intent.setClass(Home.this, MileageCount.class);
						Home.this.startActivity(_intent);
					}
				});
		if(model == 110){
		this.AddList(R.drawable.ic_lock,
				R.string.wllock, new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(Home.this, WLLock.class);
						startActivity(intent);
					}
				});
		}
		if(voice == 1){
			this.AddList(R.drawable.btn_recording,
					R.string.long_audio, new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(Home.this, Audio.class);
							startActivity(intent);
						}
					});
		}
		this.AddList(R.drawable.ic_deviceinformation,
				R.string.DeviceInfo, new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent _intent = new Intent();
						_intent.setClass(Home.this, DeviceInfo.class);
						Home.this.startActivity(_intent);
					}
				});
		this.AddList(R.drawable.ic_news,
				R.string.DeviceMessage, new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent _intent = new Intent();
						_intent.setClass(Home.this, DeviceMessage.class);
						Home.this.startActivity(_intent);
					}
				});
		if(model == 93){
		this.AddList(R.drawable.btn_obd,
				R.string.obd_detection, new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent _intent = new Intent();
						_intent.setClass(Home.this, InstrumentDisplay.class);
						Home.this.startActivity(_intent);
					}
				});
		}
		if(AppData.GetInstance(this).HasRisk()){
			this.AddList(R.drawable.btn_risk, R.string.risk_management,
					new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Nothing opens while the stored risk URL is empty.
							if(!TextUtils.isEmpty(AppData.GetInstance(Home.this).getRiskUrl())){
							Intent _intent = new Intent();
							_intent.setClass(Home.this, Web.class);
							_intent.putExtra("url",AppData.GetInstance(Home.this).getRiskUrl());
							_intent.putExtra("title", getResources().getString(R.string.risk_management));
							Home.this.startActivity(_intent);
							}
						}
					});
		}
		if(AppData.GetInstance(this).getUserId() != 0){
			this.AddList(R.drawable.ic_user,
					R.string.UserInfo, new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent _intent = new Intent();
							_intent.setClass(Home.this, UserInfo.class);
							Home.this.startActivity(_intent);
						}
					});
		}
		if(AppData.GetInstance(this).getMapType()!=1){
			this.AddList(R.drawable.ic_periphery,
					R.string.Navigation, new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent _intent = new Intent();
							_intent.setClass(Home.this, Navigation.class);
							Home.this.startActivity(_intent);
						}
					});
		}
		
		this.AddList(R.drawable.ic_alarm,
				R.string.AlarmSetting, new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent _intent = new Intent();
						_intent.setClass(Home.this, AlarmSet.class);
						Home.this.startActivity(_intent);
					}
				});

		if(AppData.GetInstance(this).getMapType()!=1){
			this.AddList(R.drawable.ic_offlinemap,
					R.string.offlinemap, new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent _intent = new Intent();
							_intent.setClass(Home.this, OfflineMap.class);
							Home.this.startActivity(_intent);
						}
					});
		}
		
		this.AddList(R.drawable.ic_out,
				R.string.logout, new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Asks for confirmation before logout() stops the alert service and
						// returns to Login.
						Builder builder = new Builder(Home.this);
						builder.setMessage(R.string.sure_to_logout);
						builder.setTitle(R.string.notice);
						builder.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,int which) {
														logout();
													}
												});
						builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,int which) {
														dialog.dismiss();
													}
												});
						builder.create().show();
					}
				});
		
		// pad with empty cells so every row holds three items
		while(listHome.size() % 3 != 0)
			listHome.add(new HomeItem());

		// Both tables and the flipper are cleared first so that repeated resumes do not stack
		// duplicate rows or pages.
		TableRow tableRow_left = null;
		TableLayout table = (TableLayout) left.findViewById(R.id.home_tableLayout_left);
		table.removeAllViews();
		flipper.removeAllViews();
		flipper.addView(left);
		for (int i = 0; i < listHome.size(); i++) {
			// the first nine items go on the left page, the rest on the right page
			if (i == 9){
				table = (TableLayout) right.findViewById(R.id.home_tableLayout_right);
				table.removeAllViews();
			}
			// A new row starts every third item. Rows after the first on each page get a 10dp top
			// margin, which is why the check excludes i == 9, the first row of the right page.
			// With 14 items padded to 15, items 0 to 8 form three rows on the left page and items
			// 9 to 14 form two rows on the right page.
			if (i % 3 == 0) {			
				tableRow_left = new TableRow(Home.this);

				TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(
						TableLayout.LayoutParams.FILL_PARENT,
						TableLayout.LayoutParams.WRAP_CONTENT);				
				tableRowParams.weight = 1;
				if(i / 3 > 0 && i != 9) tableRowParams.setMargins(0, dip2px(this, 10), 0, 0);
				tableRow_left.setLayoutParams(tableRowParams);
				table.addView(tableRow_left);
			}

			LinearLayout linearLayout = new LinearLayout(Home.this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			layoutParams.weight = 1;
			linearLayout.setLayoutParams(layoutParams);
			

			// Padding items have a title of 0 and get only an empty, same-sized label, which keeps
			// the three columns evenly weighted.
			if (listHome.get(i).title != 0) {
				Button icon = new Button(Home.this);

				LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(dip2px(Home.this, 60), dip2px(Home.this, 60));
				layoutParams1.gravity=Gravity.CENTER_HORIZONTAL;
				icon.setLayoutParams(layoutParams1);
				icon.setBackgroundResource(listHome.get(i).icon);
				
				// Both the icon and its label carry the item's listener, so tapping either one
				// opens the screen.
				icon.setOnClickListener(listHome.get(i).listener);

				linearLayout.addView(icon);

				TextView textView = new TextView(Home.this);

				LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(dip2px(Home.this, 70), dip2px(Home.this, 20));
				layout.gravity=Gravity.CENTER_HORIZONTAL;
				layout.setMargins(0, dip2px(Home.this, 5), 0, 0);
				textView.setLayoutParams(layout);
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
				textView.setTextColor(Color.GRAY);
				textView.setText(listHome.get(i).title);
				
				textView.setOnClickListener(listHome.get(i).listener);
				
				// Keeps references to these cells so that later replies can change their icon and
				// text.
				if(listHome.get(i).title == R.string.online){
					button_onoroffline = icon;
					button_onoroffline_text = textView;
				}else if(listHome.get(i).title == R.string.lock){
					btn_lock = icon;
					tv_lock = textView;
				}
				
				linearLayout.addView(textView);
			} else {
				TextView textView = new TextView(Home.this);

				LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(dip2px(Home.this, 70), dip2px(Home.this, 20));
				layout.gravity=Gravity.CENTER_HORIZONTAL;
				layout.setMargins(0, dip2px(Home.this, 5), 0, 0);
				textView.setLayoutParams(layout);
				textView.setGravity(Gravity.CENTER_HORIZONTAL);

				linearLayout.addView(textView);
			}

			tableRow_left.addView(linearLayout);
		}
		// With nine items or fewer there is one page, and a fling has no second page to show.
		if (listHome.size() > 9)
			flipper.addView(right);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The grid is rebuilt on each resume so that changes made on other screens, such as a new
		// selected device or map type, appear here.
		initView();
		textView_Title.setText(AppData.GetInstance(this).getSelectedDeviceName());
		
		// A new thread is created on each resume; the first request goes out at once and then one
		// every 10 seconds, but only while a device is selected (id above 0). An interrupt from
		// onPause, during or before the sleep, throws InterruptedException and ends the loop.
		getThread=new Thread(new Runnable() {
			public void run() {
				
	            try{
	            /* Begin Loop... */
	                while (true)
                    {

	                	if(AppData.GetInstance(Home.this).getSelectedDevice() > 0){
                       // Send Message
                        gethandler.sendEmptyMessage(0);
	                	}

                        // Sleep
                        Thread.sleep(10000);
                    }
                    /* ...End Loop. */
                } catch(InterruptedException e){
                    e.printStackTrace();
                }
            }
        });
		
        getThread.start();
	}
	
	@Override
	protected void onPause() {	
		super.onPause();
		// Null only before the first resume.
		if(getThread != null)
        getThread.interrupt();
	}
	
	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			if (id == 0) {
				JSONObject jsonObject=new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					int intStatus;
					String strStatus;
					
					// The status may carry extra text after a dash. With a limit of 2, "2-abc"
					// gives a code of 2 and the text "abc", and any further dashes stay in the
					// text. A plain number has no extra text.
					if(jsonObject.getString("status").indexOf("-")>=0){
						String[] sl = jsonObject.getString("status").split("-", 2);
						intStatus = Integer.parseInt(sl[0]);
						if(sl.length > 1) 
							strStatus = sl[1];
						else
							strStatus = "";
					}else{
						intStatus = jsonObject.getInt("status");
						strStatus = "";
					}
					
					
					String status = "";
					// Codes outside 0 to 4 leave the status empty, so the title shows just the
					// device name and a space.
					switch(intStatus){
					case 0:
						status = getResources().getString(R.string.notenabled) + " " + strStatus;
						break;
					case 1:
						status = getResources().getString(R.string.movement) + " " + strStatus;
						break;
					case 2:
						status = getResources().getString(R.string.stationary) + " " + strStatus;
						break;
					case 3:
						status = getResources().getString(R.string.offline) + " " + strStatus;
						break;
					case 4:
						status = getResources().getString(R.string.arrears) + " " +strStatus;
						break;
					}
					
					if (jsonObject.has("yinshen")) {
						// Any value other than "0" marks the device hidden.
						isHidden = !jsonObject.getString("yinshen").equals("0");
					}
					
					textView_Title.setText(AppData.GetInstance(this).getSelectedDeviceName() + " " + status);
					
					// A non-empty warning shows the banner with its time prefixed; an empty one
					// hides the banner again.
					if(jsonObject.getString("warnTxt") != null && jsonObject.getString("warnTxt").length() > 0){
						linearlayout_alarm.setVisibility(View.VISIBLE);
						textView_alarm.setText(jsonObject.getString("warnTime") + " " + jsonObject.getString("warnTxt"));
					}else{
						linearlayout_alarm.setVisibility(View.GONE);
					}
				
				} else if (state == 3001) {
					logout();
				}
			}else if (id == 2) {				
				if (result.equals("1")) {
					isHidden = !isHidden;
				}
			}else if (id == 1) {
				// Codes -1 to -5 each map to a toast. Any other result counts as success and swaps
				// the lock cell between its lock and unlock icon and label.
				if (result.equals("-1")) {
					Toast.makeText(this, R.string.device_notexist, 3000).show();
				} else if (result.equals("-2")) {
					Toast.makeText(this, R.string.device_offline, 3000).show();
				} else if (result.equals("-3")) {
					Toast.makeText(this, R.string.command_send_failed, 3000).show();
				} else if (result.equals("-4")) {
					Toast.makeText(this, R.string.command_invalid, 3000).show();
				} else if (result.equals("-5")) {
					Toast.makeText(this, R.string.commandsave, 3000).show();
				} else {
					if(btn_lock.getText().toString().equals(getString(R.string.lock))){
						btn_lock.setBackgroundResource(R.drawable.ic_unlock);
						tv_lock.setText(R.string.unlock);
					}else{
						btn_lock.setBackgroundResource(R.drawable.ic_lock);
						tv_lock.setText(R.string.lock);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Only the first Back event opens the exit dialog, so holding the key does not stack
        // dialogs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {  
            dialog();  
        }  
        // Returns true for every Back press, including repeats, so the default handling never
        // finishes the activity; other keys go to the superclass.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);  
    }
    
	
	/**
	 * On confirm, stops the alert service and then kills the whole process. The service is stopped
	 * first because killing the process would otherwise leave it to be restarted on its own.
	 */
	protected void dialog() {  
        Builder builder = new AlertDialog.Builder(this);  
        builder.setMessage(R.string.sure_to_exit);  
        builder.setTitle(R.string.notice);  
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {  
            @Override  
            public void onClick(DialogInterface dialog, int which) {  
                dialog.dismiss();  

		        Intent sIntent=new Intent(Home.this,Alert.class);
		        sIntent.setPackage(getPackageName());
		        stopService(sIntent);
		        android.os.Process.killProcess(android.os.Process.myPid());
		        System.exit(0);
            }  
        });  
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {  
  
            @Override  
            public void onClick(DialogInterface dialog, int which) {  
                dialog.dismiss();  
            }  
        });  
        builder.create().show();  
    }
	
	/**
	 * Stops the alert service before opening Login, and finishes this activity so Back from Login
	 * does not return here.
	 */
	private void logout(){
		Intent  sIntent=new Intent(this,Alert.class);
		sIntent.setPackage(getPackageName());
		stopService(sIntent);
		
		Intent _intent = new Intent();
		_intent.setClass(this, Login.class);
		startActivity(_intent);
		finish();
	}
	
	@Override  
    public boolean onTouchEvent(MotionEvent event) {  
        // All touches on the activity go through the gesture detector, so only flings have an
        // effect here.
        return detector.onTouchEvent(event);  
    }  
 
    @Override  
    public boolean onDown(MotionEvent e) {  
        // Returning true on the down event keeps the detector tracking the gesture; without it,
        // onFling would never be reached.
        return true;  
    }  
  
    @Override  
    public void onShowPress(MotionEvent e) {  
  
    }  
  
    @Override  
    public boolean onSingleTapUp(MotionEvent e) {  
        return false;  
    }  
  
    @Override  
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,  
            float distanceY) {  
        return false;  
    }  
  
    @Override  
    public void onLongPress(MotionEvent e) {  
  
    }
    
	/**
	 * Compares the start x of the gesture with its end x. A drag of more than 100 pixels to the
	 * left shows the next page with the left-push animations, and one of more than 100 to the
	 * right shows the previous page. Smaller or vertical moves return false and are not consumed.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		//超过了最小距离后，向右滑，显示左边第二页，向左滑，显示右边第一页  
        if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE) {  
             flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));  
             flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));  
             flipper.showNext();  
             return true;  
        }  
        else if (e1.getX() - e2.getX() < -FLING_MIN_DISTANCE) {  
             flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));  
             flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));  
             flipper.showPrevious();  
             return true;  
        }  
        return false;
	}

}
