package com.peldarel.skyfi;

import android.app.Application;
import android.widget.Toast;

/**
 * Application singleton. thisApp is set in the constructor, and the static helpers go through it,
 * so they need the application to exist first.
 */
public class AppPeldarel extends Application {
	private static final String appVersion = "0.27";
	public static final String appVersionAsTxt = "V"+appVersion;
	public static final String airconSSID_Prefix = "PeldarelAC_";    // used for wifi connect
	public static final String airconUDP_Prefix = "PeldarelAC:";	 // used in broadcast
	public static final String AppName = "Peldarel_AC_Controller";
	
	public PeldarelControl ac_;
	private boolean maintenanceScreenActive;
	public MainActivity mainA;
	
	// The base app class is a singleton - it is instantiated once per
	// process or virtual machine or something... it is available through getApplicationContext()
	public static boolean MaintenanceScreenIsActive() {
		return thisApp.maintenanceScreenActive;
	}

	// The base app class is a singleton - it is instantiated once per
	// process or virtual machine or something... it is available through getApplicationContext()
	public static void MaintenanceScreen_Set(boolean b) {
		thisApp.maintenanceScreenActive = b;
	}
	
	// The base app class is a singleton - so can make some assumptions when in the
	// java occur.
	public static AppPeldarel thisApp = null; // Set via constructor is called
	public static PeldarelControl thisAC(){
		return thisApp.ac_;
	}
	public static PeldarelConnect thisConnection(){
		// Returns null rather than throwing when the application or ac_ is not set yet.
		return ((thisApp==null) || (thisApp.ac_==null) ? null : thisApp.ac_.dConnect);
	}

	public AppPeldarel(){
		thisApp=this;
	}
	
	public static void Toast_Show(final String msg, final int duration){
		// Done via static because this method can be called by child threads.
		AppPeldarel.LogMsg("Toast_Show(`"+msg+"`)");
		TToastFromAnyThread.Show(msg, duration);
	}

	public static void LogMsg(final String msg) {
		System.out.println("AppPeldarel:" + msg);
	}

	public static void PopupMessage_Fail(final String m){
		AppPeldarel.LogMsg("PopupMessage_Fail(`"+m+"`)");
		Toast_Show(m,Toast.LENGTH_LONG);
		// Also stops the main activity's spinner, so mainA must be set before this is called.
		thisApp.mainA.stopSpinner();
	}

	public static void PopupMessage(final String m){
		AppPeldarel.LogMsg("ShowMessage(`"+m+"`)");
		Toast_Show(m,Toast.LENGTH_SHORT);
	}

	/**
	 * Returns false when there is no connection object.
	 */
	public static boolean isConnected_PerhapsWithPasswordNotVerified(){
		PeldarelConnect dc = thisConnection();
		if (dc==null) return false;
		return dc.isConnected_PerhapsWithPasswordNotVerified_();
	}
}
