/*
 * Holds an hour and a minute of the day. A time parsed from an "H:MM" string, or copied from
 * another, is clamped to 0..23 and 0..59, while the int constructor stores its values as given.
 * toString pads minutes to two digits, for example 6:05.
 */
package com.peldarel.skyfi;

public class PeldarelTime
{
	public int hour, minute;
	
	public int safeParseInt(String s)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch(NumberFormatException nfe){return 0;}
	}
	
	public void rangeCheck_24hr()
	{
		if(hour<0) hour = 0;
		if(hour>23) hour = 23;
		if(minute<0) minute = 0;
		if(minute>59) minute = 59;
	}
	
	private void LogMsg(String msg)
	{
		System.out.println("PeldarelTime" +":>"+msg);
	}

	public PeldarelTime(int iHour, int iMinute)
	{
		hour = iHour;
		minute = iMinute;
	}
	
	public PeldarelTime(String time)
	{
		// A null or malformed string leaves hour and minute at their default 0.
		if(null==time) LogMsg("PeldarelTime(null) - Ignored");
		else
		{
			String[] t = time.split("\\:");
			// t[0]=hour, t[1]=minute
			if(t.length != 2) LogMsg("PeldarelTime(`"+time+"`) - Invalid. Ignored");
			else
			{
				hour = StdUtils.safeParseInt(t[0], 0);
				minute = StdUtils.safeParseInt(t[1], 0);
				// For example, "25:70" becomes 23:59, and a part that is not a number reads as 0.
				rangeCheck_24hr();
			}
		}
	}
	
	public PeldarelTime(PeldarelTime copyFrom)
	{
		hour = copyFrom.hour;
		minute = copyFrom.minute;
		rangeCheck_24hr();
	}
	

	public boolean compare(PeldarelTime other)
	{
		if(other.hour != this.hour) return false;
		if(other.minute != this.minute) return false;
		return true;
	}
	
	@Override
	public String toString()
	{
		return String.format("%d:%02d", hour, minute);
	}
}
