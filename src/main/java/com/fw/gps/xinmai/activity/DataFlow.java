/*
 * Shows a vehicle's live diagnostic readings for the device currently selected in AppData.
 * onCreate binds two circular gauges and thirteen text fields, sets the gauges' ranges and units,
 * and then sends one GetOBDData request with the selected device ID. The reply arrives in
 * onWebServiceReceive. If the reply carries a state key, every display is zeroed. Otherwise
 * fifteen string values are copied into fields and shown with units appended. Each opening of the
 * screen makes one request, and nothing refreshes it afterwards.
 */
package com.fw.gps.xinmai.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.CircleBar;
import com.fw.gps.util.WebService;
import com.fw.gps.xinmai.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DataFlow extends Activity implements OnClickListener ,WebService.WebServiceListener{

	CircleBar circleBar_rev;
	CircleBar circleBar_speed;
	TextView tv_battery_voltage;//电池电压
	TextView tv_engine_load;//发动机负荷 
	TextView tv_coolant_temperature;//冷却液温度
	TextView tv_instant_fuel;//即时油耗
	TextView tv_intake_temperature;//进气温度
	TextView tv_air_flow;//空气流量
	TextView tv_manifold_absolute_pressure;//进气管绝对压力
	TextView tv_throttle_position;//节气门位置
	TextView tv_fuel_pressure_measurement;//燃油压力测量
	TextView tv_VIN_code;//车架号
	TextView tv_total_mileage;//总里程
	TextView tv_extension_mileage;//续航里程
	TextView tv_oil_percentage;//油量
	
	/**
	 * Raw strings from the last successful reply, one per JSON key of the same name. Each gauge or
	 * text field shows one of them, and they stay null until such a reply arrives.
	 */
	String fdjzs;
	String cs;
    String dpdy;
    String fdjfh;
    String lqywd;
    String sjyh;
    String jqwd;
    String kqll;
    String jqgjdyl;
    String jqmwz;
    String ryyljl;
    String vin;
    String zlc;
    String xhlc;
    String yl;
	
	
	class Fault{
		public String guzhang;
		public String pid;
	}
	/**
	 * Task id given to the WebService and checked in onWebServiceReceive, so replies tagged with
	 * any other id are ignored.
	 */
	final int _GetOBDData = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.data_flow);
		findViewById(R.id.button_back).setOnClickListener(this);
		circleBar_rev = (CircleBar) findViewById(R.id.circleBar_rev);
		circleBar_speed = (CircleBar) findViewById(R.id.circleBar_speed);
		tv_battery_voltage = (TextView) findViewById(R.id.tv_battery_voltage);
		tv_engine_load = (TextView) findViewById(R.id.tv_engine_load);
		tv_coolant_temperature= (TextView) findViewById(R.id.tv_coolant_temperature);
		tv_instant_fuel = (TextView) findViewById(R.id.tv_instant_fuel);
		tv_intake_temperature= (TextView) findViewById(R.id.tv_intake_temperature);
		tv_air_flow = (TextView) findViewById(R.id.tv_air_flow);
		tv_manifold_absolute_pressure= (TextView) findViewById(R.id.tv_manifold_absolute_pressure);
		tv_throttle_position= (TextView) findViewById(R.id.tv_throttle_position);
		tv_fuel_pressure_measurement = (TextView) findViewById(R.id.tv_fuel_pressure_measurement);
		tv_VIN_code = (TextView) findViewById(R.id.tv_VIN_code);
		tv_total_mileage = (TextView) findViewById(R.id.tv_total_mileage);
		tv_extension_mileage = (TextView) findViewById(R.id.tv_extension_mileage);
		tv_oil_percentage = (TextView) findViewById(R.id.tv_oil_percentage);
		// The rev gauge is scaled to 8000 and the speed gauge to 400, labelled RPM and Km/h. Reply
		// values are later passed to update as parsed, with no clamping here.
		circleBar_rev.setMaxNum(8000F);
		circleBar_rev.setColor(61 ,185,216);
		circleBar_rev.setUnitB("RPM");
		circleBar_speed.setMaxNum(400F);
		circleBar_speed.setColor(248,112,26);
		circleBar_speed.setUnitB("Km/h");
		// Runs last so every view field is already bound when the reply handler writes to them.
		GetOBDData();
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		default:
			break;
		}

	}
	void GetOBDData()
	{
		
		WebService ws = new WebService(this, _GetOBDData, false,
				false, "GetOBDData");
		HashMap<String, Object> property = new HashMap<String, Object>();
		// The only request parameter is the device chosen elsewhere in the app, read through
		// AppData.
		property.put("DeviceID",AppData.GetInstance(this).getSelectedDevice());
		// The listener is registered before SyncGet so the reply is routed to onWebServiceReceive.
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
		
	}
	
	@Override
	public void onWebServiceReceive(String method, int taskid, String result) {
		try {
			if(taskid == _GetOBDData)
			{
				JSONObject jsonObject = new JSONObject(result);
				if (!result.equals("waring_internet_error")) {
					jsonObject = new JSONObject(result);
					// A reply carrying a state key is treated as having no data: a toast is shown
					// and every reading is reset to zero with its unit.
					if(jsonObject.has("state"))
					{
						Toast.makeText(this, R.string.no_results, Toast.LENGTH_LONG).show();
						circleBar_rev.update(0.0F, 1500);//曲线改变
						circleBar_speed.update(0F, 1500);
						tv_battery_voltage.setText("0V");
						tv_engine_load.setText("0%");
						tv_coolant_temperature.setText("0℃");
						tv_instant_fuel.setText("0L/H");
						tv_intake_temperature.setText("0℃");
						tv_air_flow.setText("0g/s");
						tv_manifold_absolute_pressure.setText("0kpa");
						tv_throttle_position.setText("0%");
						tv_fuel_pressure_measurement.setText("0kpa");
						// The VIN is not zeroed. It shows whatever vin held from the last
						// successful reply, or null if none has arrived.
						tv_VIN_code.setText(vin);
						tv_total_mileage.setText("0km");
						tv_extension_mileage.setText("0km");
						tv_oil_percentage.setText("0%");
						
					} else {
						
						// getString throws JSONException when a key is missing. Fields read before
						// the missing one keep their new values, but no view is updated because
						// the exception skips the rest of the block.
						fdjzs = jsonObject.getString("fdjzs");
						cs = jsonObject.getString("cs");
						dpdy = jsonObject.getString("dpdy");
						fdjfh = jsonObject.getString("fdjfh");
						lqywd = jsonObject.getString("lqywd");
						sjyh = jsonObject.getString("sjyh");
						jqwd = jsonObject.getString("jqwd");
						kqll = jsonObject.getString("kqll");
						jqgjdyl = jsonObject.getString("jqgjdyl");
						jqmwz = jsonObject.getString("jqmwz");
						ryyljl = jsonObject.getString("ryyljl");
						vin = jsonObject.getString("vin");
						zlc = jsonObject.getString("zlc");
						xhlc = jsonObject.getString("xhlc");
						yl = jsonObject.getString("yl");
						
						// Float.valueOf throws NumberFormatException on a non-numeric fdjzs or cs;
						// it is caught with JSONException and leaves the views below as they were. The
						// values are then animated over 1500, the same second argument used when zeroing.
						circleBar_rev.update(Float.valueOf(fdjzs), 1500);//曲线改变
						circleBar_speed.update(Float.valueOf(cs), 1500);
						// These values are shown verbatim with a unit suffix and never parsed, so
						// only fdjzs and cs must be numeric.
						tv_battery_voltage.setText(dpdy+"V");
						tv_engine_load.setText(fdjfh+"%");
						tv_coolant_temperature.setText(lqywd+"℃");
						tv_instant_fuel.setText(sjyh+"L/H");
						tv_intake_temperature.setText(jqwd+"℃");
						tv_air_flow.setText(kqll+"g/s");
						tv_manifold_absolute_pressure.setText(jqgjdyl+"kpa");
						tv_throttle_position.setText(jqmwz+"%");
						tv_fuel_pressure_measurement.setText(ryyljl+"kpa");
						tv_VIN_code.setText(vin);
						tv_total_mileage.setText(zlc+"km");
						tv_extension_mileage.setText(xhlc+"km");
						tv_oil_percentage.setText(yl+"%");
					}
				}
			} 
		} catch (JSONException | NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Both lifecycle overrides only call super, so returning to this screen does not request fresh
     * data.
     */
    @Override  
    protected void onResume() {  
        super.onResume();  
        
    } 
    @Override
    protected void onDestroy() {  
        super.onDestroy();  
        
    } 
}
