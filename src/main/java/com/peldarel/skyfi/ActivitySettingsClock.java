/*
 * Shows the unit's current day and time from the shared state; Save writes the chosen pair into
 * that local state and queues a clock-setting command, so the screen reflects the change before
 * the unit confirms it.
 */
package com.peldarel.skyfi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TimePicker;

public class ActivitySettingsClock extends Activity {
	private Spinner spinDay;
	private TimePicker timePicker;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_clock);
		
		spinDay=(Spinner)findViewById(R.id.spinnerClockDay);
		timePicker=(TimePicker)findViewById(R.id.timePickerClock);
		
		PeldarelState state=AppPeldarel.thisAC().state;
		// Spinner positions are taken as Day ordinals, and Save sends the position back as that
		// same int.
		spinDay.setSelection(state.day.ordinal());
		timePicker.setCurrentHour(state.time.hour);
		timePicker.setCurrentMinute(state.time.minute);
		
		
		Button btnSave=(Button)findViewById(R.id.buttonClockSave);
		btnSave.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The picker's hour is in 24-hour form, matching the PeldarelTime the screen was
				// filled from.
				int day=spinDay.getSelectedItemPosition();
				PeldarelTime time=new PeldarelTime(timePicker.getCurrentHour(),timePicker.getCurrentMinute());
				
				AppPeldarel.thisAC().state.SetDayAndTime(day, time);
				
				AppPeldarel.thisAC().queueCommand(PeldarelCommand.newSetClock(day, time));
				
				finish();
			}
		});
	}


}
