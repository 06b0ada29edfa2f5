/*
 * Drives the app against the simulated unit in the harness field unit, checking both the commands
 * the app sends and what its screens show. The first test covers the on and off timer spinners and
 * whether they survive key presses. The second covers the schedule editor from loading through
 * sending a changed program.
 */
package com.peldarel.skyfi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Map;

public class TimerTest extends AppHarness {

	@Test
	public void timersAreSetFromTheSpinners() throws Exception {
		startUnit(null, false, 0, true);
		startConnected();
		((Spinner) main().findViewById(R.id.spinnerOnTimer)).setSelection(3);
		idle();
		((Spinner) main().findViewById(R.id.spinnerOffTimer)).setSelection(4);
		// Spinner positions 3 and 4 are expected to send 90 and 120 minutes; waiting for both
		// values keeps the two commands from racing the assertions below.
		waitUntil("both timers set", () -> "90".equals(unit.ac.get("tonmins")) && "120".equals(unit.ac.get("toffmins")));
		// The unit sets tonact to 1 whenever the minutes it receives are above zero.
		assertEquals("1", unit.ac.get("tonact"));

		AppPeldarel.thisAC().queueCommand(PeldarelCommand.newKeypressCommand(PeldarelCommand.Keypress.TEMP_UP));
		// The unit starts at settemp 22 and stores the result of Double.toString, so one press up
		// reads 23.0 and the press down brings it back to 22.0.
		waitUntil("the key press", () -> unit.ac.get("settemp").equals("23.0"));
		AppPeldarel.thisAC().queueCommand(PeldarelCommand.newKeypressCommand(PeldarelCommand.Keypress.TEMP_DOWN));
		waitUntil("the next key press", () -> unit.ac.get("settemp").equals("22.0"));
		assertEquals("a key press leaves the on timer alone", "90", unit.ac.get("tonmins"));
		assertEquals(3, ((Spinner) main().findViewById(R.id.spinnerOnTimer)).getSelectedItemPosition());
	}

	@Test
	@Config(qualifiers = "de-rDE") // a decimal comma
	public void scheduleScreenLoadsEditsAndSendsChangedPrograms() throws Exception {
		startUnit(null, false, 0, true);
		unit.schedule.putAll(Map.of("en01", "1", "ton01", "6:30", "toff01", "9:00", "mode01", "8", "temp01", "21"));
		startConnected();
		click(R.id.buttonScheduleSimple);
		waitUntil("the schedules loaded", () -> shadowOf(main()).peekNextStartedActivity() != null);
		ActivitySchedule screen = opened(main(), ActivitySchedule.class);
		assertEquals("START\n6:30 AM", text(screen, R.id.buttonSchedTimeStart));
		assertEquals("COOL", text(screen, R.id.ButtonSchedMode));
		assertEquals("21\u00B0", text(screen, R.id.textViewSchedTemp));
		click(screen, R.id.buttonSchedTimeStart);
		assertEquals("opening the pickers changes no time", "START\n6:30 AM", text(screen, R.id.buttonSchedTimeStart));
		click(screen, R.id.buttonSchedTimeStop);
		assertEquals("STOP\n9:00 AM", text(screen, R.id.buttonSchedTimeStop));

		click(screen, R.id.buttonSchedDay1);
		click(screen, R.id.buttonSchedProg2);
		click(screen, R.id.ButtonSchedMode);
		click(screen, R.id.imageButtonSchedTempUp);
		click(screen, R.id.buttonSchedTimeStart);
		TimePicker picker = screen.findViewById(R.id.timePickerSched);
		picker.setCurrentHour(7);
		picker.setCurrentMinute(45);
		// Picking 7:45 is expected to show 7:40, so the start time is not kept at the picker's
		// exact minute.
		assertEquals("START\n7:40 AM", text(screen, R.id.buttonSchedTimeStart));
		click(screen, R.id.buttonSchedBack);
		// The unit stores each sent field under its name followed by the day and program numbers,
		// so day 1 program 2 gives keys ending in 12.
		waitUntil("the changed program sent", () -> "1".equals(unit.schedule.get("en12")));
		assertEquals("7:40", unit.schedule.get("ton12"));
		assertEquals("10:00", unit.schedule.get("toff12"));
		assertEquals("1", unit.schedule.get("mode12"));
		// Under the German locale the temperature must still reach the unit in a form
		// Double.parseDouble accepts, not with a decimal comma.
		assertEquals(23.0, Double.parseDouble(unit.schedule.get("temp12")), 0);
		// Program 2 of day 0 and the loaded program 1 keep their values, so only the edited
		// program was written.
		assertEquals("0", unit.schedule.get("en02"));
		assertEquals("9:00", unit.schedule.get("toff01"));
	}
}
