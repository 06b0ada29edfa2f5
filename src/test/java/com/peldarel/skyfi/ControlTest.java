/*
 * Checks the control tab against a connected unit. It covers the readings shown, the screen's
 * response to each button, and the values that reach the unit afterwards, as well as the zone
 * buttons built from the unit's names and the filter notice.
 */
package com.peldarel.skyfi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class ControlTest extends AppHarness {

	/**
	 * Under a German locale, the Double.parseDouble of the sent temperature below fails unless the
	 * app sends it with a decimal point.
	 */
	@Test
	@Config(qualifiers = "de-rDE") // a decimal comma
	public void showsTheUnitsStateAndSendsEachTap() throws Exception {
		startUnit(null, false, 1, true);
		unit.ac.put("settemp", "32");
		startConnected();
		assertEquals("32\u00B0C", text(R.id.textTemp));
		assertEquals("ROOM 23\u00B0C", text(R.id.textViewRoom));
		assertEquals("OUTSIDE 18\u00B0C", text(R.id.textViewOutdoor));
		assertEquals("COOL", text(R.id.textViewAcMode));
		assertEquals("POWER ON", text(R.id.buttonPower));

		click(R.id.buttonPower);
		click(R.id.ButtonMode);
		click(R.id.ButtonFan);
		click(R.id.imageButtonTempUp);   // already at the top of the range
		click(R.id.imageButtonTempDown);
		click(R.id.buttonLouvre);
		assertEquals("POWER OFF", text(R.id.buttonPower));
		assertEquals("HEAT", text(R.id.textViewAcMode));
		assertEquals("31\u00B0C", text(R.id.textTemp));
		assertEquals(R.drawable.swingp11,
				shadowOf(((ImageView) main().findViewById(R.id.imageLouvre)).getDrawable()).getCreatedFromResId());

		// Only opmode is waited for and the other values are read at once, so they must reach the
		// unit no later than the power change.
		waitUntil("the taps sent", () -> "1".equals(unit.ac.get("opmode")));
		assertEquals("2", unit.ac.get("acmode"));
		assertEquals("2", unit.ac.get("fanspeed"));
		assertEquals(31.0, Double.parseDouble(unit.ac.get("settemp")), 0);
		assertEquals("1", unit.ac.get("louvre"));
	}

	@Test
	public void buildsZoneButtonsFromTheNamesAndTogglesThem() throws Exception {
		startUnit(null, true, 0, true);
		unit.zones.put("zone3", "Study");
		unit.ac.put("opmode", "1");
		startConnected();
		TableRow row = (TableRow) ((TableLayout) main().findViewById(R.id.zoneButtonTable)).getChildAt(0);
		waitUntil("the zone buttons", () -> row.getChildCount() == 3);
		Button bedrooms = (Button) row.getChildAt(1);
		assertEquals("Bedrooms", bedrooms.getText().toString());
		bedrooms.performClick();
		// The unit's zone value reads 192 once Bedrooms is on and 64 once the first button turns
		// its zone off, so the first zone accounts for the 128 between them.
		waitUntil("zone 2 switched on", () -> "192".equals(unit.ac.get("zone")));
		row.getChildAt(0).performClick();
		waitUntil("zone 1 switched off", () -> "64".equals(unit.ac.get("zone")));
	}

	@Test
	public void showsTheFilterChangeNotice() throws Exception {
		startUnit(null, false, 0, true);
		unit.ac.put("flt", "1");
		// start is used instead of startConnected, which waits for textViewFilterChange to empty
		// and would time out while the notice shows.
		AppSettings.Preference_Set(PeldarelConnect.PREFS_SERIAL, SERIAL);
		start();
		waitUntil("the notice", () -> text(R.id.textViewFilterChange).equals("CHANGE FILTER"));
		assertFalse(shown(main(), R.id.textViewRoom));
	}
}
