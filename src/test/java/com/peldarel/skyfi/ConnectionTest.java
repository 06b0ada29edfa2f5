/*
 * Drives the ways the app finds and joins a unit: heard on local Wi-Fi and picked on the
 * connection screen, through the reflector by serial, directly on the unit's access point, and
 * with a password the unit checks. Most tests wait until connectedVia reports the expected kind
 * and the room reading appears, which shows that the unit's state has been received.
 */
package com.peldarel.skyfi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.TabHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

public class ConnectionTest extends AppHarness {

	/** The phone joined to the unit's own access point, its SSID unquoted as older Android gave it. */
	@Implements(WifiInfo.class)
	public static class OnUnitsAccessPoint extends ShadowWifiInfo {
		/**
		 * Returns the app's SSID prefix followed by SERIAL, so the app sees the phone on the
		 * access point of the unit these tests start.
		 */
		@Implementation
		protected String getSSID() {
			return AppPeldarel.airconSSID_Prefix + SERIAL;
		}
	}

	private static boolean connectedVia(PeldarelConnect.tConnectionKind kind) {
		return AppPeldarel.isConnected_PerhapsWithPasswordNotVerified()
				&& AppPeldarel.thisConnection().currentConnection.getCurrentConnectionKind() == kind;
	}

	/**
	 * Tab 2 is the settings tab, whose connection button starts ActivitySettingsConnection.
	 */
	private ActivitySettingsConnection openConnectionScreen() {
		((TabHost) main().findViewById(android.R.id.tabhost)).setCurrentTab(2);
		click(R.id.buttonSettingsConnection);
		return opened(main(), ActivitySettingsConnection.class);
	}

	@Test
	public void picksAHeardUnitOnLocalWifiAndRemembersIt() throws Exception {
		startUnit(null, false, 0, true);
		start();
		// The screen is opened only after the unit is counted, so that its spinner can offer
		// SERIAL.
		waitUntil("the unit heard", () -> AppPeldarel.thisConnection().connectionOptions.LocalWifi_DeviceCount() == 1);
		ActivitySettingsConnection screen = openConnectionScreen();
		assertEquals(SERIAL, ((android.widget.Spinner) screen.findViewById(R.id.spinWifiSerialId)).getSelectedItem());
		click(screen, R.id.buttonGoWifi);
		assertTrue(screen.isFinishing());
		returnResult(screen);
		assertEquals("control", ((TabHost) main().findViewById(android.R.id.tabhost)).getCurrentTabTag());
		waitUntil("connected via local wifi", () -> connectedVia(PeldarelConnect.tConnectionKind.CK_LOCAL_WIFI)
				&& text(R.id.textViewRoom).equals("ROOM 23\u00B0C"));

		// Restarting MainActivity checks that the serial picked above was remembered. app is
		// cleared so that closeAll doesn't destroy it again.
		app.destroy();
		app = null;
		start();
		waitUntil("connected again at the next start",
				() -> connectedVia(PeldarelConnect.tConnectionKind.CK_LOCAL_WIFI));
		assertEquals(SERIAL, AppPeldarel.thisConnection().getSerial());
	}

	@Test
	public void connectsOverTheInternetThroughTheReflector() throws Exception {
		// With announce off, the local Wi-Fi doesn't hear the unit, so the only way to reach it is
		// through the reflector.
		startUnit(null, false, 0, false);
		startReflector();
		start();
		ActivitySettingsConnection screen = openConnectionScreen();
		((EditText) screen.findViewById(R.id.editTextRoamId)).setText(SERIAL);
		click(screen, R.id.buttonGoRoaming);
		waitUntil("connected via the internet", () -> connectedVia(PeldarelConnect.tConnectionKind.CK_ROAMING)
				&& text(R.id.textViewRoom).equals("ROOM 23\u00B0C"));
	}

	@Test
	public void unknownSerialOverTheInternetFails() throws Exception {
		// No unit is started and the reflector knows only SERIAL, so 99999 is refused. The wait
		// also needs at least two toasts shown in all before it checks that the app stayed
		// unconnected.
		startReflector();
		start();
		ActivitySettingsConnection screen = openConnectionScreen();
		((EditText) screen.findViewById(R.id.editTextRoamId)).setText("99999");
		click(screen, R.id.buttonGoRoaming);
		waitUntil("the reflector's refusal shown", () -> {
			String toast = ShadowToast.getTextOfLatestToast();
			return toast != null && toast.contains("Airconditioner not found")
					&& shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size() >= 2;
		});
		assertFalse(AppPeldarel.isConnected_PerhapsWithPasswordNotVerified());
		assertEquals("NOT CONNECTED", text(R.id.textViewFilterChange));
	}

	@Test
	@Config(shadows = OnUnitsAccessPoint.class)
	public void connectsDirectlyOnTheUnitsOwnAccessPoint() throws Exception {
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0200007F; // 127.0.0.2, little-endian as Android gives it
		dhcp.netmask = 0x000000FF;   // 255.0.0.0
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// The shadowed SSID and this DHCP info are what the app has to go on. The unit doesn't
		// announce itself, so reaching it shows the direct path works.
		shadowOf(wifi).setDhcpInfo(dhcp);
		startUnit(null, false, 0, false);
		start();
		waitUntil("connected directly", () -> connectedVia(PeldarelConnect.tConnectionKind.CK_DIRECT)
				&& text(R.id.textViewRoom).equals("ROOM 23\u00B0C"));
		assertEquals(SERIAL, AppPeldarel.thisConnection().getSerial());
	}

	/**
	 * Waits for the latest AlertDialog to be showing with exactly this title, so a dialog retitled
	 * after a refusal counts as a new question.
	 */
	private AlertDialog passwordDialog(String title) {
		waitUntil("the dialog `" + title + "`", () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * The dialog's custom view is the password field, and the positive button submits what was
	 * typed into it.
	 */
	private void answer(AlertDialog dialog, String password) {
		((EditText) shadowOf(dialog).getView()).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void asksForThePasswordAgainUntilItIsAccepted() throws Exception {
		// The unit wants 4321. The first answer, 1111, is refused and the dialog comes back naming
		// it. The accepted password is then saved under acpwd_ plus the serial.
		startUnit("4321", false, 0, true);
		AppSettings.Preference_Set(PeldarelConnect.PREFS_SERIAL, SERIAL);
		start();
		answer(passwordDialog("Password required"), "1111");
		answer(passwordDialog("Password `1111` was not accepted."), "4321");
		waitUntil("the unit's state shown", () -> text(R.id.textViewRoom).equals("ROOM 23\u00B0C"));
		assertEquals("4321", AppSettings.Preference_Get("acpwd_" + SERIAL));
	}
}
