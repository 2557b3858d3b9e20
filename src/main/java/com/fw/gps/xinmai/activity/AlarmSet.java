/*
 * Lets the user switch four alarm types and three alert options on or off. It loads their state
 * from AppData when the screen is built and writes all of it back on every checkbox change. The
 * four alarm types share one string from getAlarmSet, one character per type in the order
 * vibration, offline, speeding, displacement, where '0' means checked. The alert master switch
 * gates the sound and vibration options, which are unchecked and disabled whenever it is off.
 */
package com.fw.gps.xinmai.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.fw.gps.util.AppData;
import com.fw.gps.xinmai.R;

/**
 * Acts as the single change listener for all seven checkboxes, so any toggle rebuilds and saves
 * the whole state, not just the box that changed.
 */
public class AlarmSet extends Activity implements CompoundButton.OnCheckedChangeListener{
    
	CheckBox checkBox_alarmVibration;
	CheckBox checkBox_alarmOffline;
	CheckBox checkBox_alarmSpeeding;
	CheckBox checkBox_alarmDisplacement;
	CheckBox checkBox_alarmAlert;
	CheckBox checkBox_alertSound;
	CheckBox checkBox_alertVibration;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alarmset);
        
        this.findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
        checkBox_alarmVibration = (CheckBox)this.findViewById(R.id.checkBox_alarmVibration);
        checkBox_alarmOffline = (CheckBox)this.findViewById(R.id.checkBox_alarmOffline);
        checkBox_alarmSpeeding = (CheckBox)this.findViewById(R.id.checkBox_alarmSpeeding);
        checkBox_alarmDisplacement = (CheckBox)this.findViewById(R.id.checkBox_alarmDisplacement);
        // Each character is read by position, so the stored alarm string must hold at least four
        // characters; for example "0101" checks vibration and speeding and leaves offline and
        // displacement unchecked.
        checkBox_alarmVibration.setChecked(AppData.GetInstance(this).getAlarmSet().charAt(0)=='0');
        checkBox_alarmOffline.setChecked(AppData.GetInstance(this).getAlarmSet().charAt(1)=='0');
        checkBox_alarmSpeeding.setChecked(AppData.GetInstance(this).getAlarmSet().charAt(2)=='0');
        checkBox_alarmDisplacement.setChecked(AppData.GetInstance(this).getAlarmSet().charAt(3)=='0');
        // Listeners are attached only after the initial setChecked calls, so loading the saved
        // state does not fire onCheckedChanged and write it straight back.
        checkBox_alarmVibration.setOnCheckedChangeListener(this);
        checkBox_alarmOffline.setOnCheckedChangeListener(this);
        checkBox_alarmSpeeding.setOnCheckedChangeListener(this);
        checkBox_alarmDisplacement.setOnCheckedChangeListener(this);
        
        checkBox_alarmAlert = (CheckBox)this.findViewById(R.id.checkBox_alarmAlert);
        checkBox_alertSound = (CheckBox)this.findViewById(R.id.checkBox_alertSound);
        checkBox_alertVibration = (CheckBox)this.findViewById(R.id.checkBox_alertVibration);
        checkBox_alarmAlert.setChecked(AppData.GetInstance(this).getAlarmAlert());
        checkBox_alertSound.setChecked(AppData.GetInstance(this).getAlertSound());
        checkBox_alertVibration.setChecked(AppData.GetInstance(this).getAlertVibration());
        // With the alert master off, the sub-options are forced off before their listeners exist,
        // so this correction is not saved until the next toggle.
        if(!checkBox_alarmAlert.isChecked())
        {
        	checkBox_alertSound.setChecked(false);
            checkBox_alertVibration.setChecked(false);
        	checkBox_alertSound.setEnabled(false);
            checkBox_alertVibration.setEnabled(false);
        }
        checkBox_alarmAlert.setOnCheckedChangeListener(this);
        checkBox_alertSound.setOnCheckedChangeListener(this);
        checkBox_alertVibration.setOnCheckedChangeListener(this);
    }

	/**
	 * Ignores which box changed: it reapplies the master-switch rule, then saves every box.
	 * Unchecking a sub-option here re-enters this method through that box's own listener, which
	 * saves the same state again.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean arg1) {
		if(!checkBox_alarmAlert.isChecked())
        {
        	checkBox_alertSound.setChecked(false);
            checkBox_alertVibration.setChecked(false);
        	checkBox_alertSound.setEnabled(false);
            checkBox_alertVibration.setEnabled(false);
        }else
        {
        	// Re-enabling leaves the sub-options unchecked; the user has to tick them again.
        	checkBox_alertSound.setEnabled(true);
            checkBox_alertVibration.setEnabled(true);
        }
        // Rebuilds the string in the same position order that onCreate reads, with '0' for
        // checked; vibration and speeding checked gives "0101".
        AppData.GetInstance(this).setAlarmSet((checkBox_alarmVibration.isChecked()?"0":"1") + (checkBox_alarmOffline.isChecked()?"0":"1") + (checkBox_alarmSpeeding.isChecked()?"0":"1") + (checkBox_alarmDisplacement.isChecked()?"0":"1"));
        AppData.GetInstance(this).setAlarmAlert(checkBox_alarmAlert.isChecked());
        AppData.GetInstance(this).setAlertSound(checkBox_alertSound.isChecked());
        AppData.GetInstance(this).setAlertVibration(checkBox_alertVibration.isChecked());
	}
}
