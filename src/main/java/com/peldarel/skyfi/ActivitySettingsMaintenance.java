/*
 * Marks the maintenance screen as open for the activity's lifetime, offers a filter-clear command
 * and a hidden test-mode toggle, and every four seconds rebuilds an inspection text from the
 * shared state object. A Runnable reposts itself through the Handler until onDestroy removes it
 * and clears the flag.
 */
package com.peldarel.skyfi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

public class ActivitySettingsMaintenance extends Activity {

	/**
	 * Milliseconds; the first text appears only after one interval, because onCreate posts with a
	 * delay rather than running the Runnable at once.
	 */
	private static final int INSPECTION_UPDATE_INTERVAL = 4000;
	private TextView txInspection;
	private Handler mHandler = new Handler();
	private PeldarelState acstate;
	
	/**
	 * Adds a line only for fields that are not null, so the text is empty when all three are null;
	 * rereading acstate on each run picks up values changed elsewhere.
	 */
	private Runnable updateInspectionText = new Runnable() {
		public void run() {
			String inspection="";
			if(acstate.inUnit!=null) inspection=inspection+"Inside Unit: "+acstate.inUnit+"\n";
			if(acstate.outUnit!=null) inspection=inspection+"Outside Unit: "+acstate.outUnit+"\n";
			if(acstate.errCode!=null) inspection=inspection+"Error Code: "+acstate.errCode+"\n";
			
			txInspection.setText(inspection);
			
			mHandler.postDelayed(updateInspectionText, INSPECTION_UPDATE_INTERVAL);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_maintenance);
		
		//Maintenance Screen is open
		AppPeldarel.MaintenanceScreen_Set(true);
		
		acstate=AppPeldarel.thisAC().state;


		Button btnClearFilter=(Button)findViewById(R.id.buttonClearFilter);
		// Only ever enables the button; otherwise it keeps the state the layout gives it.
		if(acstate.shouldShowFilterChange())
			btnClearFilter.setEnabled(true);
		
		btnClearFilter.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AppPeldarel.thisAC().queueCommand(PeldarelCommand.newFilterClear());
			}
		});
		
		CheckBox chkTestMode=(CheckBox)findViewById(R.id.checkBoxTestMode);
		chkTestMode.setChecked(acstate.isTestMode());
		// Registered after setChecked, so setting the initial value queues no command.
		chkTestMode.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				AppPeldarel.thisAC().queueCommand(PeldarelCommand.newTestMode(isChecked));
			}
		});
		//hide the test mode checkbox
		chkTestMode.setVisibility(View.GONE);
		
		txInspection=(TextView)findViewById(R.id.textViewInspection);
		mHandler.postDelayed(updateInspectionText, INSPECTION_UPDATE_INTERVAL);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		//stop the periodic inspection update
		mHandler.removeCallbacks(updateInspectionText);
		
		//exiting maintenance screen
		AppPeldarel.MaintenanceScreen_Set(false);
	}
}
