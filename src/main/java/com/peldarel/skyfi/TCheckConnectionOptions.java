package com.peldarel.skyfi;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("boxing")
public class TCheckConnectionOptions
{
  /**
   * Holds the periodic check scheduled in the constructor. scheduleAtFixedRate never overlaps runs
   * of one task, so a slow roaming lookup delays the next check rather than starting a second one.
   */
  private ScheduledExecutorService scheduleTaskExecutor = Executors.newScheduledThreadPool(5);

  
  private boolean fInfo_roamingPermitted = false;  // We are permitted to go via the roaming host.
	/**
	 * Roaming is permitted if we can contact the Host
	 * @return Roaming is permitted
	 */
	public boolean Get_RoamingIsPermitted() { return fInfo_roamingPermitted; }

  private boolean fInfo_localWifiPermitted = false;  // we are permitted to talk wifi *via* a 3rd party access point
  /** Direct Wifi is permitted. */
	public boolean Get_DirectIsPermitted() { return fInfo_directPermitted; }
	
  private boolean fInfo_directPermitted = false;     // we are permitted to talk *to* the airconditioner directly via its access point.
  /** Local Wifi is permitted. */
	public boolean Get_LocalWifiIsPermitted() { return fInfo_localWifiPermitted; }

	private String fInfo_SuggestedImprovementNeedsFormatting_Short = "";  // The text to use when disconnected.  Formatted based on the count.
  private String fInfo_SuggestedImprovementNeedsFormatting_Full  = "";  // The text to use when connected.     Formatted based on the count.
  private String fInfo_SuggestedImprovementFormatted = "";              // The formatted text  

  
  private String fInfo_SerialIdWhenDirect = "";  	// if connected directly via SkyFi, this is the AC serial
  private String fInfo_CurrentWifiPoint = null;   // What wifi access point is being used (or null if wifi is not active)
  
 	/**
 	 * Every branch of CheckPermittedConnectionTypes_InternalOnly clears this, so it stays true
 	 * only until the first periodic check has finished.
 	 */
 	private boolean fInfo_NeverLoaded = true;      // true until the info has been loaded once
  
 	
  TToastFromAnyThread fPopupMsg = new TToastFromAnyThread(null, 1); // popup messages Controller
  TConnectionDialog fConnectionDlg = new TConnectionDialog();                                       // dialogue for blocking messages
  
  private String errmsg_=null;
  private TBroadcastMonitorRunnable fBroadcastMonitorRunnable = null;                    // UDP monitor
  private final String setup_RoamingHost;                         // host to check to verify roaming mode internet access
	private final String setup_FIXEDIP;                             // When directly connected to the SkyFi.  This is the fixed IP
	private final Context setup_Context;
	private final WifiManager setup_wifi ; // the wifi manager (get it once rather than every time used)

  public TManagedDeviceList<String> deviceList = new TManagedDeviceList<String>(50, 40); // everything currently on the wifi
  
  
  /**
   * Needs AppPeldarel.thisApp to exist already. Starts the UDP monitor thread and the periodic
   * check, so every instance must be ended with Close().
   */
  public TCheckConnectionOptions(String fixedHost, String fixedIPwhenDirect)
  {
		setup_RoamingHost = fixedHost;
		setup_FIXEDIP = fixedIPwhenDirect;
		setup_Context = AppPeldarel.thisApp.getApplicationContext();
		setup_wifi = (WifiManager) setup_Context.getSystemService(Context.WIFI_SERVICE);
		
  	// Must stay after setup_wifi is assigned, because the wifi manager and this object are handed
  	// to the monitor runnable.
  	MonitorUdp_Setup();
  	fConnectionDlg.SetInitialisingWait("");
    
    // First check 3 seconds after construction, then every 10 seconds.
    scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() 
    {
      @Override
      public void run() 
      {
      	CheckPermittedConnectionTypes_();
      }
    }, 3, 10, TimeUnit.SECONDS);
  }
	
	
	private boolean fAmRunning = true;
  /**
   * Stops the UDP monitor and the device list before the executor. shutdown() does not interrupt a
   * check that is already running, so this waits up to 4 seconds for it. A longer roaming lookup
   * is left running and the failure is only logged.
   */
  public void Close()
  {
  	LogMsg("Closing.");
  	fAmRunning = false;
  	MonitorUdp_Close();
  	deviceList.Close();
    try 
    {
    	scheduleTaskExecutor.shutdown();
    	if ( scheduleTaskExecutor.awaitTermination(4000, TimeUnit.MILLISECONDS) )
    	{ LogMsg("Closing Successful"); }
      else
      { LogMsg("**** Closing Failed"); }
    } 
    catch (InterruptedException e) 
    { LogMsg("Closing Failed:" + e.getMessage()); }
  }
  
  
  
  
  private void LogMsg(String msg) { System.out.println("TCheckConnectionOptions:"+msg);}
  
  
  /**
   * Slow check to see if we can reach the roaming host
   * @return roaming is permitted
   */
  private boolean Slow_CheckRoaming()
  {
    InetAddress remoteHost;
    boolean results = false;
    try
    {
      LogMsg("Checking if we can get to the host:`"+setup_RoamingHost+"`");
      // Only resolves the name, and success counts as reachable without opening a connection. The
      // lookup blocks the scheduler thread until it returns.
      remoteHost = InetAddress.getByName(setup_RoamingHost);
      LogMsg("Roaming Permitted. Host =" + remoteHost.getHostAddress()); 
      results = true;
    } 
    catch (UnknownHostException e)
    {
    	LogMsg("Roaming Permitted=No. ("+e.toString()+")");   
    	results=false;
    }
    return results;
  }
  /** Am I directly connected to an airconditioner's access point - return the serial id, or null */
  String AmDirect_SerialID()
  { 
    // Precondition: fInfo_CurrentWifiPoint is not null, which holds because the only caller is in
    // the connected branch. The SSID prefix and the fixed IP being in the phone's own subnet are
    // both required, so a matching name on another network is not taken as direct. On a match, the
    // buffer text left after RemovePrefix is returned as the serial.
    StringBuffer ssid = new StringBuffer(fInfo_CurrentWifiPoint);
    if   ( (StdUtils.RemovePrefix(ssid, AppPeldarel.airconSSID_Prefix)) 
          && isAddressInSubnet(setup_wifi, setup_FIXEDIP)
        ) return ssid.toString();
    return null; 
  }

  
  
	/**
	 * Runs on the scheduler thread. The state is refreshed first so that the popup is formatted
	 * from the new templates.
	 */
	private void CheckPermittedConnectionTypes_()  // called periodically
	{
		CheckPermittedConnectionTypes_InternalOnly();
		
	  RedisplayPopup();   // put up or shutdown if needed
	}
	
	
	
	

	public void ConnectionMsg_Start(String id, String via) // id may be ""
	{
    fConnectionDlg.SetConnectionStart(id, via);
    // Shown only while not connected, so attempts made after a connection exists stay silent.
    if  (! AppPeldarel.isConnected_PerhapsWithPasswordNotVerified() )
    {
	    AppPeldarel.Toast_Show("Connecting to airconditioner '" + id + "' via " + via, 10 * 1000);
  	}
	}
	
	
	public void ConnectionMsg_Result(String ErrorMsgOr_null_For_success)
	{
    fConnectionDlg.SetConnectionResult(ErrorMsgOr_null_For_success);
    // Null means success, which shows nothing. Errors are shown only while not connected.
    if  (! AppPeldarel.isConnected_PerhapsWithPasswordNotVerified() )
    {
    	if (ErrorMsgOr_null_For_success != null)
    	{ AppPeldarel.Toast_Show("Error connecting to airconditioner" + "\r\n" + ErrorMsgOr_null_For_success, 10 * 1000); }
    }
	}
	
	
	
	/** Reformats the suggested improvement message and hides the connection dialogue when connected. */
	public void RedisplayPopup()
	{
	  boolean connected = AppPeldarel.isConnected_PerhapsWithPasswordNotVerified();
    
	  String old = fInfo_SuggestedImprovementFormatted;
	  // When connected, the Full template is used and the dialogue is closed; otherwise the Short
	  // one is used. Both take the current count of devices in deviceList.
	  if ( connected )
	  { 
		  fInfo_SuggestedImprovementFormatted = StdUtils.PluralMsg_Full(LocalWifi_DeviceCount(), fInfo_SuggestedImprovementNeedsFormatting_Full, false);
		  fConnectionDlg.DoHide();
		  StdUtils.StringsMatch(fInfo_SuggestedImprovementFormatted, old);
	  }
	  else
	  { 
		  fInfo_SuggestedImprovementFormatted = StdUtils.PluralMsg_Full(LocalWifi_DeviceCount(), fInfo_SuggestedImprovementNeedsFormatting_Short, false);
		  fConnectionDlg.SetConnectionOptions(fInfo_SuggestedImprovementFormatted);
	  }
	}
	
	


	private void CheckPermittedConnectionTypes_InternalOnly()
	{
		LogMsg("Start Checking Permitted Connection Types ... (Host="+setup_RoamingHost+")");
    
		LogMsg("Have wifi manager");

	  // There are three outcomes. Each one resets all three permission flags, both templates and
	  // fInfo_NeverLoaded, and each runs the blocking roaming lookup.
	  if  ( (setup_wifi != null) && setup_wifi.isWifiEnabled() )
	  {
      WifiInfo currentWifi = setup_wifi.getConnectionInfo();
      if (currentWifi == null) fInfo_CurrentWifiPoint  = null;
      else                     fInfo_CurrentWifiPoint  = currentWifi.getSSID(); // it can be "" or null
      // Null or an empty SSID counts as not connected.
      if  (StdUtils.StringIsEmpty(fInfo_CurrentWifiPoint))             // we have wifi but not an active connection, so simplest test
      {      // we have wifi but no active connection
        fInfo_SerialIdWhenDirect = "";
        fInfo_directPermitted = false;
        fInfo_localWifiPermitted = false;
        fInfo_CurrentWifiPoint = null;
        fInfo_roamingPermitted = Slow_CheckRoaming();
        fInfo_NeverLoaded = false; 

      	if (fInfo_roamingPermitted) fInfo_SuggestedImprovementNeedsFormatting_Short = "You are not connected to a wifi access point, so the only internet access is available.";
      	else                        fInfo_SuggestedImprovementNeedsFormatting_Short = "You are not connected to a wifi access point, nor is internet access available.  You will need to connect to access an airconditioner.";
        LogMsg("Done: wifi enabled but not connected to an access point. "+fInfo_SuggestedImprovementNeedsFormatting_Short);
        fInfo_SuggestedImprovementNeedsFormatting_Full = fInfo_SuggestedImprovementNeedsFormatting_Short; // same thing
      }
      else
      { // connected to an access point.  Is it a aircon?
        String s = AmDirect_SerialID();
        if  ( s!= null )
        {
          fInfo_localWifiPermitted = false; // always false.  It is a 'my aircon' point which is pointless to connect to.
          fInfo_directPermitted = true;
          fInfo_SerialIdWhenDirect = s;
          fInfo_SuggestedImprovementNeedsFormatting_Short = null;
          fInfo_SuggestedImprovementNeedsFormatting_Full = null;
          // The direct device always sits at setup_FIXEDIP, so it is listed even without a UDP
          // announcement.
          deviceList.AddDevice(s, setup_FIXEDIP); // also mark it alive
          fInfo_roamingPermitted = Slow_CheckRoaming();
          fInfo_NeverLoaded = false; 
    
          if (fInfo_roamingPermitted) fInfo_SuggestedImprovementNeedsFormatting_Short = "You are connected to an airconditioner's own access point.  Internet access is also available for other airconditioners.";
          else                        fInfo_SuggestedImprovementNeedsFormatting_Short = "You are connected to an airconditioner's own access point.";
          
          fInfo_SuggestedImprovementNeedsFormatting_Full = fInfo_SuggestedImprovementNeedsFormatting_Short; // same thing
          
          LogMsg("Done: Connected directly to device via wifi");
        }
        else
        { // Connected to an access point via normal wifi.
          fInfo_localWifiPermitted = true;
          fInfo_directPermitted = false;
          fInfo_SerialIdWhenDirect = "";
          fInfo_roamingPermitted = Slow_CheckRoaming();
          String dispopts = "";
          if (fInfo_roamingPermitted) 
          { dispopts = ", [but|or] you can connect via the Internet instead.";   }
          else
          { dispopts = ". (If you connect to the Internet then you'll have more options)";  }
          // The bracketed choices are left for StdUtils.PluralMsg_Full, which RedisplayPopup fills
          // from LocalWifi_DeviceCount.
          fInfo_SuggestedImprovementNeedsFormatting_Short = "There [are #|is one|isn't one] on the local wifi"+dispopts;
          fInfo_SuggestedImprovementNeedsFormatting_Full  = "There [are #|is[n't] an] airconditioner[ss] on the local wifi"+dispopts;
          fInfo_NeverLoaded = false; 
          LogMsg("Done: Normal wifi being used");
        }
      }
	  }
	  else
	  {
	    // Empty here rather than null; AmDirect_SerialID is never reached from this branch.
	    fInfo_CurrentWifiPoint  = "";
      fInfo_SerialIdWhenDirect  = "";
      fInfo_directPermitted = false;
      fInfo_localWifiPermitted = false;
      fInfo_roamingPermitted = Slow_CheckRoaming();
      fInfo_NeverLoaded = false; 
      
      if (fInfo_roamingPermitted) fInfo_SuggestedImprovementNeedsFormatting_Short = "Wifi is not enabled, so the only internet access is available.";
      else                        fInfo_SuggestedImprovementNeedsFormatting_Short = "Wifi is not enabled, nor is internet access.  Please enable one to connect to an airconditioner.";
      LogMsg("Done: wifi not enabled. "+fInfo_SuggestedImprovementNeedsFormatting_Short);
      fInfo_SuggestedImprovementNeedsFormatting_Full = fInfo_SuggestedImprovementNeedsFormatting_Short; // same thing
	  }
	}
	

	/** 
	 * Get the SSID of the current wifi point (or "" if none).
	 * @return the SSID or ""
	 */
	String wifi_getSSID()
	{
    String res;
    if (setup_wifi == null) res = "";
    else
    {
      if  (! setup_wifi.isWifiEnabled() ) res = "";
	    else
	    { WifiInfo currentWifi = setup_wifi.getConnectionInfo();
	      if (currentWifi == null) res = "";
	      else
	      { res = currentWifi.getSSID();
	        if (res == null) res = "";
	      }
	    }
    }
    return res;
	}
	
  
  /**
   * @param wifi the wifi manager holding the current ip address and mask
   * @param addr the address to check
   * @return true if addr is on the same sub net 
   */
  private static boolean isAddressInSubnet(WifiManager wifi, String addr)
  {
    DhcpInfo d = wifi.getDhcpInfo();
    long myIp = ipAddressToLong(d.ipAddress);
    long myMask = ipAddressToLong(d.netmask);
    return (myIp & myMask) == (str2ip(addr) & myMask);
  }
  
  static long ipAddressToLong(final int address)
  { // The number is effectively unsigned 32 bits, so held in a long; the byte order is reversed.
    final long MASK32 = 0x0FFFFFFFFL; //mask for the last 32 bits
    // Masking keeps a negative int as its unsigned value: 0xC001A8C0 stays 0xC001A8C0L instead of
    // sign-extending to 0xFFFFFFFFC001A8C0L.
    long uint32 = (address & MASK32);
    return
        ((uint32 >> 0) & 0xFF) << 24 |
        ((uint32 >> 8) & 0xFF) << 16 |
        ((uint32 >> 16) & 0xFF) << 8 |
        ((uint32 >> 24) & 0xFF);
  }
  
  // Converts a dotted ip address string to a number
  private static long str2ip(String ipa){
      Scanner s = new Scanner(ipa);
      s.useDelimiter("\\.");
      long[] parts = new long[4];
      for(int i = 0; i < 4 && s.hasNextInt();i++){
          parts[i] = s.nextInt();
      }
      long out = 0L;
      for(long part: parts){
          out <<=8;
          out |= part;
      }
      return out;
      
  }
  
  
  
  /**
   * The three flags shown as letters, e.g. "-Rw" for local wifi plus internet with no direct link.
   */
  public String Get_DebugPrefixTxt()
  {  return  ""
  		      	 +(fInfo_directPermitted?"D":"-")
  		         +(fInfo_roamingPermitted?"R":"-")
  					   +(fInfo_localWifiPermitted?"w":"-")
  		             ;
  }

  /** If we are directly connected,
     this is the serial id, otherwise it is null.
     Not directly connected means any of: Host, SkyFi @ Wifi, or Other wifi point*/
  public String Get_DirectSerialID()
  { if (fInfo_directPermitted) return fInfo_SerialIdWhenDirect;
    else             return null;
  }
  
	public boolean IsNotLoadedYet() {return fInfo_NeverLoaded;}

	



  
	

  public String MonitorUdp_ErrMsg() { return errmsg_; }
	void ErrMsg_Set(String errMsg)  {errmsg_ = errMsg; LogMsg("Setting errMsg:" +errMsg);}
	void ErrMsg_Clr()               {errmsg_ = null;}

	Thread UDPBroadcastThread;
  
  
  /** This closes the monitoring thread. */
  private void MonitorUdp_Close()
  {
    LogMsg("######################### > MonitorUdp_Close()");
    // The interrupt and the shutdown are guarded separately, so a failed interrupt still lets the
    // runnable shut down. The thread is not joined.
    if (UDPBroadcastThread != null)
    {
      try {
        if (UDPBroadcastThread != null) UDPBroadcastThread.interrupt();
      } 
      catch (Exception ee) 
      { LogMsg("MonitorUdp_Close - UDPBroadcastThread interrupt: Exception" + ee.getLocalizedMessage()); }
      
      try
      {
        if (fBroadcastMonitorRunnable != null)
        { fBroadcastMonitorRunnable.DoShutdown(); }
      } 
      catch (Exception ee) {
        LogMsg("MonitorUdp_Close - DoShutdown: Exception" + ee.getLocalizedMessage());
      }
    }
  }


  private void MonitorUdp_Setup()
  {
    System.out.println("!!!!!MonitorLocalDevices:Initialising");
    fBroadcastMonitorRunnable = new TBroadcastMonitorRunnable(setup_wifi, this);
    UDPBroadcastThread = new Thread(fBroadcastMonitorRunnable);
    UDPBroadcastThread.start();
  }

  /**
   * Only ids starting with "PeldarelAC:" are kept, and the text left after RemovePrefix is what gets
   * listed. Any exception, including one from a null id, is swallowed so that a malformed packet
   * cannot stop the caller.
   */
  protected void Add_A_Found_Device(String deviceId, String senderIP)  // NOTE: this can be a bogus packet
  {
    try 
    {
      StringBuffer deviceSsid = new StringBuffer(deviceId); // should be a device id
      boolean discardIt = false;
      if (! StdUtils.RemovePrefix(deviceSsid, AppPeldarel.airconUDP_Prefix) ) discardIt = true;
      
      if (discardIt)
      { LogMsg("!!!!! - Discarding Found Device `"+deviceId+"` @ " + senderIP); }
      else
      { 
        LogMsg("!!!!! Noting Device `"+deviceSsid+"` @ " + senderIP); 
        deviceList.AddDevice(deviceSsid.toString(), senderIP);
      
        // Redraws so the count-based wording includes the new device.
        RedisplayPopup();
      }
    } catch (Exception e)
    { // ignored
    }
  }
  
  
  public int LocalWifi_DeviceCount() { return deviceList.Count(); }  

  /** Returns a list of currently known wifi devices */
  public ArrayList<String> Get_WifiDeviceList() {return deviceList.GetDeviceList(); }
  
  /** get the ip address if known of a device */
  public String Get_IpAddressFor(String deviceId) { return deviceList.GetDevice_Descriptors(deviceId); }
  

}
