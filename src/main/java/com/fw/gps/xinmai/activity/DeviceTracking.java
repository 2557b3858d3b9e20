/*
 * Shows one selected tracking device and the phone's own position on a Baidu map, and refreshes
 * the device position every 15 seconds. A ticker thread posts to mhandler once a second; mhandler
 * counts down and calls GetData, whose reply reaches onWebServiceReceive. That method parses the
 * reply into location and posts to refreshhandler, which redraws the marker, popup, connecting
 * line, distance and camera, and also asks for the street address. The Baidu LocationClient feeds
 * the phone position through MyLocationListenner. location_type, location_device and
 * location_person are shared by the listener, both handlers and the button and map callbacks;
 * onResume starts the ticker and location client, and onPause stops them.
 */
package com.fw.gps.xinmai.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;
import com.fw.gps.model.Location;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.fw.gps.xinmai.R;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class also acts as the WebService listener for both of its requests. The command code passed
 * to each WebService (0 for tracking, 1 for address) is the value onWebServiceReceive branches on.
 */
public class DeviceTracking extends Activity implements WebService.WebServiceListener {
	/**
	 * Read again in onResume, so a device selected elsewhere is picked up on return.
	 */
	private int deviceId = 0;
	private MapView mMapView = null;

	private BaiduMap mBaiduMap;
	
	LocationClient mLocClient;//定位
	/**
	 * Latest parsed tracking reply. It is replaced whole on each successful reply and read by
	 * refreshhandler and setDistance.
	 */
	private Location location;//设备工作状态
	
	private LatLng location_device;//设备位置 百度
	private LatLng location_person;//我的位置 百度

	/**
	 * cutdowntime is the number of ticker seconds between tracking requests. cutdown is the count
	 * left, and it is shown in textView_timeout.
	 */
	private int cutdowntime=15;
	private int cutdown=15;
	
	public MyLocationListenner myListener = new MyLocationListenner();

	boolean isRequest = false;// 是否手动触发请求定位
	/**
	 * Set true in onCreate and cleared after the first redraw, so in the show-all mode only the
	 * first device fix fits the camera to both points.
	 */
	boolean isFirstLoc = false;// 是否首次定位
	private TextView textview_address;//显示地址
	/**
	 * A new ticker thread is made on each onResume and is interrupted in onPause.
	 */
	private Thread getThread=null;//更新线程
	
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			// Moves the built-in my-location dot. location_person is kept separately for the line,
			// the distance and the follow logic.
			mBaiduMap.setMyLocationData(locData);
			
			location_person=new LatLng(location.getLatitude(), location.getLongitude());//我的位置
			// start is true only between onResume and onPause. A fix that arrives after pausing
			// stops the client instead of touching the map.
			if(start){//获取我的位置时通知正在运行中   避免程序已关闭时仍获取位置
				// In follow-me mode each phone fix re-centres the map. The map-status callback
				// also snaps any drag back to this point.
				if (location_type==1) {//当选择的是我时  地图跟随人走
					MapStatus.Builder builder = new MapStatus.Builder();
					builder.target(location_person);
					mBaiduMap.setMapStatus(MapStatusUpdateFactory
							.newMapStatus(builder.build()));
				}
				drawLine();
				setDistance();
			}else{
				if(mLocClient!=null){
					mLocClient.stop();
				}
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	Overlay polygonOverlay;
	private TextView textView_timeout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Application app = (Application) getApplication();
		// For login type 0 the model is found by matching the selected device id against the "id"
		// of each entry in the app's device list. A malformed entry is skipped. If nothing
		// matches, model stays 0.
		if (AppData.GetInstance(this).getLoginType() == 0) {
			for (int i = 0; i < app.GetDeviceListArray().length(); i++) {
				try {
					JSONObject obj = app.GetDeviceListArray().getJSONObject(i);
					if (AppData.GetInstance(this).getSelectedDevice() == obj
							.getInt("id")) {
						model = obj.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			model = AppData.GetInstance(this).getSelectedDeviceModel();
		}
		isFirstLoc = true;
		
		setContentView(R.layout.devicetracking);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//刷新
				firstLoad=true;
				// Setting cutdown to 1 makes the message below drop it to 0, so GetData runs at
				// once. The restored flags make the address text show "loading" again and pass
				// true as the WebService's third argument.
				getAddressFirstLoad=true;
				cutdown=1;
				mhandler.sendEmptyMessage(0);
			}
		});
		textview_address=(TextView)findViewById(R.id.textView_address);
		textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName()+":"+getResources().getString(R.string.loading));
		
		textView_timeout=(TextView)findViewById(R.id.textView_timeout);
		
		// 获取地图控件引用
		mMapView = (MapView) findViewById(R.id.bmapsView);
		
		mBaiduMap = mMapView.getMap();
		// 显示比例尺
		mMapView.showScaleControl(true);
		mMapView.showZoomControls(false);
		// 设置初始显示中心
		MapStatus.Builder builder = new MapStatus.Builder();
		builder.target(new LatLng(35.915, 112.4035)).zoom(5.0f);
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder
				.build()));

		deviceId = AppData.GetInstance(this).getSelectedDevice();

		mLocClient = new LocationClient(getApplicationContext());
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();

		option.setOpenGps(true);
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Requests a phone fix every 10000 ms. setMyLocationEnabled turns on the layer that
		// setMyLocationData draws into.
		option.setScanSpan(10000);
		mLocClient.setLocOption(option);
		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);

		((CheckBox) findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Reads the checkbox again rather than using isChecked: checked shows satellite
				// imagery, unchecked the normal map.
				if(((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked()){
					mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
				}else{
					mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
				}
			}
		});
		
		// Map type 1 hides the person-to-car navigation button.
		if(AppData.GetInstance(DeviceTracking.this).getMapType()==1){
			findViewById(R.id.button_carandperson).setVisibility(View.GONE);
		}
		//查看人车关系
		((Button)findViewById(R.id.button_carandperson)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					//人车关系
					if(location_person!=null&&location_device!=null){
						// The button acts only once both positions are known. It builds an intent
						// URI with scheme bdapp aimed at the com.baidu.BaiduMap package, asking
						// for driving directions from the phone to the device. Intent.getIntent
						// throws URISyntaxException if the string cannot be parsed.
						String urlIntent="intent://map/direction?origin=latlng:"+location_person.latitude+","+location_person.longitude+"|name:我的位置&destination=latlng:"+
					   location_device.latitude+","+location_device.longitude+"|name:"+AppData.GetInstance(DeviceTracking.this).getSelectedDeviceName()+"&mode=driving&src=Fw|GPS#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
						Intent intent;
						intent = Intent.getIntent(urlIntent);
						// If the package is not installed, a toast is shown and no activity is
						// started.
						if(isInstalled("com.baidu.BaiduMap")){
							startActivity(intent); //启动调用
						}else{
							Toast.makeText(DeviceTracking.this, "要实现人车导航，请先安装百度地图", Toast.LENGTH_LONG).show();
							Log.e("GasStation", "没有安装百度地图客户端");
						}
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		});
		
		mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			@Override
			public void onMapStatusChangeStart(MapStatus arg0) {
			}
			@Override
			public void onMapStatusChangeStart(MapStatus arg0, int arg1) {
			}
			@Override
			public void onMapStatusChange(MapStatus arg0) {
			}
			@Override
			public void onMapStatusChangeFinish(MapStatus arg0) {
				// The centre is the status target. When following a person or the device, any pan
				// that leaves the centre off that point is snapped back, so the user cannot drag
				// away while a follow mode is active.
				LatLng point=arg0.target;
				if(location_type==1){//选择了person
					if(location_person!=null&&(point.latitude!=location_person.latitude || point.longitude!=location_person.longitude)){
						//地图中心不等于person位置  将地图中心设置回来
						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(location_person);
						mBaiduMap.setMapStatus(MapStatusUpdateFactory
								.newMapStatus(builder.build()));	
					}
				}else if(location_type==2){//选择了car
					if(location_device!=null&&(point.latitude!=location_device.latitude || point.longitude!=location_device.longitude)){
						//地图中心不等于device位置  将地图中心设置回来
						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(location_device);
						mBaiduMap.setMapStatus(MapStatusUpdateFactory
								.newMapStatus(builder.build()));						
					}
				}
			}
		});
		findViewById(R.id.button_zoomin).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Each press changes zoom by one level. The button is disabled at the
						// map's maximum, and the opposite button is always re-enabled, so the two
						// stay consistent.
						mBaiduMap.setMapStatus(MapStatusUpdateFactory
								.zoomTo(mBaiduMap.getMapStatus().zoom + 1));
						if (mBaiduMap.getMapStatus().zoom >= mBaiduMap
								.getMaxZoomLevel()) {
							findViewById(R.id.button_zoomin).setEnabled(false);
						}
						findViewById(R.id.button_zoomout).setEnabled(true);
					}
				});
		findViewById(R.id.button_zoomout).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						mBaiduMap.setMapStatus(MapStatusUpdateFactory
								.zoomTo(mBaiduMap.getMapStatus().zoom - 1));
						if (mBaiduMap.getMapStatus().zoom <= mBaiduMap
								.getMinZoomLevel()) {
							findViewById(R.id.button_zoomout).setEnabled(false);
						}
						findViewById(R.id.button_zoomin).setEnabled(true);
					}
				});
		findViewById(R.id.btn_panoview).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// 打开街景功能
						startActivity(new Intent(DeviceTracking.this,PanoView.class));
					}
				});
		// Called before any position is known, so the distance row starts hidden.
		setDistance();
		button_location=((Button)findViewById(R.id.button_location));
		button_location.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press moves through a cycle of modes. From 0, it centres on the phone at
				// zoom 15 and enters follow-me (1). From 1, it centres on the device at zoom 15
				// and enters follow-device (2). From 2, it returns to 0 and fits both points. The
				// icon is changed to match each mode.
				if(location_type==0){//全部
					if(location_person!=null){
						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(location_person).zoom(15.0f);
						mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));		
					}
					location_type=1;
					button_location.setBackgroundResource(R.drawable.location_person);
				}else if(location_type==1){//我
					if(location_device!=null){
						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(location_device).zoom(15.0f);
						mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
					}
					location_type=2;
					button_location.setBackgroundResource(R.drawable.location_car);
				}else if(location_type==2){//设备
					location_type=0;
					button_location.setBackgroundResource(R.drawable.location_normal);
					showAllPoint();
				}
			}
		});
	}
	private boolean isInstalled(String packageName) {   
		  // Asks the package manager; the manifest's queries make the package visible to it.
		  try {
			  // getApplicationInfo throws NameNotFoundException for a package the package manager
			  // cannot find, which is turned into false.
			  getPackageManager().getApplicationInfo(packageName, 0);
			  return true;
		  } catch (PackageManager.NameNotFoundException e) {
			  return false;
		  }
	} 
	/**
	 * Device model from onCreate. drawLine skips the connecting line when it is 106.
	 */
	int model;
	private void setDistance(){
		// The row is hidden until both points exist, and also while either phone coordinate is 0
		// or -1.
		if(location_device==null||location_person==null||location_person.latitude==0||location_person.longitude==0||location_person.latitude==-1||location_person.longitude==-1){
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
		}else{
			findViewById(R.id.linearLayout_distance).setVisibility(View.VISIBLE);
			double distance=DistanceUtil.getDistance(location_device, location_person);
			// Shows "nearby" when the distance is within a threshold set by fix type: isGPS 1
			// allows 100 m, 2 allows 200 m, 0 allows 500 m, and other codes have no threshold.
			// Beyond 3,000,000 m the row is hidden. Under 1000 m the distance is shown in whole
			// metres, otherwise in truncated kilometres. For example, 80 m with isGPS 4 shows
			// "80m", and 2750 m shows "2km".
			if(distance<=3000000&&((location.isGPS==1&&distance<=100)||(location.isGPS==2&&distance<=200)||(location.isGPS==0&&distance<=500))){
				((TextView)findViewById(R.id.textView_distance)).setText(getString(R.string.nearby));		
			}else if(distance>3000000){
				findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
			}else if(distance<1000){
				((TextView)findViewById(R.id.textView_distance)).setText(getResources().getString(R.string.distance_between_you_and_car)+" "+(int)distance+"m");
			}else{
				((TextView)findViewById(R.id.textView_distance)).setText(getResources().getString(R.string.distance_between_you_and_car)+" "+(int)(distance/1000)+"km");
			}
		}
	}
	/**
	 * Read by the location listener, refreshhandler and the map-status callback to decide which
	 * point the camera follows.
	 */
	private int location_type=0;//0全部点 1跟随我的位置 2跟随设备
	Button button_location;
	public void drawLine(){
		if(location_device!=null&&location_person!=null&&model!=106){
			// The previous line is removed first, so only one device-to-phone line exists at a
			// time.
			if(polygonOverlay!=null){
				polygonOverlay.remove();
			}
			List<LatLng> pts = new ArrayList<LatLng>();
			pts.add(location_device);
		    pts.add(location_person);
			OverlayOptions polygonOption = new PolylineOptions().points(pts).color(Color.rgb(0, 255, 51)).width(5);
			polygonOverlay = mBaiduMap.addOverlay(polygonOption);
		}
	}
	// 获取Address
	private boolean getAddressFirstLoad = true;
	private void GetAddress(double lat, double lng) {
		// The "loading" text appears only on the first lookup, or after a refresh press. Later
		// lookups keep the old address visible until the reply replaces it.
		if (getAddressFirstLoad){
			textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName()+":"+getResources().getString(R.string.loading));
		}
		WebService ws = new WebService(this, 1, false, "GetAddressByLatlng");
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("Lat", String.valueOf(lat));
		param.put("Lng", String.valueOf(lng));  
		param.put("MapType", "Baidu");
		// The locale's language code is sent so the address comes back in the phone's language.
		param.put("Language", getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGet(param);
		getAddressFirstLoad = false;
	}

	// 获取数据
	private boolean firstLoad = true;

	private void GetData() {
		// Built with command code 0, which is the branch of onWebServiceReceive that parses
		// tracking data. The third argument is true only on the first request and after a refresh
		// press.
		WebService ws = new WebService(this, 0, firstLoad, "GetTracking");
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("DeviceID", deviceId);
		param.put("Model", 0);
		param.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		param.put("MapType", "Baidu");
		param.put("Language", getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGetReturnByThread(param);
		firstLoad = false;
	}
	// 显示所有点
	private void showAllPoint() {
		// Fits the camera to whichever of the two points are known; if only one is known, the
		// bounds cover just that point.
		LatLngBounds.Builder builder= new LatLngBounds.Builder();
		if(location_person!=null){
			builder.include(location_person);
		}
		if(location_device!=null){
			builder.include(location_device);
		}
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
	}

	 @Override 
	 protected void onDestroy() { 
		// mMapView.onDestroy must be paired with the onResume and onPause calls the map view
		// receives below.
		mMapView.clearAnimation();
		mMapView.onDestroy(); 
		super.onDestroy(); 
	 } 
	 private boolean start;
	 @Override 
	 protected void onPause() {
		// Clearing start makes any late phone fix stop the location client instead of redrawing.
		start=false; 
		if(getThread!=null){
			// Interrupting wakes the ticker from sleep with InterruptedException, which ends its
			// loop.
			getThread.interrupt();
		}
		mMapView.onPause();
		if (mLocClient != null)
			mLocClient.stop();
		super.onPause(); 
	 }
	 @Override 
	 protected void onResume() { 
		 
		start=true;
		deviceId = AppData.GetInstance(this).getSelectedDevice();
		// With cutdown at 1, this message fetches at once and resets the count to 15. The new
		// thread's first message, sent right away, then drops it to 14.
		cutdown=1;
	  	mhandler.sendEmptyMessage(0);
	  	
		getThread=new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Posts one tick per second to mhandler. All counting and network calls happen
					// in mhandler, not in this thread.
					while(true){
						mhandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		getThread.start();
		
		mMapView.onResume(); //百度
		if (mLocClient != null)
			mLocClient.start();
		super.onResume(); 
	 }
	 
  	private Handler mhandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try{
				// Example with cutdowntime 15: the counts shown run 15, 14 … 1, and the tick that
				// reaches 0 calls GetData and shows 15 again. So a request goes out about every 15
				// seconds. The "#n" placeholder in the string resource is replaced by the count.
				cutdown--;
				if(cutdown<=0){
			  		GetData();
					cutdown=cutdowntime;
				}
				textView_timeout.setText(getResources().getString(R.string.refresh_timeout).replace("#n", String.valueOf(cutdown)));
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	};
	
	
	// 处理返回数据
	@Override
	public void onWebServiceReceive(String url, int cmd, String result) {
		// Command 0 is the tracking reply. A missing required key throws JSONException, which
		// skips the redraw. For any other state, location is not replaced before refreshhandler is
		// posted.
		if (cmd == 0) {
			try {
				JSONObject obj = new JSONObject(result);
				int state = obj.getInt("state");
				if (state == 0) {
					location=new Location();
					location.deviceid = AppData.GetInstance(this).getSelectedDevice();
					location.name = AppData.GetInstance(this).getSelectedDeviceName();
					location.time = obj.getString("positionTime");
					location.lng=Double.parseDouble( obj.getString("lng"));
					location.lat=Double.parseDouble(obj.getString("lat"));
					location.course=obj.getString("course");
					location.speed=Double.parseDouble( obj.getString("speed"));
					location.isStop=obj.getInt("isStop")==1;
					try{
						// stm (stop minutes) and ofl (offline minutes) are optional. If a key is
						// missing, getString throws, and the field keeps the value from the new
						// Location.
						location.StopTime=obj.getString("stm");
					}catch(Exception ex){}
					try{
						location.OfflineTime=obj.getString("ofl");
					}catch(Exception ex){}
					location.isGPS=obj.getInt("isGPS");
					
					location.strStatus="";
					// A status such as "2-ACC off" is split at the first hyphen only, giving
					// intStatus 2 and strStatus "ACC off". A status without a hyphen must be a
					// plain integer.
					if(obj.getString("status").indexOf("-")>=0){//状态带附加说明
						String[] sl=obj.getString("status").split("-", 2);
						location.intStatus=Integer.parseInt(sl[0]);
						if(sl.length>1){
							location.strStatus=sl[1];
						}
					}else{
						location.intStatus=obj.getInt("status");
					}
					location.ICCID=obj.getString("ICCID");
					location.VIN=obj.getString("VIN");
					location.work=obj.getString("work");
					
				}
				//定位
				
				refreshhandler.sendEmptyMessage(0);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// The address reply replaces the text only when it is non-empty, so a blank answer
			// leaves the previous address shown.
			if(result.length()>0)
			textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName()+":"+result);
		}
	}
	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		// Adds 0.5 before truncating to round to the nearest pixel. For example, 10 dp at density
		// 2.0 gives 20.5, which becomes 20.
		return (int) (dpValue * scale + 0.5f);
	}
	public int px2dip(float pxValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
	
  	/**
  	 * Created on the activity's thread, so the redraw work posted from onWebServiceReceive runs
  	 * there, where views may be changed.
  	 */
  	private Handler refreshhandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try{
				// The address lookup is sent before the marker moves. course must parse as a number,
				// or the whole redraw is skipped by the catch below.
				GetAddress(location.lat, location.lng);
				// location_device must be set before drawLine, setDistance and the follow-device
				// camera below, all of which read it. A course like "87.6" becomes 87 for the icon
				// lookup.
				location_device=new LatLng(location.lat,location.lng);
				Drawable image = getResources().getDrawable(CaseData.returnIconInt((int) Double.parseDouble(location.course),location.intStatus));
				MapViewLayoutParams.Builder layoutParamsBuilderMark = new MapViewLayoutParams.Builder();
				layoutParamsBuilderMark.position(location_device);
				layoutParamsBuilderMark.align(4, 32);
				layoutParamsBuilderMark.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
				// The marker ImageView is added to the map once, then only its image and position
				// are updated, so repeated refreshes do not stack markers.
				if(mMark==null){
					mMark=new ImageView(DeviceTracking.this);
					mMark.setImageDrawable(image);
					mMapView.addView(mMark, layoutParamsBuilderMark.build());
				}else{
					mMark.setImageDrawable(image);
					mMapView.updateViewLayout(mMark, layoutParamsBuilderMark.build());
				}
				String strStatus="";
				// Status codes 0 to 4 map to string resources. Any other code gives an empty
				// label, and strStatus from the status suffix is appended on a new line.
				switch(location.intStatus){
				case 0:
					strStatus=getResources().getString(R.string.notenabled);
					break;
				case 1:
					strStatus=getResources().getString(R.string.movement);
					break;
				case 2:
					strStatus=getResources().getString(R.string.stationary);
					break;
				case 3:
					strStatus=getResources().getString(R.string.offline);
					break;
				case 4:
					strStatus=getResources().getString(R.string.arrears);
					break;
				}
				strStatus+=TextUtils.isEmpty(location.strStatus)?"":"\n"+location.strStatus;
				
				
				String strGPS="";
				// Fix-type codes map to labels. Code 3 and any unlisted code leave the label
				// empty.
				switch(location.isGPS){
				case 0:
					strGPS="LBS";
					break;
				case 1:
					strGPS="GPS";
					break;
				case 2:
					strGPS="WIFI";
					break;
				case 4://北斗
					strGPS="北斗";
					break;
				case 5:
					strGPS="GLONASS";
					break;
				}
				// Empty work, ICCID and VIN fields are left out. The course text is looked up from
				// the same truncated integer used for the icon.
				String popuptext=location.name+" "+strGPS+" "+strStatus+(TextUtils.isEmpty(location.work)?"":"\n"+location.work)
						+(TextUtils.isEmpty(location.ICCID)?"":"\nICCID:"+location.ICCID)+(TextUtils.isEmpty(location.VIN)?"":"\nVIN:"+location.VIN)
						+"\n"+location.time+"\n"+getResources().getString(R.string.speed)+":"+location.speed+"Km/h  "
						+getResources().getString(R.string.course)+":"+getResources().getString(CaseData.returnCourse((int) Double.parseDouble(location.course)));
				// The offline duration takes precedence over the parking duration. Each applies
				// only when its minute string is present.
				if(location.intStatus==3&&location.OfflineTime!=null&&location.OfflineTime.length()>0){
					//离线
					int OfflineDay=Integer.parseInt(location.OfflineTime)/(24*60);
					// Minutes are split into days, hours and minutes. For example, 1505 gives 1
					// day, 1 hour and 5 minutes. The hour part is printed whenever days are
					// non-zero, so 1445 reads as 1 day, 0 hours and 5 minutes. At 60 days or more,
					// a fixed message replaces the count.
					int OfflineHour=(Integer.parseInt(location.OfflineTime)-OfflineDay*24*60)/60;
					int OfflineMinute=Integer.parseInt(location.OfflineTime)-OfflineDay*24*60-OfflineHour*60;
					if(OfflineDay>=60){
						popuptext+="\n"+getResources().getString(R.string.offline_60_day);
					}else{
						popuptext+="\n"+getResources().getString(R.string.offline)+":"+(OfflineDay>0?OfflineDay+getResources().getString(R.string.day):"")+(OfflineHour>0||OfflineDay>0?OfflineHour+getResources().getString(R.string.hour):"")+OfflineMinute+getResources().getString(R.string.minute);
					}
				}else if(location.isStop&&location.StopTime!=null&&location.StopTime.length()>0){
					//停车
					int day=Integer.parseInt(location.StopTime)/(24*60);
					// Same split as the offline time, with no 60-day cap. For example, 125 minutes
					// gives 0 days, 2 hours and 5 minutes, with the day part omitted.
					int hour=(Integer.parseInt(location.StopTime)-day*24*60)/60;
					int minute=Integer.parseInt(location.StopTime)-day*24*60-hour*60;
					popuptext+="\n"+getResources().getString(R.string.parkingTime)+":"+(day>0?day+getResources().getString(R.string.day):"")+(hour>0||day>0?hour+getResources().getString(R.string.hour):"")+minute+getResources().getString(R.string.minute);
				}
				MapViewLayoutParams.Builder layoutParamsBuilderPop = new MapViewLayoutParams.Builder();
				layoutParamsBuilderPop.position(location_device);
				// The popup is lifted 10 dp above the device point so it sits above the marker.
				layoutParamsBuilderPop.yOffset(-dip2px(10));
				layoutParamsBuilderPop.align(4, 16);
				layoutParamsBuilderPop.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
				// As with the marker, the popup view is inflated once, and its TextView is cached
				// for later text updates.
				if(mPopupW==null){
					mPopupW=getLayoutInflater().inflate(R.layout.pop_view, null);
					popupText=((TextView)mPopupW.findViewById(R.id.textcache));
					popupText.setText(popuptext);
					mMapView.addView(mPopupW, layoutParamsBuilderPop.build());
				}else{
					popupText.setText(popuptext);
					mMapView.updateViewLayout(mPopupW, layoutParamsBuilderPop.build());
				}
				
				// In follow-device mode every fix re-centres the map. In show-all mode only the
				// first fix fits both points, so later panning by the user is not undone.
				if(location_type==2){
					MapStatus.Builder builder = new MapStatus.Builder();
					builder.target(location_device);
					mBaiduMap.setMapStatus(MapStatusUpdateFactory
							.newMapStatus(builder.build()));					
				}else if(location_type==0&&(isRequest||isFirstLoc)){
					isRequest = false;
					// 手动定位请求或首次定位时，显示所有点
					showAllPoint();
				}
				// Cleared here, after the camera step, so a reply that fails to parse leaves the
				// initial fit pending.
				isFirstLoc = false;
				
				//绘制线路
				drawLine();
				//距离
				setDistance();
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
		}
	};
	/**
	 * mMark, mPopupW and popupText are all created lazily on the first redraw and reused
	 * afterwards.
	 */
	private ImageView mMark;//设备标志
	private View mPopupW=null;//缓存
	private TextView popupText=null;//缓存
}
