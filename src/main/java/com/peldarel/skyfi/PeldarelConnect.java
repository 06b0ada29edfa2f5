/*
 * Manages the app's link to an air conditioner over three routes and sends it plain HTTP requests
 * over a raw socket. The routes are the unit's own access point at a fixed address, a unit reached
 * on the local wifi, and an internet reflector host. attemptConnectChangeIfNecessary tries the
 * routes in that order. Each attempt first sets currentConnection, then sends identify.cgi through
 * acCommand and parses the reply into a tDeviceId. Later commands go through sendCommunication,
 * which reuses the kind, host and serial held in currentConnection, so a route must be chosen
 * before any command is sent. Serials and wifi details persist through AppSettings, and password
 * state lives in passwordConfirmer across calls.
 */
package com.peldarel.skyfi;

import android.net.Uri;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class PeldarelConnect {

    /**
     * Both host values can be overridden by system properties. They are read once, when the class
     * loads, so changing a property afterwards has no effect.
     */
    private static final String ROAMING_HOST = System.getProperty("skyfi.roamingHost", "reflector.example");
	private static final String ACFIXEDIP = System.getProperty("skyfi.acFixedIp", "192.168.55.1");
    /**
     * This is used both as the connect timeout and as the read timeout, so a silent peer fails a
     * request after about ten seconds per blocking read.
     */
    private static final int SOCKET_TIMEOUT_MS = 1000 * 10; // 10sec
  	private static final String PREFS_LAST_KNOWN_IP="LastKnownIp";
  	public static final String PREFS_WIFI_CHANGED = "WiFiChanged";
  	private static final String PREFS_WIFI_SSID="LastKnownSSID";
	public static final String PREFS_ROAM_SERIAL = "RoamSerial";
	public static final String PREFS_SERIAL = "AllSerialID";
	/**
	 * Supplies the direct-mode serial, the IP lookup for local-wifi serials, and which routes are
	 * permitted. It also receives the start/result progress messages of every connection attempt.
	 */
	TCheckConnectionOptions connectionOptions = null;
	private tPasswordConfirmer passwordConfirmer = new tPasswordConfirmer(); 

	public String lastError="";

    public enum tConnectionKind{CK_UNKNOWN,CK_DIRECT,CK_LOCAL_WIFI,CK_ROAMING};
	/**
	 * Set only from the result of attemptConnectChangeIfNecessary and cleared by resetConnection.
	 * A true value means identify.cgi answered; it says nothing about whether the password was
	 * accepted.
	 */
	private boolean fAmConnected_PerhapsWithPasswordNotVerified=false;
	public tConnectionInfo currentConnection=new tConnectionInfo();
    private tConnectionKind previousConnectionKind=tConnectionKind.CK_UNKNOWN;
    /**
     * Replaced only when an identify reply parses into a device. A failed attempt leaves the
     * previously found device in place, and the capability queries read it through
     * tConnectionInfo.
     */
    private tDeviceId currentDeviceIfConnectedMayBeNull=null;

    private final Handler mainWinHandler;

    public PeldarelConnect(Handler inMainWinHandler) {
        this.connectionOptions = new TCheckConnectionOptions(ROAMING_HOST, ACFIXEDIP);
        this.mainWinHandler = inMainWinHandler;
    }


    private void LogMsg(String theMsg) {
        System.out.println("PeldarelConnect:"+theMsg);
    }

    /**
     * Only connectionOptions is closed. No socket is held between requests, because acCommand
     * opens and closes its own socket for every request.
     */
    public void Close(){
        LogMsg("#### PeldarelConnect-Closing");
        connectionOptions.Close();
    }
	/**
	 * The current device and the host and serial in currentConnection are kept. Only the connected
	 * flag and the route kind are cleared, so the status text and isConnectedLocally report not
	 * connected until the next attempt.
	 */
	public void resetConnection(){
		fAmConnected_PerhapsWithPasswordNotVerified=false;
		currentConnection.connectionKind = tConnectionKind.CK_UNKNOWN;
	}

	public boolean isConnected_PerhapsWithPasswordNotVerified_() {
		return fAmConnected_PerhapsWithPasswordNotVerified;
	}

	public boolean isRoaming(){
		return currentConnection.amViaRoaming();
	}
	
	public boolean advancedControls(){
		return this.currentConnection.currentDevice_hasAdvancedControls();
	}
	
	public boolean advancedLouvre(){
		return this.currentConnection.currentDevice_hasAdvancedLouvre();
	}
	
	public boolean louvreControl(){
		return this.currentConnection.currentDevice_hasLouvreControl();
	}
	
	public int louvreStages(){
		return this.currentConnection.currentDevice_louvreStages();
	}
	
    public void cacheWiFiDetails(String ssidForCaching, String ipAddressForCaching) {
        AppSettings.Preference_Set(PREFS_LAST_KNOWN_IP, ipAddressForCaching);
        AppSettings.Preference_Set(PREFS_WIFI_SSID, ssidForCaching);
    }

    /**
     * Stores the serial as both the roaming serial and the general serial, so a later fallback
     * through local wifi also targets this unit. It then switches currentConnection to roaming. It
     * returns null on success or when not connecting now, and otherwise a "Failed:" message.
     */
    public String roamTo(String inSerial, boolean inImmediateConnect) {
		String errMsg = null;
		AppSettings.Preference_Set(PREFS_ROAM_SERIAL, inSerial);
		AppSettings.Preference_Set(PREFS_SERIAL, inSerial);
		currentConnection.Do_SetRoaming(inSerial);
		if (inImmediateConnect) {
			errMsg = attemptConnect_Roam( inSerial);
		}
		return errMsg;
	}

	/**
	 * Returns true only when the last attempt connected and the route is direct or local wifi. A
	 * roaming connection or an unknown route gives false.
	 */
	public boolean isConnectedLocally() {
    	boolean res = false;
		if (isConnected_PerhapsWithPasswordNotVerified_()) {
			if (currentConnection.amViaDirect()) {
				res = true;
			}else if (currentConnection.amViaLocalWifi()) {
				res = true;
			}else {
				res = false;
			}}
		return res;
	}

	/**
	 * Without an immediate connect, the route is set to local wifi using whatever address
	 * connectionOptions currently has for the serial, which may be empty. With an immediate
	 * connect, the route is set only if an address is found.
	 */
	public String wifiLinkTo(String id, boolean immediateConnect) {
		String errMsg =null;
			AppSettings.Preference_Set(PREFS_SERIAL, id);
			AppSettings.Preference_Set(PREFS_ROAM_SERIAL, id);

		if (immediateConnect)
			errMsg = attemptConnect_LocalWifi(id);
		else {
			currentConnection.Do_SetWifi( id , connectionOptions.Get_IpAddressFor(id));
		}
		return errMsg;
	}

    public String getRoamSerial() {
    	return AppSettings.Preference_Get(PREFS_ROAM_SERIAL);
    }

	/**
	 * The changed flag is set and the cached IP is cleared even when the SSID is unchanged. Any
	 * address learned on the old network is therefore never reused.
	 */
	public void wifiChanged(String inNewSSID) {
		String previousSSID = AppSettings.Preference_Get(PREFS_WIFI_SSID);
		if (previousSSID.contentEquals(inNewSSID)) {
			System.out.format("Info-Wifi:SSID already `%s`, but setting 'CHANGED' & clearing LAST_KNOWN_IP anyway.\r\n", inNewSSID);
			}
		else
			System.out.format("Info-Wifi:Changing to SSID `%s`.\r\n", inNewSSID);	
		AppSettings.Preference_Set(PREFS_WIFI_CHANGED,"1");
		AppSettings.Preference_Set(PREFS_WIFI_SSID, inNewSSID);
		AppSettings.Preference_Set(PREFS_LAST_KNOWN_IP, "");
	}


	/**
	 * The result is stored in the connected flag as well as returned, so the isConnected_ and
	 * password-state queries reflect the latest attempt.
	 */
	public boolean attemptConnectChangeIfNecessary() {
		fAmConnected_PerhapsWithPasswordNotVerified = attemptConnectChangeIfNecessary_();
		return fAmConnected_PerhapsWithPasswordNotVerified;
	}


	/**
	 * Do_SetDirect runs before the test, so currentConnection already reports the direct route
	 * even if the unit does not answer.
	 */
	private String attemptConnect_Direct( String inSerial) {
		currentConnection.Do_SetDirect();
		ConnectMsg_Start(inSerial, "Airconditioner's own Wifi link");
		return ConnectMsg_Result(
				testConnection_ConnectIfFound(false, ACFIXEDIP, inSerial)
				.GetErrMsgOrNull());
	}
	/**
	 * The roaming error text is chosen by GetErrMsgOrNull_Roaming. It tells reflector failures
	 * apart from a serial the reflector cannot find.
	 */
	private String attemptConnect_Roam(String inSerial) {
		currentConnection.Do_SetRoaming(inSerial);
		ConnectMsg_Start(inSerial, "Internet");
		return ConnectMsg_Result(
				testConnection_ConnectIfFound(true, ROAMING_HOST, inSerial)
				.GetErrMsgOrNull_Roaming(inSerial));
	}

	/**
	 * When no address is known for the serial, no request is sent and currentConnection is left
	 * unchanged. The start and result messages are still reported, so the user sees
	 * "Airconditioner not found".
	 */
	String attemptConnect_LocalWifi(String inSerial) {
		String lWifiErrMsg;
		LogMsg("Checking Local Network connection..");

        String ipAddressToUse=connectionOptions.Get_IpAddressFor(inSerial);
		if (StdUtils.StringIsEmpty(ipAddressToUse)) {
			ConnectMsg_Start(inSerial, "Wifi");
			lWifiErrMsg = ConnectMsg_Result("Airconditioner not found");
		}else {
			currentConnection.Do_SetWifi(inSerial, ipAddressToUse);
			ConnectMsg_Start( inSerial, "Wifi"); 
			lWifiErrMsg = ConnectMsg_Result(
					testConnection_ConnectIfFound(false, ipAddressToUse, inSerial)
					.GetErrMsgOrNull()
				);
		}
		return lWifiErrMsg;
	}


	private void ConnectMsg_Start(String serialID, String connectionKind) {
        connectionOptions.ConnectionMsg_Start(serialID, connectionKind);
        LogMsg("ConnectMsg_Start("+serialID+","+connectionKind+")");
	}
	/**
	 * The cleaned text goes to connectionOptions for display, and the same text is returned with a
	 * "Failed:" prefix. A null input means success and yields null.
	 */
	private String ConnectMsg_Result( String errMsg) {
		connectionOptions.ConnectionMsg_Result(CleanupErrorMessage(errMsg));
		String res = null;
		if (errMsg==null) {
			LogMsg("Connection Succeeded");
			res = null;
		}else {
			res = "Failed:" + PeldarelConnect.CleanupErrorMessage(errMsg);
		}
		return res;	
		}
	/**
	 * Shortens exception text for display. For example, acCommand's catch produces
	 * "Exception:java.io.IOException: Empty response - null data from socket". The replacements
	 * above turn that into "Exception:: Empty Response" before the prefixes are stripped. The
	 * ":2000" removal drops the local command port from socket messages.
	 */
	public static String CleanupErrorMessage(String errMsg) {
		String s;
		if (errMsg == null)
			s = null;
		else {
			s=errMsg
					.replace("java.", "")
					.replace("io.", "")
					.replace("IOException", "")
					.replace("Empty response - null data from socket", "Empty Response")
					;
			StringBuffer e = new StringBuffer( s.trim() );
			StdUtils.RemovePrefix(e, "Exception:");
			StdUtils.RemovePrefix(e, "java.net.");
			StdUtils.RemovePrefix(e, "ConnectException:");
			StdUtils.RemovePrefix(e, "/");
			s=e.toString().trim();
			s = s.replace(":2000","");
		}
		return s;
	}

    /**
     * Tries the routes in a fixed order and returns at the first success: direct (only when a
     * direct serial is configured), then local wifi using the stored serial, then roaming using
     * the roam serial. Each failure adds a line to failMsgs_. lastError is overwritten only when
     * something was recorded, so a fully skipped pass keeps the previous error.
     */
    private boolean attemptConnectChangeIfNecessary_() {
        boolean res=false;
        String msg;
        String failMsgs_="";
        String serialID = connectionOptions.Get_DirectSerialID();

        // The route kind is captured before any attempt changes it, so hasChangedConnectionType
        // can compare it with the route that results.
        previousConnectionKind=currentConnection.getCurrentConnectionKind();

        if (serialID!=null) {
            msg = attemptConnect_Direct(serialID);
            if (msg==null) {
                res=true;
                return res;
            }
            failMsgs_+="FAILED TO CONNECT DIRECTLY: `"+msg+"`";
        }

        if (connectionOptions.Get_LocalWifiIsPermitted()) {
            serialID = AppSettings.Preference_Get(PREFS_SERIAL);
            LogMsg_Format("Connecting to Serial: %s",serialID);
            if (StdUtils.StringIsNonEmpty(serialID)) {
                msg = attemptConnect_LocalWifi(serialID);
                if (msg==null) {
                    res=true;
                    return res;
                }else {
                    failMsgs_ += "\n" + msg;
                }
            }
            // This device-count line is added whenever local wifi is permitted, even when no
            // serial was stored and no attempt was made.
            failMsgs_+="\n"
                    +StdUtils.PluralMsg_Small(connectionOptions.LocalWifi_DeviceCount(), "device","No")
                    +" on local wifi";
        }

        if (currentConnection.roamingIsPermitted()) {
            serialID = getRoamSerial();
            LogMsg_Format("Roaming Serial: %s",serialID);
            if (StdUtils.StringIsNonEmpty(serialID)) {
                msg = attemptConnect_Roam(serialID);
                if (msg==null) {
                    res=true;
                    return res;
                }else{
                    failMsgs_+=("\nFAILED TO ROAM: `"+msg+"`");
                }}
            else {
                failMsgs_+="\nRoaming available but not selected";
            }}
        if (StdUtils.StringIsEmpty(failMsgs_)) {
         } else {
            lastError = failMsgs_;
        }
        return res;
    }

	public boolean hasChangedConnectionType() {
		return previousConnectionKind != currentConnection.getCurrentConnectionKind();
	}

	public static Uri parseUri(String parsable) {
		return Uri.parse("http://"+ROAMING_HOST+"?"+parsable);
	}

	/**
	 * Updates the current device only when the identify reply parsed into a device. The full
	 * result is returned either way, for the caller's error-message selection.
	 */
	private tDeviceAndConnection testConnection_ConnectIfFound(boolean inRemote, String hostIpAddress, String serialID) {
        tDeviceAndConnection res = getIdAt_(inRemote, hostIpAddress, serialID,fViewer_uri_id);
        if (res.devId!=null){
            currentDeviceIfConnectedMayBeNull=res.devId;
        }
		return res;
	}

	
	/**
	 * Routes through whatever currentConnection holds. Roaming sends via the reflector with the
	 * unit's serial, and other kinds go straight to the stored host IP.
	 */
	public tConnectionResult sendCommunication(String inCommand, String inParams, String inBody) 
	throws IOException {
			return acCommand(currentConnection.amViaRoaming(), 
					currentConnection.Get_HostIp(), 
					currentConnection.Get_SerialId(), 
					inCommand, inParams,inBody, fViewer_uri_id);
	}

    public tConnectionResult sendCommand(String inCommand, String inParams) 
    	    throws IOException {
    	return sendCommunication(inCommand, inParams, null);
    }

    public tConnectionResult uploadData(String inUploadURI, String inBodyText) 
	    throws IOException {
	// Both the file name and the body are URI-encoded. The body is sent raw after the request
	// headers.
	return sendCommunication("upload.cgi", "fn="+Uri.encode(inUploadURI), Uri.encode(inBodyText));
}
    
    private void  LogMsg_Format(String theFormat, Object...args) {
    	String msg = String.format(theFormat, args);
    	LogMsg(msg);
    }
    
    /**
     * Turns carriage returns and newlines into "~r" and "~n", so the multi-line HTTP request
     * appears on one log line.
     */
    private void LogMsg_Multiline(String theOneLineMsg) {
    	String msg = theOneLineMsg
				.replaceAll("\r","~r")
				.replaceAll("\n", "~n")
			;
    	LogMsg(msg);
    }

    // Keeps the password (as encoded into the request) and the wifi passphrase out of the log
    private static String HidePassword(String theText, String pword) {
    	// Masks the value after "key" when it directly follows an ssid or sec parameter, in plain
    	// or percent-encoded form. For example, "ssid=home&key=abc123" becomes
    	// "ssid=home&key=***". Then both the single-encoded and double-encoded password are
    	// replaced, matching the local and reflector request forms.
    	theText = theText.replaceAll("((ssid|sec)(=|%3D)[^&\\s]*?(&|%26)key(=|%3D))[^&\\s]*", "$1***");
    	if (pword == null || pword.length() == 0)
    		return theText;
    	return theText
    			.replace(Uri.encode(Uri.encode(pword), "UTF-8"), "***")
    			.replace(Uri.encode(pword), "***");
    }

	/**
	 * Performs one request per socket. It builds a GET line, reads headers up to the blank line,
	 * takes the status from the line starting "HTTP/", then reads the body until the stream ends.
	 * IOException and IndexOutOfBoundsException are turned into an otherFailure result instead of
	 * being thrown.
	 */
	private tConnectionResult acCommand( boolean amRemote, String hostip, String serialID, String command, String params, 
			String bodydata, final String viewer_uri_id) 
  	throws java.io.IOException {
  	tConnectionResult res;
		try {
			OutputStream output;
			PrintWriter response;
			  
		LogMsg_Format("acCommand('%s','%s','%s','%s',`%s`)",hostip,serialID,command,HidePassword(String.valueOf(params), null),bodydata);
	    LogMsg("acCommand:Ready for Start");
	    
			  // A known password for this serial is appended as a "pass" parameter, using '?' or
			  // '&' through addCgiParam.
			  String pword = passwordConfirmer.GetPasswordFor(serialID);
			  String commandWithParams = command;
			  if (pword!=null)
			    	commandWithParams = addCgiParam(commandWithParams, "pass="+Uri.encode(pword));
			  if (params!=null)
					commandWithParams = addCgiParam(commandWithParams, params);
			    
			  int port=2000;
			  String cmd="GET /";
			// For the reflector, the whole command with its parameters is URI-encoded into a
			// single cmd parameter of acremote.php on port 80, so its own '&' signs do not split
			// the outer query. Local requests send the command path unchanged to port 2000.
			if (amRemote) {
				cmd+="acremote.php?id="+Uri.encode(serialID)+"&viewer="+viewer_uri_id+"&cmd=";
				port=80;
			    cmd+=Uri.encode(commandWithParams, "UTF-8");

			    cmd+=" HTTP/1.1"+"\r\n"+"Host: "+ hostip+"\r\n"+"Connection: close";
			    LogMsg_Multiline("Send (Via Reflector):`"+HidePassword(cmd, pword)+"`");
			}
			else { // local
			    cmd+= commandWithParams; // already encoded/escaped method.
			    cmd+=" HTTP/1.0\r\n";
			    
			    if (!StdUtils.StringIsEmpty(bodydata))
			    	cmd+=String.format("content-length: %d",bodydata.length());

			    LogMsg("Send `"+HidePassword(cmd, pword)+"`");
			}

			SocketAddress socketAddress;
			Socket socket =  new Socket();
			socket.setSoTimeout(SOCKET_TIMEOUT_MS);
        	socketAddress = new InetSocketAddress(hostip, port);
        	socket.connect(socketAddress, SOCKET_TIMEOUT_MS);

        	output = socket.getOutputStream();
			response = new PrintWriter(output);
			// println adds a line end after the request, and the empty println adds the blank line
			// that ends the headers before any body.
			response.println(cmd);
			response.println("");
			if (bodydata!=null) {
					response.write(bodydata);
				}
			response.flush();
			String useHeaders="";
			StringBuilder total = new StringBuilder();
			String line;
			InputStream in = socket.getInputStream();
			InputStreamReader inr = new InputStreamReader(in);
			BufferedReader br = new BufferedReader(inr);
			
			int responsecode = -1 ;

			for(;;){
				line = br.readLine();
				// End of stream before the blank line that ends the headers means no complete
				// response. All streams and the socket are closed before throwing.
				if (line == null){
					output.close();
				    br.close();
				    inr.close();
					socket.close();
					LogMsg("Read null data from socket. Header=`"+useHeaders+"`");
					throw new IOException("Empty response - null data from socket");
				}
				int len = line.length();
				if (len == 0) break;
				useHeaders += line+"\n"; 
				// Only a line starting "HTTP/" sets the code. For example, "HTTP/1.1 200 OK"
				// splits into three parts and gives 200, while a status line with fewer than three
				// parts is rejected.
				if ((len > 5) && (line.substring(0, 5).contentEquals("HTTP/")) ) {
					String[] parts = line.split("\\s+"); 
					if (parts.length < 3) {
						output.close();
					    br.close();
					    inr.close();
					    socket.close();
						LogMsg("INVALID response code. Header=`"+useHeaders+"`");
						throw new IOException("Invalid response");
					}
					responsecode = StdUtils.safeParseInt(parts[1],-1);
				}
			}
			// Only a missing or unparseable status is rejected here. Any parsed code, including
			// error codes, goes on to body handling.
			if (responsecode==-1) {
				LogMsg("Unable to read response code. Header=`"+useHeaders+"`");
				output.close();
			    br.close();
			    inr.close();
			    socket.close();
				throw new IOException("Malformed or missing header");
			}

			{
			    final int BUFLEN = 1024;
			    char[] buf = new char[BUFLEN];
			    int readlen;
				while ( (readlen = br.read(buf, 0, BUFLEN)) >=0){
					total.append(buf, 0, readlen);
				}
			};

			String rawResponse=total.toString();
			LogMsg("Received:`"+HidePassword(rawResponse, pword)+"`");
			output.close();
		    br.close();
		    inr.close();
			socket.close();

			// The body, not the HTTP status, signals a rejected password. The boolean returned by
			// Do_Update(false, ...) chooses between needsPassword and badPassword.
			if (rawResponse.startsWith("500 Bad Password")) {
				if (!passwordConfirmer.Do_Update(false, serialID)){
					res = new tConnectionResult(tConnectionValidity.needsPassword, "", "NeedsPassword");
				} else {
					res = new tConnectionResult(tConnectionValidity.badPassword, "", "IncorrectPassword");
				}
			}else{
				// Reflector replies prefixed "ERROR:" or "FAIL:" become failures, with the prefix
				// removed for the message. Any other reply counts as success and marks the
				// password as accepted.
				if (amRemote) {
					StringBuffer errTxt = new StringBuffer(rawResponse);
					if (StdUtils.RemovePrefix(errTxt, "ERROR:") ) {
						res = new tConnectionResult(tConnectionValidity.UnableToSeeDeviceDirectly, rawResponse, errTxt.toString()); 
					}else if (StdUtils.RemovePrefix(errTxt, "FAIL:") ) {
						res = new tConnectionResult(tConnectionValidity.ReflectorUnableToFindDevice, rawResponse,  errTxt.toString());
					}else {
						passwordConfirmer.Do_Update(true, serialID);
						LogMsg("acCommand:Successful=`"+HidePassword(rawResponse, pword)+"`");
						res = new tConnectionResult(tConnectionValidity.Success, rawResponse, null); //NOTE: Any invalid result codes may be handled by caller. 
					}
				}else {
					passwordConfirmer.Do_Update(true, serialID);
					LogMsg("acCommand:Successful=`"+HidePassword(rawResponse, pword)+"`");
					res = new tConnectionResult(tConnectionValidity.Success, rawResponse, null); //NOTE: Any invalid result codes may be handled by caller. 
				}
			}
			
		}catch (java.io.IOException eIO) {
            LogMsg("acCommand: IOException `"+eIO.toString()+"`");
			res= new tConnectionResult(tConnectionValidity.otherFailure, "", "Exception:"+eIO.toString());}
		catch (IndexOutOfBoundsException eBnd) {
            LogMsg("acCommand: IndexOutOfBoundsException `"+eBnd.toString()+"`");
			res= new tConnectionResult(tConnectionValidity.otherFailure, "", "Exception:"+eBnd.toString());
		}
		return res;
	}

	/**
	 * Sends identify.cgi to the given host. On success, the reply body is parsed into a device
	 * through parseUri and CreateDevice. The device is null when the request failed or when the
	 * reply lacks the expected identify or serial fields.
	 */
	public tDeviceAndConnection getIdAt_(boolean amRemote, String host_IP_Address, String serialID, String viewer_uri_id) {
	        tDeviceAndConnection res;
	        tConnectionResult cr;
	        try{
	            cr = acCommand(amRemote, host_IP_Address, serialID, "identify.cgi", null, null, viewer_uri_id);
	        } catch (IOException e) {
	            String errMsg = String.format("getIdAt('%s') failed with Exception '%s'", host_IP_Address, e.getMessage());
                LogMsg(errMsg);
	            return new tDeviceAndConnection(null, new tConnectionResult(tConnectionValidity.otherFailure, "",errMsg));
	        }
	        if (!cr.wasSuccessful()) {
                LogMsg(String.format("getIdAt('%s') wasn't successful.", host_IP_Address));
                res=new tDeviceAndConnection(null, cr);
                }
	        else {
	            res = new tDeviceAndConnection(
	                    tDeviceId.CreateDevice(parseUri(cr.result), String.format("getIdAt('%s')", host_IP_Address)),
	                    cr);}
	        return res;
	}

	/**
	 * Uses '?' for the first parameter and '&' for any later one. For example, "identify.cgi" plus
	 * "pass=x" gives "identify.cgi?pass=x", and adding "a=1" gives "identify.cgi?pass=x&a=1".
	 */
	private static String addCgiParam(String inCurrent, String inParam) {
		String res;
		if (inCurrent.indexOf('?') >= 0)
			res = inCurrent + '&';
		else
			res = inCurrent + '?';
		res += inParam;
        return res;
	}

	/**
	 * Pairs the parsed device, which may be null, with the raw request result. Success needs both
	 * a successful result and a non-null device.
	 */
	public class tDeviceAndConnection {

        public tDeviceId devId;
        public tConnectionResult conRes;
        
        public tDeviceAndConnection(tDeviceId inDev, tConnectionResult inRes) {
            devId=inDev;
            conRes=inRes;
        }

        /**
         * Maps a failed roaming attempt to user-facing text. It returns null only when the request
         * succeeded and a device was parsed.
         */
        public String GetErrMsgOrNull_Roaming(String roamSerial) {
        	String msg;
        	if (conRes==null) 
        		msg = "Failed";
        	else if (conRes.wasSuccessful()) {
        		if (devId!=null) {
        			msg = null;
        		}else {
        			msg="Connected, but device was invalid.";
        		}
        	}
        	else if (conRes.reflectorWasNotFound()) 
        		msg = "Failed to connect to the internet site.\nAre you connected to the internet?";
        	else if (conRes.serialNumberNotFound())
        		msg = "Airconditioner not found";
        	else 
        		msg = "Failed to connect to "+roamSerial+" via the Internet.";
        	return msg;
		}

		/**
		 * The error text is cleaned again here even though the constructor of tConnectionResult
		 * already cleaned it. Direct and local-wifi attempts report through this method.
		 */
		public String GetErrMsgOrNull() {
			String msg;
			if (conRes==null)
            	msg = "Failed";
            else if (!conRes.wasSuccessful()) {
                msg =  "Failed:"+CleanupErrorMessage(conRes.errMsg_);
            }
			else if (devId==null)
				msg = "Failed: Not a valid Device";
            else {
                msg = null; //SUCCEEDED
            }
			return msg;
		}

        public tDeviceAndConnection() {
			devId=null;
			conRes=null;
		}
	};
	
    public class tConnectionResult { //TODO: Get Rid of errMsg_ in favour of the root one
        public tConnectionValidity validity;
        public String result;
        public String errMsg_;

        public tConnectionResult(tConnectionValidity inTestResult, String inRawResult, String inErrMsg_){
            validity =inTestResult;
            result=inRawResult;
            // Cleaning happens at construction, so errMsg_ is already shortened wherever it is
            // read. A null input stays null, as success results pass.
            errMsg_ = CleanupErrorMessage(inErrMsg_);
        }

        public tConnectionResult() {
			this.validity = tConnectionValidity.otherFailure;
        	this.result = "";
            this.errMsg_  = "";
		}

		public boolean serialNumberNotFound() {
        	return this.validity == tConnectionValidity.ReflectorUnableToFindDevice;
        }
        
		public boolean reflectorWasNotFound() {
			return this.validity == tConnectionValidity.UnableToSeeReflector;
		}

        public boolean wasSuccessful() {
            return validity == tConnectionValidity.Success;
        }

        /**
         * Interprets the reply body as query parameters, which is how DoCommand_WaitForOk reads
         * the status value.
         */
        public Uri Get_URI() {
			return parseUri(result);
		}
    }

    public enum tConnectionValidity {
            Success, // => 'wasSuccessful'; errMsg_ will be null
            HaveResponseButGarbled,// (undocumented today)
            ReflectorUnableToFindDevice,
            UnableToSeeReflector, // (undocumented today)
            UnableToSeeDeviceDirectly, // (undocumented today)
            badPassword, 
            needsPassword,
            otherFailure, // (undocumented today) This used as a catch-all 'did not connect'; -ve responsecode, IOException, etc
    }

    /**
     * Capabilities taken from the identify reply: serial, advanced controls ("zc"), louvre flags
     * ("lc") and louvre stage count ("ls").
     */
    public static class tDeviceId {
		private String serial_id;
		private boolean hasAdvancedControls_;
		private int louvreFlags;
		private int louvreStages;

        public tDeviceId(String inSerialId, boolean inHasAdvancedControls, int inLouvreFlags, int inlouvreStages) {
			serial_id=inSerialId;
            hasAdvancedControls_ =inHasAdvancedControls;
            louvreFlags =inLouvreFlags;
            louvreStages=inlouvreStages;
		}
		
		public boolean hasAdvancedControls() {
			return hasAdvancedControls_;
		}

		public boolean hasAdvancedLouvre() {
			// Bit 2 of the flags. For example, lc=3 gives both advanced louvre and louvre control,
			// while lc=1 gives louvre control only.
			return (louvreFlags&2)> 0;
		}

		public boolean hasLouvreControl() {
			return (louvreFlags&1)> 0;
			}

        public int louvreStages() {
			return louvreStages;
		}

		/**
		 * Returns null unless identify equals the one accepted value and a serial is present.
		 * Missing or unparseable zc, lc and ls fall back to false, 0 and 0.
		 */
		public static tDeviceId CreateDevice(Uri inSearch,
                                               String inMsgPrefix) {
        	tDeviceId dev=null;

			// Checks 'identify==PeldarelAC':
			String identify = inSearch.getQueryParameter("identify");
        	if (identify==null) 
				System.out.println(inMsgPrefix+" didn't have identify=### parameter");
			else if (!identify.contentEquals("PeldarelAC")) 
				System.out.println(inMsgPrefix+" had identify='"+identify+"' which isn't recognised");
			else { // identify==PeldarelAC:
				final String serialID = inSearch.getQueryParameter("serial");
				if (serialID==null) 
					System.out.println(inMsgPrefix+"didn't have serial=### parameter");
				else { // has serialID:
					final boolean hasAdvancedControls = StdUtils.uri_safeParse_Bool(inSearch, "zc", false);
					final int louvreFlags;
					final int louvreCount;
					louvreFlags=StdUtils.uri_safeParse_Int(inSearch,"lc",0);
					louvreCount = StdUtils.uri_safeParse_Int(inSearch,"ls",0);
					dev = new tDeviceId(serialID, hasAdvancedControls,louvreFlags, louvreCount );
			 }
			}
			return dev;	
		}
};

    /**
     * Holds the active route: its kind, the serial and the host that sendCommunication uses.
     * Capability queries read the device held by the outer class.
     */
    public class tConnectionInfo {
    	
    	private String fCurrentSerialId="";
    	/**
    	 * Step counter for connectionKindPrefix, always kept in the range 0 to 5.
    	 */
    	private int cycleVal=0; 
        private tConnectionKind connectionKind= tConnectionKind.CK_UNKNOWN;
    	private String hostConnectionIp;
    	private String fCurrentWifiPoint=null;

        public tConnectionInfo() {
			connectionKind=tConnectionKind.CK_UNKNOWN;
			hostConnectionIp="";
		}



        boolean amViaRoaming() {
    		return connectionKind== tConnectionKind.CK_ROAMING;
    	}

         boolean amViaLocalWifi() {
    		return connectionKind== tConnectionKind.CK_LOCAL_WIFI;
    	}

        boolean amViaDirect() {
    		return connectionKind== tConnectionKind.CK_DIRECT;
    	}

         boolean roamingIsPermitted() {
    		return connectionOptions.Get_RoamingIsPermitted();
    	}

         tConnectionKind getCurrentConnectionKind() {
			return connectionKind;
		}


		 /**
		  * Builds a debug tag that changes on each call, so repeated updates are visible. The
		  * counter advances before the switch, so the first call gives "/", then "\", "+", "x",
		  * "*", "_", and the cycle repeats. The debug text and a one-letter route code such as
		  * "R:" follow.
		  */
		 public String connectionKindPrefix() {
			String res="";
			 cycleVal=(cycleVal+1)%6;
			 switch (cycleVal) {
			 case 0: res+="_";break;
			 case 1: res+="/";break;
			 case 2: res+="\\";break;
			 case 3: res+="+";break;
			 case 4: res+="x";break;
			 case 5: res+="*";break;
			 }
			 res+=":";
			 res+=connectionOptions.Get_DebugPrefixTxt()+"=";
			switch (connectionKind) {
			case CK_UNKNOWN: res+="u:";break;
			case CK_DIRECT: res+="D:";break;
			case CK_LOCAL_WIFI: res+="L:";break;
			case CK_ROAMING: res+="R:";break;
			default: res += "?:";break;
			}
			return res;
		}


         /**
          * The reflector host becomes the target host, so acCommand connects there and passes the
          * serial as the id parameter.
          */
         public void Do_SetRoaming(String inSerialId) {
    		LogMsg("Do_SetRoaming(`"+inSerialId+"`)");
            connectionKind = tConnectionKind.CK_ROAMING;
    		fCurrentSerialId=inSerialId;
    		hostConnectionIp=ROAMING_HOST;
    	}


         public void Do_SetWifi(String inSerialId, String inHostname) {
			 LogMsg("Do_SetWifi(`"+inSerialId+"`,`"+inHostname+"`)");
            connectionKind = tConnectionKind.CK_LOCAL_WIFI;
    		fCurrentSerialId=inSerialId;
    		hostConnectionIp=inHostname;
		}


        /**
         * Serial and host come from the configured direct serial and the fixed access-point
         * address, not from any stored preference.
         */
        public void Do_SetDirect() {
        	LogMsg("Do_SetDirect()");
            connectionKind = tConnectionKind.CK_DIRECT;
    		fCurrentSerialId=connectionOptions.Get_DirectSerialID();
    		hostConnectionIp=ACFIXEDIP;
    	}

        public String Get_SerialId() {
			return fCurrentSerialId;
		}

        public String Get_HostIp() {
			return hostConnectionIp;
		}

         public String GetCurrentWifiPoint()
         {
    		return fCurrentWifiPoint==null ? "" :this.fCurrentWifiPoint;
    	}

         /**
          * Reverses the byte order of the 32-bit value into a non-negative long. For example,
          * 0x04030201 becomes 0x01020304.
          */
         long ipAddressToLong(int inAddr) {
    		final long m = 0x00000000FFFFFFFFL;
    		long res=(inAddr & m);
    		return (res & 0xFF)<<24 
    				| ((res>>8 ) & 0xFF) << 16
    				| ((res>>16) & 0xFF) << 8
    				| ((res>>24) & 0xFF)
    				;
    	}


        /**
         * Clears serial and host, so a command sent before a later Do_SetLocalWifi or Do_SetWifi
         * would have no target.
         */
        public void Do_SetLocalWifi() {
    		connectionKind=tConnectionKind.CK_LOCAL_WIFI;
    		fCurrentSerialId="";
    		hostConnectionIp="";
		}

        public void Do_SetLocalWifi(String ipAddrToUse, String scannedSerial) {
    		connectionKind=tConnectionKind.CK_LOCAL_WIFI;
    		fCurrentSerialId=scannedSerial;
    		hostConnectionIp=ipAddrToUse;
   	}

        public String Get_CurrentWifiSSID() {
			return fCurrentWifiPoint==null ? "" : fCurrentWifiPoint;
		}

		/**
		 * Each capability query reports false, or 0 stages, when no device has been identified
		 * yet.
		 */
		public boolean currentDevice_hasAdvancedControls(){
            return PeldarelConnect.this.currentDeviceIfConnectedMayBeNull ==null ?false:PeldarelConnect.this.currentDeviceIfConnectedMayBeNull.hasAdvancedControls();
        }

        public boolean currentDevice_hasLouvreControl(){return PeldarelConnect.this.currentDeviceIfConnectedMayBeNull ==null ?false:PeldarelConnect.this.currentDeviceIfConnectedMayBeNull.hasLouvreControl();}

		public int currentDevice_louvreStages(){return PeldarelConnect.this.currentDeviceIfConnectedMayBeNull ==null ?0:PeldarelConnect.this.currentDeviceIfConnectedMayBeNull.louvreStages;}

        public boolean currentDevice_hasAdvancedLouvre(){
            return PeldarelConnect.this.currentDeviceIfConnectedMayBeNull ==null ?false:PeldarelConnect.this.currentDeviceIfConnectedMayBeNull.hasAdvancedLouvre();
        }


        /**
         * Returns "Not connected" when the flag is false. It returns "(Not found)" when connected
         * but no device was ever parsed, and otherwise names the serial and the route.
         */
        public String DeviceInfoAsText(boolean inIsConnected) {
    		String res= !inIsConnected ? "Not connected":
                currentDeviceIfConnectedMayBeNull ==null ? "(Not found)" :
    				("Connected to '"+fCurrentSerialId+"'"+
    				(amViaRoaming() ? " via Internet" : 
    					(amViaLocalWifi() ? " via Local Wifi":
    						(amViaDirect() ? " via direct connection." : ""   					
    						))));
    		return res;
			}
	}
	
	private final String fViewer_uri_id;
	{
		// This instance initializer runs before the constructor body, so the viewer id is set
		// before any request can use it. It is encoded once and then inserted into reflector
		// requests without further encoding.
		this.fViewer_uri_id = Uri.encode("Android:"+AppPeldarel.appVersionAsTxt+"|"+AppSettings.GUIDForThisUser());
	}

	public String GetConnectionInfo() {
		return currentConnection==null ? "(Not setup)" : currentConnection.DeviceInfoAsText(fAmConnected_PerhapsWithPasswordNotVerified);
	}

	public String getSerial() {
		return this.currentConnection==null ? "" : this.currentConnection.Get_SerialId();
	}

	/**
	 * Returns null only when the reply body's "status" parameter is exactly "OK". A missing status
	 * gives "Failure", another value gives "Failure (value)", and a request failure gives an
	 * "Unable to connect" message.
	 */
	public String DoCommand_WaitForOk(String inCommand, String inParams) {
		tConnectionResult connResult;
		String statusQParam;
		try {
			connResult = this.sendCommand(inCommand, inParams);
			if (!connResult.wasSuccessful()) {
				LogMsg("DoCommand_WaitForOk(`"+inCommand+"`,`"+inParams+"`) gave error: `"+connResult.errMsg_+"`");
				return "Unable to connect "+CleanupErrorMessage(connResult.errMsg_);	
			}
		} catch (IOException e){
		 LogMsg("DoCommand_WaitForOk(`"+inCommand+"`,`"+inParams+"`) gave exception: "+e.getLocalizedMessage());
		 return "Unable to connect '"+CleanupErrorMessage(e.getMessage());
		}
		statusQParam = connResult.Get_URI().getQueryParameter("status");

        return statusQParam==null ? "Failure" : statusQParam.contentEquals("OK") ? null : "Failure ("+statusQParam+")";
	}
	/**
	 * A leading "!" marks the not-connected text. When connected, the text comes from the password
	 * state.
	 */
	public String isConnected_PasswordTextMsg() {
		return !isConnected_PerhapsWithPasswordNotVerified_() ? "!Not Connected":
					passwordConfirmer.Get_StateAsText();
	}
	
	public boolean IsConnected_WithGoodPassword() {
				return !isConnected_PerhapsWithPasswordNotVerified_() ? false :
			passwordConfirmer.Get_PasswordWasConfirmed();
	}
	
	public boolean IsConnected_ButPasswordNeeded() {
			return !isConnected_PerhapsWithPasswordNotVerified_() ? false :
				passwordConfirmer.Get_PasswordIsNeeded();
	}
	
	/**
	 * Asks the user for a password for the current serial and shows the stored one as the starting
	 * value. A null return is treated as cancel and keeps the stored password. The closing
	 * separator line prints in both cases.
	 */
	public void Password_PauseForUser() {
		//TODO: The ideal here would be to retrieve an indication from the caller as to whether input was cancelled or not.
		String serId = this.getSerial();
		String pWord = passwordConfirmer.GetPasswordFor(serId);
		String newPwd;
		System.out.println("Password rejected for Serial=`"+serId+"`.  Ready to prompt user.");
		System.out.println("----------------------------------------v");
		System.out.println("--> Paused while user confirming");
		newPwd = AppPeldarel.thisApp.mainA.DoDialogBox_AskForPassword_(serId, pWord);
		if (newPwd!=null) {
			System.out.println("--> User entered a new password. Using that instead."); 
			this.passwordConfirmer.Password_Set(serId, newPwd);
		}
		else
			System.out.println("--> User cancelled");
			System.out.println("----------------------------------------^");
	}

	/**
	 * Prompts only when the last attempt connected and the password state says one is needed, so
	 * calling it at other times does nothing.
	 */
	public void confirmPasswordOK_GettingUserInputIfNeeded() {
		if (IsConnected_ButPasswordNeeded())
			Password_PauseForUser();
	}
	
    public String GetWifi_SSID( ) {
        return this.connectionOptions.wifi_getSSID();
    }


}
