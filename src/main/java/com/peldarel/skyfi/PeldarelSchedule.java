/*
 * Holds one timer program for one weekday: whether it is enabled, its start and stop times, its
 * operating mode and its target temperature. An instance comes from one of three sources: defaults
 * (disabled, 6:00 to 10:00, auto, 22.0), a deep copy so the two objects never share time objects,
 * or device query parameters whose names end in the day index and the 1-based program number.
 * compare checks every field for equality.
 */
package com.peldarel.skyfi;

import android.net.Uri;

//==============================================================================================
// PELDAREL SCHEDULE
//==============================================================================================
public class PeldarelSchedule
{
	public enum Day 
	{
		MON, TUE, WED, THU, FRI, SAT, SUN
	}
	public static final int NUM_PROGS = 2;

	public boolean active;
	public Day day;
	public int progNum;
	public PeldarelTime tStart, tStop;
	public PeldarelState.Mode mode;
	public double temperature;

	public PeldarelSchedule(Day iDay, int iProgNum)
	{
		active = false;		
		day = iDay;
		progNum = iProgNum;
		
		tStart = new PeldarelTime(6,0);
		tStop = new PeldarelTime(10, 0);
		mode = PeldarelState.Mode.MODE_AUTO;  
		temperature = 22.0;
	}
	
	public PeldarelSchedule(PeldarelSchedule copyFrom)
	{
		active = copyFrom.active;		
		day = copyFrom.day;
		progNum = copyFrom.progNum;
		tStart = new PeldarelTime(copyFrom.tStart);
		tStop = new PeldarelTime(copyFrom.tStop);
		mode = copyFrom.mode;
		temperature = copyFrom.temperature;
	}
	
	private String getParam(Uri uri, String token)
	{
		String s = uri.getQueryParameter(token);
		if(null==s)
		{
			return "";
		}
		return s;
	}
	
	public PeldarelSchedule(int iDay, int iPrognum, Uri uri)
	{
		// iDay must be 0..6, because it indexes Day.values() directly.
		day = Day.values()[iDay];
		progNum = iPrognum;
		// Parameter suffix: day index followed by 1-based program number
		String code = Integer.toString(iDay)+Integer.toString(progNum+1);
		// For iDay 2 and progNum 0 the suffix is "21", so the keys read are en21, ton21, toff21,
		// mode21 and temp21.
		active = StdUtils.uri_safeParse_Bool(uri, "en"+code, false);			
		if(active)
		{
			tStart = new PeldarelTime(getParam(uri, "ton"+code));
			tStop = new PeldarelTime(getParam(uri, "toff"+code));
			int modemask = StdUtils.uri_safeParse_Int(uri, "mode"+code, 0);
			mode = PeldarelState.Mode.MODE_AUTO;
			// The mode is the enum whose ordinal is the position of modemask in acModeMask. A mask
			// found nowhere leaves MODE_AUTO, and if a mask appeared twice the later position
			// would win.
			for(int n=0; n<PeldarelControl.acModeMask.length; ++n)
			{
				if(modemask==PeldarelControl.acModeMask[n]) mode = PeldarelState.Mode.values()[n];			
			}			
			temperature = Double.parseDouble(getParam(uri, "temp"+code));
		}
		else
		{
			// A disabled program ignores its other parameters and takes the same defaults as the
			// two-argument constructor.
			tStart = new PeldarelTime(6, 0);
			tStop = new PeldarelTime(10, 0);
			mode = PeldarelState.Mode.MODE_AUTO;
			temperature = 22.0;
		}
	}
	
	public boolean compare(PeldarelSchedule other)
	{
		if(other.active != active) return false;		
		if(other.day != day) return false;
		if(other.progNum != progNum) return false;
		if(!other.tStart.compare(this.tStart)) return false;
		if(!other.tStop.compare(this.tStop)) return false;
		if(other.mode != mode) return false;
		// Temperatures are compared exactly, so 22.0 and 22.00001 count as different.
		if(other.temperature != temperature) return false;
		return true;
	}
}
