/*
 * Drives each settings screen against a connected unit: Wi-Fi, clock, zone names, dealer contact
 * and maintenance. Each test checks both what the screen shows from the unit and what the unit
 * holds after the screen sends. Screens that the app starts only after loading data from the unit
 * are waited for through peekNextStartedActivity before opened builds them. The last tests cover
 * the options menu, shutdown, and commands queued directly on the control thread.
 */
package com.peldarel.skyfi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SettingsTest extends AppHarness {

	/**
	 * Thirty-one characters, which the Wi-Fi screen refuses, as its toast below says.
	 */
	private static final String LONG_NAME = "ThirtyOneCharacterNetworkName31";

	/**
	 * Sets the Wi-Fi scan results that the app will read to these SSIDs, in this order.
	 */
	private void scanFinds(String... ssids) {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Arrays.asList(
				Arrays.stream(ssids).map(s -> ShadowScanResult.newInstance(s, "", "", 0, 2412)).toArray(android.net.wifi.ScanResult[]::new)));
	}

	@Test
	public void wifiSettingsAreLoadedChangedAndSaved() throws Exception {
		scanFinds("HomeNet", LONG_NAME);
		startUnit(null, false, 0, true);
		// The unit's saved network is OldNet, which the scan doesn't find.
		unit.wifi.putAll(Map.of("router", "t", "ssid", "OldNet", "sec", "2", "key", "old"));
		startConnected();
		assertTrue(shown(main(), R.id.buttonSettingsWiFi));
		click(R.id.buttonSettingsWiFi);
		// The button starts the Wi-Fi screen only after the unit's settings arrive, so the test
		// waits for that start instead of opening the screen at once.
		waitUntil("the settings loaded", () -> shadowOf(main()).peekNextStartedActivity() != null);
		ActivitySettingsWiFi screen = opened(main(), ActivitySettingsWiFi.class);
		assertTrue(((RadioButton) screen.findViewById(R.id.btnWifiLocal)).isChecked());
		Spinner ssid = screen.findViewById(R.id.spinWifiSsid);
		assertEquals("a saved network missing from the scan stays chosen", "OldNet", ((Map<?, ?>) ssid.getSelectedItem()).get("ssid"));

		PrintStream console = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Everything printed while the passphrase is entered and sent is captured, so it can be
		// checked below.
		System.setOut(new PrintStream(log, true));
		try {
			// Index 1 is the 31-character name, which is refused with a toast while the screen
			// stays open. Index 0 is HomeNet, which saves and finishes the screen.
			ssid.setSelection(1);
			((EditText) screen.findViewById(R.id.editTextWifiPassphrase)).setText("secret");
			click(screen, R.id.buttonConfSave);
			assertEquals("Network name too long. Must be less than 31 characters.", ShadowToast.getTextOfLatestToast());
			assertFalse(screen.isFinishing());

			ssid.setSelection(0);
			idle();
			click(screen, R.id.buttonConfSave);
			assertTrue(screen.isFinishing());
			waitUntil("the unit's confirmation", () -> ShadowToast.getTextOfLatestToast().startsWith("Settings sent successfully"));
		} finally {
			System.setOut(console);
		}
		// Lines starting with Unit are left out. Any other printed line that contains the
		// passphrase fails the test.
		assertEquals("the app logs no passphrase", Arrays.asList(), log.toString().lines()
				.filter(line -> !line.startsWith("Unit ") && line.contains("secret")).toList());
		assertEquals("t", unit.wifi.get("router"));
		assertEquals("HomeNet", unit.wifi.get("ssid"));
		assertEquals("secret", unit.wifi.get("key"));
	}

	@Test
	public void clockScreenShowsAndSetsTheUnitsDayAndTime() throws Exception {
		startUnit(null, false, 0, true);
		// The unit's day 2 shows as Wednesday, and spinner index 4 is sent as day 4, so the
		// spinner's position and the unit's day number match.
		unit.ac.put("day", "2");
		unit.ac.put("time", "14:25");
		startConnected();
		click(R.id.buttonSettingsClock);
		ActivitySettingsClock screen = opened(main(), ActivitySettingsClock.class);
		Spinner day = screen.findViewById(R.id.spinnerClockDay);
		TimePicker picker = screen.findViewById(R.id.timePickerClock);
		assertEquals("Wednesday", day.getSelectedItem());
		assertEquals("14:25", picker.getCurrentHour() + ":" + picker.getCurrentMinute());
		day.setSelection(4);
		picker.setCurrentHour(9);
		picker.setCurrentMinute(5);
		click(screen, R.id.buttonClockSave);
		// The minute is sent zero-padded, as 9:05.
		waitUntil("the clock set", () -> "9:05".equals(unit.ac.get("time")));
		assertEquals("4", unit.ac.get("day"));
	}

	@Test
	public void zoneNamesAreEditedSentAndTheButtonsRebuilt() throws Exception {
		startUnit(null, true, 0, true);
		startConnected();
		click(R.id.buttonSettingsZones);
		waitUntil("the names loaded", () -> shadowOf(main()).peekNextStartedActivity() != null);
		ActivitySettingsZones screen = opened(main(), ActivitySettingsZones.class);
		ListView list = screen.findViewById(R.id.listViewSettingsZones);
		assertEquals("Zone 2: Bedrooms", list.getItemAtPosition(1).toString());
		// Clicking the third item opens the edit dialog for zone 3, and its positive button
		// updates the list before the screen is closed.
		shadowOf(list).performItemClick(2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editTextZoneEditFullname)).setText("Study");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Zone 3: Study", list.getItemAtPosition(2).toString());
		// The screen is finished by hand, and returnResult hands its result to MainActivity. After
		// that, three zone buttons are rebuilt and the new name reaches the unit, while zone 1
		// keeps Living.
		screen.finish();
		returnResult(screen);
		TableRow row = (TableRow) ((TableLayout) main().findViewById(R.id.zoneButtonTable)).getChildAt(0);
		assertEquals(3, row.getChildCount());
		waitUntil("the names sent", () -> "Study".equals(unit.zones.get("zone3")));
		assertEquals("Living", unit.zones.get("zone1"));
	}

	/**
	 * Opens the dealer screen once the contact has loaded, checks that it shows the unit's
	 * contact, and taps edit once. A second tap from the caller uploads the change.
	 */
	private ActivitySettingsDealer openDealer() {
		click(R.id.buttonSettingsDealer);
		waitUntil("the contact loaded", () -> shadowOf(main()).peekNextStartedActivity() != null);
		ActivitySettingsDealer screen = opened(main(), ActivitySettingsDealer.class);
		assertEquals(unit.dealer, text(screen, R.id.editTextDealer));
		click(screen, R.id.buttonDealerEdit);
		return screen;
	}

	@Test
	public void dealerContactIsShownEditedAndUploaded() throws Exception {
		startUnit(null, false, 0, true);
		startConnected();
		ActivitySettingsDealer screen = openDealer();
		EditText editor = screen.findViewById(R.id.editTextDealer);
		assertTrue(editor.isEnabled());
		editor.setText("New dealer & co, 555 0199");
		click(screen, R.id.buttonDealerEdit);
		waitUntil("the contact uploaded", () -> unit.dealer.equals("New dealer & co, 555 0199"));
	}

	@Test
	public void dealerEditIsRefusedOverTheInternet() throws Exception {
		startUnit(null, false, 0, false);
		startReflector();
		// With a roaming serial saved and a unit that doesn't announce itself, startConnected
		// connects through the reflector.
		AppSettings.Preference_Set(PeldarelConnect.PREFS_ROAM_SERIAL, SERIAL);
		startConnected();
		assertTrue(AppPeldarel.thisConnection().isRoaming());
		ActivitySettingsDealer screen = openDealer();
		assertEquals("Dealer edit is not allowed over the internet", ShadowToast.getTextOfLatestToast());
		assertFalse(((EditText) screen.findViewById(R.id.editTextDealer)).isEnabled());
	}

	@Test
	public void maintenanceShowsInspectionDataAndClearsTheFilter() throws Exception {
		startUnit(null, false, 0, true);
		unit.ac.put("flt", "1");
		// start is used rather than startConnected, because the filter notice keeps
		// textViewFilterChange from emptying.
		AppSettings.Preference_Set(PeldarelConnect.PREFS_SERIAL, SERIAL);
		start();
		waitUntil("the filter notice", () -> text(R.id.textViewFilterChange).equals("CHANGE FILTER"));
		click(R.id.buttonSettingsMaintenance);
		ActivitySettingsMaintenance screen = opened(main(), ActivitySettingsMaintenance.class);
		waitUntil("inspection data", () -> text(screen, R.id.textViewInspection)
				.equals("Inside Unit: 112/80\nOutside Unit: 112/280\nError Code: 00\n"));
		// Changing errdata at the unit while the screen is open must show up on the screen, so the
		// screen keeps fetching inspection data.
		unit.inspection.put("errdata", "37");
		waitUntil("inspection data refreshed", () -> text(screen, R.id.textViewInspection).endsWith("Error Code: C5\n"));
		assertTrue(screen.findViewById(R.id.buttonClearFilter).isEnabled());
		click(screen, R.id.buttonClearFilter);
		waitUntil("the filter cleared", () -> "0".equals(unit.ac.get("flt")));
	}

	@Test
	public void maintenanceOpensByItselfInTestMode() throws Exception {
		startUnit(null, false, 0, true);
		startConnected();
		// Setting test after the connection is up makes MainActivity start the maintenance screen
		// without a tap.
		unit.ac.put("test", "1");
		waitUntil("the maintenance screen", () -> shadowOf(main()).peekNextStartedActivity() != null);
		opened(main(), ActivitySettingsMaintenance.class);
	}

	@Test
	public void optionsMenuOpensAndClosingStopsThreadsAndSockets() throws Exception {
		start();
		RoboMenu menu = new RoboMenu(main());
		assertTrue(main().onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.menu_settings));
		// The control thread is kept before destroy so that its end can be checked afterwards.
		// Waiting for the UDP monitor means its socket is open when the app closes.
		PeldarelControl control = AppPeldarel.thisAC();
		waitUntil("the UDP monitor listening", () -> AppPeldarel.thisConnection().connectionOptions.MonitorUdp_ErrMsg() == null);
		app.destroy();
		app = null;
		control.join(10000);
		assertFalse(control.isAlive());
		// Binding 55222 throws if a socket in the process still holds that port, so this checks
		// that the app released it.
		new DatagramSocket(55222).close();
	}

	@Test
	public void publicCallsSendKeyPressesAndRunWifiTests() throws Exception {
		startUnit(null, false, 0, true);
		startConnected();
		AppPeldarel.thisAC().queueCommand(PeldarelCommand.newKeypressCommand(PeldarelCommand.Keypress.TOGGLE_POWER));
		waitUntil("the key press", () -> "1".equals(unit.ac.get("opmode")));

		AtomicBoolean done = new AtomicBoolean();
		// The callback signals completion, and the result then reports the SSID and security type
		// from the parameters that were sent.
		AppPeldarel.thisAC().queueCommand(PeldarelCommand.newTestWifi("ssid=HomeNet&sec=2&key=secret", () -> done.set(true)));
		waitUntil("the Wi-Fi test", done::get);
		PeldarelWifiTestResult result = AppPeldarel.thisAC().getWifiTestResult();
		assertTrue(result.success);
		assertEquals("HomeNet", result.ssid);
		assertEquals(2, result.secType);
	}
}
