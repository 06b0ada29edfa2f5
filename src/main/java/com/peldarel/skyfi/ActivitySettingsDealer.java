/*
 * Shows the dealer contact passed in the "contact" extra in a locked field. The first Edit tap is
 * refused while roaming; otherwise it unlocks the field, relabels the button SAVE and replaces its
 * listener, so the second tap queues a set-dealer command with the edited text and closes.
 */
package com.peldarel.skyfi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class ActivitySettingsDealer extends Activity {
	EditText editor;
	Button btnEdit;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_dealer);
		Bundle bundle = getIntent().getExtras();
		// Needs the starting intent to carry extras; a null Bundle would throw here.
		String initText=bundle.getString("contact");
		editor=(EditText)findViewById(R.id.editTextDealer);
		editor.setEnabled(false);
		editor.setText(initText);
		btnEdit=(Button)findViewById(R.id.buttonDealerEdit);
		btnEdit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(AppPeldarel.thisConnection().isRoaming())
					Toast.makeText(getApplicationContext(), "Dealer edit is not allowed over the internet", Toast.LENGTH_LONG).show();
					else {
						editor.setEnabled(true);
						btnEdit.setText("SAVE");
				
						//second click saves the edited contact
						btnEdit.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								AppPeldarel.thisAC().queueCommand(PeldarelCommand.newSetDealer(editor.getText().toString()));
								finish();
							}	
						});
					}
			}
		});
	}
}
