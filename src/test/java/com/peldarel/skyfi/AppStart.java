/*
 * Runs the app without asserting anything. It starts a unit with zones and a reflector for the
 * given serial, then creates MainActivity. For the set number of seconds it advances the main
 * looper and sleeps in turns. It prints a text dump of the current tab and any showing dialog
 * whenever that dump differs from the last one, and prints each new toast.
 */
package com.peldarel.skyfi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;

import stubs.AcStandIns;

/**
 * The app's start, as the README runs it (not part of the test run): the stand-ins, then the
 * launcher MainActivity created and resumed under Robolectric, its main looper kept running for
 * -Dstart.seconds while the app's threads work, printing what the screen shows as it changes.
 * It taps nothing. -Dstart.serial names the unit stand-in's serial.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void run() throws Exception {
		String serial = System.getProperty("start.serial", "10001");
		// start.seconds defaults to 60, so by default the loop runs for a minute of wall-clock
		// time.
		long end = System.currentTimeMillis() + 1000 * Long.getLong("start.seconds", 60);
		try (AcStandIns.Unit unit = new AcStandIns.Unit(serial, null, true, 1, 5, true);
				AcStandIns.Reflector reflector = new AcStandIns.Reflector(Collections.singletonMap(serial,
						new InetSocketAddress(InetAddress.getLoopbackAddress(), AcStandIns.UNIT_PORT)))) {
			ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
			String shown = "";
			Toast toast = null;
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(100);
				TabHost tabs = app.get().findViewById(android.R.id.tabhost);
				StringBuilder screen = new StringBuilder("[" + app.get().getTitle() + "] tab " + tabs.getCurrentTabTag());
				texts(tabs.getCurrentView(), screen);
				Dialog dialog = ShadowDialog.getLatestDialog();
				if (dialog != null && dialog.isShowing()) {
					screen.append("\n  [dialog]");
					texts(dialog.getWindow().getDecorView(), screen);
				}
				// Printing only on change limits the output to the screen's transitions, rather
				// than one dump every 100 ms.
				if (!screen.toString().equals(shown)) System.out.println("=== SCREEN ===\n" + screen);
				shown = screen.toString();
				// Toasts are compared by identity, so a new toast with the same text is printed
				// again.
				if (ShadowToast.getLatestToast() != toast) {
					toast = ShadowToast.getLatestToast();
					System.out.println("=== TOAST === " + ShadowToast.getTextOfLatestToast());
				}
			}
			// The activity is shut down inside the try block, before the unit and reflector are
			// closed.
			app.pause().stop().destroy();
		}
	}

	/** The texts of the visible views under v, one per line. */
	private static void texts(View v, StringBuilder out) {
		// An invisible view hides its whole subtree. Each visible TextView with text adds one
		// indented line, in depth-first order.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append("\n  ").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
	}
}
