/*
 * Shows how the app is currently connected and offers three exits: link to a Wi-Fi device chosen
 * from the connection's device list, roam to the serial typed in the text field, or cancel. The
 * status line is chosen from the current connection's kind, and each exit sets result 0 and
 * closes.
 */
package com.peldarel.skyfi;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class ActivitySettingsConnection extends Activity {
	private Spinner spinWifiSerialId;
	private Button fButtonGoWifi;
	private EditText editId;
	private TextView txStatus;
	
	/**
	 * Disables the Wi-Fi button and the spinner when the device list has no entries; with an empty
	 * list getSelectedItem would give null, which the Wi-Fi click handler dereferences.
	 */
	public void RefreshOnChange(){
		if(spinWifiSerialId!=null && fButtonGoWifi!=null){
			int deviceNum=spinWifiSerialId.getCount();
			fButtonGoWifi.setEnabled(deviceNum!=0);
			spinWifiSerialId.setEnabled(deviceNum!=0);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_connection);
        editId=(EditText)findViewById(R.id.editTextRoamId);
        txStatus=(TextView)findViewById(R.id.textViewConnState);
        
        //force numerical keyboard
   		editId.setRawInputType(Configuration.KEYBOARD_12KEY);
   		
   		// Prefills the field with the serial last used for roaming.
   		String roamSerial=AppPeldarel.thisConnection().getRoamSerial();
        editId.setText(roamSerial);
        
        
        //setup Spinner
		spinWifiSerialId=(Spinner)findViewById(R.id.spinWifiSerialId);
		fButtonGoWifi=(Button)findViewById(R.id.buttonGoWifi);
		ArrayAdapter<String> fSpinnerAdapter=new ArrayAdapter<String>(
				this,
				android.R.layout.simple_spinner_item,
				AppPeldarel.thisConnection().connectionOptions.Get_WifiDeviceList()
		);
		fSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinWifiSerialId.setAdapter(fSpinnerAdapter);
		// Runs after setAdapter so getCount reflects the device list.
		RefreshOnChange();
		
		// Checked in order direct, local Wi-Fi, roaming; the first true test picks the message,
		// and "Not connected" is shown only when none holds.
		if(AppPeldarel.thisConnection().currentConnection.amViaDirect())
			txStatus.setText(String.format("Connected to %s via it's own wifi",AppPeldarel.thisConnection().getSerial()));
		else if (AppPeldarel.thisConnection().currentConnection.amViaLocalWifi())
			txStatus.setText(String.format("Connected to %s via local wifi",AppPeldarel.thisConnection().getSerial()));
		else if (AppPeldarel.thisConnection().currentConnection.amViaRoaming())
			txStatus.setText(String.format("Conencted to %s via internet",AppPeldarel.thisConnection().getSerial()));
		else txStatus.setText("Not connected");

		fButtonGoWifi.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String serial=spinWifiSerialId.getSelectedItem().toString();
				AppPeldarel.thisAC().WifiLinkTo(serial);
				// Every button sets the same result code, 0, so the caller cannot tell from it
				// which path was taken.
				setResult(0);
				finish();
			}
		});
        
        
        Button buttonGoRoaming=(Button)findViewById(R.id.buttonGoRoaming);
        buttonGoRoaming.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String serial=editId.getText().toString();
				AppPeldarel.thisAC().roamTo(serial);
				setResult(0);
				finish();
			}
		});
        Button buttonCancel=(Button)findViewById(R.id.buttonConnCancel);
        buttonCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setResult(0);
				finish();
			}
        });
	}

}
