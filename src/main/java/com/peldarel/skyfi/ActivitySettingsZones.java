/*
 * Lets the user rename the zones whose names arrive as extras "zone1" to "zoneN". The names are
 * wrapped in PeldarelZone objects and shown in a ListView. Tapping a row opens a dialog. On OK, a
 * new zone is built from the id in the dialog title and the typed name, and updateZone swaps it
 * into the list and records the name in the result Intent under the same "zoneN" key.
 */
package com.peldarel.skyfi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ActivitySettingsZones extends Activity {
	private ArrayAdapter<PeldarelZone> zoneAdapter;
	private ListView zoneList;
	/**
	 * Passed to setResult at the start. updateZone later adds each renamed zone's extra to this
	 * same object.
	 */
	private Intent activityResult;

	private ArrayList<PeldarelZone> zones;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings_zones);
		activityResult = new Intent();
		activityResult.putExtra("crap",false);
		setResult(1,activityResult); // we always return something - since during the
									// edit we can do various things

		Intent myIntent = getIntent();
		final Bundle extras = myIntent.getExtras();

		zones = new ArrayList<PeldarelZone>();

		// Zones are numbered from 1, so list position p holds zone p+1. A missing "zoneN" extra
		// gives a null name.
		for (int i = 1; i <= PeldarelZone.NUM_ZONES; i++) {
			final String zname = extras.getString("zone" + i);
			zones.add(new PeldarelZone(i, zname));
		}

		zoneAdapter = new ArrayAdapter<PeldarelZone>(this,
				android.R.layout.simple_list_item_1, zones);

		zoneList = (ListView) findViewById(R.id.listViewSettingsZones);
		zoneList.setAdapter(zoneAdapter);
		zoneAdapter.notifyDataSetChanged();

		// react to a click....
		zoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				editZone(position);
			}

		});
	}

	/**
	 * Replaces every entry with the same zoneid and stores the new name under "zone" plus the id.
	 * For example, renaming zone 2 to "Lounge" puts "zone2" = "Lounge". The adapter is notified so
	 * the list redraws.
	 */
	private void updateZone(PeldarelZone newZone) {
		for (int i = 0; i < zones.size(); i++) {
			PeldarelZone z = zones.get(i);
			if (z.zoneid == newZone.zoneid){
				zones.set(i, newZone);
				activityResult.putExtra("zone" + newZone.zoneid, newZone.name);
				}
		}
		
		// if you change data in an array list or array adapter you need to
		// at some point call .notifyDataSetChanged on the 'adapter' - which
		// the listview paints from
		zoneAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns 0 for text that is not a whole number, such as "abc".
	 */
	int safeParseInt(String str) {
		int res = 0;
		try {
			res = Integer.parseInt(str);
		} catch (NumberFormatException e) {
			// do nothing
		}
		return res;
	}

	private void editZone(int position) {

		PeldarelZone z = zoneAdapter.getItem(position);

		final View view = getLayoutInflater().inflate(R.layout.dialog_zone_edit, null);
		final TextView zTitle = (TextView) view
				.findViewById(R.id.textViewZoneEditTitle);
		final EditText edLongName = (EditText) view
				.findViewById(R.id.editTextZoneEditFullname);
		zTitle.setText( String.format("Edit Zone %d", z.zoneid));
		edLongName.setText(z.name);

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view)
				.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// fish out the input and use it to update the zone;
								// the zone id is the last character of the title
								final TextView zTitle = (TextView) ((AlertDialog) dialog)
										.findViewById(R.id.textViewZoneEditTitle);
								final String title = zTitle.getText()
										.toString();
								// For example, the title "Edit Zone 3" gives the substring "3" and
								// zone id 3. A non-digit last character parses to 0, which matches
								// none of the zones numbered from 1, so nothing changes.
								final int zoneid = safeParseInt(title.substring(title.length() - 1));

								PeldarelZone zUpdate = new PeldarelZone(zoneid);
								
								final EditText edLongName = (EditText) ((AlertDialog) dialog)
										.findViewById(R.id.editTextZoneEditFullname);
								zUpdate.name = edLongName.getText().toString();
								
								updateZone(zUpdate);
							}
						})
				.setNegativeButton(R.string.dialog_cancel, null);

		final AlertDialog dlg = builder.create();
		dlg.show();
	}
}
