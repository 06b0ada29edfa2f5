/*
 * Checks the first start with nothing remembered. It covers the three tabs, NOT CONNECTED on the
 * control tab, and the connection dialog that counts the units heard and leads to the connection
 * screen.
 */
package com.peldarel.skyfi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.TabHost;

import org.junit.Test;

public class StartTest extends AppHarness {

	/**
	 * The progress dialog shown by the connection options, read from the app's state rather than
	 * found on screen.
	 */
	private static ProgressDialog connectionDialog() {
		return AppPeldarel.thisConnection().connectionOptions.fConnectionDlg.dlg;
	}

	@Test
	public void opensNotConnectedWithTheConnectionDialogAndListsHeardUnits() throws Exception {
		startUnit(null, false, 0, true);
		start();
		TabHost tabs = main().findViewById(android.R.id.tabhost);
		String seen = "";
		for (int i = 0; i < 3; i++) {
			tabs.setCurrentTab(i);
			seen += tabs.getCurrentTabTag() + " ";
		}
		assertEquals("control timer settings ", seen);
		tabs.setCurrentTab(0);
		assertEquals("NOT CONNECTED", text(R.id.textViewFilterChange));

		// The message changes only once the announcing unit is heard, because it counts one unit
		// on the local Wi-Fi.
		waitUntil("the options text", () -> connectionDialog().isShowing() && String.valueOf(shadowOf(connectionDialog())
				.getMessage()).equals("There is one on the local wifi, or you can connect via the Internet instead."));
		connectionDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ActivitySettingsConnection screen = opened(main(), ActivitySettingsConnection.class);
		assertEquals(SERIAL, ((Spinner) screen.findViewById(R.id.spinWifiSerialId)).getSelectedItem());
		// No result is handed back here, yet the app still connects and the dialog closes.
		click(screen, R.id.buttonGoWifi);
		waitUntil("the dialog gone once connected", () -> AppPeldarel.isConnected_PerhapsWithPasswordNotVerified()
				&& !connectionDialog().isShowing());
	}
}
