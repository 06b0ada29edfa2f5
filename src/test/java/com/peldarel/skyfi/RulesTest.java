/*
 * Tests parsing and formatting without any screen. It covers how a status reply fills
 * PeldarelState and what that state keeps on bad values, as well as mode flags, inspection codes,
 * batched command parameters, schedule entries, error messages, password states and plural
 * templates.
 */
package com.peldarel.skyfi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on, below the screens. */
public class RulesTest extends AppHarness {

	@Test
	public void statusParsingKeepsWhatAReplyLeavesOut() {
		PeldarelState s = new PeldarelState();
		// A full reply. acmode 18 reads as heating, zone 511 keeps only its low byte 0xFF, day 6
		// is Sunday, fanflags 3 gives the auto fan, and flt=t with tonact=1 sets both the filter
		// notice and the timer.
		s.parseUri(PeldarelConnect.parseUri("opmode=1&acmode=18&units=F&settemp=70.5&fanflags=3&fanspeed=2"
				+ "&zone=511&day=6&louvre=3&outsidetemp=-2&roomtemp=21&flt=t&test=0&tonact=1"));
		assertTrue(s.power);
		assertEquals(PeldarelState.Mode.MODE_HEATING, s.GetAcEnum());
		assertEquals("F", s.renderUnits());
		assertEquals(70.5, s.settemp, 0);
		assertEquals(PeldarelState.FanMode.FAN_AUTO, s.fanmode);
		assertEquals(0xFF, s.zone);
		assertEquals(PeldarelSchedule.Day.SUN, s.day);
		assertTrue(s.filterChange && s.isTimerSet());

		// Out-of-range or unreadable values are ignored. fanspeed 7 and day 7 leave 2 and Sunday,
		// acmode x and settemp hot keep 18 and 70.5, and keys missing from this reply keep their
		// earlier values.
		s.parseUri(PeldarelConnect.parseUri("fanflags=2&fanspeed=7&day=7&acmode=x&settemp=hot"));
		assertEquals(PeldarelState.FanMode.FAN_AUTO, s.fanmode);
		assertEquals(2, s.fanspeed);
		assertEquals(PeldarelSchedule.Day.SUN, s.day);
		assertEquals(18, s.mode_flags);
		assertEquals(70.5, s.settemp, 0);
		assertEquals(-2, s.liveOutdoorTemp, 0);
	}

	@Test
	public void modesCycleAndTheLowestBitWins() {
		PeldarelState s = new PeldarelState();
		String seen = "";
		// Six presses from a new state go AUTO, COOL, HEAT, FAN, DRY and back to AUTO, and the two
		// spaces after AUTO show that its text carries its own trailing space.
		for (int i = 0; i < 6; i++) {
			s.GotoNextMode();
			seen += s.getModeText() + " ";
		}
		assertEquals("AUTO  COOL HEAT FAN DRY AUTO  ", seen);
		// Flags 9 are listed as both AUTO and COOL, but only the lowest set bit is kept for
		// sending. 0x18 gives 8, and 0x20, which parses as auto, sends 0.
		assertEquals("AUTO COOL", PeldarelState.AcModeFlagsAsText(9));
		assertEquals(PeldarelState.Mode.MODE_AUTO, PeldarelState.parseAcMode(0x20));
		assertEquals(8, PeldarelState.parseModeFlagsToSend(0x18));
		assertEquals(0, PeldarelState.parseModeFlagsToSend(0x20));
	}

	@Test
	public void inspectionDecodesUnitAndErrorCodesOrTakesNames() {
		PeldarelState s = new PeldarelState();
		s.parseInspectionUri(PeldarelConnect.parseUri("inunit=2114&inunithp=80&outunit=65535&outunithp=255&errdata=175"));
		assertEquals("112/80", s.inUnit);
		assertEquals("リリ-/320", s.outUnit);
		assertEquals("0F", s.errCode);

		// With indata and outdata set, names are taken instead of codes. inunitname is used, the
		// absence of outunitname leaves outUnit null, and errcode wins over errdata.
		s.parseInspectionUri(PeldarelConnect.parseUri("indata=1&inunitname=RXYQ&outdata=1&errcode=E4&errdata=37&inunithp=300"));
		assertEquals("RXYQ", s.inUnit);
		assertNull(s.outUnit);
		assertEquals("E4", s.errCode);

		// outunithp alone, with no outunit code, renders the unit part as dashes.
		s.parseInspectionUri(PeldarelConnect.parseUri("outunithp=300&errdata=148"));
		assertEquals("---/300", s.outUnit);
		assertEquals("U4", s.errCode);
	}

	@Test
	public void batchedSettingsCarryEveryValue() {
		PeldarelState s = new PeldarelState();
		s.settemp = 22.5;
		s.mode_flags = 0x18;
		PeldarelCommandBasicSettings b = new PeldarelCommandBasicSettings(s);
		b.setPower(true);
		b.setFan(PeldarelState.FanMode.FAN_AUTO, 2);
		b.setLouvrePosition(3);
		// FAN_AUTO at speed 2 goes out as f=6, and mode flags 0x18 go out as m=8, the lowest bit.
		// A batch that was just filled isn't yet due to send.
		assertEquals("p=1&t=22.500000&m=8&f=6&lv=3", b.getParams());
		assertFalse(b.isTimeToSend());

		// A zero temperature and zero mode flags drop t and m, and FAN_ON at speed 4 drops f. The
		// power and louvre values already set stay.
		b.setTemperature(0);
		b.setMode_flags(0);
		b.setFan(PeldarelState.FanMode.FAN_ON, 4);
		assertEquals("p=1&lv=3", b.getParams());
	}

	@Test
	public void schedulesAndTimesParse() {
		// Keys are suffixed with the day and then the slot plus one, so day 2, slot 1 reads the 22
		// keys. A stop of 25:75 is clamped to 23:59.
		PeldarelSchedule p = new PeldarelSchedule(2, 1,
				PeldarelConnect.parseUri("en22=1&ton22=6:30&toff22=25:75&mode22=16&temp22=24.5"));
		assertTrue(p.active);
		assertEquals("6:30", p.tStart.toString());
		assertEquals("23:59", p.tStop.toString());
		assertEquals(PeldarelState.Mode.MODE_FAN, p.mode);
		assertEquals(24.5, p.temperature, 0);

		// A start with no colon gives 0:00, an unreadable hour becomes 0 before the 5 minutes, and
		// an unknown mode 3 falls back to auto.
		PeldarelSchedule unknownMode = new PeldarelSchedule(0, 0,
				PeldarelConnect.parseUri("en01=1&ton01=7&toff01=x:5&mode01=3&temp01=20"));
		assertEquals(PeldarelState.Mode.MODE_AUTO, unknownMode.mode);
		assertEquals("0:00", unknownMode.tStart.toString());
		assertEquals("0:05", unknownMode.tStop.toString());

		PeldarelSchedule off = new PeldarelSchedule(0, 0, PeldarelConnect.parseUri("en01=0&ton01=9:00"));
		// A disabled entry compares equal to a new Monday slot 0 despite its start time, but not
		// to the active entry above.
		assertTrue(off.compare(new PeldarelSchedule(PeldarelSchedule.Day.MON, 0)));
		assertFalse(off.compare(p));
	}

	@Test
	public void errorMessagesAreShortened() {
		assertEquals("127.0.0.1 timed out", PeldarelConnect.CleanupErrorMessage("/127.0.0.1:2000 timed out"));
		assertEquals("Empty Response", PeldarelConnect.CleanupErrorMessage("Empty response - null data from socket"));
		assertNull(PeldarelConnect.CleanupErrorMessage(null));
	}

	@Test
	public void passwordStatesFollowTheUnitsAnswers() {
		tPasswordConfirmer p = new tPasswordConfirmer();
		assertEquals("Not Checked", p.Get_StateAsText());
		// Before a password is set, answers return false and leave the state Not Checked, and a
		// refusal marks a password as needed. Once a password is set, each answer returns true and
		// moves the state to Failed or Passed.
		assertFalse(p.Do_Update(true, "1"));
		assertEquals("Not Checked", p.Get_StateAsText());
		assertFalse(p.Do_Update(false, "1"));
		assertTrue(p.Get_PasswordIsNeeded());

		p.Password_Set("1", "9");
		assertFalse(p.Get_PasswordIsNeeded());
		assertTrue(p.Do_Update(false, "1"));
		assertEquals("Failed", p.Get_StateAsText());
		assertTrue(p.Do_Update(true, "1"));
		assertTrue(p.Get_PasswordWasConfirmed());
		assertEquals("Passed", p.Get_StateAsText());
	}

	@Test
	public void pluralMessagesFollowTheCount() {
		String full = "There [are #|is[n't] an] airconditioner[ss] on the local wifi, [but|or] more";
		// # stands for the count inside a bracketed choice. The last argument changes the forms
		// chosen for zero, as the two 0-item lines below show with [are|is] and [s].
		assertEquals("There isn't an airconditioners on the local wifi, but more", StdUtils.PluralMsg_Full(0, full, false));
		assertEquals("There is an airconditioner on the local wifi, or more", StdUtils.PluralMsg_Full(1, full, false));
		assertEquals("There are 3 airconditioners on the local wifi, or more", StdUtils.PluralMsg_Full(3, full, false));
		assertEquals("There isn't one", StdUtils.PluralMsg_Full(0, "There [are #|is one|isn't one]", false));
		assertEquals("no units, 3 units", StdUtils.PluralMsg_Full(0, "[a|no|#] unit[ss], ", false)
				+ StdUtils.PluralMsg_Full(3, "[one|no|#] unit[ss]", false));
		assertEquals("are 0 items", StdUtils.PluralMsg_Full(0, "[are|is] [#] item[s]", true));
		assertEquals("is 0 item", StdUtils.PluralMsg_Full(0, "[are|is] [#] item[s]", false));
		assertEquals("No devices", StdUtils.PluralMsg_Small(0, "device", "No"));
		assertEquals("1 device", StdUtils.PluralMsg_Small(1, "device", "No"));
		assertEquals("2 devices", StdUtils.PluralMsg_Small(2, "device", "No"));
	}
}
