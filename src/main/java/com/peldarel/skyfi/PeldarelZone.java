/*
 * Names one zone; a zone counts as in use only when its name is non-empty, and toString reports
 * either the name or NOT IN USE.
 */
package com.peldarel.skyfi;

public class PeldarelZone
{
	static public final int NUM_ZONES = 8;
	public int zoneid;
	public String name;

	public PeldarelZone(int n)
	{
		zoneid = n;
		name = "";
	}

	public PeldarelZone(int n, String iname)
	{
		zoneid = n;
		name = iname;
	}
	public boolean isInUse()
	{
		return name.length()>0;
	}
	
	@Override
	public String toString()
	{
		if(isInUse()) return String.format("Zone %d: %s", zoneid, name);
		return String.format("Zone %d: NOT IN USE",  zoneid);
	}
}
