/*
 * Runs a remote vehicle fault check for the selected device and animates its progress until a
 * result screen appears. GetOBDCheck resets four fault groups, sends a "GetOBDCheck" request
 * through WebService with the device ID, and raises goalProgress. onWebServiceReceive parses the
 * reply, files each fault under a group by the first letter of its pid, and sets goalProgress to
 * 100. A background thread started in onResume moves the progress bar one step every 20 ms toward
 * goalProgress by posting to progressHandler. When the bar reaches 100, the handler shows either
 * the failure layout, the no-fault layout, or the score, time and fault count.
 */
package com.fw.gps.xinmai.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.gps.xinmai.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OBD extends Activity implements View.OnClickListener, WebService.WebServiceListener{
	
	/**
	 * Four groups in fixed index order, 0 to 3. The handler and the reply parser index them
	 * directly, so initFaultTitles must have filled the list before either runs; MyListAdapter
	 * holds this same list.
	 */
	List<FaultTitle> FaultTitles = new ArrayList<FaultTitle>();
	MyListAdapter mMyListAdapter;
	ImageView iv_light;
	TextView tv_check_result, tv_check_state, tv_progress, tv_test_time, tv_fault_num, tv_noFailure;
	Animation rotate;
	ProgressBar pd;
	ListView lv;
	/**
	 * Set by the reply handling and read only when the bar hits 100, to choose the failure layout.
	 */
	boolean isFail = false;
	Thread progressThread;
	int score;
	String time;
	/**
	 * Target that the progress thread climbs toward; during one check it is raised 0, 30, 40, 100.
	 */
	int goalProgress;

	Handler progressHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg){
			// The message code is the progress value itself: with the bar at 41 the thread posts
			// 42.
			pd.setProgress(msg.what);
			tv_progress.setText(String.valueOf(msg.what)+"%");
			// The result view changes only here, and the bar can only reach 100 after the reply
			// handling has set goalProgress to 100.
			if(msg.what == 100){
				// No group has a fault: either the check failed or the car passed with zero
				// faults.
				if(!(FaultTitles.get(0).isError|| 
					 FaultTitles.get(1).isError||
					 FaultTitles.get(2).isError||
					 FaultTitles.get(3).isError)){
					if(isFail){
    					tv_check_result.setText(R.string.no_results);
    					findViewById(R.id.ll_a).setVisibility(View.VISIBLE);
    					findViewById(R.id.btn_test_Report).setVisibility(View.GONE);
    					findViewById(R.id.ll_fault).setVisibility(View.GONE);
    					findViewById(R.id.ll_test_time).setVisibility(View.GONE);
					}else{
						tv_check_result.setText(score+getString(R.string.fraction));
						tv_test_time.setText(time);
						tv_fault_num.setText("0");
						findViewById(R.id.rl_result).setVisibility(View.VISIBLE);
						lv.setVisibility(View.INVISIBLE);// 隐藏掉，当第一次显示结束后，会显示所谓的没有故障提示。
						tv_noFailure.setVisibility(View.VISIBLE);
					}
				}else{
					tv_check_result.setText(score+getString(R.string.fraction));
					tv_test_time.setText(time);
					// The count is the sum of the four list sizes, e.g. two P codes and one U code
					// give 3; a pid with any other first letter joins no group and is not counted.
					int ErrorNum = 
							FaultTitles.get(0).Faults.size()+
							FaultTitles.get(1).Faults.size()+
							FaultTitles.get(2).Faults.size()+
							FaultTitles.get(3).Faults.size();
					tv_fault_num.setText(String.valueOf(ErrorNum));
					findViewById(R.id.rl_result).setVisibility(View.VISIBLE);
					findViewById(R.id.btn_test_Report).setVisibility(View.VISIBLE);
					findViewById(R.id.ll_fault).setVisibility(View.VISIBLE);
					findViewById(R.id.ll_test_time).setVisibility(View.VISIBLE);
					lv.setVisibility(View.VISIBLE);
					tv_noFailure.setVisibility(View.INVISIBLE);
				}
				// Redraws the rows so group icons and fault texts match the parsed result.
				mMyListAdapter.notifyDataSetChanged();
				tv_check_state.setText(R.string.detection_completed);
				lightAnim(false);
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.obd);
		
		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.btn_finish).setOnClickListener(this);
		findViewById(R.id.btn_test_again).setOnClickListener(this);
		findViewById(R.id.btn_test_Report).setOnClickListener(this);
		
		iv_light = (ImageView) findViewById(R.id.iv_light);
		rotate = AnimationUtils.loadAnimation(this, R.anim.rotate);
		pd = (ProgressBar) findViewById(R.id.pb);
		lv = (ListView) findViewById(R.id.lv);
		mMyListAdapter = new MyListAdapter(OBD.this, FaultTitles);
		lv.setAdapter(mMyListAdapter);
		tv_check_result = (TextView) findViewById(R.id.tv_check_result);
		tv_check_state = (TextView) findViewById(R.id.tv_check_state);
		tv_progress = (TextView) findViewById(R.id.tv_progress);
		tv_test_time = (TextView) findViewById(R.id.tv_test_time);
		tv_fault_num = (TextView) findViewById(R.id.tv_fault_num);
		tv_noFailure = (TextView) findViewById(R.id.tv_noFailure);
		// Polls every 20 ms and never exits on its own, so a later re-check that resets the bar to
		// 0 is stepped up again. A full run from 0 to 100 takes at least about two seconds.
		progressThread = new Thread(new Runnable(){
			@Override
			public void run() {
				while(true){
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// The interrupt from onDestroy lands here during the sleep and ends the
						// thread.
						return;
					}
					if(pd.getProgress()<goalProgress){
						progressHandler.sendEmptyMessage(pd.getProgress()+1);
					}
				}
			}	
		});

		// The first check starts before onResume has started the thread, so the bar stays still
		// until the activity resumes.
		GetOBDCheck();
	}
	
	/**
	 * Adds power, body, under and internet groups at indexes 0 to 3, matching the P, B, C and U
	 * prefixes tested in onWebServiceReceive.
	 */
	void initFaultTitles(){
		FaultTitle mft = new FaultTitle();
		mft.title  = getString(R.string.power_system);
		mft.Faults = new ArrayList<Fault>();//根据 pid判断是那一类故障，动力或底盘或车身或车网。
		FaultTitles.add(mft);
		
		FaultTitle mft1 = new FaultTitle();
		mft1.title = getString(R.string.body_system);
		mft1.Faults = new ArrayList<Fault>();
		FaultTitles.add(mft1);
		
		FaultTitle mft2 = new FaultTitle();
		mft2.title = getString(R.string.under_system);
		mft2.Faults = new ArrayList<Fault>();
		FaultTitles.add(mft2);
		
		FaultTitle mft3 = new FaultTitle();
		mft3.title = getString(R.string.internet_system);
		mft3.Faults = new ArrayList<Fault>();
		FaultTitles.add(mft3);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			this.finish();
			break;
		case R.id.btn_test_again:
			GetOBDCheck();
			break;
		case R.id.btn_test_Report:
			findViewById(R.id.ll_a).setVisibility(View.GONE);
			findViewById(R.id.rl_result).setVisibility(View.VISIBLE);
			break;
		case R.id.btn_finish:
			findViewById(R.id.ll_a).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_result).setVisibility(View.GONE);
			break;
		default: break; 
		}
	}
	
	void lightAnim(boolean isPlay){
		if(!isPlay) {
			iv_light.setVisibility(View.INVISIBLE);
			iv_light.clearAnimation();
		}else {
			iv_light.setVisibility(View.VISIBLE);
			if(rotate != null)	iv_light.startAnimation(rotate);
			else{
				iv_light.setAnimation(rotate);
				iv_light.startAnimation(rotate);
			}
		}
	}
	/**
	 * Passed to WebService and compared in onWebServiceReceive to pick out this request's reply.
	 */
	final int _GetOBDCheck = 1; 
	void GetOBDCheck(){
		// Clearing before re-adding keeps the list at exactly four groups on a repeat check
		// instead of eight.
		FaultTitles.clear();
		initFaultTitles();
		mMyListAdapter.notifyDataSetChanged();
		tv_check_state.setText(R.string.searching_please_wait);
		findViewById(R.id.ll_a).setVisibility(View.GONE);
		findViewById(R.id.rl_result).setVisibility(View.GONE);
		tv_check_result.setText("0"+getString(R.string.fraction));
		
		// Both the target and the bar go back to 0 so a repeat check animates from the start.
		goalProgress = 0;
		pd.setProgress(0);
		
		WebService ws = new WebService(OBD.this, _GetOBDCheck, false, false, "GetOBDCheck");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(OBD.this).getSelectedDevice());
		ws.addWebServiceListener(OBD.this);
		ws.SyncGet(property);
		// A target of 30 plus the spinning light mark the check as in progress.
		goalProgress = 30;
		lightAnim(true);
	}

	@Override
	public void onWebServiceReceive(String method, int webMethodId, String result) {
		try {
			if(webMethodId == _GetOBDCheck){
				// This marker reply skips parsing and ends the check as failed.
				if(result.equals("waring_internet_error")){
					goalProgress = 100;
					isFail = true;
					// 其实就是网络都没接通。
				}else{
					JSONObject jsonObject = new JSONObject(result);
					// The reply parsed as JSON, so the bar may move on to 40.
					goalProgress = 40;
					// A "state" key means no report came back and counts as failure; otherwise
					// score, time and the arr fault list are read.
					if(!jsonObject.has("state")){
						score = jsonObject.getInt("score"); 
						time = jsonObject.getString("time"); 
						JSONArray arr = jsonObject.getJSONArray("arr"); 
						// For example, a pid "P0301" goes to group 0 and marks it as faulty, while
						// a pid starting with any other letter is dropped.
						for (int i = 0; i < arr.length(); i++) {
							JSONObject item = arr.getJSONObject(i);
							Fault f = new Fault();
							f.pid = item.getString("pid");
							f.guzhang = item.getString("guzhang");
							if(f.pid.startsWith("P")){// 根据 pid判断是那一类故障
								FaultTitles.get(0).Faults.add(f); 
								FaultTitles.get(0).isError = true;	
							}else if(f.pid.startsWith("B")){// 根据 pid判断是那一类故障
								FaultTitles.get(1).Faults.add(f);
								FaultTitles.get(1).isError = true;
							}else if(f.pid.startsWith("C")){// 根据 pid判断是那一类故障
								FaultTitles.get(2).Faults.add(f);
								FaultTitles.get(2).isError = true;
							}else if(f.pid.startsWith("U")){// 根据 pid判断是那一类故障
								FaultTitles.get(3).Faults.add(f); 
								FaultTitles.get(3).isError = true;
							}										
						}
						isFail = false;
					}else{
						isFail = true;
					}
					goalProgress = 100;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A reply that can't be read ends the check like a failed one.
			isFail = true;
			goalProgress = 100;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A Java Thread can be started only once, so it is started on the first resume and skipped
		// on later ones.
		if(progressThread!=null && progressThread.getState()==Thread.State.NEW)progressThread.start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Wakes the thread from its sleep so its loop returns.
		if(progressThread!=null)progressThread.interrupt();
	}
	
	/**
	 * One row per fault group; getItem returns the position rather than the group.
	 */
	private class MyListAdapter extends BaseAdapter{
		private Context mContext;
		private List<FaultTitle> FaultTitles;

		public MyListAdapter(Context mContext,  List<FaultTitle> FaultTitles) {
			super();
			this.mContext = mContext;
			this.FaultTitles = FaultTitles;
		}

		@Override
		public int getCount() { return FaultTitles.size();}

		@Override
		public Object getItem(int position) { return position;}

		@Override
		public long getItemId(int position) { return position;}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, so ll_child starts empty and fault lines are
			// not added twice to a reused view.
			View view = LayoutInflater.from(mContext).inflate(R.layout.obd_item, parent, false);
			
			ViewHolder mViewHolder = new ViewHolder();
			mViewHolder.iv = (ImageView) view.findViewById(R.id.iv);
			mViewHolder.tv = (TextView) view.findViewById(R.id.tv);
			mViewHolder.ll_child = (LinearLayout) view.findViewById(R.id.ll_child);
			
			// The icon depends only on isError, which is set whenever a fault is filed into the
			// group.
			mViewHolder.iv.setImageResource(  FaultTitles.get(position).isError ? R.drawable.ic_fault_normal : R.drawable.ic_pass_normal);
			mViewHolder.tv.setText(FaultTitles.get(position).title);
			for (Fault f : FaultTitles.get(position).Faults) {
				TextView tv = new TextView(mContext);
				tv.setTextColor(Color.GRAY);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				tv.setText(f.guzhang);
				mViewHolder.ll_child.addView(tv);
			}
			return view;
		}
		
	}
	
	class ViewHolder{
		public ImageView iv;
		public TextView tv;
		public LinearLayout ll_child;
	}
	
	/**
	 * A fault group: a display title, its faults, and isError, which is true once any fault has
	 * been added.
	 */
	class FaultTitle{
		public String title;
		public List<Fault> Faults;
		public boolean isError;
	}
	
	/**
	 * One fault: pid, whose first letter picks the group, and guzhang, the text shown under the
	 * group's row.
	 */
	class Fault{
		public String pid;
		public String guzhang;
	}
}
