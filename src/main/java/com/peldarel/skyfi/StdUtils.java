package com.peldarel.skyfi;

import android.net.Uri;

/**
 * Static string and parsing helpers; every parser returns the caller's default instead of
 * throwing.
 */
public class StdUtils
{
	static public boolean StringIsNonEmpty( String s )
	{
		return( ! StringIsEmpty( s ) );
	}
	static public boolean StringIsEmpty( String s )
	{
		return( (s==null) || (s.length()==0) );
	}
	
	static public boolean StringsMatch( String s1, String s2 )
	{
		// Null and "" count as equal to each other; otherwise the comparison ignores case, so "ON"
		// matches "on".
		if( StringIsEmpty(s1) && StringIsEmpty(s2) ) return(true); // NULL Or Zero length matches Null Or Zero length
		else if( (s1 == null) || (s2 == null) ) return( false );
		else return( s1.equalsIgnoreCase( s2 ) );
	}
	static public boolean HasPrefix( String src, String pre )
	{
		boolean fRet = false;
		
		// A null source never has a prefix, and a null prefix matches any non-null source.
		if( src != null )
		{
			// Has some string at least..
			if( pre == null ) fRet = true;
			else if( pre == "" ) fRet = true;
			else if( src.length() >= pre.length() )
			{
				// The length check above keeps substring in range; the comparison ignores case.
				fRet = src.substring(0, pre.length() ).equalsIgnoreCase( pre );
			} // if..
		} // if..
		
		return( fRet );		
	} // method
	
	
	static public boolean RemovePrefix( StringBuffer src, String pre )
	{
		boolean fRet = false;
		
		if( HasPrefix( src.toString(), pre ) )
		{
			fRet = true;
			// Edits the caller's buffer in place, e.g. "abc" with prefix "A" becomes "bc".
			src.delete(0, pre.length() );
		} // if..
		
		return( fRet );		
	} // method
	
	/**
	 * Fills bracketed placeholders by count. With 3, "[are|is] [#] item[s]" gives "are 3 items";
	 * with 1 it gives "is 1 item". Zero reads as singular unless repairZero is true.
	 */
	static public String PluralMsg_Full( int itemCount, String template, boolean repairZero )
	{
		boolean use_plural = false; // Default to singular (Zero is singular if repairZero == false)
		String result = template;
		
		boolean count_is_zero = (itemCount == 0);
		boolean count_is_one = (itemCount == 1);
		
		if( count_is_zero )
		{
			use_plural = repairZero;
		}
		else if( itemCount != 1 )
		{
			use_plural = true; // Anything other than 0 or 1 is plural
		}

		// Repair "none ==> singular forms"
		result = result.replace( "[are #|is one|isn't one]",  count_is_one ? "is one" : count_is_zero ? "isn't one" : "are [#]" );
		result = result.replace( "[are #|is one|isn't an]",   count_is_one ? "is one" : count_is_zero ? "isn't an"  : "are [#]" );
		result = result.replace( "[are #|is one|isn't a]",    count_is_one ? "is one" : count_is_zero ? "isn't a"   : "are [#]" );
		result = result.replace( "[are #|is[n't] a]",         count_is_one ? "is a"   : count_is_zero ? "isn't a"   : "are [#]" );		
		result = result.replace( "[are #|is[n't] an]",        count_is_one ? "is an"  : count_is_zero ? "isn't an"  : "are [#]" );

		// Repair the "are/is" word
		String is_wrd = use_plural ? "are" : "is";
		result = result.replace("[are|is]", is_wrd );

		// Repair the "BUT/OR" word
		is_wrd = count_is_zero ? "but" : "or";
		result = result.replace("[but|or]", is_wrd );
				
		// Repair the "S" word
		String ss_str = use_plural ? "s" : "";
		result = result.replace("[s]", ss_str );
		
		// Repair the second "s" word
		ss_str = (itemCount != 1) ? "s" : "";
		// Unlike "[s]", "[ss]" ignores repairZero: zero always gets "s".
		result = result.replace("[ss]", ss_str );		

		// Repair "AN/NO/#"
		result = result.replace( "[an|no|#]",     itemCount == 1 ? "an"    : "[no|#]" );

		// Repair "A/NO/#"
		result = result.replace( "[a|no|#]",     itemCount == 1 ? "a"    : "[no|#]" );

		// Repair "ONE/NO/#"
		result = result.replace( "[one|no|#]",     itemCount == 1 ? "one"    : "[no|#]" );
		// This yields "[none|#]" for counts other than 1, which the replacements below resolve, so
		// they must stay after it.
		result = result.replace( "[one|none|#]",   itemCount == 1 ? "one"    : "[none|#]" );

		// Repair "NONE/#
		result = result.replace( "[none|#]",   count_is_zero ? "none"    : "[#]" );
		result = result.replace( "[no|#]",   count_is_zero ? "no"    : "[#]" );

		// Repair actual number (is not string...)
		result = result.replace( "[#]",     String.valueOf( itemCount ) );

		return( result );

	} // method	

	/**
	 * With itemName "zone" and ifZeroString "no": 0 gives "no zones", 1 gives "1 zone", 4 gives "4
	 * zones".
	 */
	static public String PluralMsg_Small( int itemCount, String itemName, String ifZeroString )
	{
		String msg;
		
		if( itemCount == 0 )
		{
			msg = ifZeroString + " " + itemName + "s";
		}
		else if( itemCount == 1 )
		{
			msg = "1" + " " + itemName;
		}
		else
		{
			msg = String.format("%d %s", itemCount, itemName ) + "s";
		}
	
		return( msg );
	} // method
	
	
	static public int safeParseInt( String sNum, int iDef )
	{
		int iRet = iDef;
		
		if( sNum != null )
		{
			try
			{
				// Out-of-range text such as "99999999999" also throws and so keeps iDef.
				iRet = Integer.parseInt( sNum );
			}
			catch( NumberFormatException e )
			{
				// Not a number - keep the default
			}
		}
		return( iRet );
	} // method	
	
	/**
	 * Accepts "true", "t", "false" and "f" in any case, then integers: "0" is false and "2" is
	 * true. Other text reaches safeParseInt with a default that mirrors bDef, so "yes" keeps bDef.
	 */
	static public boolean safeParseBool( String sBool, boolean bDef )
	{
		boolean bRet = bDef;
		
		if( sBool == null )
		{
			// Keep default..
		}
		else
		{
			// New test/settings file should store:  "true" or "false" strings..
			// But we might have "t" or "f" for true/false as well
			// .. and finally if we have an int.. we will convert!
			// If all else fails... we leave the default in place:
			if( StringsMatch( sBool, "true" ) ) bRet = true;
			else if( StringsMatch( sBool, "t" ) ) bRet = true;
			else if( StringsMatch( sBool, "false" ) ) bRet = false;
			else if( StringsMatch( sBool, "f" ) ) bRet = false;
			else if( StdUtils.safeParseInt( sBool, (bDef?1:0) ) == 0) bRet = false;
			else bRet = true;
		} // Else...
		
		return( bRet );
	} // method	

	static public double safeParseDouble( String sVal, double dDef )
	{	
		double dRet = dDef;
		
		if( sVal != null )
		{
			try
			{
				dRet = Double.parseDouble( sVal );
			}
			catch( NumberFormatException e )
			{
				// Not a number - keep the default
			}
		}
		return( dRet );
	} // method

	static public boolean uri_safeParse_Bool( Uri myUri, String varName, boolean bDef )
	{
		boolean bVal = bDef;
		if( myUri != null )
		{
			// A missing parameter gives null, which keeps the default.
			String sBool = myUri.getQueryParameter(varName);
			bVal = StdUtils.safeParseBool( sBool, bDef );
		}
		return( bVal );
	} // method
	
	
	static public int uri_safeParse_Int( Uri myUri, String varName, int iDef )
	{
		int iVal = iDef;
		
		if( myUri != null )
		{
			String sInt = myUri.getQueryParameter(varName);
			iVal = StdUtils.safeParseInt( sInt, iDef );
		}
		return( iVal );
	} // method		

	static public double uri_safeParse_Double( Uri myUri, String varName, double dDef )
	{
		double dVal = dDef;
		
		if( myUri != null )
		{
			String sDouble = myUri.getQueryParameter(varName);
			dVal = StdUtils.safeParseDouble( sDouble, dDef );
		}
		return( dVal );
	} // method		

}
