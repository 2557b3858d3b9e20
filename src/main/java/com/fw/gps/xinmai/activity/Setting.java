/*
 * Shows a command menu for the selected tracker, lets the user fill in or confirm each command in
 * a dialog, and sends it through WebService. onCreate reads the device's model and SN, builds the
 * list of menu labels from them, binds that list to MyListAdapter and calls loadData. The
 * GetDeviceSetInfo reply from loadData fills the cached setting fields that prefill the dialogs. A
 * tap goes to showAlertDialog, which picks a dialog by label text and calls sendCommand on
 * confirm. onWebServiceReceive then takes the returned command ID, shows a waiting dialog, polls
 * GetResponse through the handlers under a 50-second timer, and reloads the settings once the
 * device answers.
 */
package com.fw.gps.xinmai.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebService;
import com.fw.gps.xinmai.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for every WebService request it creates. The settings load, the command
 * send and the GetResponse poll all report to onWebServiceReceive, which tells them apart by the
 * numeric id each request was built with.
 */
public class Setting extends Activity implements WebService.WebServiceListener{	
	private ListView listView;
	private MyListAdapter myListAdapter;
	/**
	 * Menu labels in display order. They are filled once in onCreate and read by MyListAdapter and
	 * showAlertDialog, so a row position maps to its label and the label decides the action.
	 */
	private List<String> list;
	/**
	 * Upload interval from the last GetDeviceSetInfo reply. It stays 0 if no reply carried a
	 * non-empty uploadTime, and the upload interval dialog then shows 0.
	 */
	private int uploadTime;
	/**
	 * Timeout timer for the command now waiting for a device answer. It is replaced for each
	 * accepted command and cancelled on an answer, a give-up or an error. Its own task sets it to
	 * null when it fires.
	 */
	Timer timer;
	/**
	 * Shared by both time fields of the timer switch dialog. It carries the time between the field
	 * text, the time picker and the formatted result.
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * A 24-hour hour:minute pattern, used both to parse existing field text and to write the
	 * picked time. For example, 7:05 in the evening becomes 19:05.
	 */
	SimpleDateFormat sdftime=new SimpleDateFormat("HH:mm");
	    
	/**
	 * Non-null only while the waiting dialog is showing. The timeout task uses this to decide
	 * whether a timeout toast is still due.
	 */
	private ProgressDialog loadingProgressDialog;
	
	/**
	 * Counts GetResponse polls for the current command. It is set to 1 when a command is accepted
	 * and raised by each unanswered poll up to 3.
	 */
	private int getResponseTimes;
	/**
	 * Server-side ID of the last accepted command. It is parsed from the SendCommandByAPP result
	 * and sent with each GetResponse poll.
	 */
	private int commandId;
	/**
	 * Device model number that selects the menu entries. It stays 0 when login type 0 finds no
	 * matching device.
	 */
	private int model;
	/**
	 * Current device settings from the last GetDeviceSetInfo reply, used to prefill dialogs. Each
	 * stays null until a reply contains its key.
	 */
	private String centerPhone,sos1,sos2,TIM,VOX,POW,SPOF;
	/**
	 * Device serial. Only its leading digits are checked, to add or hide some menu entries.
	 */
	private String sn; 
	/**
	 * Settings for model 93, stored under the same key names GetDeviceSetInfo returns. Each one
	 * prefills its dialog and is sent back as the command type of the same name.
	 */
	private String OBD0033,OBD0031,OBD0032,OBD0055,
	       OBD0057,OBD0059,OBD0030,OBD0027,OBD0022;
	
	/**
	 * Builds and shows a new spinner dialog for each message. The dialog cannot be cancelled, so
	 * the user cannot close the wait with the back key. The no-argument Handler binds to the
	 * thread that builds the activity, which is the main thread, so the dialog is created there.
	 */
	private Handler loadingDialogHandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			try 
			{
				super.handleMessage(msg);
				loadingProgressDialog = new ProgressDialog(Setting.this);
				loadingProgressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
				loadingProgressDialog.setCancelable(false);
				loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingProgressDialog.show();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Dismisses and clears the waiting dialog. Clearing the field tells the timeout task that the
	 * wait already ended. A message that arrives with no dialog showing does nothing.
	 */
	private Handler loadingDialogDismissHandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			try 
			{
				super.handleMessage(msg);
				//关闭ProgressDialog
				if(loadingProgressDialog!=null)
				{
					loadingProgressDialog.dismiss();
					loadingProgressDialog=null;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Runs loadData from a message. A successful command is therefore followed by a fresh
	 * GetDeviceSetInfo request that refreshes the prefilled values.
	 */
	private Handler loadDataHandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			try 
			{
				super.handleMessage(msg);
				loadData();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Sends one GetResponse poll for commandId along with the user's time zone. The reply arrives
	 * in onWebServiceReceive under id 2, which may post this message again.
	 */
	private Handler getResponseHandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			try 
			{
				super.handleMessage(msg);
				WebService ws=new WebService(Setting.this,2,false,"GetResponse");
				HashMap<String, Object> property=new HashMap<String, Object>();
				property.put("CommandID", commandId);
				property.put("TimeZones", AppData.GetInstance(Setting.this).getTimeZone());
				ws.addWebServiceListener(Setting.this);
				ws.SyncGetReturnByThread(property);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
    /**
     * Resolves the selected device's model and SN, builds the menu from them, wires up the list
     * and the buttons, then starts the first settings load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.setting);
        
        //登录类型为0时，从设备列表中查找当前设备
    	if(AppData.GetInstance(this).getLoginType()==0)
        {
	    	// For login type 0, the model and SN come from the cached device list, taken from the
	    	// entry whose id equals the selected device. A malformed entry is skipped. If no entry
	    	// matches, model stays 0 and sn stays null.
	    	for(int i=0;i<Application.GetDeviceListArray().length();i++)
	    	{
	    		try {
	    			JSONObject device=Application.GetDeviceListArray().getJSONObject(i);
	    			//判断是不是当前设备
	    			if(AppData.GetInstance(this).getSelectedDevice()==device.getInt("id"))
	    			{
	    				model=device.getInt("model");
	    				sn=device.getString("sn");
	    				break;
	    			}
	    		} catch (JSONException e) {
					e.printStackTrace();
	    		}
	    	}
    	}
    	//否则从AppData读取
    	else
    	{
        	// Other login types read both values straight from AppData.
        	model=AppData.GetInstance(this).getSelectedDeviceModel();
        	sn=AppData.GetInstance(this).getSelectedDeviceSN();
    	}

        //返回上一页
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
        // Entries are added in display order, so the order of these checks is the order the user
        // sees.
        list=new LinkedList<String>();
    	// Model 93 gets only the OBD settings plus change password. Every other model, including
    	// 0, takes this branch.
    	if(model != 93)
    	{
        	// The test (model <= 380 || model >= 390) excludes exactly 381 to 389, a range grouped
        	// with 106 throughout this method. For model 72, this branch adds setfence,
        	// centernumber, penetrate, slope_angel_setting, remote_restart and change_password, in
        	// that order.
        	if(model != 72 && model != 106 && (model <= 380 || model>=390))
        	{
            	//oilon
        		list.add(getResources().getString(R.string.oilon));
            	//oiloff
        		list.add(getResources().getString(R.string.oiloff));
        	}

        	//setfence
        	if(model != 106 && (model <= 380 || model>=390))
        	{
        		list.add(getResources().getString(R.string.setfence));
        	}
        	
        	//removefence
        	if(model != 72 && model != 106 && (model <= 380 || model>=390))
        	{
        		list.add(getResources().getString(R.string.removefence));
        	}
        	
        	//防震报警
        	if(model == 106 || (model > 380 && model < 390))
        	{
        		// Shock alarm on and off appear only for 106 and 381 to 389, the models that lose
        		// both fence entries. showAlertDialog routes them to the same commands as setting
        		// and removing the fence.
        		list.add(getResources().getString(R.string.open_shock_alarm));
        		list.add(getResources().getString(R.string.close_shock_alarm));
        	}
        	//center	
    		list.add(getResources().getString(R.string.centernumber));
        	//SOS
        	if(model != 72)
        	{
        		list.add(getResources().getString(R.string.sosnumber));
        	}
        	//透传
        	list.add(getResources().getString(R.string.penetrate));
            //单次工作时间设置
            if(model == 102){
                list.add(getResources().getString(R.string.single_job_setting));
                list.add(getResources().getString(R.string.boot_interval_setting));
            }
            //角度设置
            if(model == 72){
                list.add(getResources().getString(R.string.slope_angel_setting));
            }
            // The mode, VOX, name upload, upload interval and timer switch entries exist only for
            // model 106 and 381 to 389.
            if(model == 106 || (model > 380 && model < 390)){
                list.add(getResources().getString(R.string.intelligent_mode));
                list.add(getResources().getString(R.string.normal_mode));
                list.add(getResources().getString(R.string.power_saving_mode));
                list.add(getResources().getString(R.string.VOX));
                list.add(getResources().getString(R.string.name_upload));
                list.add(getResources().getString(R.string.upload_interval));
                // indexOf returning 0 means the serial starts with 8019. A null sn skips the
                // entry.
                if(sn!=null&&sn.indexOf("8019")==0) {
					list.add(getResources().getString(R.string.timer_switch));
				}
            }
            //重启
            list.add(getResources().getString(R.string.remote_restart));
            //远程开关机
            if((model == 106 || (model > 380 && model < 390))&&sn!=null&&sn.indexOf("7018")!=0){
                // Remote shutdown is shown for the same model group, except when the serial is
                // null or starts with 7018.
                list.add(getResources().getString(R.string.remote_shutdown));
            }
    	}else if(model == 93){
    		// Each of these labels maps to one OBD setting branch in showAlertDialog.
    		list.add(getResources().getString(R.string.Idle_alarm_setting));
    		list.add(getResources().getString(R.string.Water_temperature_setting));
    		list.add(getResources().getString(R.string.Low_voltage_alarm_setting));
    		list.add(getResources().getString(R.string.Speed_alarm_setting));
    		list.add(getResources().getString(R.string.Continuous_driving_time));
    		list.add(getResources().getString(R.string.Minimum_break_time));
    		list.add(getResources().getString(R.string.Inflection_point));
    		list.add(getResources().getString(R.string.ACC_closed_interval));
    		list.add(getResources().getString(R.string.ACC_open_interval));
    	}
       //changepassword
    	list.add(getResources().getString(R.string.change_password));       
        
        listView=(ListView) findViewById(R.id.listView);
        myListAdapter=new MyListAdapter(this);
        listView.setAdapter(myListAdapter);
        // A cache color hint of 0 is transparent, so the list background stays visible while
        // scrolling.
        listView.setCacheColorHint(0);         
        listView.setTextFilterEnabled(true); 
        // A click passes the row position, and showAlertDialog looks up the label at that position
        // in list.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				showAlertDialog(position);
			}
		});
        
        //发送记录
        findViewById(R.id.button_list).setOnClickListener(new View.OnClickListener() {			
		@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(Setting.this, SettingRecord.class);
				startActivity(intent);
			}
		});
        
        // First settings load. Its reply fills the prefill fields; a dialog opened before the
        // reply arrives shows empty or 0 values.
        loadData();
    }
    
    /**
     * Requests the current settings for the selected device. Building the WebService with id 0
     * routes the reply to the first branch of onWebServiceReceive.
     */
    private void loadData(){
    	//获取中心号码、SOS号码等设置
        WebService ws=new WebService(this,0,(String) getResources().getText(R.string.loading),"GetDeviceSetInfo");
        HashMap<String, Object> property=new HashMap<String, Object>();
        property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
        ws.addWebServiceListener(this);
        ws.SyncGet(property);
    }  
    
    /**
     * Chooses a dialog by comparing the tapped label with each resource string, because positions
     * differ from model to model. Each branch does one of three things: returns early on a
     * permission check, builds a dialog whose confirm button calls sendCommand with a fixed
     * command type, or opens the password screen. A label that matches no branch does nothing.
     */
    private void showAlertDialog(int position){    	    	 
    	//timer_switch定时开关机设置
		if(list.get(position).equals(getResources().getString(R.string.timer_switch))) {
			// SPOF holds the stored boot and shutdown times joined by "-". For example,
			// "08:00-22:00" splits into "08:00" and "22:00". A value shorter than 2 characters is
			// not split, and both fields start empty.
			String[] SPOFArray = null;
			if (SPOF != null && SPOF.length() >= 2) {
				SPOFArray = SPOF.split("-");
			}
			LinearLayout linearLayout=new LinearLayout(this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
			// One listener serves both fields and edits whichever field was clicked.
			View.OnClickListener ocl=new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final EditText et = (EditText) view;
					// Starts the picker at the time already in the field. An empty or unparsable
					// field falls back to 00:00 today.
					try {
						calendar.setTime(sdftime.parse(et.getText().toString()));
					} catch (ParseException e1) {
						e1.printStackTrace();
						Date date = new Date();
						date.setHours(0);
						date.setMinutes(0);
						date.setSeconds(0);
						calendar.setTime(date);
					}

					// The final true gives a 24-hour picker, matching the HH:mm format.
					TimePickerDialog dialog = new TimePickerDialog(Setting.this,
							new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker view, int h, int mi) {
									// Only hour and minute come from the picker, and the formatted
									// result replaces the field text. For example, picking 6 and
									// 30 writes 06:30.
									calendar.set(Calendar.HOUR_OF_DAY, h);
									calendar.set(Calendar.MINUTE, mi);
									et.setText(sdftime.format(calendar.getTime()));
								}
							}, calendar.get(Calendar.HOUR_OF_DAY), calendar
							.get(Calendar.MINUTE), true);
					// The picker's negative button is relabelled to clear the field, so a time can
					// be removed rather than only changed.
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.clear),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_NEGATIVE) {
										et.setText("");
									}
								}
							});
					dialog.show();
				}
			};

			TextView tv1 = new TextView(this);
			tv1.setTextColor(Color.WHITE);
			tv1.setText(R.string.boot_time);
			linearLayout.addView(tv1);
			final EditText input1 = new EditText(this);
			input1.setHint(getResources().getString(R.string.boot_time));
			// The fields cannot take focus, so no keyboard opens and times can only be set through
			// the picker.
			input1.setCursorVisible(false);
			input1.setFocusable(false);
			input1.setFocusableInTouchMode(false);
			linearLayout.addView(input1, lp);
			TextView tv2 = new TextView(this);
			tv2.setTextColor(Color.WHITE);
			tv2.setText(R.string.shutdown_time);
			linearLayout.addView(tv2);
			final EditText input2 = new EditText(this);
			input2.setHint(getResources().getString(R.string.shutdown_time));
			input2.setCursorVisible(false);
			input2.setFocusable(false);
			input2.setFocusableInTouchMode(false);
			linearLayout.addView(input2, lp);
			// Prefills only when the stored value split into exactly two parts. Anything else
			// leaves both fields empty.
			if (SPOFArray != null && SPOFArray.length == 2) {
				input1.setText(SPOFArray[0]);
				input2.setText(SPOFArray[1]);
			}
			input1.setOnClickListener(ocl);
			input2.setOnClickListener(ocl);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
					.setView(linearLayout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int i) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Sends both times joined by "-". With both fields cleared,
									// the parameter is just "-".
									sendCommand("SPOF", input1.getText().toString() + "-" + input2.getText().toString());
								}
							});
			builder.create();
			builder.show();
		}
    	//远程开关机
    	else if (list.get(position).equals(getResources().getString(R.string.remote_shutdown))) {
    		LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            // Spinner position 0 is shutdown and 1 is boot. The position itself becomes the POW
            // parameter, "0" or "1".
            String[] items = {getResources().getString(R.string.shutdown),
					getResources().getString(R.string.boot)
            };
    		ArrayAdapter<String> aa;
    		aa = new ArrayAdapter<String>(this,
    		android.R.layout.simple_spinner_item, items);

            final Spinner spinner1 = new Spinner(this);
            spinner1.setAdapter(aa);
            // A stored POW of "1" preselects boot. Any other value, including null, leaves
            // shutdown selected.
            if (POW != null && POW.equals("1")) {
				spinner1.setSelection(1);
			}
            linearLayout.addView(spinner1);

			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
			.setView(linearLayout)
			.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialog,
					int i) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {

						sendCommand("POW", String.valueOf(spinner1.getSelectedItemPosition()));
					}
				});
			builder.create();
			builder.show();
    	}
    	//ENGINEON
        else if(list.get(position).equals(getResources().getString(R.string.oilon)))
        {   
        	//命令权限位不为1时不可用
        	if(AppData.GetInstance(this).getCommand().length()>=10)
        	{
        		// The permission string is dash-separated, with one flag per command. This check
        		// runs only when the string has at least 10 characters and at least 4 fields. Oil
        		// on uses the second field: for "1-0-1-1-1-1-1-1-1-1" that field is 0, so the
        		// method returns and no dialog opens.
        		String[] command=AppData.GetInstance(this).getCommand().split("-");
            	if(command.length>=4)
            	{
            		int DYFY=Integer.parseInt(command[1]);
            		if(DYFY!=1)
            		{
            			return;
            		}
            	}
        	}
            
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
			.setMessage(R.string.sure_send_command)
			.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialog,
					int i) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						sendCommand("HFY","");
					}
				});
			builder.create();
			builder.show();
		}
        //DISABLE ENGINE
		else if(list.get(position).equals(getResources().getString(R.string.oiloff)))
        { 
        	//命令权限位不为1时不可用
        	if(AppData.GetInstance(this).getCommand().length()>=10)
        	{
        		String[] command=AppData.GetInstance(this).getCommand().split("-");
            	if(command.length>=4)
            	{
            		// Oil off is gated by the first field of the same permission string.
            		int DYFY=Integer.parseInt(command[0]);
            		if(DYFY!=1)
            		{
            			return;
            		}
            	}
        	}
        	
        	
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
			.setMessage(R.string.sure_send_command)
			.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialog,
					int i) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						sendCommand("DY","");
					}
				});
			builder.create();
			builder.show();
        }
        else if(list.get(position).equals(getResources().getString(R.string.setfence))
        		||list.get(position).equals(getResources().getString(R.string.open_shock_alarm))){
        	
        	//命令权限位不为1时不可用
        	if(AppData.GetInstance(this).getCommand().length()>=10)
        	{
        		String[] command=AppData.GetInstance(this).getCommand().split("-");
            	if(command.length>=4)
            	{
            		// Setting the fence and turning the shock alarm on share the third permission
            		// field and the SF command.
            		int DYFY=Integer.parseInt(command[2]);
            		if(DYFY!=1)
            		{
            			return;
            		}
            	}
        	}
        	
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
			.setMessage(R.string.sure_send_command)
			.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialog,
					int i) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						// The command carries no parameter; the type alone is sent.
						sendCommand("SF","");
					}
				});
			builder.create();
			builder.show();
        }
        else if(list.get(position).equals(getResources().getString(R.string.removefence))
        		||list.get(position).equals(getResources().getString(R.string.close_shock_alarm))){
        	
        	//命令权限位不为1时不可用
        	if(AppData.GetInstance(this).getCommand().length()>=10)
        	{
        		String[] command=AppData.GetInstance(this).getCommand().split("-");
            	if(command.length>=4)
            	{
            		// Removing the fence and turning the shock alarm off share the fourth
            		// permission field and the CF command.
            		int DYFY=Integer.parseInt(command[3]);
            		if(DYFY!=1)
            		{
            			return;
            		}
            	}
        	}
        	
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
			.setMessage(R.string.sure_send_command)
			.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialog,
					int i) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						sendCommand("CF","");
					}
				});
			builder.create();
			builder.show();
        }
        //center
        else if(list.get(position).equals(getResources().getString(R.string.centernumber)))
        {
        	//命令权限位不为1时不可用
        	if(AppData.GetInstance(this).getCommand().length()>=10)
        	{
        		String[] command=AppData.GetInstance(this).getCommand().split("-");
            	if(command.length>=4)
            	{
            		// The center number is gated by the ninth field of the permission string.
            		int DYFY=Integer.parseInt(command[8]);
            		if(DYFY!=1)
            		{
            			return;
            		}
            	}
        	}
            
            LinearLayout linearLayout=new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);         
			final EditText input1 = new EditText(this);
			input1.setHint(getResources().getString(R.string.centernumber));
			input1.setFocusable(true);
			// Prefilled with the last loaded center number, or empty if none was loaded.
			input1.setText(centerPhone);
			input1.setInputType(InputType.TYPE_CLASS_PHONE);
            linearLayout.addView(input1);

			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
			.setView(linearLayout)
			.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialog,
					int i) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						String input1Str=input1.getText().toString();
						if(input1Str.length()==0)
						{
							// An empty entry rebuilds this dialog for the same position, so the
							// field shows the loaded number again.
							showAlertDialog(position);
						}
						else 
						{
							sendCommand("S7101", input1Str);
						}
					}
				});
			builder.create();
			builder.show();
        }
        else if(list.get(position).equals(getResources().getString(R.string.sosnumber)))
        {
        	//命令权限位不为1时不可用
        	if(AppData.GetInstance(this).getCommand().length()>=10)
        	{
        		String[] command=AppData.GetInstance(this).getCommand().split("-");
            	if(command.length>=4)
            	{
            		// SOS numbers are gated by the tenth field of the permission string.
            		int DYFY=Integer.parseInt(command[9]);
            		if(DYFY!=1)
            		{
            			return;
            		}
            	}
        	}
            
            LinearLayout linearLayout=new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);   
            final EditText input1 = new EditText(this);
            input1.setHint(getResources().getString(R.string.sosnumber)+"1");
			input1.setFocusable(true);
			input1.setText(sos1);
			input1.setInputType(InputType.TYPE_CLASS_PHONE);
            linearLayout.addView(input1);
            
            final EditText input2 = new EditText(this);
            input2.setHint(getResources().getString(R.string.sosnumber)+"2");
			input2.setFocusable(true);
			input2.setText(sos2);
			input2.setInputType(InputType.TYPE_CLASS_PHONE);
	        linearLayout.addView(input2);

			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
			.setView(linearLayout)
			.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialog,
					int i) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						String input1Str=input1.getText().toString();
						String input2Str=input2.getText().toString();
						// Only the first SOS number is required. The second may be empty, so
						// "12345" and "" are sent as "12345-".
						if(input1Str.length()==0){
							showAlertDialog(position);
						}
						else {
							sendCommand("S7102", input1Str+"-"+input2Str);
						}
					}
				});
			builder.create();
			builder.show();
        }
        else if(list.get(position).equals(getResources().getString(R.string.penetrate))){
        	
        	// Free text is sent unchanged as the TOUCHUAN parameter. Empty text reopens the
        	// dialog.
        	LinearLayout linearLayout=new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);   
            final EditText input1 = new EditText(this);
            input1.setHint(getResources().getString(R.string.penetrate));
			input1.setFocusable(true);
			input1.setInputType(InputType.TYPE_CLASS_TEXT);
            linearLayout.addView(input1);

			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
			.setView(linearLayout)
			.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialog,
					int i) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						String input1Str=input1.getText().toString();
						if(input1Str.length()==0){
							showAlertDialog(position);
						}
						else {
							sendCommand("TOUCHUAN", input1Str);
						}
					}
				});
			builder.create();
			builder.show();
        }
        else if(list.get(position).equals(getResources().getString(R.string.single_job_setting))){
        	
        	LinearLayout linearLayout=new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);   
            final EditText input1 = new EditText(this);
            input1.setHint(getResources().getString(R.string.single_job_setting_hint));
			input1.setFocusable(true);
			input1.setInputType(InputType.TYPE_CLASS_NUMBER);
            linearLayout.addView(input1);
            TextView textView = new TextView(this);
			textView.setText(R.string.single_job_setting_desc);
			textView.setTextColor(Color.WHITE);
			linearLayout.addView(textView);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
			.setView(linearLayout)
			.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialog,
					int i) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						String input1Str=input1.getText().toString();
						// The accepted range is 0 to 300 inclusive. Anything else, or an empty
						// entry, reopens the dialog. The number-only input type keeps parseInt
						// from seeing letters; more than 9 digits is out of range and would
						// overflow it.
						if(input1Str.length()==0||input1Str.length()>9||Integer.parseInt(input1Str)<0||Integer.parseInt(input1Str)>300){
							showAlertDialog(position);
						}
						else {
							// The text is sent as typed, not as the parsed number. For example,
							// 050 passes the check as 50 but goes out as 050.
							sendCommand("TOUCHUAN1", input1Str);
						}
					}
				});
			builder.create();
			builder.show();
        }
        else if(list.get(position).equals(getResources().getString(R.string.boot_interval_setting))){
        	
        	LinearLayout linearLayout=new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);   
            final EditText input1 = new EditText(this);
            input1.setHint(getResources().getString(R.string.boot_interval_setting_hint));
			input1.setFocusable(true);
			input1.setInputType(InputType.TYPE_CLASS_NUMBER);
            linearLayout.addView(input1);
            TextView textView = new TextView(this);
			textView.setText(R.string.boot_interval_setting_desc);
			textView.setTextColor(Color.WHITE);
			linearLayout.addView(textView);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
			.setView(linearLayout)
			.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialog,
					int i) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						String input1Str=input1.getText().toString();
						// The accepted range is 1 to 99 inclusive. Out-of-range values reopen the
						// dialog (more than 9 digits too, before parseInt would overflow).
						if(input1Str.length()==0||input1Str.length()>9||Integer.parseInt(input1Str)<1||Integer.parseInt(input1Str)>99){
							showAlertDialog(position);
						}
						else {
							// As with the single job value, the typed text is sent rather than the
							// parsed number.
							sendCommand("TOUCHUAN2", input1Str);
						}
					}
				});
			builder.create();
			builder.show();
        }
        else if(list.get(position).equals(getResources().getString(R.string.slope_angel_setting))){
        	
        	LinearLayout linearLayout=new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);   
            final EditText input1 = new EditText(this);
            input1.setHint(getResources().getString(R.string.slope_angel_setting_hint));
			input1.setFocusable(true);
			input1.setInputType(InputType.TYPE_CLASS_NUMBER);
            linearLayout.addView(input1);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
			.setView(linearLayout)
			.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialog,
					int i) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						String input1Str=input1.getText().toString();
						// More than 9 digits is out of range and would overflow valueOf.
						if(TextUtils.isEmpty(input1Str)||input1Str.length()>9){
							showAlertDialog(position);
						} else {
							// Angles from 1 to 100 inclusive are sent as typed. For example, 0 or
							// 150 reopens the dialog, and 45 is sent as ANGLE 45.
							int angle = Integer.valueOf(input1Str);
							if(angle>=1&&angle<=100){
								sendCommand("ANGLE", input1Str);
							}else{
								showAlertDialog(position);
							}
						}
					}
				});
			builder.create();
			builder.show();
        }
        else if(list.get(position).equals(getResources().getString(R.string.intelligent_mode))){

        	LinearLayout linearLayout=new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);   
            final EditText input1 = new EditText(this);
            input1.setHint(R.string.intelligent_mode_hint);
			input1.setFocusable(true);
			input1.setInputType(InputType.TYPE_CLASS_NUMBER);
			// Prefilled with the loaded TIM value, or empty before a load.
			input1.setText(TIM);
            linearLayout.addView(input1);
            TextView tv = new TextView(this);
			tv.setText(R.string.ak_work_model_ps);
			tv.setTextColor(Color.WHITE);
			linearLayout.addView(tv);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
			.setView(linearLayout)
			.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialog,
					int i) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						String input1Str=input1.getText().toString();
						// More than 9 digits is out of range and would overflow valueOf.
						if(TextUtils.isEmpty(input1Str)||input1Str.length()>9){
							showAlertDialog(position);
						} else {
							// Accepts 3 to 720 inclusive. A value of 2 or 721 reopens the dialog,
							// while 60 is sent as TIM with parameter 60.
							int minutes = Integer.valueOf(input1Str);
							if(minutes>=3&&minutes<=720){
								sendCommand("TIM", input1Str);
							}else{
								showAlertDialog(position);
							}
						}
					}
				});
			builder.create();
			builder.show();
        }
        else if(list.get(position).equals(getResources().getString(R.string.normal_mode))){

			// A confirm-only dialog. Normal mode sends NOR and power saving sends SAV, each with
			// an empty parameter.
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
			.setMessage(getString(R.string.ak_normal_model_ps) +"\n"+ getString(R.string.sure_send_command))
			.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialog,
					int i) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						sendCommand("NOR", "");
					}
				});
			builder.create();
			builder.show();
        }
        else if(list.get(position).equals(getResources().getString(R.string.power_saving_mode))){

			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
			.setMessage(getString(R.string.ak_simple_model_ps) +"\n"+ getString(R.string.sure_send_command))
			.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialog,
					int i) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						sendCommand("SAV", "");
					}
				});
			builder.create();
			builder.show();
        }
        else if(list.get(position).equals(getResources().getString(R.string.VOX))){

        	LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setPadding(50, 20, 50, 0);

            // Spinner positions 0 and 1 are close and open, and the position becomes the VOX
            // parameter.
            String[] items = { getResources().getString(R.string.close),
            		getResources().getString(R.string.open)
            };
    		ArrayAdapter<String> aa;
    		aa = new ArrayAdapter<String>(this,
    		android.R.layout.simple_spinner_item, items);

            final Spinner spinner1 = new Spinner(this);
            spinner1.setAdapter(aa);
            
            // Preselects open only when the stored value is "1". A null or empty VOX leaves close
            // selected.
            if(!TextUtils.isEmpty(VOX)){
            	spinner1.setSelection(VOX.equals("1") ? 1 : 0);
            }
            
            linearLayout.addView(spinner1);

			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
			.setView(linearLayout)
			.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialog,
					int i) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						sendCommand("VOX", String.valueOf(spinner1.getSelectedItemPosition()));
					}
				});
			builder.create();
			builder.show();
        }
        else if(list.get(position).equals(getResources().getString(R.string.name_upload))){

			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
			.setMessage(R.string.sure_send_command)
			.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialog,
					int i) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						// Sends a fixed TOUCHUAN parameter rather than user text, after
						// confirmation.
						sendCommand("TOUCHUAN", "DMSC#");
					}
				});
			builder.create();
			builder.show();
        }
        else if(list.get(position).equals(getResources().getString(R.string.upload_interval))){
        	LinearLayout linearLayout=new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);   
            final EditText input1 = new EditText(this);
            input1.setHint(R.string.unit_second);
			input1.setFocusable(true);
			// Shows the loaded interval, or 0 before any load.
			input1.setText(String.valueOf(uploadTime));
			input1.setInputType(InputType.TYPE_CLASS_NUMBER);
            linearLayout.addView(input1);

			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
			.setView(linearLayout)
			.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialog,
					int i) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						String input1Str=input1.getText().toString();
						// Only emptiness is checked. Any digits typed are sent unchanged as the D1
						// parameter.
						if(input1Str.length()==0)
						{
							showAlertDialog(position);
						}
						else 
						{
							sendCommand("D1", input1Str);
						}
					}
				});
			builder.create();
			builder.show();
        }
        else if(list.get(position).equals(getResources().getString(R.string.remote_restart))){

			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
			.setMessage(R.string.sure_send_command)
			.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialog,
					int i) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						// Also sends a fixed TOUCHUAN parameter, only after confirmation.
						sendCommand("TOUCHUAN", "CQ");
					}
				});
			builder.create();
			builder.show();
        }
		
		//允许怠速时间
        else if(list.get(position).equals(getResources().getString(R.string.Idle_alarm_setting))){
        	
        	// The OBD branches that follow share one shape. Each has a number field prefilled from
        	// its OBD field and sent under the command type of the same name. There is no
        	// emptiness or range check, so an empty field sends an empty parameter.
        	LinearLayout linearLayout=new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);   
            final EditText input1 = new EditText(this);
            input1.setHint(R.string.obd_pls_input_1);
			input1.setFocusable(true);
			input1.setText(OBD0033);
			input1.setInputType(InputType.TYPE_CLASS_NUMBER);
            linearLayout.addView(input1);

			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
			.setView(linearLayout)
			.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialog,
					int i) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						String input1Str=input1.getText().toString();
						sendCommand("OBD0033", input1Str);
					}
				});
			builder.create();
			builder.show();
        }
      //水温报警
        else if(list.get(position).equals(getResources().getString(R.string.Water_temperature_setting))){
        	
        	LinearLayout linearLayout=new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);   
            final EditText input1 = new EditText(this);
            input1.setHint(R.string.obd_pls_input_2);
			input1.setFocusable(true);
			input1.setText(OBD0031);
			input1.setInputType(InputType.TYPE_CLASS_NUMBER);
            linearLayout.addView(input1);

			// A null listener on the negative button still closes the dialog, because AlertDialog
			// dismisses itself after any button click.
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
			.setView(linearLayout)
			.setNegativeButton(getString(R.string.cancel),
			null)
			.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						String input1Str=input1.getText().toString();
						sendCommand("OBD0031", input1Str);
					}
				});
			builder.create();
			builder.show();
        }
        //低电压报警
        else if(list.get(position).equals(getResources().getString(R.string.Low_voltage_alarm_setting))){
        	
        	LinearLayout linearLayout=new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);   
            final EditText input1 = new EditText(this);
            input1.setHint(R.string.obd_pls_input_3);
			input1.setFocusable(true);
			input1.setText(OBD0032);
			input1.setInputType(InputType.TYPE_CLASS_NUMBER);
            linearLayout.addView(input1);

			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
			.setView(linearLayout)
			.setNegativeButton(getString(R.string.cancel),
			null)
			.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						String input1Str=input1.getText().toString();
						sendCommand("OBD0032", input1Str);
					}
				});
			builder.create();
			builder.show();
        }	
        //超速报警
        else if(list.get(position).equals(getResources().getString(R.string.Speed_alarm_setting))){
        	
        	LinearLayout linearLayout=new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);   
            final EditText input1 = new EditText(this);
            input1.setHint(R.string.obd_pls_input_1);
			input1.setFocusable(true);
			input1.setText(OBD0055);
			input1.setInputType(InputType.TYPE_CLASS_NUMBER);
            linearLayout.addView(input1);

			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
			.setView(linearLayout)
			.setNegativeButton(getString(R.string.cancel),
			null)
			.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						String input1Str=input1.getText().toString();
						sendCommand("OBD0055", input1Str);
					}
				});
			builder.create();
			builder.show();
        }
        //连续驾驶时间
        else if(list.get(position).equals(getResources().getString(R.string.Continuous_driving_time))){
        	
        	LinearLayout linearLayout=new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);   
            final EditText input1 = new EditText(this);
            input1.setHint(R.string.obd_pls_input_4);
			input1.setFocusable(true);
			input1.setText(OBD0057);
			input1.setInputType(InputType.TYPE_CLASS_NUMBER);
            linearLayout.addView(input1);

			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
			.setView(linearLayout)
			.setNegativeButton(getString(R.string.cancel),
			null)
			.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						String input1Str=input1.getText().toString();
						sendCommand("OBD0057", input1Str);
					}
				});
			builder.create();
			builder.show();
        }
      //最小休息时间
        else if(list.get(position).equals(getResources().getString(R.string.Minimum_break_time))){
        	
        	LinearLayout linearLayout=new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);   
            final EditText input1 = new EditText(this);
            input1.setHint(R.string.obd_pls_input_4);
			input1.setFocusable(true);
			input1.setText(OBD0059);
			input1.setInputType(InputType.TYPE_CLASS_NUMBER);
            linearLayout.addView(input1);

			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
			.setView(linearLayout)
			.setNegativeButton(getString(R.string.cancel),
			null)
			.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						String input1Str=input1.getText().toString();
						sendCommand("OBD0059", input1Str);
					}
				});
			builder.create();
			builder.show();
        }
       //拐点判断
        else if(list.get(position).equals(getResources().getString(R.string.Inflection_point))){
        	
        	LinearLayout linearLayout=new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);   
            final EditText input1 = new EditText(this);
            input1.setHint(R.string.obd_pls_input_5);
			input1.setFocusable(true);
			input1.setText(OBD0030);
			input1.setInputType(InputType.TYPE_CLASS_NUMBER);
            linearLayout.addView(input1);

			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
			.setView(linearLayout)
			.setNegativeButton(getString(R.string.cancel),
			null)
			.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						String input1Str=input1.getText().toString();
						sendCommand("OBD0030", input1Str);
					}
				});
			builder.create();
			builder.show();
        }
      //ACC关闭时间间隔汇报
        else if(list.get(position).equals(getResources().getString(R.string.ACC_closed_interval))){
        	
        	LinearLayout linearLayout=new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);   
            final EditText input1 = new EditText(this);
            input1.setHint(R.string.obd_pls_input_6);
			input1.setFocusable(true);
			input1.setText(OBD0027);
			input1.setInputType(InputType.TYPE_CLASS_NUMBER);
            linearLayout.addView(input1);

			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
			.setView(linearLayout)
			.setNegativeButton(getString(R.string.cancel),
			null)
			.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						String input1Str=input1.getText().toString();
						sendCommand("OBD0027", input1Str);
					}
				});
			builder.create();
			builder.show();
        }
        //ACC打开时间间隔汇报
        else if(list.get(position).equals(getResources().getString(R.string.ACC_open_interval))){
        	
        	LinearLayout linearLayout=new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);   
            final EditText input1 = new EditText(this);
            input1.setHint(R.string.obd_pls_input_6);
			input1.setFocusable(true);
			input1.setText(OBD0022);
			input1.setInputType(InputType.TYPE_CLASS_NUMBER);
            linearLayout.addView(input1);

			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
			.setView(linearLayout)
			.setNegativeButton(getString(R.string.cancel),
			null)
			.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						String input1Str=input1.getText().toString();
						sendCommand("OBD0022", input1Str);
					}
				});
			builder.create();
			builder.show();
        }
        //changepassword
        else if(list.get(position).equals(getResources().getString(R.string.change_password))){
         	
			// Opens the Password activity; no command is sent from this entry.
			Intent intent=new Intent(this,Password.class);
			startActivity(intent);
        }
    }
    
    /**
     * Posts SendCommandByAPP for the selected device with the given type and parameter. The
     * WebService id 1 routes the result to the send branch of onWebServiceReceive, where a
     * returned command ID starts the answer wait.
     */
    private void sendCommand(String commandType,String content1){
    	WebService ws=new WebService(this,1,true,"SendCommandByAPP");
        HashMap<String, Object> property=new HashMap<String, Object>();
        // SN and Model are sent as a fixed empty string and 0, so the device is identified by
        // DeviceID alone.
        property.put("SN", "");
        property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		property.put("CommandType",commandType);
		property.put("Model", 0);
		// The key is spelled Paramter, exactly as the request sends it.
		property.put("Paramter", content1);
        ws.addWebServiceListener(this);
        ws.SyncGet(property);
    }
    
    /**
     * Handles three reply kinds by id: 0 refreshes the cached settings, 1 is the result of a send,
     * and 2 is a GetResponse poll result. The send and poll branches share commandId,
     * getResponseTimes, timer and the waiting dialog.
     */
    @Override
	public void onWebServiceReceive(String method, int id, String result) 
	{	
    	if(id==0)
    	{
    		try {
				JSONObject jsonObject=new JSONObject(result);
				
				// Only state 0 updates the fields. Other states and JSON errors leave the cached
				// values as they were.
				int state=jsonObject.getInt("state");
				if(state==0)
				{    	
					// Each key is copied only when present, so a missing key keeps the value from
					// an earlier load.
					if(jsonObject.has("sos1"))
					{
						sos1=jsonObject.getString("sos1");
					}
					if(jsonObject.has("sos2"))
					{
						sos2=jsonObject.getString("sos2");
					}		
					if(jsonObject.has("centerPhone"))
					{
						centerPhone=jsonObject.getString("centerPhone");
					}
					
					// An empty uploadTime is skipped before parsing. For example, "30" sets
					// uploadTime to 30.
					if(jsonObject.has("uploadTime")&&jsonObject.getString("uploadTime").length()>0)
					{
						uploadTime=Integer.parseInt(jsonObject.getString("uploadTime"));
					}
		            if(jsonObject.has("TIM"))
		            {
		            	TIM=jsonObject.getString("TIM");
		            }
		            if(jsonObject.has("VOX"))
		            {
		            	VOX=jsonObject.getString("VOX");
		            }
		            if(jsonObject.has("POW"))
		            {
		            	POW=jsonObject.getString("POW");
		            }
					if(jsonObject.has("SPOF"))
					{
						SPOF=jsonObject.getString("SPOF");
					}
		            if(jsonObject.has("OBD0033"))
		            {
		            	OBD0033=jsonObject.getString("OBD0033");
		            }
		            if(jsonObject.has("OBD0031"))
		            {
		            	OBD0031=jsonObject.getString("OBD0031");
		            }
		            if(jsonObject.has("OBD0032"))
		            {
		            	OBD0032=jsonObject.getString("OBD0032");
		            }
		            if(jsonObject.has("OBD0055"))
		            {
		            	OBD0055=jsonObject.getString("OBD0055");
		            }
		            if(jsonObject.has("OBD0057"))
		            {
		            	OBD0057=jsonObject.getString("OBD0057");
		            }
		            if(jsonObject.has("OBD0059"))
		            {
		            	OBD0059=jsonObject.getString("OBD0059");
		            }
		            if(jsonObject.has("OBD0030"))
		            {
		            	OBD0030=jsonObject.getString("OBD0030");
		            }
		            if(jsonObject.has("OBD0027"))
		            {
		            	OBD0027=jsonObject.getString("OBD0027");
		            }
		            if(jsonObject.has("OBD0022"))
		            {
		            	OBD0022=jsonObject.getString("OBD0022");
		            }
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	else if(id==1)
    	{
    		// Results -1 to -5 are error codes, each shown as a toast with no waiting. Any other
    		// result is taken as the new command ID.
    		if(result.equals("-1"))
			{
    			Toast.makeText(this, R.string.device_notexist, 3000).show();
			}
    		else if(result.equals("-2"))
    		{
    			Toast.makeText(this, R.string.device_offline, 3000).show();
    		}
    		else if(result.equals("-3"))
    		{
    			Toast.makeText(this, R.string.command_send_failed, 3000).show();
    		}
    		else if(result.equals("-4"))
    		{
    			Toast.makeText(this, R.string.command_invalid, 3000).show();
    		}
    		else if(result.equals("-5"))
    		{
    			Toast.makeText(this, R.string.commandsave, 3000).show();
    		}
    		else 
    		{
    			//发送显示等待框
        		loadingDialogHandler.sendEmptyMessage(0);
        		//取消上一次的定时器
        		if(timer!=null)
        		{
        			// A new command replaces any earlier wait, so the old timeout cannot fire a
        			// stale toast during this one.
        			timer.cancel();
        			timer.purge();
        		}
        		//设置定时器
        		timer=new Timer();
        		// After 50 seconds, the task ends the wait if the dialog is still up. If an answer
        		// or error already closed the dialog, nothing is shown.
        		timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Timer runs this task on its own background thread; the toast and the
						// dialog belong to the UI thread, so the timeout is handled there and
						// this thread is free again at once.
						runOnUiThread(new Runnable() {
							public void run() {
								// The dialog field acts as the flag: null means the wait already
								// ended, so only the toast-and-dismiss path needs it.
								if(loadingProgressDialog!=null)
								{
					        		Toast.makeText(Setting.this, R.string.commandsendtimeout, 3000).show();	
									loadingDialogDismissHandler.sendEmptyMessage(0);
								}
								// Clearing timer marks that no timeout is pending, so later cancel
								// checks skip it.
								timer=null;
							}
						});
					}
				}, 50*1000);
        		
        		// Counting restarts for each command. Unanswered polls with count 1 or 2 wait 5
        		// more seconds and poll again, so a command gets at most three polls before the
        		// poll side gives up.
        		getResponseTimes=1;
    			// Only results other than the five error codes reach this parse.
    			commandId=Integer.parseInt(result);
    			// Polling is posted through a handler, so the GetResponse request always starts
    			// from the UI thread's message queue; the first poll waits 5 seconds to give the
    			// device time to answer, without holding up the UI thread.
    			getResponseHandler.sendEmptyMessageDelayed(0, 5*1000);
    		}
    	}
    	else if(id==2)
    	{
    		try {
				JSONObject jsonObject=new JSONObject(result);
				int state=jsonObject.getInt("state");
				if(state==0)
				{
					// An isResponse of 0 means the device has not answered yet. Any other value
					// counts as success.
					int isResponse=jsonObject.getInt("isResponse");
					//没有响应
					if(isResponse==0)
					{
						//超过3次放弃继续查询
						if(getResponseTimes<3)
						{
							// The count goes from 1 to 2 after the first poll and from 2 to 3
							// after the second. The third unanswered poll falls through to the
							// give-up branch.
							getResponseTimes++;
							try {
								// Pauses 5 seconds before posting the next poll.
								Thread.sleep(5*1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							//没有响应的情况下循环查询
			    			getResponseHandler.sendEmptyMessage(0);
						}
						else
						{
							// Giving up also stops the timeout timer and closes the dialog, so the
							// timer's own toast is not shown a second time.
							Toast.makeText(this, R.string.commandsendtimeout, 3000).show();	
							
							if(timer!=null)
							{
								timer.cancel();
								timer.purge();
							}
							loadingDialogDismissHandler.sendEmptyMessage(0);
						}
					}
					else
					{
						//发送成功
						Toast.makeText(this, R.string.commandsendsuccess, 3000).show();
						
						if(timer!=null)
						{
							timer.cancel();
							timer.purge();
						}
						loadingDialogDismissHandler.sendEmptyMessage(0);
						// Reloads the settings so that prefilled dialog values reflect the command
						// just applied.
						loadDataHandler.sendEmptyMessage(0);
					}
				}
				else if(state==2002){//2002没有返回结果
					// State 2002 ends the wait like other errors, but with its own message.
					if(timer!=null)
					{
			    		timer.cancel();
			    		timer.purge();
		    		}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.no_result, 3000).show();
				}
				
				else
				{
		    		// Any other state ends the wait with a generic error toast. A JSON error in
		    		// this branch leaves the dialog up until the 50-second timer closes it.
		    		if(timer!=null)
		    		{
			    		timer.cancel();
			    		timer.purge();
		    		}
		    		loadingDialogDismissHandler.sendEmptyMessage(0);
		    		Toast.makeText(this, R.string.getdataerror, 3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
	}
    
    /**
     * Shows each label of the outer list as one row. The list does not change after onCreate, so
     * the adapter never signals a data change.
     */
    private class MyListAdapter extends BaseAdapter 
    {        
        private Context mContext;

        public MyListAdapter(Context context) {
             mContext = context;
        }

        /**
         * The row count follows the label list.
         */
        public int getCount() {
            return list.size();
        }

        /**
         * Returns the position rather than the label; the click handler reads list directly.
         */
        public Object getItem(int position) {
              return position;
        }

        public long getItemId(int position) {
              return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) 
        {
             RelativeLayout rowLayout;
			 // Reuses a recycled row when one is given and inflates setting_item otherwise.
			 // Passing false attaches the parent's layout parameters without adding the row to the
			 // parent.
			 if (convertView == null)
			 {
                  rowLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.setting_item, parent,false);
             } 
			 else
			 {
            	 rowLayout=(RelativeLayout) convertView;
             }
			 
			 // Only the label text changes per row, so a recycled row shows the new label at once.
			 TextView textView_name=(TextView) rowLayout.findViewById(R.id.textView_name);
			 textView_name.setText(list.get(position));
			 
             return rowLayout;
        }
    }
}
