/*
 * Batches basic setting changes: it starts from a snapshot of a PeldarelState, and every setter
 * overwrites one value and restarts a one-second quiet period. isTimeToSend reports true only
 * after a full second without changes, so quick successive edits merge into the single parameter
 * string built by getParams.
 */
package com.peldarel.skyfi;

import java.util.Locale;

//special class to queue basic setting commands for batching
public class PeldarelCommandBasicSettings {
	private boolean power;
	private double temperature;
	private int mode_flags;
	private PeldarelState.FanMode fanmode;
	private int fanspeed;
	private int louvrePosition;
	private long lastaction;
	/**
	 * Milliseconds, compared against differences of System.currentTimeMillis.
	 */
	private final int BASIC_TIMEOUT = 1000;
	
	PeldarelCommandBasicSettings(PeldarelState state) {
		this.power = state.power;
		this.temperature = state.settemp;
		this.mode_flags = state.mode_flags;
		this.fanmode = state.fanmode;
		this.fanspeed = state.fanspeed;
		this.louvrePosition = state.liveLouvrePosition;
		this.lastaction = System.currentTimeMillis();
	}
	
	public void setPower(boolean power) {
		this.power = power;
		lastaction = System.currentTimeMillis();
	}
	public void setTemperature(double temperature) {
		this.temperature = temperature;
		lastaction = System.currentTimeMillis();
	}
	public void setMode_flags(int newmode_flags) {
		this.mode_flags = newmode_flags;
		lastaction = System.currentTimeMillis();
	}
	public void setFan(PeldarelState.FanMode fanmode, int fanspeed) {
		this.fanmode=fanmode;
		this.fanspeed = fanspeed;
		lastaction = System.currentTimeMillis();
	}
	public void setLouvrePosition(int louvre) {
		this.louvrePosition = louvre;
		lastaction = System.currentTimeMillis();
	}
	
	public boolean isTimeToSend() {
		// With the last change at 5000 ms, a check at 5999 ms gives 999 and returns false, and a
		// check at 6000 ms returns true.
		return (System.currentTimeMillis() - lastaction)>=BASIC_TIMEOUT;
	}
	
	public String getParams() {
		// p is the power state, t is the set temperature, m is the mode flags, f is the fan speed and lv is the louvre position
		int modeflags = PeldarelState.parseModeFlagsToSend(mode_flags);
		String result = String.format("p=%d",(power?1:0));
		// A temperature of zero or below is left out. Locale.US forces a '.' decimal separator,
		// and %f prints six decimals, so 22.5 becomes "&t=22.500000".
		if (temperature>0) {
			result += String.format(Locale.US, "&t=%f", temperature);	
		}
		// Mode flags are sent only when their converted value is nonzero.
		if (modeflags!=0) {
			result += String.format("&m=%d",modeflags);
		}
		if (fanspeed>=0 && fanspeed<=PeldarelState.MAX_FANSPEED) {
			// An automatic fan adds 4 to the speed, so FAN_AUTO at speed 1 sends f=5. An
			// out-of-range speed omits f, while lv is always appended.
			int fan=fanspeed+ (fanmode==PeldarelState.FanMode.FAN_AUTO ? 4: 0);
			result+=String.format("&f=%d",fan);
		}
		result+=String.format("&lv=%d",louvrePosition);
		return result;
	}
		
}
