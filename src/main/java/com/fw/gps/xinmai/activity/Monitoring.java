/*
 * Shows a live map of the user's tracked devices and the phone's own position, refreshed by
 * polling a web service. While the activity is resumed, a background thread posts a tick to
 * mhandler every second. When the countdown reaches zero, GetData requests the device list,
 * onWebServiceReceive parses it into listDevice, and refreshhandler redraws markers, moves the
 * camera and rebuilds any open popup. The locate button and marker taps switch between a
 * whole-fleet view, following the phone and following one device. viewDevice records the chosen
 * device in AppData and fetches its address, while dictView and dictDevice persist across redraws
 * to reuse marker views and skip unchanged devices.
 */
package com.fw.gps.xinmai.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.fw.gps.model.Location;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.fw.gps.xinmai.R;
import com.fw.gps.xinmai.service.Alert;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Monitoring extends Activity implements WebService.WebServiceListener, View.OnClickListener {
	
	/*地图部分 --------------------------- start*/
	private MapView mMapView = null;
	private BaiduMap mBaiduMap;
	private LatLng location_person;//定位人员的位置
	private LatLng location_device;//定位设备的位置
	//定位SDK LocationClient类，SDK提供的定位服务的核心类
	LocationClient mLocClient;
	/**
	 * Receives phone fixes from mLocClient, which it is registered with in onCreate.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Tilt and rotation seen when the last map gesture finished; onMapStatusChangeFinish compares
	 * against these to tell a tilt or rotate from a pan.
	 */
	private float overlooking;
	private float rotate;
	boolean isRequest = false;//是否手动触发请求定位
	boolean isFirstLoc = false;//是否首次定位
	private int location_type=0;//0：正常视图，1：跟随人员，2：跟随单车
	Button button_location;
	
	/**
	 * Marker views on the map, keyed by device id as a string; they are reused and moved rather
	 * than inflated again on each poll.
	 */
	private HashMap<String, RelativeLayout> dictView;
	/**
	 * Last drawn Location of each device, keyed like dictView, so refreshhandler redraws a marker
	 * only when its status, course, lat or lng changed.
	 */
	private HashMap<String, Location> dictDevice;
	/**
	 * Devices from the latest poll in server order; indices into it are stored as marker tags and
	 * in selectedDeviceIndex.
	 */
	private List<Location> listDevice;
	/**
	 * Seconds between polls, because mhandler decrements cutdown once per one-second tick.
	 */
	private int cutdowntime=15;
	private int cutdown=cutdowntime;
	private Thread getThread = null;
	private boolean popV = false;// 是否弹出信息
	private View mPopupW = null;// 弹出框View
	private TextView popupText = null;
	/**
	 * Index in listDevice of the device being stepped through by the locate button; -1 when none,
	 * and set to listDevice.size() after a marker tap so that the next press leaves device mode.
	 */
	private int selectedDeviceIndex = -1;
	
	private TextView textView_timeout;
	private LinearLayout linearLayout_address;
	private TextView textview_address;
	/*地图部分 --------------------------- end*/
	
	private boolean start;
 
	/**
	 * Runs one countdown step per message: after a reset to 15, the fifteenth tick brings cutdown
	 * to zero, polls with GetData and restarts the count at 15, while the label shows the ticks
	 * left.
	 */
	private Handler mhandler = new Handler() {  
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				cutdown--;
				if (cutdown<=0) {
					GetData();
					cutdown=cutdowntime;
				}
				// The #n placeholder in the localized template is replaced by the remaining count.
				textView_timeout.setText(getResources().getString(R.string.refresh_timeout).replace("#n", cutdown+""));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
	}; 
	
	/**
	 * Handed to the next device-list WebService and cleared after each request; the refresh button
	 * sets it again.
	 */
	private boolean firstLoad=true;
	/**
	 * When true, GetAddress shows a loading placeholder before sending; it is cleared after the
	 * first lookup for a selection.
	 */
	private boolean getAddressFirstLoad=true;
	
	/**
	 * Applies a freshly parsed listDevice to the map: removes markers of devices no longer listed,
	 * adds or moves changed ones, steers the camera by location_type and, if a popup is open,
	 * rebuilds it for the selected device.
	 */
	private Handler refreshhandler = new Handler() {  
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// A device that is not in this poll's list leaves the map, with its old index.
				HashMap<String, RelativeLayout> gone = new HashMap<String, RelativeLayout>(dictView);
				for (Location l : listDevice) {
					gone.remove(String.valueOf(l.deviceid));
				}
				for (String id : gone.keySet()) {
					mMapView.removeView(gone.get(id));
					dictView.remove(id);
					dictDevice.remove(id);
				}
				// f ends as the index of the device stored as selected in AppData, or -1 when that
				// device is absent from this poll; it gates the popup rebuild below.
				int f=-1;
				for (int i = 0; i < listDevice.size(); i++) {
					if (AppData.GetInstance(Monitoring.this).getSelectedDevice()==listDevice.get(i).deviceid) {
						f=i;
					}		
					String dname=String.valueOf(listDevice.get(i).deviceid);
					// A device whose status, course and coordinates all match the last drawn copy
					// keeps its marker untouched, tag included. Coordinates are compared exactly,
					// so any movement at all triggers a redraw.
					if (!dictDevice.containsKey(dname)||dictDevice.get(dname).intStatus!=listDevice.get(i).intStatus||dictDevice.get(dname).course != listDevice.get(i).course||dictDevice.get(dname).lat != listDevice.get(i).lat||dictDevice.get(dname).lng != listDevice.get(i).lng) {	
						LatLng p=new LatLng(listDevice.get(i).lat, listDevice.get(i).lng);
						// The icon depends on heading and status code; course arrives as a string
						// and is parsed as an integer, and a parse failure lands in the outer
						// catch, abandoning the rest of this redraw.
						Drawable image=getResources().getDrawable(CaseData.returnIconInt(Integer.parseInt(listDevice.get(i).course),listDevice.get(i).intStatus));
						// location_device follows the selected device only when its marker
						// changed, which covers every move since an unchanged device kept its
						// coordinates.
						if (AppData.GetInstance(Monitoring.this).getSelectedDevice()==listDevice.get(i).deviceid) {
							location_device=p;
						}
						RelativeLayout relativeLayout;
						if (dictView.containsKey(dname)) {
							relativeLayout=dictView.get(dname);
						}
						else {
							relativeLayout = (RelativeLayout)getLayoutInflater().inflate(R.layout.map_item_bd, null);
							relativeLayout.setOnClickListener(Monitoring.this);
						}
						TextView textView=(TextView) relativeLayout.findViewById(R.id.textView_map_item);
						ImageView imageView=(ImageView) relativeLayout.findViewById(R.id.imageView_map_item);
						imageView.setImageDrawable(image);
						textView.setText(listDevice.get(i).name);
						// The tag is the device's index in listDevice, which onClick reads back to
						// pick the device.
						relativeLayout.setTag(i);
					
						// Marker container width is 400 dp; at density 2.0, dip2px gives 800 px.
						int width= dip2px(400);
						MapViewLayoutParams.Builder textParamsBuilder = new MapViewLayoutParams.Builder();
						textParamsBuilder.position(p);
						textParamsBuilder.width(width);
						textParamsBuilder.align(4, 32);
						textParamsBuilder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);

						dictDevice.put(String.valueOf(listDevice.get(i).deviceid), listDevice.get(i));
				
						// A view already on the map is only repositioned; a new one is added and
						// remembered so later polls reuse it.
						if(dictView.containsKey(dname)){
							mMapView.updateViewLayout(relativeLayout,textParamsBuilder.build());
						}else{
							mMapView.addView(relativeLayout,textParamsBuilder.build());
							dictView.put(dname, relativeLayout);
						}
					}
				}
				
				// In device-follow mode the map is recentred on the selected device whenever the
				// map's target differs from it, so a moving device keeps the camera with it.
				if (location_type==2&&location_device!=null) {
					LatLng p = mBaiduMap.getMapStatus().target;
					if (location_device!=null&&(p.latitude!=location_device.latitude||p.longitude!=location_device.longitude)) {
						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(location_device);
						mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
					}
				}
				else if (location_type==0&&(isRequest||isFirstLoc)) {
					isRequest=false;
					showAllPoint();
				}
				// Cleared whichever mode is active, so the initial fit happens at most once.
				isFirstLoc=false;
				
				if (popV) {	
					if (f>-1) {
						// The popup is removed and added again so its map anchor moves to the
						// current location_device.
						mMapView.removeView(mPopupW);
						// Refreshes the address panel for the selected device's latest
						// coordinates.
						GetAddress(listDevice.get(f).lat, listDevice.get(f).lng);
						String t_status="";
						switch (listDevice.get(f).intStatus) {
						case 0:
							t_status=getResources().getString(R.string.notenabled);
							break;
						case 1:
							t_status=getResources().getString(R.string.movement);//行驶中
							break;
						case 2:
							t_status=getResources().getString(R.string.stationary);//静止
							break;
						case 3:
							t_status=getResources().getString(R.string.offline);//离线
							break;
						case 4:
							t_status=getResources().getString(R.string.arrears);//欠费
							break;
						default:
							break;
						}
						t_status=t_status+(TextUtils.isEmpty(listDevice.get(f).strStatus)?"":"\n"+listDevice.get(f).strStatus);
						String type="";
						switch (listDevice.get(f).isGPS) {
						case 0:
							type="LBS";
							break;
						case 1:
							type="GPS";
							break;
						case 2:
							type="WIFI";
							break;
						case 4:
							type="北斗";
							break;
						case 5:
							type="GLONASS";
							break;
						default:
							break;
						}
						String text=listDevice.get(f).name+" "+type+" "+t_status+"\n"+listDevice.get(f).time+"\n"+getResources().getString(R.string.speed)+":"+listDevice.get(f).speed+"Km/h  "+getResources().getString(R.string.course)+":"+getResources().getString(CaseData.returnCourse(Integer.parseInt(listDevice.get(f).course)));
						if(listDevice.get(f).isStop){
							// StopTime is in minutes: for "1505", day is 1, hour is (1505-1440)/60
							// = 1 and minute is 5. Hours print whenever a day is shown, so "1445"
							// gives 1 day, 0 hour, 5 minute, and "45" gives only 45 minute.
							int day=Integer.parseInt(listDevice.get(f).StopTime)/1440;//天
							int hour=(Integer.parseInt(listDevice.get(f).StopTime)-day*24*60)/60;//时
							int minute=Integer.parseInt(listDevice.get(f).StopTime)-day*24*60-hour*60;//分
							text+="\n"+getResources().getString(R.string.parkingTime)+":"+(day>0?day+getResources().getString(R.string.day):"")+(hour>0||day>0?hour+getResources().getString(R.string.hour):"")+minute+getResources().getString(R.string.minute);
						}
						popupText.setText(text);
						MapViewLayoutParams.Builder textParamsBuilder = new MapViewLayoutParams.Builder();
						textParamsBuilder.position(location_device);
						textParamsBuilder.align(4, 16);
						textParamsBuilder.yOffset(-dip2px(10));
						textParamsBuilder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
						mMapView.addView(mPopupW,textParamsBuilder.build());
					}

				}
							
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
	}; 
	
	@Override  
     protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Makes the first device poll fit the map to all points.
		isFirstLoc = true;
		
		listDevice = new LinkedList<Location>();//当前设备
		dictDevice = new HashMap<String, Location>();//当前设备
		dictView = new HashMap<String, RelativeLayout>();//当前设备
		
    	setContentView(R.layout.monitoring);
    	
    	// Forces a poll now: cutdown 1 drops to 0 when the message sent here is handled, and the
    	// next device request and address lookup behave like a first load.
    	findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
	    		firstLoad=true;
	    		getAddressFirstLoad=true;
    			cutdown=1;
    			mhandler.sendEmptyMessage(0);
    		}
    	});
    	
    	textView_timeout=(TextView) findViewById(R.id.textView_timeout);
    	linearLayout_address=(LinearLayout) findViewById(R.id.linearLayout_address);
    	linearLayout_address.setVisibility(View.GONE);
    	textview_address=(TextView) findViewById(R.id.textView_address);
    	//清空数据
		textview_address.setText("");
		
		mMapView = (MapView) findViewById(R.id.bmapsView);
		mBaiduMap = mMapView.getMap();
		mMapView.showScaleControl(true);
		mMapView.showZoomControls(false);
		//定义地图状态
		MapStatus.Builder builder = new MapStatus.Builder();
		// Camera before any data arrives: a fixed centre at zoom 5, until the first poll refits
		// the view.
		builder.target(new LatLng(35.915, 112.4035)).zoom(5);
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
		
		//定位初始化
		mLocClient = new LocationClient(getApplicationContext());
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Requests a phone fix every 10000 ms in bd09ll, the Baidu coordinate system the map uses.
		option.setScanSpan(10000);
		mLocClient.setLocOption(option);
        
		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);
		
		//小图标点击
		mPopupW = getLayoutInflater().inflate(R.layout.pop_view, null);
		popupText = (TextView) mPopupW.findViewById(R.id.textcache);
		// Tapping the popup closes it, clears the device selection and returns to whole-fleet mode
		// without refitting the view.
		mPopupW.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				selectedDeviceIndex=-1;
				if (popV) {
					mMapView.removeView(mPopupW);
				}
				popV = false;
				location_type=0;
				button_location.setBackgroundResource(R.drawable.location_normal);
				linearLayout_address.setVisibility(View.GONE);
			}
		});
		
		//放大地图
		findViewById(R.id.button_zoomin).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Zooms in by one level; the button disables itself at the map's maximum level and
				// re-enables the zoom-out button.
				mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(mBaiduMap.getMapStatus().zoom + 1));
                if (mBaiduMap.getMapStatus().zoom >= mBaiduMap.getMaxZoomLevel()) {
                	findViewById(R.id.button_zoomin).setEnabled(false);
                }
                                
                findViewById(R.id.button_zoomout).setEnabled(true);	
				
			}
		});
		//缩小地图
		findViewById(R.id.button_zoomout).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				
				// Mirror of zoom in: steps down one level, disables itself at the minimum level
				// and re-enables zoom in.
				mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(mBaiduMap.getMapStatus().zoom - 1));
                if (mBaiduMap.getMapStatus().zoom <= mBaiduMap.getMinZoomLevel()) {
                	findViewById(R.id.button_zoomout).setEnabled(false);
                	
                }
                                
                findViewById(R.id.button_zoomin).setEnabled(true);	
				
			}
		});
		
		//触发定位
		button_location = (Button) findViewById(R.id.button_location);
		// Cycles through modes: normal, then follow phone, then each device in list order, then
		// back to normal. With three devices, presses from mode 1 view index 0, 1 and 2; the next
		// press fails index < size-1 and reaches the last branch, which refits all points.
		button_location.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (location_type==0) {//跟随人员
					if (location_person!=null) {
						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(location_person).zoom(15.0f);
						mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
					}
					location_type=1;
					button_location.setBackgroundResource(R.drawable.location_person);
					if (popV) {
						mMapView.removeView(mPopupW);
					}
					popV = false;
					selectedDeviceIndex=-1;
				}
				else if (location_type==1&&listDevice.size()>0||location_type==2&&(selectedDeviceIndex<(listDevice.size()-1))) {//跟随设备
					selectedDeviceIndex++;
					viewDevice(selectedDeviceIndex);
					if (location_device!=null) {
						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(location_device).zoom(15.0f);
						mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
					}
					
					location_type=2;//跟随设备
					button_location.setBackgroundResource(R.drawable.location_car);
				}
				else if (location_type==2||listDevice.size()==0) {//正常视图
					selectedDeviceIndex=-1;
					if (popV) {
						mMapView.removeView(mPopupW);
					}
					popV = false;
					location_type=0;
					button_location.setBackgroundResource(R.drawable.location_normal);
					showAllPoint();
				}
			}
		});
		
		//地图状态改变相关接口
		mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			/**
			 * 手势操作地图，设置地图状态等操作导致地图状态开始改变。
			 * @param status 地图状态改变开始时的地图状
			 */
			public void onMapStatusChangeStart(MapStatus status){
			}
			
			public void onMapStatusChangeStart(MapStatus status, int reason){
			}
			/**
			 * 地图状态变化中
			 * @param status 当前地图状态
			 */
			public void onMapStatusChange(MapStatus status){
			}
			
			/**
			 * 地图状态改变结束
			 * @param status 地图状态改变结束后的地图状态
			 */
			public void onMapStatusChangeFinish(MapStatus status){
				//判断状态是否改变，防止无限循环
				if(overlooking!=status.overlook||rotate!=status.rotate)  {
					// Tilt or rotation changed: only the new values are recorded, and the camera
					// stays where the gesture left it.
					overlooking=status.overlook;
					rotate=status.rotate;
				}
				else {
					// Same tilt and rotation means a pan ended; in a follow mode the camera is
					// moved back to the followed point, and the finish event that move raises
					// finds the target already there, so it stops.
					LatLng p = status.target;
					if(location_type==1){
						if (location_person!=null&&(p.latitude!=location_person.latitude||p.longitude!=location_person.longitude)) {
							//移动到指定位置
							MapStatus.Builder builder = new MapStatus.Builder();
							builder.target(location_person);
							mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
						}
					}
					else if (location_type==2) {
						if (location_device!=null&&(p.latitude!=location_device.latitude||p.longitude!=location_device.longitude)) {
							//移动到指定位置
							MapStatus.Builder builder = new MapStatus.Builder();
							builder.target(location_device);
							mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
						}
					}
				}
			}
		});
		//地图切换
		CompoundButton.OnCheckedChangeListener changeListener =    new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Reads the checkbox itself rather than isChecked, with the same result because
				// this listener is attached only to that checkbox.
				if(((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked()) {
					mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
				}
				else {
					mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
				}
				
			}
		};
		((CheckBox) findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(changeListener);
		
	}
	
	/**
	 * Fits the camera to a box that holds the phone position, when known, and every device in
	 * listDevice.
	 */
	private void showAllPoint(){
		//显示所有设备
		LatLngBounds.Builder builder = new LatLngBounds.Builder();//创建一个构造器
		if (location_person!=null) {
			builder.include(location_person);//保存到包含所有点的区域里
		}
		for (int i = 0; i < listDevice.size(); i++) {
			LatLng ll = new LatLng(listDevice.get(i).lat, listDevice.get(i).lng);
			builder.include(ll);//保存到包含所有点的区域里
		}
		MapStatusUpdate mapstatusupdate = MapStatusUpdateFactory.newLatLngBounds(builder.build());
		mBaiduMap.setMapStatus(mapstatusupdate);//更新地图
	}
	
	//获取设备监控数据
	private void GetData(){
		// Id 0 routes the reply to the device-list branch of onWebServiceReceive; firstLoad is
		// passed along and then cleared.
		WebService webService=new WebService(this, 0, firstLoad, "GetMonitorByUserID");
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("UserID", AppData.GetInstance(this).getUserId());
		m.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		m.put("MapType","Baidu");
		m.put("Language", getResources().getConfiguration().locale.getLanguage());
		webService.addWebServiceListener(this);
		webService.SyncGetReturnByThread(m);
		
		firstLoad=false;
	}
	
	//获取地址信息
	private void GetAddress(double lat, double lng){
		// Lookups run only while the address panel is showing, so polls with no selected device
		// fetch nothing.
		if (linearLayout_address.getVisibility()==View.VISIBLE) {
			if (getAddressFirstLoad) {
				textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName()+":"+getResources().getString(R.string.loading));
			}
			// Id 1 routes the reply to the address branch of onWebServiceReceive.
			WebService webService=new WebService(this, 1, false, "GetAddressByLatlng");
			HashMap<String, Object> m = new HashMap<String, Object>();
			m.put("Lat", String.valueOf(lat));
			m.put("Lng", String.valueOf(lng));
			m.put("MapType","Baidu");
			m.put("Language", getResources().getConfiguration().locale.getLanguage());
			webService.addWebServiceListener(this);
			webService.SyncGet(m);
			getAddressFirstLoad=false;
		}

	}
		
	@Override  
     protected void onDestroy() {  
         mMapView.onDestroy();
         super.onDestroy();  
     }  
	
	 @Override  
    protected void onPause() {  
		 // Clearing start makes the location listener stop the client if a fix still arrives;
		 // interrupting the poll thread wakes its sleep with InterruptedException, ending its
		 // loop.
		 start=false;
		 if (getThread!=null) 
		 { 
		     getThread.interrupt(); 
		 }
         mMapView.onPause();
         if(mLocClient != null){
     		mLocClient.stop();
     	}
         super.onPause();  
    }  
    
    @Override  
    protected void onResume() {  
    	start=true;
		// With cutdown at 1, the message sent here polls at once; the new thread then ticks every
		// second until onPause interrupts it.
		cutdown=1;
		mhandler.sendEmptyMessage(0);
		// A fresh thread is needed on every resume because onPause ended the previous one.
		getThread = new Thread(new Runnable() { 
           @Override 
           public void run() { 
        	   try {
                   while (true) { 
                       mhandler.sendEmptyMessage(0); 
                       Thread.sleep(1000); 
                   } 
               } catch (InterruptedException e) { 
                   e.printStackTrace(); 
               } 
           }
		});
        getThread.start();
        
        mMapView.onResume();
        if(mLocClient != null){
    		mLocClient.start();
    	}
        super.onResume();
    }
	
    //显示指定对象弹窗
    public void viewDevice(int index){
		// Shows the popup for the device at index, makes it the selection in AppData along with
		// its command string, and starts an address lookup; index must be valid for listDevice.
		// Removing first keeps mPopupW from being added twice.
		if (popV) {
			mMapView.removeView(mPopupW);
		}
		String t_status="";
		switch (listDevice.get(index).intStatus) {
		case 0:
			t_status=getResources().getString(R.string.notenabled);
			break;
		case 1:
			t_status=getResources().getString(R.string.movement);//行驶中
			break;
		case 2:
			t_status=getResources().getString(R.string.stationary);//静止
			break;
		case 3:
			t_status=getResources().getString(R.string.offline);//离线
			break;
		case 4:
			t_status=getResources().getString(R.string.arrears);//欠费
			break;
		default:
			break;
		}
		t_status=t_status+(TextUtils.isEmpty(listDevice.get(index).strStatus)?"":"\n"+listDevice.get(index).strStatus);
		String type="";
		switch (listDevice.get(index).isGPS) {
		case 0:
			type="LBS";
			break;
		case 1:
			type="GPS";
			break;
		case 2:
			type="WIFI";
			break;
		case 4:
			type="北斗";
			break;
		case 5:
			type="GLONASS";
			break;
		default:
			break;
		}
		String text=listDevice.get(index).name+" "+type+" "+t_status+"\n"+listDevice.get(index).time+"\n"+getResources().getString(R.string.speed)+":"+listDevice.get(index).speed+"Km/h  "+getResources().getString(R.string.course)+":"+getResources().getString(CaseData.returnCourse(Integer.parseInt(listDevice.get(index).course)));
		if(listDevice.get(index).isStop){
			int day=Integer.parseInt(listDevice.get(index).StopTime)/1440;//天
			int hour=(Integer.parseInt(listDevice.get(index).StopTime)-day*24*60)/60;//时
			int minute=Integer.parseInt(listDevice.get(index).StopTime)-day*24*60-hour*60;//分
			text+="\n"+getResources().getString(R.string.parkingTime)+":"+(day>0?day+getResources().getString(R.string.day):"")+(hour>0||day>0?hour+getResources().getString(R.string.hour):"")+minute+getResources().getString(R.string.minute);
		}
		popupText.setText(text);
		// Set from the list here so callers can centre the camera on location_device right after
		// this call.
		location_device=new LatLng(listDevice.get(index).lat, listDevice.get(index).lng);
		
		MapViewLayoutParams.Builder textParamsBuilder = new MapViewLayoutParams.Builder();
		textParamsBuilder.position(location_device);
		textParamsBuilder.align(4, 16);
		textParamsBuilder.yOffset(-dip2px(10));
		textParamsBuilder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
		mMapView.addView(mPopupW,textParamsBuilder.build());
		
		// Reset so the address panel shows the loading text for this new selection.
		getAddressFirstLoad=true;
		popV = true;//显示信息
		textview_address.setText("");
		linearLayout_address.setVisibility(View.VISIBLE);
		
		AppData.GetInstance(Monitoring.this).setSelectedDevice(listDevice.get(index).deviceid);
		AppData.GetInstance(Monitoring.this).setSelectedDeviceName(listDevice.get(index).name);
		AppData.GetInstance(Monitoring.this).setSelectedDeviceModel(listDevice.get(index).model);
		// Finds the device in the application's device list by id; setting j to the length leaves
		// the loop at the first match, and a device not found gets the default command string.
		boolean getCommand=false;
		Application Application = (Application) getApplication();
		for (int j = 0; j < Application.GetDeviceListArray().length(); j++) {
			try {
				JSONObject json=Application.GetDeviceListArray().getJSONObject(j);
				if (AppData.GetInstance(Monitoring.this).getSelectedDevice()==json.getInt("id")) {
					AppData.GetInstance(Monitoring.this).setCommand(json.getString("sendCommand"));
					getCommand=true;
					j=Application.GetDeviceListArray().length();
				}		
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!getCommand) {
			AppData.GetInstance(Monitoring.this).setCommand("0-0-0-0-0");
		}
		// Runs after the panel was made visible above, so GetAddress actually sends the lookup.
		GetAddress(listDevice.get(index).lat, listDevice.get(index).lng);
    }
	
	/**  
	 * 定位监听，更新人员位置  
	 */ 
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null) {
				return;
			}
			// Feeds the my-location layer the fix and its accuracy radius, with the direction
			// fixed at 100.
			MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius())
					// 方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude()).longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);
			location_person=new LatLng(location.getLatitude(), location.getLongitude());
			// While resumed, follow-phone mode recentres on every fix; once paused, a late fix
			// stops the client instead.
			if (start) {
				if (location_type==1) {
					//移动到指定位置
					MapStatus.Builder builder = new MapStatus.Builder();
					builder.target(location_person);
					mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
				}
			}
			else {
				if(mLocClient != null){
					mLocClient.stop();
				}
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
	
	 @Override//接受信息
		 public void onWebServiceReceive(String name,int id,String result) {
			 // Id 0 is the device-list reply from GetData; any other id is the address reply from
			 // GetAddress.
			 if (id==0) {
				 try {
					 JSONObject jsonObject = new JSONObject(result); 
					 // The list is rebuilt from scratch on each poll; a JSON error midway leaves
					 // it partly filled and skips the redraw.
					 listDevice.clear();
					 JSONArray jsonArray = jsonObject.getJSONArray("devices");
					 for (int i = 0, len = jsonArray.length(); i < len; i++) {
						 JSONObject json = jsonArray.getJSONObject(i);
						 Location l=new Location();
						 l.deviceid=json.getInt("id");
						 l.name=json.getString("name");
						 l.model=json.getInt("model");
						 l.time=json.getString("positionTime");
						 l.lng=Double.parseDouble(json.getString("lng"));
						 l.lat=Double.parseDouble(json.getString("lat"));
						 l.course=json.getString("course");
						 l.speed=Double.parseDouble(json.getString("speed"));	 
						 l.isGPS=json.getInt("isGPS");
						 l.isStop=json.getInt("isStop")==1;
						 l.StopTime=json.getString("stm");
						
						// 含有-时拆分为状态码和状态说明
						if (json.getString("status").indexOf("-") >= 0) {
							// A status such as "3-text" is split at the first dash only, giving
							// intStatus 3 and strStatus "text"; a status without a dash is read as
							// a plain integer.
							l.strStatus ="";
							String[] sl = json.getString("status").split("-", 2);
							l.intStatus = Integer.parseInt(sl[0]);
							if (sl.length > 1) {
								l.strStatus = sl[1];
							}
						} else {
							l.strStatus="";
							l.intStatus = json.getInt("status");
						}
						 
						listDevice.add(l);
					 }
					 // The redraw happens in refreshhandler, which reads the listDevice just
					 // filled.
					 refreshhandler.sendEmptyMessage(0);
				 } catch (JSONException e) {
					 e.printStackTrace();
				 }
			 }
			 else {
				 // An empty reply hides the address line instead of showing the device name alone.
				 if (result.length()>0) {
					textview_address.setVisibility(View.VISIBLE);
					textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName()+":"+result);
				}
				else {
					textview_address.setVisibility(View.GONE);
				}
			 }
		}
	 
	 @Override  
     public boolean onKeyDown(int keyCode, KeyEvent event) {  
         // Every key is consumed, since true is returned in all cases; only a first back press,
         // not an auto-repeat, opens the exit dialog.
         if (keyCode == KeyEvent.KEYCODE_BACK&& event.getRepeatCount() == 0) {  
             dialog();
         }  
         return true;  
     }  
   
     protected void dialog() {  
         AlertDialog.Builder builder = new AlertDialog.Builder(this);  
         builder.setMessage(R.string.sure_to_exit);  
         builder.setTitle(R.string.notice);  
         builder.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {  
             @Override  
             public void onClick(DialogInterface dialog, int which) {  
                 dialog.dismiss();  
                 // Confirming stops the Alert service, then kills the whole process rather than
                 // just finishing the activity.
                 Intent sIntent = new Intent();
					sIntent.setClass(Monitoring.this, Alert.class);
					stopService(sIntent);
                 android.os.Process.killProcess(android.os.Process.myPid());  
                 System.exit(0);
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
   
     /**
      * Adding 0.5 before truncating rounds to the nearest pixel: 7 dp at density 1.5 is 10.5 + 0.5
      * = 11 px.
      */
     public int dip2px(float dipValue) {
 		final float scale = getResources().getDisplayMetrics().density;
 		return (int) (dipValue * scale + 0.5f);
 	}

 	/**
 	 * Inverse of dip2px with the same rounding: 11 px at density 1.5 is 7.33 + 0.5, which
 	 * truncates to 7 dp.
 	 */
 	public int px2dip(float pxValue) {
 		final float scale = getResources().getDisplayMetrics().density;
 		return (int) (pxValue / scale + 0.5f);
 	}
 	
 	// 设备点击
 	@Override
 	public void onClick(View v) {
 		// The tag set in refreshhandler is the device's index in listDevice.
 		int i=Integer.parseInt(v.getTag().toString());
 		// 切换到单车
 		location_type = 2;
 		button_location.setBackgroundResource(R.drawable.location_car);
 		viewDevice(i);
 		MapStatus.Builder builder = new MapStatus.Builder();
 		builder.target(location_device);
 		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
 		// Placing the index past the end makes the next locate-button press leave device mode and
 		// refit all points instead of stepping to another device.
 		selectedDeviceIndex = listDevice.size();
 	}
 	
}
