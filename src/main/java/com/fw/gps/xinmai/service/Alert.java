/*
 * A foreground service that polls a web service for new device warnings and shows each one as a
 * notification. A repeating 20-second alarm broadcast, hooked up in onCreate, restarts a worker
 * thread. That thread posts to mhandler every 8 seconds, and the handler sends GetNewWarn with the
 * last seen warning id when alarm alerts are enabled. onWebServiceReceive tells the replies apart
 * by request code. State 0 advances alarmId and posts a notification, state 3001 may trigger
 * relogin, and the Login reply either stores a new key2018 or ends the process.
 */
package com.fw.gps.xinmai.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.Noti;
import com.fw.gps.util.WebService;
import com.fw.gps.xinmai.R;
import com.fw.gps.xinmai.activity.DeviceMessage;
import com.fw.gps.xinmai.activity.Main;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Alert extends Service implements WebService.WebServiceListener {

	private Thread getThread = null;
	/**
	 * Id of the latest warning received, sent as LastID on every poll; it starts at 0 and is
	 * updated only from server replies.
	 */
	private int alarmId;
	/**
	 * Request codes handed to WebService and echoed back as the what argument of
	 * onWebServiceReceive, which branches on them.
	 */
	private static int _GetNewWarn = 0;
	private static int _Login = 100;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		String action = getPackageName() + ".MService";

		Intent intent = new Intent();
		intent.setAction(action);
		// The broadcast uses the same action as the filter registered below, so each alarm firing
		// reaches serverBroadcastReceive; pi must exist before onStart or onStartCommand schedule
		// the alarm.
		pi = PendingIntent.getBroadcast(this, 0, intent, 0);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(action);
		registerReceiver(serverBroadcastReceive, intentFilter);
	}

	private BroadcastReceiver serverBroadcastReceive = new BroadcastReceiver() {
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			// Interrupting the old thread first leaves one polling loop: the interrupt breaks its
			// sleep with InterruptedException, which ends its run method.
			if (getThread != null)
				getThread.interrupt();
			initThread();
		}
	};

	private void initThread() {
		getThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The loop stops only by interruption; posting to mhandler moves each request
					// onto the handler's looper instead of this worker thread.
					while (true) {
						mhandler.sendEmptyMessage(0);
						Thread.sleep(8000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		getThread.start();
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (getThread != null)
			getThread.interrupt();
		initThread();
		// Re-scheduling with the same pi replaces any earlier repeating alarm rather than adding a
		// second one.
		if (alarm != null) {
			alarm.setRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis(), 20000, pi);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		PendingIntent pendingIntent = null;
		Intent notificationIntent = new Intent(this, Main.class);
		pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
				0);
		Notification notification = null;

		// From Android O a notification needs a channel; here the app name is both channel id and
		// name, and lights, badge, vibration and sound are turned off on the channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// 创建通知消息
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			NotificationChannel mChannel = new NotificationChannel(
					getString(R.string.app_name),
					getString(R.string.app_name),
					NotificationManager.IMPORTANCE_MAX);
			mChannel.enableLights(false);
			mChannel.setShowBadge(false);
			mChannel.enableVibration(false);
			mChannel.setSound(null, null);
			notificationManager.createNotificationChannel(mChannel);
			android.app.Notification.Builder builder = new Notification.Builder(
					this).setChannelId(getString(R.string.app_name))
					.setAutoCancel(true).setContentIntent(pendingIntent)
					.setWhen(System.currentTimeMillis());
			notification = builder.build();

		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					this)
					.setAutoCancel(true)
					.setContentIntent(pendingIntent)
					.setWhen(System.currentTimeMillis());
			notification = builder.getNotification();
		}
		// Set after building on both branches, so the vibrate default applies whichever builder
		// produced the notification.
		notification.defaults = Notification.DEFAULT_VIBRATE;

		// Id 1 is kept apart from warning notifications, which use alarmId + 100000.
		startForeground(1, notification);

		if (alarm != null) {
			// RTC_WAKEUP wakes the device, first now and then every 20000 ms.
			alarm.setRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis(), 20000, pi);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		unregisterReceiver(serverBroadcastReceive);
		// The poll thread and the repeating alarm end with the service.
		if (getThread != null)
			getThread.interrupt();
		if (alarm != null)
			alarm.cancel(pi);
		super.onDestroy();
	}

	AlarmManager alarm;
	PendingIntent pi;

	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (AppData.GetInstance(Alert.this).getAlarmAlert()) {
					WebService ws = new WebService(Alert.this, _GetNewWarn,
							false, "GetNewWarn");
					HashMap<String, Object> p = new HashMap<String, Object>();
					// Login type 0 polls by user id; any other type polls by the selected device
					// id.
					if (AppData.GetInstance(Alert.this).getLoginType() == 0) {
						p.put("ID", AppData.GetInstance(Alert.this).getUserId());
					} else {
						p.put("ID", AppData.GetInstance(Alert.this)
								.getSelectedDevice());
					}
					p.put("TypeID", AppData.GetInstance(Alert.this)
							.getLoginType());
					p.put("LastID", alarmId);
					p.put("TimeZones", AppData.GetInstance(Alert.this)
							.getTimeZone());
					p.put("Language", Alert.this.getResources()
							.getConfiguration().locale.getLanguage());
					ws.addWebServiceListener(Alert.this);
					ws.SyncGet(p);
				}
 			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	@Override
	public void onWebServiceReceive(String method, int what, String result) {
		JSONObject jo = null;
		try {
			jo = new JSONObject(result);
			if (what == _GetNewWarn) {
				int state = jo.getInt("state");
				// On state 0 the notification id is alarmId + 100000, so warning 42 gets id 100042
				// and each warning shows separately.
				if (state == 0) {
					alarmId = jo.getInt("id");
					Intent _intent = new Intent();
					String deviceName = "";
					String deviceId = "";
					Application a = (Application)this.getApplication();
					
					if (AppData.GetInstance(Alert.this).getLoginType() == 0) {
						_intent.setClass(this, Main.class);
						_intent.putExtra("deviceId", jo.getInt("deviceID"));
						// Linear search of the cached device list for the warning's deviceID; if
						// nothing matches, name and sn stay empty and the title is just " ID:".
						for (int i = 0; i < a.GetDeviceListArray().length(); i++) {
							try {
								JSONObject item = a.GetDeviceListArray()
										.getJSONObject(i);
								if (jo.getInt("deviceID") == item.getInt("id")) {
									deviceName = item.getString("name");
									deviceId = item.getString("sn");
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} else {
						// For device logins the name comes from the stored selection and deviceId
						// stays empty.
						_intent.setClass(this, DeviceMessage.class);
						deviceName = AppData.GetInstance(Alert.this)
								.getSelectedDeviceName();
					}
					_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					Noti.sendNoti(this, deviceName + " ID:" + deviceId,
							jo.getString("warnTxt") + " "
									+ jo.getString("warnTime"), _intent,
							alarmId + 100000);
				} 
				else if (state == 3001) {
					//3001 需要重新登录
					if(AppData.GetInstance(this).getkey2018() != null 
							&& AppData.GetInstance(this).getkey2018().length() > 0){
						// Relogin runs only when a non-empty key2018 is stored; otherwise polling
						// simply continues with the same request.
						relogin();
					}
					
				}
				else
				{
					try
					{
						// Other states still move alarmId forward when an id is present, so the
						// next LastID reflects it.
						if(jo.has("id"))
							alarmId = jo.getInt("id");
					}
					catch(JSONException e){}
				}
			}
			else if (what == _Login) {
				int state =jo.getInt("state");
				if(state == 0)
				{
					if (AppData.GetInstance(Alert.this).getLoginType() == 0) {
						try {
							// The key is read from userInfo or deviceInfo depending on login type;
							// a missing key is stored as empty, which keeps later 3001 replies
							// from triggering relogin.
							JSONObject j = new JSONObject(jo.getString("userInfo"));
							if(j.has("key2018")){
								AppData.GetInstance(Alert.this).setkey2018(j.getString("key2018"));
							}else
								AppData.GetInstance(Alert.this).setkey2018("");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						try {
							JSONObject j = new JSONObject(jo.getString("deviceInfo"));
							if(j.has("key2018")){
								AppData.GetInstance(Alert.this).setkey2018(j.getString("key2018"));
							}else
								AppData.GetInstance(Alert.this).setkey2018("");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}		
				else
				{
					// Any non-zero login state ends the whole process, not just this service.
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void relogin() {// 登录验证
		Calendar calendar = Calendar.getInstance();
		// ZONE_OFFSET plus DST_OFFSET gives the current offset from UTC in milliseconds; for
		// example, UTC+5:30 is 19800000 ms, so GMT is 330, gmt1 is 5 and gmt2 is 30, giving
		// "5:30".
		int zoneOffset = calendar.get(java.util.Calendar.ZONE_OFFSET);
		int dstOffset = calendar.get(java.util.Calendar.DST_OFFSET);
		int offset = zoneOffset + dstOffset; 
		int GMT = offset/60000;
		// Integer division truncates toward zero, so for UTC-3:30 GMT is -210, gmt1 is -3 and gmt2
		// is |-210 + 180| = 30, giving "-3:30".
		int gmt1 = GMT/60;
		int gmt2 = Math.abs(GMT - gmt1*60);

		WebService login = new WebService(Alert.this, _Login,  false,
				"Login");
		HashMap<String, Object> p = new HashMap<String, Object>();
		p.put("Name", AppData.GetInstance(Alert.this).getUserName());
		p.put("Pass", AppData.GetInstance(Alert.this).getUserPass());
		p.put("LoginType",
				AppData.GetInstance(Alert.this).getLoginType());
		p.put("GMT", gmt1 +":"+ String.format("%02d", gmt2));
		p.put("LoginAPP", AppData.LoginApp);
		login.addWebServiceListener(Alert.this);
		// The reply comes back through onWebServiceReceive with what equal to _Login.
		login.SyncGet(p);
	}
}
