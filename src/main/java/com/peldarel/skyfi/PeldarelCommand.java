/*
 * PeldarelCommand is a tagged command object: a Token in cmdType says what kind it is, and each
 * static factory sets that token plus only the public payload fields that kind uses, leaving the
 * rest at false, 0 or null. Query factories store a caller-supplied Runnable in rParam. simulate
 * applies keypress and timer commands to a PeldarelState locally, so a state object can reflect a
 * command directly.
 */
package com.peldarel.skyfi;

public class PeldarelCommand {
	public enum Token {
		KEYPRESS,
		SET_ZONE,
		GET_SETTINGS,
		CHANGE_SETTINGS,
		GET_ZONES,
		CHANGE_ZONES,
		ON_TIMER,
		OFF_TIMER,
		GET_SCHEDULES,
		UPDATE_SCHEDULE,
		SET_CLOCK,
		GET_DEALER,
		SET_DEALER,
		NETWORK_SETUP,
		TESTWIFI,
		CLEARFILTER,
		TESTMODE
	};
	/**
	 * ZONE_1 through ZONE_8 must stay contiguous and in this order, because simulate derives the
	 * zone number from their ordinal difference.
	 */
	public enum Keypress {	
		TOGGLE_POWER, 
		TOGGLE_MODE, 
		TOGGLE_FAN, 
		TEMP_UP, 
		TEMP_DOWN, 
		TIME_CLOCK, 
		ON_OFF_TIMER, 
		SHIFT, 
		ENTER, 
		CLEAR,
		TEST_EXIT,
		DAY_TIME,
		ZONE_1,
		ZONE_2,
		ZONE_3,
		ZONE_4,
		ZONE_5,
		ZONE_6,
		ZONE_7,
		ZONE_8,
		SEL_SENSOR,
		FIX_SENSOR

	};
	
	/**
	 * Payload fields are shared between tokens, so their meaning depends on cmdType: iParam is
	 * hours for the timers, the day for SET_CLOCK and the zone id for SET_ZONE, and bParam is the
	 * zone state or whether to enter test mode.
	 */
	public boolean bParam;
	public int iParam;
	public Runnable rParam;
	public Keypress keycode;
	public String sParam;
	public String[] saParam;
	public PeldarelSchedule schParam;
	public PeldarelTime tParam;
	public Token cmdType;
	
	/**
	 * Private, so every instance comes from a factory, which sets cmdType first.
	 */
	private PeldarelCommand(Token t){
		cmdType = t;
	}
	public static PeldarelCommand newKeypressCommand(Keypress code) {
		PeldarelCommand result = new PeldarelCommand(Token.KEYPRESS);
		result.keycode = code;
		return result;
	}
	
	public static PeldarelCommand newGetSettings(Runnable r) {
		PeldarelCommand result = new PeldarelCommand(Token.GET_SETTINGS);
		result.rParam = r;
		return result;
	}
	
	public static PeldarelCommand newSettings(String newSettings) {
		PeldarelCommand result = new PeldarelCommand(Token.CHANGE_SETTINGS);
		result.sParam = newSettings;
		return result;
	}

	public static PeldarelCommand newGetZones(Runnable r) {
		PeldarelCommand result = new PeldarelCommand(Token.GET_ZONES);
		result.rParam = r;
		return result;
	}

	public static PeldarelCommand newZones(String[] zones) {
		PeldarelCommand result = new PeldarelCommand(Token.CHANGE_ZONES);
		result.saParam = zones;
		return result;
	}

	public static PeldarelCommand newOnTimer(int hours) {
		PeldarelCommand result = new PeldarelCommand(Token.ON_TIMER);
		result.iParam = hours;
		return result;
	}

	public static PeldarelCommand newOffTimer(int hours) {
		PeldarelCommand result = new PeldarelCommand(Token.OFF_TIMER);
		result.iParam = hours;
		return result;
	}

	public static PeldarelCommand newGetSchedules(Runnable r) {
		PeldarelCommand result = new PeldarelCommand(Token.GET_SCHEDULES);
		result.rParam = r;
		return result;
	}

	public static PeldarelCommand newUpdateSchedule(PeldarelSchedule s) {
		PeldarelCommand result = new PeldarelCommand(Token.UPDATE_SCHEDULE);
		result.schParam = s;
		return result;
	}

	/**
	 * iParam carries the day and tParam the time of day.
	 */
	public static PeldarelCommand newSetClock(int day, PeldarelTime time) {
		PeldarelCommand result = new PeldarelCommand(Token.SET_CLOCK);
		result.iParam = day;
		result.tParam = time;
		return result;
	}

	public static PeldarelCommand newGetDealer(Runnable r) {
		PeldarelCommand result = new PeldarelCommand(Token.GET_DEALER);
		result.rParam = r;
		return result;
	}

	public static PeldarelCommand newSetDealer(String str) {
		PeldarelCommand result = new PeldarelCommand(Token.SET_DEALER);
		result.sParam = str;
		return result;
	}
	
	public static PeldarelCommand newSetZone(int zoneid, boolean state) {
		PeldarelCommand result = new PeldarelCommand(Token.SET_ZONE);
		result.iParam = zoneid;
		result.bParam = state;
		return result;
	}
	
	public static PeldarelCommand newTestWifi(String settings, Runnable rResult) {
		PeldarelCommand result = new PeldarelCommand(Token.TESTWIFI);
		result.sParam = settings;
		result.rParam = rResult;
		return result;
	}
	
	/**
	 * CLEARFILTER needs no payload, so every parameter field keeps its default.
	 */
	public static PeldarelCommand newFilterClear() {
		return new PeldarelCommand(Token.CLEARFILTER);
	}
	
	public static PeldarelCommand newTestMode(boolean enter) {
		PeldarelCommand result = new PeldarelCommand(Token.TESTMODE);
		result.bParam = enter;
		return result;		
	}
	
	/**
	 * Applies the command's effect to a local PeldarelState. Only KEYPRESS, ON_TIMER and OFF_TIMER
	 * change anything; the other tokens leave the state untouched.
	 */
	public void simulate(PeldarelState state) {
		// cmdType must be non-null, since switching on a null enum throws NullPointerException;
		// keycode has the same requirement for KEYPRESS.
		switch (cmdType) {
		case KEYPRESS:
			switch (keycode) {
			case TOGGLE_POWER:
				state.power = !state.power;
				break;
			case TOGGLE_MODE:
				state.GotoNextMode();
				break;
			case TOGGLE_FAN:
				// The fan cycles through speeds before changing mode: from FAN_OFF it goes to
				// FAN_ON at speed 0, otherwise each press raises the speed by one.
				if (state.fanmode == PeldarelState.FanMode.FAN_OFF) {
					state.fanmode = PeldarelState.FanMode.FAN_ON;
					state.fanspeed = 0;
					break;
				}
				// The pre-increment stores the new speed before the check, so going from
				// MAX_FANSPEED to MAX_FANSPEED + 1 fails the test and falls through to the mode
				// change below.
				if (++state.fanspeed<=PeldarelState.MAX_FANSPEED){
					break;
				}
				// Once the speed runs past the maximum, the mode advances via getNext and the
				// speed restarts at 0.
				state.fanmode=state.fanmode.getNext();
				state.fanspeed = 0;
				break;
			case TEMP_UP:
				// The set temperature moves one degree at a time, and a press at the state's limit
				// leaves it unchanged.
				if (state.settemp < state.getMaxTemp()) {
					state.settemp += 1;
				}
				break;
			case TEMP_DOWN:
				if (state.settemp > state.getMinTemp()) {
					state.settemp -= 1;
				}
				break;
			case ZONE_1:
			case ZONE_2: 
			case ZONE_3: 
			case ZONE_4: 
			case ZONE_5: 
			case ZONE_6: 
			case ZONE_7: 
			case ZONE_8: 
				// Zones are 1-based: ZONE_3 has an ordinal 2 above ZONE_1, so it gives 2 + 1 = 3.
				state.zone = keycode.ordinal() - Keypress.ZONE_1.ordinal() + 1;
				break;
			// These keys have no local effect to simulate.
			case SHIFT:
			case SEL_SENSOR:
			case FIX_SENSOR:
			case ENTER:
			case CLEAR:
			case TIME_CLOCK:
			case DAY_TIME: 
			case TEST_EXIT:
			case ON_OFF_TIMER:
				break;
			}
			break;
		case ON_TIMER:
			// The hours are copied as given, with no range check.
			state.onTimer = iParam;
			break;
		case OFF_TIMER:
			state.offTimer = iParam;
			break;		
		}
	}
};
