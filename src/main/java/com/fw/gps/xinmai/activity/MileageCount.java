/*
 * Lets the user pick a date range for the device selected in AppData and requests the GetReport
 * service for it. The range is chosen with today, yesterday or custom radio buttons plus two
 * tap-to-pick date fields. The radio handler and both date-picker callbacks write the shared
 * startTime/endTime pair and the two calendars that seed the pickers, and the search button reads
 * that pair. onCreate must set startTime and endTime before any search, because the button
 * compares them directly. A reply with a non-empty reports array is handed as raw JSON text to
 * MileageCountView; an empty one shows a no-result toast.
 */
package com.fw.gps.xinmai.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.gps.xinmai.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MileageCount extends Activity implements View.OnClickListener,
        WebService.WebServiceListener {
    private RadioButton radioButton_today;
    private RadioButton radioButton_yesterday;
    private RadioButton radioButton_customer;
    private EditText editText_startdate;
    private EditText editText_enddate;
    private Button button_search;
    /**
     * Kept in step with startTime and endTime so each date picker opens on the date last in use. A
     * pick overwrites only year, month and day, so the time of day stored here survives it.
     */
    private Calendar startCalendar = Calendar.getInstance();
    private Calendar endCalendar = Calendar.getInstance();
    /**
     * The range actually sent: the order check compares full timestamps, but the request carries
     * dates only.
     */
    private Date startTime;
    private Date endTime;

    /**
     * Formats both the shown text and the request values, so the server receives only the day. For
     * example, a range stored as midnight to 23:59:59 goes out as the same date twice.
     */
    SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy/MM/dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mileage_count);

        findViewById(R.id.button_back).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                });

        radioButton_today = (RadioButton) findViewById(R.id.radioButton_today);
        radioButton_yesterday = (RadioButton) findViewById(R.id.radioButton_yesterday);
        radioButton_customer = (RadioButton) findViewById(R.id.radioButton_customer);
        radioButton_today.setOnClickListener(this);
        radioButton_yesterday.setOnClickListener(this);
        radioButton_customer.setOnClickListener(this);
        button_search = (Button) findViewById(R.id.mychildhistory_button);
        button_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Compares full timestamps, not just days. Picking the same day for both ends
                // passes because the start keeps its midnight time and the end keeps a later one.
                if (startTime.after(endTime)) {
                    AlertDialog.Builder db = new AlertDialog.Builder(MileageCount.this).setTitle(R.string.waring)
                            .setMessage(R.string.waring_start_time_is_after_end).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog dialog = db.create();
                    dialog.setButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    // The listener added below is this activity, so the reply arrives in
                    // onWebServiceReceive, which acts only on id 0.
                    WebService ws = new WebService(MileageCount.this, 0, true, "GetReport");
                    HashMap<String, Object> property = new HashMap<String, Object>();
                    property.put("DeviceID", AppData.GetInstance(
                            MileageCount.this).getSelectedDevice());
                    property.put("TimeZones", AppData
                            .GetInstance(MileageCount.this).getTimeZone());
                    // Only yyyy/MM/dd reaches the server; the hours and minutes set elsewhere
                    // affect only the order check above.
                    property.put("StartDates", sdfdate.format(startTime));
                    property.put("EndDates", sdfdate.format(endTime));
                    ws.addWebServiceListener(MileageCount.this);
                    ws.SyncGet(property);
                }

            }
        });

        editText_startdate = (EditText) findViewById(R.id.mychildhistory_editText_startdate);
        editText_enddate = (EditText) findViewById(R.id.mychildhistory_editText_enddate);
        // The fields are made unfocusable so a tap reaches the click listener and opens a date
        // picker instead of a keyboard. setEnabled in onClick then decides whether the tap does
        // anything.
        editText_startdate.setCursorVisible(false);
        editText_startdate.setFocusable(false);
        editText_startdate.setFocusableInTouchMode(false);
        editText_enddate.setCursorVisible(false);
        editText_enddate.setFocusable(false);
        editText_enddate.setFocusableInTouchMode(false);
        editText_startdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DatePickerDialog dialog = new DatePickerDialog(MileageCount.this,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // Only the date fields change, so the hour, minute and second the
                                // calendar already held (midnight after onCreate or Today) carry
                                // into startTime.
                                startCalendar.set(Calendar.YEAR, year);
                                startCalendar
                                        .set(Calendar.MONTH, monthOfYear);
                                startCalendar.set(Calendar.DAY_OF_MONTH,
                                        dayOfMonth);
                                startTime = startCalendar.getTime();
                                editText_startdate.setText(sdfdate.format(startTime));

                            }
                        }, startCalendar.get(Calendar.YEAR), startCalendar
                        .get(Calendar.MONTH), startCalendar
                        .get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });

        editText_enddate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DatePickerDialog dialog = new DatePickerDialog(MileageCount.this,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {

                                // As with the start date, the end keeps its earlier time of day,
                                // for example the 23:59:59 set by Yesterday.
                                endCalendar.set(Calendar.YEAR, year);
                                endCalendar.set(Calendar.MONTH, monthOfYear);
                                endCalendar.set(Calendar.DAY_OF_MONTH,
                                        dayOfMonth);
                                endTime = endCalendar.getTime();
                                editText_enddate.setText(sdfdate.format(endTime));

                            }
                        }, endCalendar.get(Calendar.YEAR), endCalendar
                        .get(Calendar.MONTH), endCalendar
                        .get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });

        // Selecting Custom first enables the date fields. The range below then defaults to today
        // from midnight to the current time, and the calendars are synced so the pickers open on
        // today.
        onClick(radioButton_customer);
        startTime = new Date();
        startTime.setHours(0);
        startTime.setMinutes(0);
        startTime.setSeconds(0);
        endTime = new Date();
        endTime.setSeconds(59);
        editText_startdate.setText(sdfdate.format(startTime));
        editText_enddate.setText(sdfdate.format(endTime));
        startCalendar.setTime(startTime);
        endCalendar.setTime(endTime);
    }

    @Override
    public void onClick(View v) {
        if (v == radioButton_today) {
            radioButton_today.setChecked(true);
            radioButton_yesterday.setChecked(false);
            radioButton_customer.setChecked(false);
            editText_startdate.setEnabled(false);
            editText_enddate.setEnabled(false);

            startTime = new Date();
            startTime.setHours(0);
            startTime.setMinutes(0);
            startTime.setSeconds(0);
            endTime = new Date();
            endTime.setSeconds(59);
            editText_startdate.setText(sdfdate.format(startTime));
            editText_enddate.setText(sdfdate.format(endTime));
            startCalendar.setTime(startTime);
            endCalendar.setTime(endTime);
        } else if (v == radioButton_yesterday) {
            radioButton_today.setChecked(false);
            radioButton_yesterday.setChecked(true);
            radioButton_customer.setChecked(false);
            editText_startdate.setEnabled(false);
            editText_enddate.setEnabled(false);
            // Yesterday is built as today's midnight and today's 23:59:59, then both calendars
            // step back one day. DAY_OF_YEAR arithmetic rolls over month and year ends, so on the
            // first day of a year the range lands on the last day of the previous year.
            startTime = new Date();
            startTime.setHours(0);
            startTime.setMinutes(0);
            startTime.setSeconds(0);
            endTime = new Date();
            endTime.setHours(23);
            endTime.setMinutes(59);
            endTime.setSeconds(59);
            startCalendar.setTime(startTime);
            startCalendar.add(Calendar.DAY_OF_YEAR, -1);
            endCalendar.setTime(endTime);
            endCalendar.add(Calendar.DAY_OF_YEAR, -1);
            // Reading the times back from the calendars leaves the pickers and the range agreeing
            // on yesterday, so a later switch to Custom starts there.
            startTime = startCalendar.getTime();
            endTime = endCalendar.getTime();

            editText_startdate.setText(sdfdate.format(startTime));
            editText_enddate.setText(sdfdate.format(endTime));
        } else if (v == radioButton_customer) {
            radioButton_today.setChecked(false);
            radioButton_yesterday.setChecked(false);
            radioButton_customer.setChecked(true);
            editText_startdate.setEnabled(true);
            editText_enddate.setEnabled(true);
        }
    }

    @Override
    public void onWebServiceReceive(String method, int id, String result) {
        // Only responses tagged id 0, the GetReport request from the search button, are handled.
        if (id == 0) {
            try {
                // Only the presence of a non-empty reports array is checked here. The whole raw
                // result string is forwarded, and MileageCountView parses it again.
                JSONArray jsonArray = new JSONObject(result)
                        .getJSONArray("reports");
                if (jsonArray.length() > 0) {
                    Intent _intent = new Intent();
                    _intent.setClass(MileageCount.this, MileageCountView.class);
                    _intent.putExtra("list", result);
                    startActivity(_intent);
                } else {
                    Toast.makeText(MileageCount.this, R.string.no_result, Toast.LENGTH_LONG)
                            .show();
                }
            } catch (JSONException e) {
                // Malformed JSON or a missing reports key is only logged; the user sees neither a
                // result screen nor a toast.
                e.printStackTrace();
            }

        }

    }

}
