/*
 * Lets the user edit the device's WiFi settings: standalone mode or joining a local network, the
 * network name picked from a WiFi scan, and a passphrase. The current settings arrive as a query
 * string in the launch extra "acsettings", and populateFields loads them into the controls. Each
 * control change runs settingsUiChanged, which rebuilds the string through scrapeSettings and
 * enables Save only when the result differs from the original. Save reports the SSID to the
 * connection, queues the new string as a settings command and closes the screen. The SSID list
 * comes from the WifiManager's scan results and is refreshed once more when a scan-results
 * broadcast arrives.
 */
package com.peldarel.skyfi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivitySettingsWiFi extends Activity {
	private RadioGroup rgConfWifi;
	private RadioButton radioConfWifiModeStandalone, radioConfWifiModeLocal;

	private Spinner spinConfWifiSsid;
	private WifiManager wifi;

	/**
	 * Backing list for the spinner. Each entry is a map with the single key "ssid", which the
	 * adapter binds to text1. updateConfWifiSsidList clears and refills it, and confSelectSsid may
	 * append to it.
	 */
	private ArrayList<HashMap<String, String>> wifiScanArrayList_Filtered = new ArrayList<HashMap<String, String>>();
	private SimpleAdapter wifiScanAdapter;
	/**
	 * Non-null only while the first scan-results broadcast is awaited. Both onReceive and onStop
	 * null it after unregistering, so it is never unregistered twice.
	 */
	private BroadcastReceiver broadcastReceiverSsid;
	/**
	 * The query string the screen was opened with, kept so each new scrape can be compared against
	 * it.
	 */
	private String originalSettings;

	/**
	 * Set by scrapeSettings to the picked SSID, or to "" when the spinner has no selection.
	 */
	private String selectedSSID = null; // Currently selected SSID

	private EditText editConfWifiPassphrase;
	private Button buttonConfCancel;
	private Button buttonConfSave;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings_wifi);

		wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		rgConfWifi = (RadioGroup) findViewById(R.id.radioWifiType);
		radioConfWifiModeStandalone = (RadioButton) findViewById(R.id.btnWifiStandalone);
		radioConfWifiModeLocal = (RadioButton) findViewById(R.id.btnWifiLocal);
		spinConfWifiSsid = (Spinner) findViewById(R.id.spinWifiSsid);
		editConfWifiPassphrase = (EditText) findViewById(R.id.editTextWifiPassphrase);
		buttonConfCancel = (Button) findViewById(R.id.buttonConfCancel);
		buttonConfSave = (Button) findViewById(R.id.buttonConfSave);

		wifiScanAdapter = new SimpleAdapter(this, wifiScanArrayList_Filtered,
				android.R.layout.simple_spinner_item, new String[] { "ssid" },
				new int[] { android.R.id.text1 });

		wifiScanAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// The adapter is attached before the first fill so its notifyDataSetChanged reaches the
		// spinner. The list is filled before populateFields so a saved SSID is matched against
		// scanned entries instead of being appended.
		spinConfWifiSsid.setAdapter(wifiScanAdapter);
		updateConfWifiSsidList();

		// One-shot receiver: it refreshes the list on the first scan-results broadcast, then
		// unregisters itself.
		broadcastReceiverSsid = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateConfWifiSsidList();
				unregisterReceiver(broadcastReceiverSsid);
				broadcastReceiverSsid = null;
			}
		};

		registerReceiver(broadcastReceiverSsid, new IntentFilter(
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		Intent launchIntent = getIntent();
		final Bundle extras = launchIntent.getExtras();
		originalSettings = extras.getString("acsettings");

		populateFields(originalSettings);

		// Listeners are added only after populateFields, so its setChecked and setText calls do
		// not run settingsUiChanged.
		rgConfWifi.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup rg, int btnChecked) {
				settingsUiChanged();
				updateScreen();
			}

		});

		spinConfWifiSsid
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						settingsUiChanged();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						settingsUiChanged();
					}
				});

		editConfWifiPassphrase.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				settingsUiChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		buttonConfCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Result code 0 with no data, and nothing is queued.
				setResult(0);
				finish();
			}

		});

		buttonConfSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// selectedSSID holds the value left by the last scrapeSettings call, which runs on
				// each control change. The scrape below refreshes it only after wifiChanged has
				// been called.
				LogMsg("Changing wifi:" + selectedSSID);
				buttonConfCancel.setEnabled(true);
				buttonConfSave.setEnabled(false);

				AppPeldarel.thisConnection().wifiChanged(selectedSSID);

				String newWifiSettings = scrapeSettings();
				// A null scrape means the SSID was rejected, so the screen stays open with Save
				// disabled and Cancel enabled.
				if (newWifiSettings != null) {
					AppPeldarel
							.thisAC()
							.queueCommand(PeldarelCommand.newSettings(newWifiSettings));
					finish();
				}
			}
		});
	}

	protected void LogMsg(String msg) {
		System.out.println("ActivitySettingsWifi:" + msg);
	}

	@Override
	public void onStop() {
		super.onStop();
		// The receiver unregisters itself once scan results arrive
		if (broadcastReceiverSsid != null) {
			unregisterReceiver(broadcastReceiverSsid);
			broadcastReceiverSsid = null;
		}
	}

	/**
	 * Any checked id other than btnWifiLocal, including no selection, shows the standalone panel.
	 */
	private void updateScreen() {
		View standaloneWifiControls = findViewById(R.id.panelStandaloneWifi);
		View localWifiControls = findViewById(R.id.panelLocalWifi);

		if (rgConfWifi.getCheckedRadioButtonId() == R.id.btnWifiLocal) {
			standaloneWifiControls.setVisibility(View.GONE);
			localWifiControls.setVisibility(View.VISIBLE);
		} else {
			standaloneWifiControls.setVisibility(View.VISIBLE);
			localWifiControls.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the settings string from the controls. For example, local mode with SSID "Home Net"
	 * and key "abc" gives "router=t&ssid=Home+Net&key=abc", because URLEncoder turns spaces into
	 * "+". The ssid part is left out when nothing is selected, and the key is always appended,
	 * giving "&key=" when it is empty. Returns null after a failure popup when the SSID is too
	 * long.
	 */
	private String scrapeSettings() {
		// try to 'scrape' the controls from the display
		String result = "router="
				+ (rgConfWifi.getCheckedRadioButtonId() == R.id.btnWifiLocal ? "t"
						: "f");

		try {
			System.out.format("Info-Wifi:Scraping Settings:--\r\n");

			@SuppressWarnings("unchecked")
			HashMap<String, String> ssid = (HashMap<String, String>) spinConfWifiSsid
					.getSelectedItem();


			if (ssid != null) {
                // A 30-character name passes and a 31-character one is rejected.
                if (ssid.get("ssid").length()>=31){
                    AppPeldarel.PopupMessage_Fail("Network name too long. Must be less than 31 characters.");
                    return null;
                }
				selectedSSID = ssid.get("ssid");
				result += "&ssid=" + URLEncoder.encode(selectedSSID, "UTF-8");
			} else {
				selectedSSID = "";
			}

			String passPhrase = editConfWifiPassphrase.getText().toString();
			result += "&key=" + URLEncoder.encode(passPhrase, "UTF-8");

		} catch (UnsupportedEncodingException e) {
			System.out.format("Info-Wifi:Scraping Settings:Caught Exception.");
		}

		// replaceFirst replaces everything from "&key=" to the end, so the passphrase is not
		// logged. The key is the last parameter, so nothing else is hidden.
		System.out.format("Info-Wifi:Returning `%s`\r\n", result.replaceFirst("&key=.*", "&key=***"));

		return result;
	}

	/**
	 * Runs on every control change. A null scrape disables Save. Otherwise Save is enabled only
	 * when the new string differs textually from originalSettings, so changing a value and then
	 * changing it back disables Save again.
	 */
	private void settingsUiChanged() {
		String newWifiSettings = scrapeSettings();

		if (newWifiSettings == null) {
			buttonConfSave.setEnabled(false);
		}
		else {
			// Enable the SAVE button (only) - so changes can only be save AFTER
			// we have 'twiddled' the
			// controls...
			boolean settingsChanged = !originalSettings
					.contentEquals(newWifiSettings);
			buttonConfSave.setEnabled(settingsChanged);
			buttonConfCancel.setEnabled(true);
		}
	}

	/**
	 * Selects the matching entry if one exists. Otherwise the SSID is appended and selected, so a
	 * saved network still shows when it is not in the scan.
	 */
	private void confSelectSsid(String ssid) {
		// Search through the existing list for an item
		for (int i = 0; i < spinConfWifiSsid.getCount(); i++) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> item = (HashMap<String, String>) spinConfWifiSsid
					.getItemAtPosition(i);
			// Exact, case-sensitive match. setSelection is skipped when position i is already
			// selected.
			if (item.get("ssid").contentEquals(ssid)) {
				if (spinConfWifiSsid.getSelectedItemPosition() != i)
					spinConfWifiSsid.setSelection(i);
				return;
			}
		}

		// String item and add to list
		final HashMap<String, String> item = new HashMap<String, String>();
		item.put("ssid", ssid);
		wifiScanArrayList_Filtered.add(item);
		wifiScanAdapter.notifyDataSetChanged();
		spinConfWifiSsid.setSelection(wifiScanArrayList_Filtered.size() - 1);
	}

	/**
	 * Rebuilds the list from scratch and leaves out SSIDs that start with
	 * AppPeldarel.airconSSID_Prefix. Clearing also drops any entry confSelectSsid appended earlier.
	 */
	private void updateConfWifiSsidList() {
		// With no WifiManager, only a popup is shown and the list is left as it was.
		if (wifi == null)
			AppPeldarel.PopupMessage("WiFi not enabled");
		else {
			List<ScanResult> scanResults = wifi.getScanResults();
			if (scanResults != null) {
				// The list is cleared only when scan results exist, so a null result keeps the
				// previous entries.
				wifiScanArrayList_Filtered.clear();
				for (int i = 0; i < scanResults.size(); i++) {
					ScanResult scanResult = scanResults.get(i);

					if (scanResult != null) {
						String confWifiSsid = scanResult.SSID;
						// Null SSIDs are skipped, and no duplicate check is made, so an SSID
						// reported by several scan results appears once per result.
						if (confWifiSsid != null
								&& !StdUtils.HasPrefix(confWifiSsid,
										AppPeldarel.airconSSID_Prefix)) {
							final HashMap<String, String> item = new HashMap<String, String>();
							item.put("ssid", confWifiSsid);
							wifiScanArrayList_Filtered.add(item);
						}
					}
				}
				wifiScanAdapter.notifyDataSetChanged();
			} else {
				AppPeldarel.PopupMessage("No Wifi points found");
			}
		}
	}

	/**
	 * Returns 0 for text that is not a whole number, such as "abc" or "", so a 0 result does not
	 * show whether parsing succeeded.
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

	private void populateFields(String acsettings) {
		// Prefixing a URL lets Uri decode the settings as query parameters. For example,
		// "router=t&ssid=Home&key=x" gives router "t", so local mode is checked and "Home" is
		// selected.
		Uri dummyUri = Uri.parse("http://website.com/?" + acsettings);

		// Any router value other than "t" selects standalone mode.
		boolean amLocal = dummyUri.getQueryParameter("router").contentEquals(
				"t");
		radioConfWifiModeLocal.setChecked(amLocal);
		radioConfWifiModeStandalone.setChecked(!amLocal);
		if (amLocal) // if we are connected, get the AP name
			confSelectSsid(dummyUri.getQueryParameter("ssid"));
		editConfWifiPassphrase.setText(dummyUri.getQueryParameter("key"));

		// Save starts disabled and is enabled only through settingsUiChanged.
		buttonConfCancel.setEnabled(true);
		buttonConfSave.setEnabled(false);

		updateScreen();
	}
}
