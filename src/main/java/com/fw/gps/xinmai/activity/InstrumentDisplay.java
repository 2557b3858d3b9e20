/*
 * Shows one vehicle's OBD dashboard. onCreate styles four circular gauges, then asks WebService
 * for index data on the device chosen in AppData, with this activity as the listener.
 * onWebServiceReceive parses the JSON reply. A reply carrying a "state" key resets the needle and
 * every gauge to zero and shows a toast. Any other reply turns the speed into a needle angle and
 * puts the other readings into the text views and gauges. The buttons close this screen or open
 * the travel report, vehicle detection or data flow screens.
 */
package com.fw.gps.xinmai.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.CircleBar;
import com.fw.gps.util.DashboardView;
import com.fw.gps.util.WebService;
import com.fw.gps.xinmai.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class InstrumentDisplay extends Activity implements View.OnClickListener, WebService.WebServiceListener{
    /**
     * Request id passed to WebService and matched again in the switch of onWebServiceReceive, so
     * replies to this request can be told apart.
     */
    final int _GetOBDIndex = 1;
    ImageView iv_dot;
    TextView tv_engine_speed;
    TextView tv_carSpeed;
    CircleBar cBar_battery_voltage;
    CircleBar cBar_engine_load;
    CircleBar cBar_coolant_temperature;
    CircleBar cBar_instant_fuel;
    DashboardView dv;
    /**
     * These hold the raw strings from the last reply; the gauge values are parsed from them with
     * Float.valueOf each time a reply is drawn.
     */
    String fdjzs;    // 发动机转速
    String cs;    // 车速
    String dpdy;    // 电瓶电压
    String fdjfh;    // 发动机负荷
    String lqywd;    // 冷却液温度
    String sjyh;    // 瞬时油耗
    class Fault
    {
        public String guzhang;
        public String pid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, since Android rejects window features requested
        // after the content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);		//去除窗口标题
        setContentView(R.layout.instrument_display);
        findViewById(R.id.button_back).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
        findViewById(R.id.btn_vehicle_detection).setOnClickListener(this);
        findViewById(R.id.btn_data_flow).setOnClickListener(this);
        iv_dot = (ImageView) findViewById(R.id.iv_dot);
        tv_engine_speed = (TextView)findViewById(R.id.tv_engine_speed);
        tv_carSpeed = (TextView)findViewById(R.id.tv_carSpeed);
        cBar_battery_voltage = (CircleBar) findViewById(R.id.cBar_battery_voltage);
        cBar_engine_load = (CircleBar) findViewById(R.id.cBar_engine_load);
        cBar_coolant_temperature = (CircleBar) findViewById(R.id.cBar_coolant_temperature);
        cBar_instant_fuel = (CircleBar) findViewById(R.id.cBar_instant_fuel);
        cBar_battery_voltage.setColor(232,133, 58);
        cBar_battery_voltage.setUnitA("V");    // 电瓶电压
        cBar_engine_load.setColor(182,253,239);
        cBar_engine_load.setUnitA("%");    // 发动机负荷
        cBar_coolant_temperature.setColor(120,163,225);
        cBar_coolant_temperature.setUnitA("℃");    // 冷却液温度
        cBar_instant_fuel.setColor(250,102, 102);
        cBar_instant_fuel.setUnitB("ML/H");    // 瞬时油耗
        // Data is fetched only here, so each creation of the screen makes exactly one request;
        // onResume does not refresh it.
        GetOBDIndex();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Ids not listed below are ignored.
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.btn_right:
                intent = new Intent(this, TravelReport.class);
                startActivity(intent);
                break;
            case R.id.btn_vehicle_detection:
                intent = new Intent(this, OBD.class);
                startActivity(intent);
                break;
            case R.id.btn_data_flow:
                intent = new Intent(this, DataFlow.class);
                startActivity(intent);
                break;
        }
    }

    // 获取仪表数据
    void GetOBDIndex() {
        WebService ws = new WebService(this, _GetOBDIndex, false, false, "GetOBDIndex");
        HashMap<String, Object> property = new HashMap<String, Object>();
        // The selected device id from AppData decides which vehicle's readings come back.
        property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
        // The listener is registered before SyncGet so that the reply reaches onWebServiceReceive.
        ws.addWebServiceListener(this);
        ws.SyncGet(property);
    }

    @Override
    public void onWebServiceReceive(String methodName, int commandID, String json) {
        try {
            JSONObject result;
            switch (commandID) {
                case _GetOBDIndex:    // 获取仪表数据
                    result = new JSONObject(json);
                    if (json.equals("waring_internet_error")) {

                    } else {
                        // A "state" key is treated as having no data. The needle goes to -122, the
                        // same angle used for speeds below zero, and each gauge drops to zero,
                        // against a maximum of 100, or 5 for fuel.
                        if (result.has("state")) {
                            Toast.makeText(InstrumentDisplay.this, R.string.no_results,Toast.LENGTH_LONG).show();
                            iv_dot.animate().rotation(-122);
                                tv_engine_speed.setText("0");
                                tv_carSpeed.setText("0");
                                cBar_battery_voltage.setMaxNum(100);
                                cBar_battery_voltage.update(0, 1500);
                                cBar_engine_load.setMaxNum(100);
                                cBar_engine_load.update(0, 1500);
                                cBar_coolant_temperature.setMaxNum(100);
                                cBar_coolant_temperature.update(0, 1500);
                                cBar_instant_fuel.setMaxNum(5);
                                cBar_instant_fuel.update(0, 1500);

                        } else {
                            // getString throws JSONException when any of these keys is missing.
                            // The catch below then leaves every view as it was.
                            fdjzs = result.getString("fdjzs");
                            cs = result.getString("cs");
                            dpdy = result.getString("dpdy");
                            fdjfh = result.getString("fdjfh");
                            lqywd = result.getString("lqywd");
                            sjyh = result.getString("sjyh");
                            if (!TextUtils.isEmpty(cs)) {
                                float cs1 = Float.valueOf(cs);
                                float rotation = 0;
                                // This maps a speed from 0 to 400 linearly onto -122 to 122
                                // degrees, at 0.61 degrees per unit. For example, 100 gives
                                // (200-100)*0.61*-1 = -61, 300 gives 61, and 400 gives 122.
                                // Exactly 200 matches no branch and keeps 0, which agrees with the
                                // formula.
                                if (cs1 < 200 && cs1 >= 0) {
                                    rotation = (float) ((200 - cs1)*0.61*-1);
                                } else if (cs1 > 200 && cs1 <= 400) {
                                    rotation = (float) ((cs1 - 200)*0.61);
                                } else if (cs1 < 0) {
                                    rotation = (float) -122;
                                } else if (cs1 > 400) {
                                    rotation = (float) 122;
                                }
                                ViewPropertyAnimator animate = iv_dot.animate();
                                animate.rotation(rotation);
                            }
                            tv_engine_speed.setText(fdjzs);
                            tv_carSpeed.setText(cs);
                            // Each maximum is set above its reading (plus 100, or plus 10 for
                            // fuel), so a ring is never full. For example, a voltage of 12.5 gets
                            // a maximum of 112.5.
                            cBar_battery_voltage.setMaxNum(Float.valueOf(dpdy)+100);
                            cBar_battery_voltage.update(Float.valueOf(dpdy), 1500);
                            cBar_engine_load.setMaxNum(Float.valueOf(fdjfh)+100);
                            cBar_engine_load.update(Float.valueOf(fdjfh), 1500);
                            cBar_coolant_temperature.setMaxNum(Float.valueOf(lqywd)+100);
                            cBar_coolant_temperature.update(Float.valueOf(lqywd), 1500);
                            cBar_instant_fuel.setMaxNum(Float.valueOf(sjyh)+10);
                            cBar_instant_fuel.update(Float.valueOf(sjyh), 1500);
                        }
                    }
                break;
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // No refresh happens on resume, so the screen shows the data fetched at creation.
        super.onResume();

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

}
