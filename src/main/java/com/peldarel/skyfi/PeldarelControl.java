/*
 * Runs a background thread that keeps a connection to an air-conditioning device alive, polls it
 * for state and sends user changes to it. UI-facing methods change the shared PeldarelState at
 * once. They either fold the change into one pending basic-settings command or queue a
 * PeldarelCommand. The polling thread later drains the queue, sends pending settings, and polls
 * status, zones or inspection data. Results come back to the UI by posting Runnables on the
 * supplied Handler. Roam and WiFi-link requests are handed to the polling thread through volatile
 * fields and handled at the top of each pass.
 */
package com.peldarel.skyfi;

import android.net.Uri;
import android.os.Handler;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PeldarelControl extends Thread
	{
	/**
	 * Minimum gap in milliseconds between idle polls in performNextAction; it is compared against
	 * lastPoll.
	 */
	private static final int POLL_INTERVAL = 4000;


	
	// device mode flags, indexed by schedule mode ordinal
	public static final int acModeMask[] = 
		{
		0x1,
		0x8,
		0x2,
		0x10,
		0x4,
		};
	
	
	
	
	public String acSettings;
	public boolean hasAdvancedControls_ = false;
	public boolean hasLouvreControl_ = false;
	public boolean hasAdvancedLouvre_ = false;
	public int louvreStages = 5;
	
	/**
	 * Every UI refresh is posted through this Handler, so the callbacks run on the Handler's
	 * thread rather than on this polling thread.
	 */
	private final Handler mainWinHandler;
	private final Runnable rUpdateControls;
	private final Runnable rUpdateZones;
	public PeldarelConnect dConnect;
	public PeldarelState state;
	/**
	 * Bounded at 100 entries by the constructor; queueCommand drops commands when it is full
	 * instead of blocking the caller.
	 */
	private ArrayBlockingQueue<PeldarelCommand> commandQueue;
	/**
	 * Set by roamTo and read and cleared by the polling loop; volatile so the polling thread sees
	 * a value written from another thread.
	 */
	private volatile String requestRoam = null;
	private volatile String requestWifiLink = null;
	private PeldarelWifiTestResult wifiTestResult = null;
	
	
	

	
	/**
	 * Every field is set before start() at the end, so the polling thread never sees a null queue,
	 * state or zone array.
	 */
	public PeldarelControl(  Handler h, Runnable rUpdateControls, Runnable rUpdateZones  )
		{
		dConnect = new PeldarelConnect(h);
		mainWinHandler = h;
		this.rUpdateControls = rUpdateControls;
		this.rUpdateZones = rUpdateZones;
		state = new PeldarelState();
		commandQueue = new ArrayBlockingQueue<PeldarelCommand>(100);
		dealerContact = "";
		zone = new String[PeldarelZone.NUM_ZONES];
		for(int i=0;i<PeldarelZone.NUM_ZONES;i++)
			zone[i] = "";
		
		start(); // start polling thread
		}
	
	









	// ------------------------------------------------------------------
	// Begin Control Loop Code here ....
	// ------------------------------------------------------------------
	
	long lastNetCheck = 0;
	
	/**
	 * While non-null, run() skips DoNormalPolling on each pass; nothing is sent or polled in that
	 * time.
	 */
	String pausePolling = null;
	volatile boolean fAmRunning = true;
	/**
	 * Collects local power, mode, fan, temperature and louvre changes into one pending send; while
	 * it is non-null, pollForStatus does not overwrite state with the device's values.
	 */
	PeldarelCommandBasicSettings cmdBasicSettings = null;
	long lastPoll = 0; // timestamp for last time we polled the device for current state
	int pollcount=0;

	public String dealerContact;
	public String[] zone;
	
	/**
	 * Resetting lastPoll to 0 makes the next idle pass of performNextAction poll at once. The
	 * capability flags are re-read because the new connection may be to a different device.
	 */
	void RefreshInfoAfterConnection()
		{
		LogMsg("Refreshing Info after connection");
		lastPoll = 0;
		hasAdvancedControls_ = dConnect.advancedControls();
		hasLouvreControl_ = dConnect.louvreControl();
		louvreStages = dConnect.louvreStages();
		hasAdvancedLouvre_ = dConnect.advancedLouvre();
		
		}
	

	/**
	 * A null errMsg means the connect call succeeded; only then are the capabilities refreshed and
	 * the device serial stored as the roam preference.
	 */
	void DoConnectionResults(String errMsg)
		{
		if (errMsg == null)
			{
			RefreshInfoAfterConnection();
			AppSettings.Preference_Set(PeldarelConnect.PREFS_ROAM_SERIAL, dConnect.getSerial());
			}
		}
	
	
	
	/**
	 * Each pass handles pending link and roam requests, then checks the connection, then performs
	 * one action. The check runs when disconnected or at least every 20 seconds. An IOException
	 * only logs and the loop continues; other exceptions leave this method and are caught in
	 * run().
	 */
	void DoNormalPolling() throws InterruptedException
		{
		LogMsg("Polling-Loop(A)");
		
		while(fAmRunning)
			{
			try
				{
				// ---------------------------------------------------------------
				// Loop(A)
				// ---------------------------------------------------------------
		
				if (requestWifiLink != null)
					{
					LogMsg("Polling-Loop(A.2):Change connection to WifiLink `"+requestWifiLink+"`");
					DoConnectionResults( dConnect.wifiLinkTo(requestWifiLink,true) );
					requestWifiLink = null;
					}
				
				
				// The request is copied and cleared before roamTo runs, so a new roamTo call made
				// during the attempt is kept for the next pass.
				String roam = requestRoam;
				if (roam != null)
					{
					LogMsg("Polling-Loop(A.2):Roam `"+roam+"`");
					requestRoam = null;
					DoConnectionResults( dConnect.roamTo(roam, true) );
					}
				
				boolean netCheckDue = false;
				if ((System.currentTimeMillis()-lastNetCheck) > 20000) netCheckDue = true;
				
				// This value is taken before any reconnect attempt, so performNextAction runs only
				// on passes where the link was already up at the start.
				boolean isConnected = dConnect.isConnected_PerhapsWithPasswordNotVerified_();
				if (netCheckDue || !isConnected)
					{
					lastNetCheck = System.currentTimeMillis();
					if (!isConnected)
						System.out.println("Loop(A.2)-Attempting to connect");
					else
						System.out.println("Loop(A.2)-Check Due ... Attempting to re-connect");
					
					boolean did = dConnect.attemptConnectChangeIfNecessary();
					LogMsg("Polling-Loop(A.2b):ConnectionResult="+did);
					if (did)
						{
						RefreshInfoAfterConnection();
						
						if (dConnect.hasChangedConnectionType())
							{
							AppPeldarel.Toast_Show( dConnect.currentConnection.DeviceInfoAsText(true),
												  1000 
												);
							}
						LogMsg("Connected To Something");
						}
					else
						{
						// After a failed attempt the connection is reset and the UI refreshed,
						// then the thread spins on the clock for 5000 ms before the next pass.
						LogMsg("Polling-Loop(A.2)-ATTEMPT CONNECT=false.  Pausing 5 seconds");
						// -- Close!
						dConnect.resetConnection();
						mainWinHandler.post(rUpdateControls);
						
						// -- hang around
						long startTime = System.currentTimeMillis();
						long stopTime = System.currentTimeMillis();
						
						while((stopTime-startTime)<5000)
							stopTime = System.currentTimeMillis();
						}
					}
		
				// Password confirmation comes before the action, so commands are sent only after
				// the password step has run on this pass.
				if (isConnected)
					{
					dConnect.confirmPasswordOK_GettingUserInputIfNeeded();
					
					performNextAction();
					}
				
				}
			catch(IOException e)
				{
				LogMsg("Caught Exception: "+e.getLocalizedMessage() );
				}
			
			} // OUTER LOOP
		LogMsg("Polling-Running Stopped");
		}
	
	
	
	
	private void LogMsg(String msg)
		{
		System.out.println("Controller:"+msg);
		
		}








	// ------------------------------------------------------------------
	// Run - called by the polling thread (only )
	// ------------------------------------------------------------------
	@Override
	public void run()
		{
		// The first refresh is posted before any connection, so the UI draws from the default
		// state straight away.
		mainWinHandler.post(rUpdateControls);

		// DoNormalPolling loops by itself while running. This outer loop re-enters it after an
		// exception escapes it, or keeps spinning while polling is paused.
		while(fAmRunning)
			{
			boolean skipPolling = false; // skip polling while paused

			try
				{
				if (pausePolling != null) skipPolling = true;



				// ---------------------------------------------------------------
				// DoNormalPolling()
				// ---------------------------------------------------------------
				if (!skipPolling)
					{
					DoNormalPolling();
					}

				}
			catch(Exception e)
				{
				LogMsg("Caught Exception: "+e);
				}
			}

		LogMsg("Quitting outer loop");
		
		}
	
	

	
	
	
	

	public void roamTo(String serial)
		{
		requestRoam = serial;
		}

	/**
	 * Returns null when the device reports failure, so callers treat null as "no data" without an
	 * exception.
	 */
	private Uri Connection_Do_Command( String cmd ) throws IOException
		{
		PeldarelConnect.tConnectionResult t = dConnect.sendCommand( cmd, null);
		if (t.wasSuccessful()) return t.Get_URI();
		return null;
		}
	
	
	/**
	 * The callback is posted on success and on IOException, which is then rethrown. When the
	 * device answers unsuccessfully, no callback is posted.
	 */
	private void getNetworkSettings(Runnable r) throws IOException
		{
		try
			{
			Uri uri = Connection_Do_Command("setup.cgi");
			if (uri != null)
				{
				mainWinHandler.post(r);
				}
			}
		catch(IOException e)
			{
			mainWinHandler.post(r);
			throw e;
			}
		}
	
	
	
	/**
	 * The raw response text is kept in acSettings for getSettings; the callback follows the same
	 * success/exception rule as getNetworkSettings.
	 */
	private void pollForSettings( Runnable r ) throws IOException
		{
		try
			{
			PeldarelConnect.tConnectionResult t = dConnect.sendCommand( "setup.cgi", null );
			if (t.wasSuccessful())
				{
				acSettings = t.result;
				mainWinHandler.post(r);
				}
			}
		catch(IOException e)
			{
			mainWinHandler.post(r);
			throw e;
			}
		}

	/**
	 * Query parameters zone1..zoneN fill zone[0..N-1]. Zones missing from the reply keep their
	 * previous names, and rUpdateZones is posted only if at least one name arrived.
	 */
	private void pollForZones( Runnable r ) throws IOException
		{
		try
			{
			boolean changed = false;
			Uri uri = Connection_Do_Command("zones.cgi");
			if (uri != null)
				{
				for(int i=0;i<PeldarelZone.NUM_ZONES;i++)
					{
					String zname = uri.getQueryParameter("zone"+(i+1));
					if (zname != null)
						{
						zone[i] = zname;
						changed = true;
						}
					}
				if (changed)
					mainWinHandler.post(rUpdateZones);
				mainWinHandler.post(r);
				}
			}
		catch(IOException e)
			{
			mainWinHandler.post(r);
			throw e;
			}
		}
	
	/**
	 * Builds all 7 days times NUM_PROGS schedule entries from the one reply, replacing every entry
	 * in state.schedule.
	 */
	private void pollForSchedules( Runnable r ) throws IOException
		{
		try
			{
			Uri uri = Connection_Do_Command("schedule.cgi");
			if (uri != null)
				{
				for(int day=0;day<7;day++)
					{
					for(int prog=0;prog<PeldarelSchedule.NUM_PROGS;prog++)
						state.schedule[day][prog] = new PeldarelSchedule(day,prog,uri);
					}
				mainWinHandler.post(r);
				}
			}
		catch(IOException e)
			{
			mainWinHandler.post(r);
			throw e;
			}
		}







	private void pollForStatus() throws IOException
		{
		Uri uri = Connection_Do_Command("ac.cgi");
		if (uri != null)
			{
			// Leaving state untouched here keeps the UI showing the user's unsent changes until
			// performNextAction sends them.
			if (cmdBasicSettings != null)
				{
				// pending local changes - don't overwrite them with device state
				}
			else
				{
				state.parseUri(uri);
				mainWinHandler.post(rUpdateControls);
				}
			}
		}

	/**
	 * The dealer contact is reset to empty on an unsuccessful reply, and the callback is posted
	 * either way unless sendCommand throws.
	 */
	private void pollForDealerContact( Runnable r ) throws IOException
		{
		PeldarelConnect.tConnectionResult t = dConnect.sendCommand( "contact.txt", null );
		if (t.wasSuccessful())
			{
			dealerContact = Uri.decode(t.result);
			}
		else
			{
			dealerContact = "";
			}
			
		mainWinHandler.post(r);
		}


	private void pollForInspectionData() throws IOException
		{
		PeldarelConnect.tConnectionResult t = dConnect.sendCommand( "inspection.cgi", null );
		Uri uri = t.Get_URI();
		state.parseInspectionUri(uri);
		mainWinHandler.post(rUpdateControls);
		}
	


	
	/**
	 * The toggle goes into state first so the UI shows it at once; the device is updated only when
	 * performNextAction sends the pending settings.
	 */
	public void togglePower()
		{
		state.power = !state.power;
		if (cmdBasicSettings == null) cmdBasicSettings = new PeldarelCommandBasicSettings(state);
		cmdBasicSettings.setPower(state.power);
		mainWinHandler.post(rUpdateControls);
		}

	public void toggleMode()
		{
		state.GotoNextMode();
		if (cmdBasicSettings == null) cmdBasicSettings = new PeldarelCommandBasicSettings(state);
		cmdBasicSettings.setMode_flags(state.mode_flags);
		mainWinHandler.post(rUpdateControls);
		}

	
	
	
	/**
	 * Speed counts up and wraps to 1 after MAX_FANSPEED. With advanced controls each wrap flips
	 * the fan mode between auto and on, and auto sets speed 0, so the next press goes from 0 to 1.
	 * Without advanced controls the mode is forced to on.
	 */
	public void toggleFan()
		{
		state.fanspeed++;
		if (state.fanspeed>PeldarelState.MAX_FANSPEED)
			{
			state.fanspeed = 1;
			if (hasAdvancedControls_)
				{
				state.fanmode = (state.fanmode == PeldarelState.FanMode.FAN_AUTO) ? PeldarelState.FanMode.FAN_ON : PeldarelState.FanMode.FAN_AUTO;
				if (state.fanmode == PeldarelState.FanMode.FAN_AUTO)
					state.fanspeed = 0;
				}
			else
				{
				state.fanmode = PeldarelState.FanMode.FAN_ON;
				}

			}
		if (cmdBasicSettings == null) cmdBasicSettings = new PeldarelCommandBasicSettings(state);
		cmdBasicSettings.setFan( state.fanmode, state.fanspeed );
		mainWinHandler.post(rUpdateControls);
		}
	
	
	

	
	/**
	 * At the maximum nothing changes and no pending command is created; each press moves by 1.0
	 * degree.
	 */
	public void temperatureUp()
		{
		if (state.settemp < state.getMaxTemp())
			{
			if (cmdBasicSettings == null) cmdBasicSettings = new PeldarelCommandBasicSettings(state);
			state.settemp += 1.0;
			cmdBasicSettings.setTemperature(state.settemp);
			mainWinHandler.post(rUpdateControls);
			}
		}

	/**
	 * Cycles through 0..louvreStages-1; with the default 5 stages, position 4 wraps to 0.
	 */
	public void toggleLouvrePosition()
		{
		state.liveLouvrePosition++;
		if (state.liveLouvrePosition > (louvreStages-1))
			state.liveLouvrePosition = 0;
		if (cmdBasicSettings == null) cmdBasicSettings = new PeldarelCommandBasicSettings(state);
		cmdBasicSettings.setLouvrePosition(state.liveLouvrePosition);
		mainWinHandler.post(rUpdateControls);
		}
	
	/**
	 * Mirrors temperatureUp: it stops at getMinTemp and steps by 1.0.
	 */
	public void temperatureDown()
		{
		if (state.settemp > state.getMinTemp())
			{
			if (cmdBasicSettings == null) cmdBasicSettings = new PeldarelCommandBasicSettings(state);
			state.settemp -= 1.0;
			cmdBasicSettings.setTemperature(state.settemp);
			mainWinHandler.post(rUpdateControls);
			}
			
		}
	
	

	/**
	 * Zone ids map to bits from the top of a byte: id 0 gives 128 and id 2 gives 32. The XOR flips
	 * that bit, and the new bit value becomes the command's on/off flag.
	 */
	public void toggleZone(int zoneid)
		{
		int zonemask = 128>>zoneid;
		state.zone ^= zonemask;
		queueCommand( PeldarelCommand.newSetZone(zoneid, (state.zone&zonemask)!=0 ));
		mainWinHandler.post(rUpdateControls);
		}
	


	// ---------------------------------------------------------------
	// performNextAction()
	// ---------------------------------------------------------------
	private void performNextAction() throws IOException
		{
		try
			{
			PeldarelCommand cmd = commandQueue.poll(250, TimeUnit.MILLISECONDS);
			if (cmd != null)
				{
				System.out.println("performNextAction - New Command");
				if (!execCommand(cmd))
					{
					System.out.println("performNextAction - New Command is back in the queue");
					// A command that execCommand rejects goes to the back of the queue, so it is
					// retried after any commands queued since.
					commandQueue.put(cmd); // couldn't execute command - put back in queue
					}
				}
			else
				{
				if (cmdBasicSettings != null)
					{
					System.out.println("performNextAction - has cmdBasicSettings");
					if (cmdBasicSettings.isTimeToSend())
						{
						System.out.println("performNextAction - has cmdBasicSettings:Time to Send:"+cmdBasicSettings.getParams());
						String commands = cmdBasicSettings.getParams();
						// The pending object is cleared before sending, so changes made during the
						// send start a new pending command rather than being lost in the one being
						// sent.
						cmdBasicSettings = null;
						dConnect.sendCommand( "set.cgi", commands );
						}
					}
				else
					{
					// Nothing - check polling information
					if (System.currentTimeMillis()-lastPoll >= POLL_INTERVAL)
						{
						lastPoll = System.currentTimeMillis(); 
						pollcount++;
						// The count picks the poll. Counts 2, 6, 10… queue a zone fetch. In test
						// mode odd counts poll inspection data, so counts 1 to 4 give inspection,
						// zones, inspection, status. While the maintenance screen is active, every
						// non-zone poll is inspection.
						if ((pollcount%4)==2)
							{
							LogMsg("PerformNextAction - Polling for zones");
							queueCommand(PeldarelCommand.newGetZones(rUpdateZones));
							}
						else if (((state.isTestMode()) && ((pollcount%2)==1)) || (AppPeldarel.MaintenanceScreenIsActive() == true))
							{
							LogMsg("PeformNextAction - Polling Inspection Data");
							pollForInspectionData();
							}
						else
							{
							LogMsg("performNextAction - Polling for status");
							pollForStatus();
							}
						}
					}
				}
			}
		catch (InterruptedException e)
			{
			LogMsg("Poll Loop exception: " + e.getMessage());
			}
		
		} 
	
	

	/**
	 * Runs on the polling thread and blocks it for up to 60 seconds. It ends early on a reply or
	 * when the phone's non-empty SSID differs from the one seen at the start. rResult is posted at
	 * the end unless an unchecked exception escapes.
	 */
	private void runWifiTest( String params, Runnable rResult )
		{
		String originalSSID = dConnect.GetWifi_SSID();
		try
			{
			LogMsg("%%% Testing Wifi Change");
			this.wifiTestResult = new PeldarelWifiTestResult();
			dConnect.sendCommand( "testwifi.cgi", params );
			// poll for the test result until the timeout runs out
			long timeToGiveUp = System.currentTimeMillis()+60000;
			while(true)
				{
				long left_ms = timeToGiveUp-System.currentTimeMillis();
				if (left_ms<=0) { LogMsg("%%% Testing Wifi Change : But gave up.  Timed out"); break; }
				
				LogMsg("%%% Testing Wifi Change : "+left_ms+" ms remaining ...");
				
				// if the SSID of the current wifi changes, we're probably connected to something else
				String ssid = dConnect.GetWifi_SSID();
				if ((ssid.length()>0) && !ssid.contentEquals(originalSSID))
					{
					this.wifiTestResult = new PeldarelWifiTestResult("WiFi network has changed while waiting for the test result.\nYou will need to change your WiFi network to "+originalSSID+" and run this app again.");
					break;
					}
				
				
				
				Uri uri = Connection_Do_Command("testwifi.cgi");
				if (uri != null)
					{
					this.wifiTestResult = new PeldarelWifiTestResult(uri);
					LogMsg("%%% Tested Wifi Change. Result="+this.wifiTestResult.success);
					break;
					}
				
				// wait a bit before trying again, polling more often as the timeout nears
				try
					{
					// Waits shrink as the deadline nears: 10 s while more than 30 s remain, 5 s
					// above 10 s, 1 s above 5 s. In the last 5 s it retries with no wait.
					if (left_ms>30000) 
						{
						Thread.sleep(10000);
						}
					else if (left_ms>10000) 
						{
						Thread.sleep(5000);
						}
					else if (left_ms>5000) 
						{
						Thread.sleep(1000);
						}
					}
				catch(Exception e){}
				}
			}
		catch(IOException e)
			{
			LogMsg("%%% Testing Wifi Change - Gave Exception(B):"+e.toString());
			}
		if (rResult != null) mainWinHandler.post(rResult);
		}
	
	
	// return true if command executed
	private boolean execCommand(PeldarelCommand cmd) throws IOException, InterruptedException
		{
		switch(cmd.cmdType)
			{
			case NETWORK_SETUP:
				{
				this.getNetworkSettings(cmd.rParam);
				return true;
				}
			case TESTWIFI:
				{
				this.runWifiTest(cmd.sParam,cmd.rParam);
				return true;
				}
			case KEYPRESS:
				{
				dConnect.sendCommand( "key.cgi", String.format("key=%d",cmd.keycode.ordinal()));
				return true;
				}
			case SET_ZONE:
				{
				// The device numbers zones from 1, hence iParam+1; the on/off flag is sent as 1 or
				// 0.
				dConnect.sendCommand( "setzone.cgi", String.format("z=%d&s=%d", cmd.iParam+1, cmd.bParam ? 1 : 0));
				return true;
				}
			case SET_DEALER:
				{
				dConnect.uploadData("contact.txt", cmd.sParam);
				return true;
				}
			case CLEARFILTER:
				{
				dConnect.sendCommand("clearfilter.cgi",null);
				return true;
				}
			case TESTMODE:
				{
				dConnect.sendCommand("settestmode.cgi", String.format("enable=%d", cmd.bParam ? 1 : 0));
				return true;
				}
			case GET_SETTINGS:
				{
				pollForSettings(cmd.rParam);
				return true;
				}
			case CHANGE_SETTINGS:
				{
				String errMsg = dConnect.DoCommand_WaitForOk("setup.cgi", cmd.sParam);
				if (errMsg == null)
					{
					AppPeldarel.PopupMessage("Settings sent successfully - you may need to change your wifi connection to continue.");
					return true;
					}
				AppPeldarel.PopupMessage_Fail("Settings did not update: "+PeldarelConnect.CleanupErrorMessage(errMsg));
				break;
				}
			case GET_ZONES:
				{
				pollForZones(cmd.rParam);
				return true;
				}
			case CHANGE_ZONES:
				{
				// Builds zone1=…&zone2=… with each name URL-encoded. The local zone array is
				// updated before the device confirms.
				String params = "";
				for(int zi=0;zi<cmd.saParam.length;zi++)
					{
					if (zi>0) params+="&";
					params += "zone"+(zi+1)+"="+ Uri.encode(cmd.saParam[zi]);
					zone[zi] = cmd.saParam[zi];
					}
				String errMsg = dConnect.DoCommand_WaitForOk("zones.cgi", params);
				if (errMsg == null)
					{
					AppPeldarel.PopupMessage("Zones updated successfully");
					return true;
					}
				AppPeldarel.PopupMessage_Fail("Zones did not update: "+PeldarelConnect.CleanupErrorMessage(errMsg));
				break;
				}
			case ON_TIMER:
				{
				dConnect.sendCommand("setontimer.cgi","mins="+cmd.iParam);
				return true;
				}
			case OFF_TIMER:
				{
				dConnect.sendCommand("setofftimer.cgi","mins="+cmd.iParam);
				return true;
				}
			
			case GET_SCHEDULES:
				{
				pollForSchedules(cmd.rParam);
				return true;
				}
			
			case UPDATE_SCHEDULE:
				{
				if (cmd.schParam.active)
					{
					// Locale.US keeps a '.' decimal separator in the temperature. %02d pads
					// minutes, so a 7:05 start is sent as ton=7:05. Program numbers go out
					// one-based, and the mode is mapped through acModeMask by ordinal.
					dConnect.sendCommand("schedule.cgi", String.format(Locale.US, "d=%d&p=%d&en=1&ton=%d:%02d&toff=%d:%02d&mode=%d&temp=%f", 
							cmd.schParam.day.ordinal(),
							cmd.schParam.progNum+1,
							cmd.schParam.tStart.hour,
							cmd.schParam.tStart.minute,
							cmd.schParam.tStop.hour,
							cmd.schParam.tStop.minute,
							acModeMask[cmd.schParam.mode.ordinal()],
							cmd.schParam.temperature
							));
					}
				else
					{
					dConnect.sendCommand("schedule.cgi", String.format("d=%d&p=%d&en=0", cmd.schParam.day.ordinal(), cmd.schParam.progNum+1));
					}
				return true;
				}
			
			case SET_CLOCK:
				{
				dConnect.sendCommand("setclock.cgi", String.format("day=%d&time=%s", cmd.iParam, cmd.tParam.toString()));
				return true;
				}
			case GET_DEALER:
				{
				pollForDealerContact(cmd.rParam);
				return true;
				}
			default:
				break;
			}
		return false;
		}
	
	
	/**
	 * offer never blocks. On success, simulate applies the command's expected effect to state so
	 * the UI updates before the device has the command.
	 */
	public void queueCommand(PeldarelCommand cmd)
		{
		try
			{
			if (commandQueue.offer(cmd))
				{
				cmd.simulate(state);
				mainWinHandler.post(rUpdateControls);
				}
			else
				LogMsg("**** queueCommand- Command Buffer full.");
			}
		catch(Exception e)
			{
			LogMsg("**** queueCommand- Caught Exception:"+e.getLocalizedMessage());
			}
		
		}
	

	/**
	 * Before any settings have been fetched, callers get a default query string instead of null.
	 */
	public String getSettings()
		{
		if (acSettings != null)
			return acSettings;
		return "router=f&ssid=&sec=0&key=";
		}

	/**
	 * Created lazily so callers never get null, even before a WiFi test has run.
	 */
	public PeldarelWifiTestResult getWifiTestResult()
		{
		if (wifiTestResult == null)
			wifiTestResult = new PeldarelWifiTestResult();
		return wifiTestResult;
		}
	
	/**
	 * Clearing fAmRunning lets both polling loops leave after their current pass; the connection
	 * is closed straight away.
	 */
	public void Close()
		{
		fAmRunning = false;
		dConnect.Close();
		}

	/**
	 * Picked up at the top of the next polling pass and cleared after the link attempt returns.
	 */
	public void WifiLinkTo(String s)
		{
		this.requestWifiLink = s;
		}
	}
