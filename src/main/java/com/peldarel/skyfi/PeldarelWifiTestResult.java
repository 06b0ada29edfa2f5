/*
 * Carries the outcome of a Wi-Fi connection test. The two simpler constructors build a failure
 * with empty fields and an optional message, and the Uri constructor reads the result from query
 * parameters.
 */
package com.peldarel.skyfi;

import android.net.Uri;

public class PeldarelWifiTestResult
{
	public final boolean success;
	public final String ssid;
	public final int secType;
	public final String passphrase;
	public final String ip;
	public final String message;
	
	public PeldarelWifiTestResult()
	{
		success = false;
		this.ssid = "";
		this.secType = 0;
		this.passphrase = "";
		this.ip = "";
		this.message = null;
	}

	public PeldarelWifiTestResult(String errormessage)
	{
		success = false;
		this.ssid = "";
		this.secType = 0;
		this.passphrase = "";
		this.ip = "";
		this.message = errormessage;
	}


	public PeldarelWifiTestResult(Uri u)
	{
		String s = u.getQueryParameter("test");
		// Success only when the test parameter is exactly OK.
		if(null != s) success = s.contentEquals("OK");
		else success = false;
		
		// ssid, key and ip stay null when their parameters are absent.
		ssid = u.getQueryParameter("ssid");

		s = u.getQueryParameter("sec");		
		if(null != s) secType = Integer.parseInt(s);
		else secType = 0;

		passphrase = u.getQueryParameter("key");
		
		ip = u.getQueryParameter("ip");
		
		this.message = null;
	}
}
