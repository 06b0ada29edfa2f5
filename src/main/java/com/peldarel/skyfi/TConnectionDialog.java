package com.peldarel.skyfi;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.Toast;

/**
 * Runnable so that ShowThis can post it to the UI thread. run() creates and updates the
 * ProgressDialog there.
 */
public class TConnectionDialog implements Runnable
{
  // It looks like we have 3 input events:                              InputState/VisibleMessage
  //   1.) connection options have changed.  BY DEFINITION we are disconnected.    Always NeverConnected
  //   2.) connection starting (which should clear the ConnectionResultMsg)        
  //   3.) connection result (better be disconnected)
  private String fConnectionSerialId = null;    		// if not null  we are in the process of connection to serial         null
  private String fConnectionOptionsMsg = null;   		// null=> checking                                                   disconnected
  private String fCurrentlyConnecting_via_  = null;   // if not null, we are in the process of connecting via something    disconnected w progress msg
  private String fConnectionResultMsg = null;    		// if set (and no fCurrentlyConnecting_via_)  disconnected w result  disconnected w result
  
  private String fCalc_Msg = null;                    // calculated and changed display string
  private String fCalc_ConnectButton = null;   				// null => no button.  ""=> message                                                              
  
  
  TConnectionDialog() { dlg = null; }

	/**
	 * Branch order matters: the first condition that holds sets both the text and the button.
	 * Returns true only when the text changed, and run() uses that just for logging.
	 */
	private boolean UpdateMessages_()
	{ 
		String oldMsg = fCalc_Msg;
		
	  if  ( ( StdUtils.StringIsEmpty(fConnectionOptionsMsg) )      // we don't know what the alternate connections are
	   	&& ( StdUtils.StringIsEmpty(fConnectionResultMsg) )
	  	&& ( StdUtils.StringIsEmpty(fCurrentlyConnecting_via_))   // and we are not currently connecting (such a case has a result always)
	  	)
	  { // Just starting or changing connection options: let's work out what the alternatives are
	  	fCalc_ConnectButton = null;
	  	if (StdUtils.StringIsEmpty(fConnectionSerialId)) fCalc_Msg = "Checking connection options ...";
	  	else                                         fCalc_Msg = "Connecting to " + fConnectionSerialId + "..." +"\r\n"+ "Checking connection options.";
	  }
	  else
		if (  ( StdUtils.StringIsEmpty(fConnectionSerialId) )        // we are not currently connected to any airconditioner
			 && ( StdUtils.StringIsEmpty(fConnectionResultMsg)  ) )    // and we have not yet tried
	  {
		  fCalc_Msg = fConnectionOptionsMsg;
	 	  fCalc_ConnectButton = "Connect to an Airconditioner";
	  }
	  else
		if ( ! StdUtils.StringIsEmpty(fConnectionResultMsg) ) // we have a connection result
	  {
		  String msg = fConnectionOptionsMsg;
		  msg = msg.replace("no airconditioners", "none");
	 	  fCalc_Msg = fConnectionResultMsg + "\r\n"+ "\r\n" 
	 	  					+"This is being rechecked continually." +"\r\n"+ "\r\n" 
	 	  					+"You could also change to another airconditioner.  "  
	 	  					+ msg;
  		fCalc_ConnectButton = "Change to another Airconditioner";
	  }
	  else
	  if ( StdUtils.StringIsEmpty(fConnectionSerialId)) // we are not currently connected to any airconditioner
	  { // and there was no result!?   Seen when connected to something
      String connected = ""; 
      if   (! AppPeldarel.isConnected_PerhapsWithPasswordNotVerified() )
	      connected = "Not connected to an airconditioner." +"\r\n"+ "\r\n"; 
	 	  fCalc_Msg = connected + fConnectionOptionsMsg;
	 	  fCalc_ConnectButton = "Connect to an Airconditioner";
	  }
	  else // return the connection messages
	  { // return the connection messages.   Should never see this.
		  fCalc_ConnectButton = null;
	  	if (StdUtils.StringIsEmpty(fCurrentlyConnecting_via_))
	  	{fCalc_Msg = "Connecting to " + fConnectionSerialId + "..." ;  }
	  	else
	  	{fCalc_Msg = "Connecting to " + fConnectionSerialId + " via " + fCurrentlyConnecting_via_ + "..." ;  }
	  }
	  
	  boolean changed = ! StdUtils.StringsMatch(fCalc_Msg, oldMsg);
	  return changed;
	}
	
  
  private void LogMsg(String msg) { System.out.println("ConnectionDialog:"+msg);}
  
	
	/** check to see if the message needs updating */
	@Override
	public void run()
  {   // Show dialog with appropriate info/messages
  		boolean updated = UpdateMessages_(); 
  	
  		if  (updated)
  		{ LogMsg("ShowDisplay(`"+ fCalc_Msg + "`) - New Data"); }
  		
      try
      {
        // Created lazily on the first run, which executes on the UI thread.
        if (dlg == null)
        {
          dlg = new ProgressDialog( AppPeldarel.thisApp.mainA);
          dlg.setButton(DialogInterface.BUTTON_POSITIVE, "Change to Another Airconditioner ...", new DialogInterface.OnClickListener() 
          {
      			@Override
      			public void onClick(DialogInterface dialog, int which) 
      			{
      				LogMsg("DoMissingConnectionDialog - Connect Clicked");
      				AppPeldarel.thisApp.mainA.startActivity(new Intent(AppPeldarel.thisApp.mainA, ActivitySettingsConnection.class));
      			}});
          dlg.setOnDismissListener(new DialogInterface.OnDismissListener() 
          {
            @Override
            public void onDismiss(DialogInterface arg0) 
            {
              LogMsg("DoMissingConnectionDialog - Dismissed");
            }
          });
        }
       
        // Dialog buttons exist only once the dialog has been shown. On the first run b is null, so
        // the label set at creation stays until the next run.
        Button b = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        if (b != null) 
        {
        	// Null or empty means no choice is offered right now, so the button stays visible but
        	// disabled.
        	if ( StdUtils.StringIsEmpty(fCalc_ConnectButton))
        	{
						b.setEnabled(false);  // Gray out the connect button
         		b.setText("Connecting...");
        	}
        	else
        	{
        			b.setText(fCalc_ConnectButton);
	        		b.setEnabled(true);
	        }
        }
        
        dlg.setMessage(fCalc_Msg);
        dlg.setIndeterminate(true);
        dlg.setCancelable(true);
        
        if (!dlg.isShowing())  dlg.show();        
      } 
      catch (Exception ex)
      {
        // Any failure here is only logged and never reaches the caller.
        LogMsg("run()-Exception " + ex.getMessage());
      }
  }
	
	private void ShowThis() { AppPeldarel.thisApp.mainA.runOnUiThread(this); }
	private boolean isVisible() //  It doesn't look like there is a reliable way to ask it to be visible!
	{
		boolean res = false;
		try {
		 if (dlg != null) res = dlg.isShowing();
		}
		catch (Exception e) {} // catch just in case since it should not happen
		return res;
	}
    
  
	ProgressDialog dlg = null;
  
	public boolean ShouldBeVisible() { return ! AppPeldarel.isConnected_PerhapsWithPasswordNotVerified(); }


  /**
   * Called anytime we start to connect up. */
  public void SetInitialisingWait(String serialIdOrEmpty)
  { fConnectionOptionsMsg     = ""; 
  	// Setting all four to empty makes UpdateMessages_ take its first branch and show the checking
  	// message.
  	fConnectionSerialId       = serialIdOrEmpty; 
  	fCurrentlyConnecting_via_ = ""; 
  	fConnectionResultMsg      = ""; 
  	UpdateAndDisplayIfNeeded(); }


  public void SetConnectionOptions(String msg)
  { fConnectionOptionsMsg     = msg; 
    UpdateAndDisplayIfNeeded(); }

  public void SetConnectionStart(String serialId, String tryTypeMsg)
  {
		// A retry with the same serial keeps the earlier result on screen; only a new serial
		// clears it.
		if  ( ! StdUtils.StringsMatch(fConnectionSerialId, serialId) )
		{ // we are trying with a new aircon, so clear the old result
			fConnectionResultMsg = null; 
			fConnectionSerialId  = serialId; 
		}
		fCurrentlyConnecting_via_  = tryTypeMsg; // will be 'non-null' even if "" to indicate an attempted connection
    UpdateAndDisplayIfNeeded(); 
  }
  
  public void SetConnectionResult(String errMsgOr_null_For_success)
  {
  	if (errMsgOr_null_For_success == null)
    { fConnectionResultMsg      =   "Connected to "+fConnectionSerialId+" via "+fCurrentlyConnecting_via_; }
  	else
  	{ fConnectionResultMsg =   "Unable to connect to "+fConnectionSerialId+": " +errMsgOr_null_For_success; }
    UpdateAndDisplayIfNeeded(); 
  	// Null marks the attempt as finished.
  	fCurrentlyConnecting_via_ = null;
  }
	

  private void UpdateAndDisplayIfNeeded() 
  {
  	// Once connected, the dialog is hidden only if it is showing, and the success toast goes with
  	// that hide. While not connected, every call posts run(), even when nothing has changed.
  	if ( ! ShouldBeVisible() )
    { // we have connected
  		if (isVisible())
  		{ DoHide();
  		  AppPeldarel.Toast_Show(fCurrentlyConnecting_via_+" connection to "+fConnectionSerialId+" successful.", Toast.LENGTH_LONG); }
  	}
  	else
    { ShowThis(); }
  }
  

	public void DoHide() { if (dlg != null) dlg.dismiss(); } // Cancel the dialogue if it exists
}
