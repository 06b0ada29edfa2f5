/*
 * Builds a three-tab screen (control, timer, settings), wires each button to the shared
 * PeldarelControl reached through AppPeldarel, and redraws the panes from PeldarelState whenever
 * the control object runs the two refresh callbacks handed to it in onCreate. User actions go out
 * as direct control calls or as queued PeldarelCommand objects. Settings screens that need fresh
 * data first queue a fetch command; its completion runnable dismisses a progress dialog and then
 * opens the child activity. Results from the zone and connection screens come back through
 * onActivityResult. A nested blocking dialog lets a thread other than the UI thread ask the user
 * for a password and wait for the answer.
 */
package com.peldarel.skyfi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class MainActivity extends Activity implements AdapterView.OnItemSelectedListener {

	/**
	 * Request codes for startActivityForResult; onActivityResult has cases only for the zone and
	 * connection codes, so the others reach no handler there.
	 */
	static final int ACTIVITYREQUEST_WIFI_SETTINGS 			= 0;
	static final int ACTIVITYREQUEST_CLOCK_SETTINGS 		= 1;
	static final int ACTIVITYREQUEST_ZONE_SETTINGS 			= 2;
	static final int ACTIVITYREQUEST_DEALER_SETTINGS 		= 3;
	static final int ACTIVITYREQUEST_CONNECTION_SETTINGS 	= 4;
	static final int ACTIVITYREQUEST_MAINTENANCE_SETTINGS 	= 5;


	private static final int TABINDEX_TIMER = 1;

	/**
	 * Indexed by the ordinal of PeldarelState.Mode in updateControlPane, so the five entries here
	 * and in acModeButtonBackground must follow that enum's constant order.
	 */
	public static final int[] acModeTextStyle = {
			R.style.text_mode_auto,
			R.style.text_mode_cool,
			R.style.text_mode_heat,
			R.style.text_mode_fan,
			R.style.text_mode_dry
	};

	public static final int[] acModeButtonBackground = {
			R.drawable.button_mode_auto,
			R.drawable.button_mode_cool,
			R.drawable.button_mode_heat,
			R.drawable.button_mode_fan,
			R.drawable.button_mode_dry
	};

	/**
	 * Indexed by the ordinal of PeldarelState.FanMode, so the entry order must match that enum.
	 */
	private static final int fanModeText[] = {
			R.string.fan_off,
			R.string.fan_on,
			R.string.fan_auto
	};

	/**
	 * Indexed directly by state.fanspeed, so that value must stay within 0 to 3.
	 */
	private static final int fanSpeedText[] = {
			R.string.fan_full_auto,
			R.string.fan_low,
			R.string.fan_med,
			R.string.fan_high
	};

	private static PeldarelCommand.Keypress zoneKeyCode[] = {
			PeldarelCommand.Keypress.ZONE_1, PeldarelCommand.Keypress.ZONE_2, PeldarelCommand.Keypress.ZONE_3, PeldarelCommand.Keypress.ZONE_4,
			PeldarelCommand.Keypress.ZONE_5, PeldarelCommand.Keypress.ZONE_6, PeldarelCommand.Keypress.ZONE_7, PeldarelCommand.Keypress.ZONE_8
	};

	private TextView 	txTemp, txOutdoor, txRoom, txFanMode, txFanSpeed;
	private TextView 	txAcMode;
	private TextView	txFilterChange;
	private TextView	txSettingsState;
	private TextView 	txTimerState;

	private Spinner 	spinOnTime, spinOffTime;
	private Button 		buttonPower, buttonMode, buttonFan, buttonLouvre, buttonQuickOn, buttonQuickOff;
	private Button 		buttonScheduleSimple, buttonScheduleZoned;
	Button buttonSettingsClock, buttonSettingsZones, buttonSettingsDealer, buttonSettingsWifi,
		   buttonSettingsMaintenance, buttonSettingsConnection;
	TextView				txVersion;
	/**
	 * One slot per zone, null where the zone has no name; filled by updateZoneButtons and read by
	 * updateControlPane, which skips the null slots.
	 */
	private Button 		zoneButton[];
	private ImageButton buttonTempUp, buttonTempDown;
	private ImageView 	imageLouvre;
    public Handler fMainHandler;
    /**
     * Pattern "0.#" prints at most one decimal and drops a zero fraction, e.g. 22.0 prints "22"
     * and 22.5 prints "22.5".
     */
    public DecimalFormat temperatureFormat;
	/**
	 * dlgProgress is reused by every launch method; each completion runnable checks isShowing, so
	 * a wait the user cancelled does not open the next screen. dlgSpinner is created lazily and
	 * cleared by stopSpinner.
	 */
	private ProgressDialog		dlgProgress, dlgSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState)
	{
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The panes must be set up before PeldarelControl is built, since its refresh callbacks read
        // the view fields found here.
        setupTabBar();
        setupControlPane();
        setupTimerPane();
        setupSettingsPane();

        // Created on the UI thread and handed to PeldarelControl together with the two refresh
        // callbacks, which touch views.
        this.fMainHandler = new Handler();

		// Publishes this instance through AppPeldarel.thisApp.mainA before the control object
		// exists.
		AppPeldarel.thisApp.mainA = this;

		System.out.println("");
		System.out.println("");
		System.out.println("==");
		System.out.println("==");
		System.out.println("=========================");
		System.out.println("== Starting AppPeldarel:  "+AppPeldarel.appVersionAsTxt);
		System.out.println("==");
		System.out.println("==");

		// The control object is stored in AppPeldarel.thisApp.ac_; onItemSelected writes through
		// that field, while the rest of the class reaches it through AppPeldarel.thisAC().
		AppPeldarel.thisApp.ac_ = new PeldarelControl(fMainHandler,
		new Runnable() {
			/**
			 * Refreshes the control and timer panes.
			 */
			@Override public void run() {
				updateControlPane();
				updateTimerPane();
			}
		},
		new Runnable() {
			/**
			 * Rebuilds the zone buttons.
			 */
			@Override public void run() {
				updateZoneButtons();
			}
		});

	}

	/**
	 * Posts a tDialogBox to the UI thread and blocks on its queue until the user presses Ok or
	 * dismisses the dialog. Returns the entered text, or null on cancel or interrupt. Must not be
	 * called on the UI thread, because the answer arrives through dialog callbacks that run on
	 * that thread.
	 */
	public String DoDialogBox_AskForPassword_(String forThisSerialNumber, String password)
	{
		tDialogBox showThis = new tDialogBox(forThisSerialNumber, password);
		runOnUiThread(showThis);
		String retVal = showThis.BlockForResponse();
		// Reference comparison works because the cancel path hands back the very constant object;
		// typed text comes from toString() and so never matches by identity.
		if (retVal == tDialogBox.cancelChosen) {
			retVal = null;
		}

		return retVal;
	}

	/**
	 * Tabs are added in the order control, timer, settings, so the control tab is index 0, which
	 * onActivityResult relies on.
	 */
	private void setupTabBar() {

    	TabHost tHost = (TabHost) findViewById(android.R.id.tabhost);
    	tHost.setup();

    	// Tab for Control
    	TabHost.TabSpec spec = tHost.newTabSpec("control");
    	spec.setIndicator("Control", getResources().getDrawable(R.drawable.tab_control));
    	spec.setContent(R.id.layoutTabControl);
    	tHost.addTab(spec);

    	// Tab for Timer
    	spec = tHost.newTabSpec("timer");
    	spec.setIndicator("Timer", getResources().getDrawable(R.drawable.tab_timer));
    	spec.setContent(R.id.layoutTabTimer);
    	tHost.addTab(spec);

    	// Tab for Settings
    	spec = tHost.newTabSpec("settings");
    	spec.setIndicator("Settings", getResources().getDrawable(R.drawable.tab_settings));
    	spec.setContent(R.id.layoutTabSettings);
    	tHost.addTab(spec);
    }

    @Override
	protected void onDestroy() {

		System.out.println("###=>");
		System.out.println("###=> The application is shutting down.  Please wait ...");
		System.out.println("###=>");
		System.out.println("###=>");
		System.out.println("###=>");
		System.out.println("###=>");
		System.out.println("###=>");
		System.out.println("###=>");
		System.out.println("###=>");
		System.out.println("###=> About to shut down main tasks ...");
		System.out.println("###=>");
		// The control object is closed before the superclass teardown runs.
		AppPeldarel.thisAC().Close();
		System.out.println("###=> The application is shutting down - Final Cleanup.");
		System.out.println("###=>");
		super.onDestroy();
	}

	/**
	 * Display a spinner with the provided message until you call stopSpinner()
	 */
	public void showSpinner(String message) {
		// The dialog is reused until stopSpinner clears it, so a second call without a stop only
		// changes the message of the dialog already shown.
		if (dlgSpinner == null)
			dlgSpinner = new ProgressDialog(this);
		dlgSpinner.setMessage(message);
		dlgSpinner.setIndeterminate(true);
		dlgSpinner.setCancelable(true);
		dlgSpinner.show();
	}

	/**
	 * Stops any spinner that is currently being displayed (if any).
	 */
	public void stopSpinner() {
		if (dlgSpinner != null) {
			dlgSpinner.cancel();
			dlgSpinner = null;
		}
	}

	private void setupControlPane() {

		temperatureFormat = new DecimalFormat("0.#");

		txTemp = (TextView) findViewById(R.id.textTemp);
		txOutdoor = (TextView) findViewById(R.id.textViewOutdoor);
		txRoom = (TextView) findViewById(R.id.textViewRoom);
		buttonTempUp = (ImageButton)findViewById(R.id.imageButtonTempUp);
		buttonTempDown = (ImageButton)findViewById(R.id.imageButtonTempDown);
		buttonPower = (Button) findViewById(R.id.buttonPower);
		buttonMode = (Button) findViewById(R.id.ButtonMode);
		buttonFan = (Button) findViewById(R.id.ButtonFan);

		txAcMode = (TextView) findViewById(R.id.textViewAcMode);
		txFanMode = (TextView) findViewById(R.id.textViewFanMode);
		txFanSpeed = (TextView) findViewById(R.id.textViewFanSpeed);

		txTimerState = (TextView) findViewById(R.id.textViewModeTimer);
		txSettingsState = (TextView) findViewById(R.id.textViewModeSettings);
		txFilterChange = (TextView) findViewById(R.id.textViewFilterChange);

		buttonLouvre = (Button) findViewById(R.id.buttonLouvre);
		imageLouvre = (ImageView) findViewById(R.id.imageLouvre);

		// All slots start null until updateZoneButtons fills them, so the null checks in
		// updateControlPane cover a refresh that arrives first.
		zoneButton = new Button[PeldarelZone.NUM_ZONES];

		// Starts disabled; updateControlPane later enables or disables both temperature buttons to
		// match power.
		buttonTempDown.setEnabled(false);

		// Attach functions to the buttons //

		buttonPower.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {

				AppPeldarel.thisAC().togglePower();
			}
		});


		buttonMode.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {

				AppPeldarel.thisAC().toggleMode();
			}
		});

		buttonFan.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				AppPeldarel.thisAC().toggleFan();
			}
		});

		((ImageButton) findViewById(R.id.imageButtonTempUp)).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				AppPeldarel.thisAC().temperatureUp();
			}
		});


		((ImageButton) findViewById(R.id.imageButtonTempDown)).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				AppPeldarel.thisAC().temperatureDown();
			}
		});

		buttonLouvre.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				AppPeldarel.thisAC().toggleLouvrePosition();
			}
		});
	}

	/**
	 * Redraws the control pane from the current PeldarelState and the capability flags; runs from
	 * the first refresh callback and from manualControlPaneUpdate. The settings buttons must
	 * already be found by setupSettingsPane, since their visibility is set here.
	 */
	private void updateControlPane() {

		Context ctx = getApplicationContext();
		PeldarelState acState = AppPeldarel.thisAC().state;
		boolean pwr;

		TableLayout zones  = (TableLayout)findViewById(R.id.zoneButtonTable);
		// The clock button visibility set in both branches is overridden further down, so it
		// always ends up GONE.
		if (AppPeldarel.thisAC().hasAdvancedControls_) {
			zones.setVisibility(View.VISIBLE);
			buttonSettingsClock.setVisibility(View.VISIBLE);
			buttonSettingsZones.setVisibility(View.VISIBLE);
		} else {
			zones.setVisibility(View.GONE);
			buttonSettingsClock.setVisibility(View.VISIBLE);
			buttonSettingsZones.setVisibility(View.GONE);
		}

		if (AppPeldarel.thisAC().hasLouvreControl_) {
			buttonLouvre.setVisibility(View.VISIBLE);
			imageLouvre.setVisibility(View.VISIBLE);
			updateLouvreIcon();
		} else {
			buttonLouvre.setVisibility(View.GONE);
			imageLouvre.setVisibility(View.GONE);
		}

		// the "Wifi" settings button is only available while the client is connected in LAN mode.
		buttonSettingsWifi.setVisibility( AppPeldarel.thisConnection().isConnectedLocally() ? View.VISIBLE : View.GONE);

		{
			// the "Clock" settings button is always hidden.
			buttonSettingsClock.setVisibility(View.GONE);
		}

		// If the unit signals test mode in its state and we are not
		// showing the maintenance page ourselves, switch to it.
		//
		if (acState.isTestMode() && AppPeldarel.MaintenanceScreenIsActive() == false) {
			launchSettingsMaintenance();
		}

		// Power gates every control: with power off, the temperature, fan, mode, louvre and zone
		// buttons are all disabled.
		pwr = acState.power;

		buttonPower.setBackgroundResource(pwr ? R.drawable.button_power_on : R.drawable.button);
		buttonPower.setText(pwr ? R.string.btn_power_off : R.string.btn_power_on);
		buttonTempUp.setEnabled(pwr);
		buttonTempDown.setEnabled(pwr);

		buttonFan.setEnabled(pwr);
		buttonMode.setEnabled(pwr);
		buttonLouvre.setEnabled(pwr);

		for (int i=0; i<zoneButton.length; i++) {
			if (zoneButton[i] != null) zoneButton[i].setEnabled(pwr);
		}

		PeldarelState.Mode mode_enum = acState.GetAcEnum();
		// Fan and dry modes blank the set temperature, as does a settemp of 0 or below.
		boolean hideTempDisplay = (mode_enum == PeldarelState.Mode.MODE_FAN || mode_enum == PeldarelState.Mode.MODE_DRY);

		if (acState.settemp > 0 && !hideTempDisplay) {
			// Prints the formatted set temperature, a degree sign, then the text from renderUnits,
			// e.g. settemp 22.5 gives "22.5°" followed by the units.
			txTemp.setText(String.format("%s\u00B0%s", temperatureFormat.format(acState.settemp), acState.renderUnits()));
		}
		else {
			txTemp.setText("");
		}

		// Three exclusive states in priority order: disconnected hides both live readings and
		// blanks the set temperature drawn above; a filter change hides the readings; otherwise
		// each reading is shown only when nonzero, so an exact 0° reading counts as absent.
		if (AppPeldarel.isConnected_PerhapsWithPasswordNotVerified() == false) {
			txFilterChange.setVisibility(View.VISIBLE);
			txFilterChange.setText("NOT CONNECTED");
			txOutdoor.setVisibility(View.GONE);
			txRoom.setVisibility(View.GONE);
			txTemp.setText("");

		} else  if (acState.filterChange) {
			txFilterChange.setVisibility(View.VISIBLE);
			txFilterChange.setText(R.string.changefilter);
			txOutdoor.setVisibility(View.GONE);
			txRoom.setVisibility(View.GONE);

		} else {
			txFilterChange.setText(R.string.empty_string);
			txFilterChange.setVisibility(View.GONE);

			if (acState.liveOutdoorTemp != 0) {
				txOutdoor.setText(String.format("OUTSIDE %s\u00B0%s", temperatureFormat.format(acState.liveOutdoorTemp), acState.renderUnits()));
				txOutdoor.setVisibility(View.VISIBLE);
			} else {
				txOutdoor.setText(String.format(""));
				txOutdoor.setVisibility(View.GONE);
			}

			if (acState.liveRoomTemp != 0) {
				txRoom.setText(String.format("ROOM %s\u00B0%s", temperatureFormat.format(acState.liveRoomTemp), acState.renderUnits()));
				txRoom.setVisibility(View.VISIBLE);
			} else {
				txRoom.setText(R.string.empty_string);
				txRoom.setVisibility(View.GONE);
			}
		}

		{
			// Both style arrays have five entries, so the mode ordinal must stay below 5.
			int modeid = acState.GetAcEnum().ordinal();

			txAcMode.setTextAppearance(ctx, acModeTextStyle[modeid]);
			txAcMode.setText(acState.getModeText());
			buttonMode.setBackgroundResource(acModeButtonBackground[modeid]);
		}

		txFanMode.setText(fanModeText[AppPeldarel.thisAC().state.fanmode.ordinal()]);
		txFanMode.setTextAppearance(ctx, R.style.text_fan_active);

		// Fan speed is shown only while the fan mode is not FAN_OFF.
		if(AppPeldarel.thisAC().state.fanmode != PeldarelState.FanMode.FAN_OFF) {
			txFanSpeed.setVisibility(View.VISIBLE);
			txFanSpeed.setText(fanSpeedText[acState.fanspeed]);
		} else {
			txFanSpeed.setVisibility(View.GONE);
		}

		for (int i=0; i<zoneButton.length; i++) {
			if (zoneButton[i] != null) shadeZoneButton(zoneButton[i], i);
		}

		// INVISIBLE rather than GONE keeps the indicators' layout space when they are hidden.
		txTimerState.setVisibility(acState.isTimerSet() ? View.VISIBLE : View.INVISIBLE);
		txSettingsState.setVisibility(acState.hasSchedule() ? View.VISIBLE : View.INVISIBLE);
	}

	public void manualControlPaneUpdate() {
		updateControlPane();
	}

	/**
	 * The zone state is a bitmask with the highest bit for zone 0: zoneid 2 tests 0x80 >> 2 =
	 * 0x20. A set bit multiplies the background by green, a clear bit by grey; the button is also
	 * enabled only while power is on.
	 */
	private void shadeZoneButton(Button btn, int zoneid) {
		int shade = 0xFF00FF00;
		if ((AppPeldarel.thisAC().state.zone & (0x80 >> zoneid)) == 0) {
			shade = 0xFF666666;
		}

		btn.getBackground().setColorFilter(shade, PorterDuff.Mode.MULTIPLY);
		btn.setEnabled(AppPeldarel.thisAC().state.power);
	}

	/**
	 * Rebuilds the two table rows from the zone names; an empty name gets no button and a null
	 * slot, and every name must be non-null for length() to work.
	 */
	private void updateZoneButtons() {
		TableLayout table = (TableLayout) findViewById(R.id.zoneButtonTable);

		int nZones = 0;
		for (int i=0; i<PeldarelZone.NUM_ZONES; i++) if (AppPeldarel.thisAC().zone[i].length() > 0) nZones++;

		int nPerRow = 4;
		// Fewer than four names all fit in one row of up to four; four or more split into rows of
		// (n+1)/2, e.g. 5 names give 3 then 2, and 8 give 4 and 4.
		if (nZones >= 4) nPerRow = (nZones + 1) / 2;

		// The table must hold at least two TableRow children; the buttons go only into these first
		// two rows.
		TableRow row[] = {
				(TableRow)table.getChildAt(0),
				(TableRow)table.getChildAt(1)
		};

		for (int i=0; i<row.length; i++) row[i].removeAllViews();

		int p = 0;
		for (int i=0; i<PeldarelZone.NUM_ZONES; i++) {
			if (AppPeldarel.thisAC().zone[i].length() > 0) {
				// p counts the buttons already placed, so with nPerRow 3 the fourth button (p = 3)
				// goes into row 1.
				int iRow = p / nPerRow;

				Button newButton = new Button(this);
				newButton.setText(AppPeldarel.thisAC().zone[i]);
				newButton.setTextAppearance(this, R.style.zone_button_text);
				// The tag carries the zone index to the shared click handler, which passes it to
				// toggleZone.
				newButton.setTag(Integer.valueOf(i));
				shadeZoneButton(newButton, i);
				zoneButton[i] = newButton;

				newButton.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						AppPeldarel.thisAC().toggleZone( (Integer)v.getTag() );
					}
				});

				row[iRow].addView(newButton);
				p++;

			} else {
				zoneButton[i] = null;
			}
		}
	}

	/**
	 * Maps liveLouvrePosition 0 to 5 to an icon, picking the set by whether the current device
	 * reports an advanced louvre. Any other value hides the image; updateControlPane makes it
	 * visible again before calling this on the next refresh.
	 */
	private void updateLouvreIcon() {
		int louvre = AppPeldarel.thisAC().state.liveLouvrePosition;
		boolean advancedLouvre = AppPeldarel.thisConnection().currentConnection.currentDevice_hasAdvancedLouvre();

		switch (louvre) {
		case 0:
			imageLouvre.setImageDrawable(getResources().getDrawable(
					advancedLouvre ? R.drawable.swinglr0 : R.drawable.swingp01));
			break;

		case 1:
			imageLouvre.setImageDrawable(getResources().getDrawable(
					advancedLouvre ? R.drawable.swinglr1 : R.drawable.swingp11));
			break;

		case 2:
			imageLouvre.setImageDrawable(getResources().getDrawable(
					advancedLouvre ? R.drawable.swinglr2 : R.drawable.swingp21));
			break;

		case 3:
			imageLouvre.setImageDrawable(getResources().getDrawable(
					advancedLouvre ? R.drawable.swinglr3 : R.drawable.swingp31));
			break;

		case 4:
			imageLouvre.setImageDrawable(getResources().getDrawable(
					advancedLouvre ? R.drawable.swinglr4 : R.drawable.swingp41));
			break;

		case 5:
			imageLouvre.setImageDrawable(getResources().getDrawable(
					advancedLouvre ? R.drawable.swinglrall : R.drawable.swingall));
			break;

		default:
			imageLouvre.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Both spinners share this listener and are told apart by the Integer tag set in
	 * setupTimerPane: 1 for the on-timer, 2 for the off-timer. Position pos stands for a timer
	 * value of pos * 30, e.g. position 3 sends 90.
	 */
	@Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

		int t = ((Integer)parent.getTag()).intValue();

		switch (t) {
		case 1:
			buttonQuickOn.setBackgroundResource(pos>0 ? R.drawable.button_normal_power_on : R.drawable.button_dim);

			// Nothing is sent when the position already matches the stored value, as happens after
			// updateTimerPane sets the selection, except that position 0 with the timer still
			// active is sent so the timer is cleared.
			if (pos*30 == AppPeldarel.thisAC().state.onTimer && !(pos==0 && AppPeldarel.thisAC().state.onTimerActive))
				break;

			AppPeldarel.thisAC().queueCommand(PeldarelCommand.newOnTimer(pos * 30));
			// The active flag is set locally right away rather than waiting for the unit to report
			// it.
			AppPeldarel.thisApp.ac_.state.onTimerActive = (pos>0);
			break;

		case 2:
			buttonQuickOff.setBackgroundResource(pos>0 ? R.drawable.button_normal_power_on : R.drawable.button_dim);

			if(pos*30 == AppPeldarel.thisAC().state.offTimer && !(pos==0 && AppPeldarel.thisAC().state.offTimerActive))
				break;

			AppPeldarel.thisAC().queueCommand(PeldarelCommand.newOffTimer(pos * 30));
			AppPeldarel.thisApp.ac_.state.offTimerActive = (pos>0);
			break;
		}
	}

	@Override public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * The quick buttons only open their spinner's drop-down; the timer value is sent once an item
	 * is picked, through onItemSelected.
	 */
	private void setupTimerPane() {
		buttonQuickOn = (Button)findViewById(R.id.buttonQuickOn);
		buttonQuickOff = (Button)findViewById(R.id.buttonQuickOff);

		spinOnTime = (Spinner)findViewById(R.id.spinnerOnTimer);
		spinOffTime= (Spinner)findViewById(R.id.spinnerOffTimer);

		buttonScheduleSimple = (Button)findViewById(R.id.buttonScheduleSimple);
		buttonScheduleZoned = (Button)findViewById(R.id.buttonScheduleZoned);

		spinOnTime.setTag(Integer.valueOf(1));
		spinOnTime.setOnItemSelectedListener(this);
		spinOffTime.setTag(Integer.valueOf(2));
		spinOffTime.setOnItemSelectedListener(this);

		buttonQuickOn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				spinOnTime.performClick();
			}
		});

		buttonQuickOff.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				spinOffTime.performClick();
			}
		});

		View.OnClickListener openSchedule = new View.OnClickListener() {
			@Override public void onClick(View v) {
				launchScheduleScreen();
			}
		};
		buttonScheduleSimple.setOnClickListener(openSchedule);
		buttonScheduleZoned.setOnClickListener(openSchedule);

	    // Both schedule buttons start invisible.
	    buttonScheduleSimple.setVisibility(View.INVISIBLE);
		buttonScheduleZoned.setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows a cancelable wait dialog and queues a schedule fetch; the completion runnable opens
	 * the schedule screen only if the dialog is still showing, so a cancelled wait opens nothing.
	 */
	private void launchScheduleScreen() {

		dlgProgress = new ProgressDialog(this);
		dlgProgress.setMessage("Loading schedules...");
		dlgProgress.setIndeterminate(true);
		dlgProgress.setCancelable(true);
		dlgProgress.show();

		buttonScheduleZoned.setVisibility(AppPeldarel.thisAC().hasAdvancedControls_ ? View.VISIBLE : View.INVISIBLE);

		AppPeldarel.thisAC().queueCommand(PeldarelCommand.newGetSchedules(new Runnable() {
			@Override public void run() {
				if (dlgProgress.isShowing()) {
					dlgProgress.cancel();
				} else return;

				Intent intent = new Intent(MainActivity.this, ActivitySchedule.class);
				startActivity(intent);
			}
		}));
	}

	/**
	 * Dividing by 30 inverts the mapping in onItemSelected, e.g. an onTimer of 90 selects position
	 * 3; onItemSelected then finds the values equal and sends nothing.
	 */
	public void updateTimerPane() {
		spinOnTime.setSelection(AppPeldarel.thisAC().state.onTimer / 30);
		spinOffTime.setSelection(AppPeldarel.thisAC().state.offTimer / 30);

		buttonQuickOn.setBackgroundResource(AppPeldarel.thisAC().state.onTimerActive ? R.drawable.button_normal_power_on : R.drawable.button_dim);
		buttonQuickOff.setBackgroundResource(!AppPeldarel.thisAC().state.offTimerActive ? R.drawable.button_dim : R.drawable.button_normal_power_on);
	}

	/**
	 * Handled the same way whatever the resultCode. For zones, each extra "zoneN" (N from 1) that
	 * is present replaces that name, and any change sends the full name list and rebuilds the
	 * buttons; the returned Intent must carry extras, because getExtras() is read directly. For
	 * connection settings, the screen switches back to the control tab.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		boolean datachanged = false;

		switch (requestCode) {

		case ACTIVITYREQUEST_ZONE_SETTINGS:
			for (int i=0; i<PeldarelZone.NUM_ZONES; i++) {
				String zname = data.getExtras().getString("zone" + (i+1));
				if (zname != null) {
					AppPeldarel.thisAC().zone[i] = zname;
					datachanged = true;
				}
			}

			if (datachanged) {
				AppPeldarel.thisAC().queueCommand(PeldarelCommand.newZones(AppPeldarel.thisAC().zone));
				updateZoneButtons();
			}
			break;

		case ACTIVITYREQUEST_CONNECTION_SETTINGS:
			TabHost host = (TabHost) findViewById(android.R.id.tabhost);
			host.setCurrentTab(0);
			break;
		}
	}

	private void LogMsg(String msg) {
		System.out.println("MainActivity:" + msg);
    }

	/**
	 * Fetches the settings first, then passes getSettings() to the Wi-Fi screen as the
	 * "acsettings" extra.
	 */
	private void launchSettingsWifi() {


		LogMsg("Loading Wifi settings Dialog - Start");

		dlgProgress = new ProgressDialog(this);
		dlgProgress.setMessage("Loading Wifi settings...");
		dlgProgress.setIndeterminate(true);
		dlgProgress.setCancelable(true);
		dlgProgress.show();

		AppPeldarel.thisAC().queueCommand(PeldarelCommand.newGetSettings(new Runnable() {
			@Override public void run() {
				System.out.println("Loading Wifi settings Dialog - Runnable called");
				if (dlgProgress.isShowing()) {
					dlgProgress.cancel();
				} else return;

				Intent intent = new Intent(MainActivity.this, ActivitySettingsWiFi.class);
				intent.putExtra("acsettings", AppPeldarel.thisAC().getSettings());
				startActivityForResult(intent, ACTIVITYREQUEST_WIFI_SETTINGS);
			}
		}));

		LogMsg("Loading Wifi Settings Dialog - Done");
	}

	private void launchSettingsClock() {

		Intent intent = new Intent(this, ActivitySettingsClock.class);
		startActivity(intent);
	}

	/**
	 * Zone names go out as extras "zone1" onward, the same keys onActivityResult reads back.
	 */
	private void launchSettingsZones() {
		dlgProgress = new ProgressDialog(this);
		dlgProgress.setMessage("Loading zone names...");
		dlgProgress.setIndeterminate(true);
		dlgProgress.setCancelable(true);
		dlgProgress.show();

		AppPeldarel.thisAC().queueCommand(PeldarelCommand.newGetZones(new Runnable() {
			@Override public void run() {
				if (dlgProgress.isShowing()) {
					dlgProgress.cancel();
				} else return;

				Intent intent = new Intent(MainActivity.this, ActivitySettingsZones.class);

				for (int i=0; i<PeldarelZone.NUM_ZONES; i++) {
					intent.putExtra("zone" + (i+1), AppPeldarel.thisAC().zone[i]);
				}

				startActivityForResult(intent, ACTIVITYREQUEST_ZONE_SETTINGS);
			}
		}));
	}

	/**
	 * Fetches the dealer details, then passes dealerContact as the "contact" extra.
	 */
	private void launchSettingsDealer() {

		dlgProgress = new ProgressDialog(this);
		dlgProgress.setMessage("Loading dealer details...");
		dlgProgress.setIndeterminate(true);
		dlgProgress.setCancelable(true);
		dlgProgress.show();

		AppPeldarel.thisAC().queueCommand(PeldarelCommand.newGetDealer(new Runnable() {
			@Override public void run() {
				if (dlgProgress.isShowing()) {
					dlgProgress.cancel();
				} else return;

				Intent intent = new Intent(MainActivity.this, ActivitySettingsDealer.class);
				intent.putExtra("contact", AppPeldarel.thisAC().dealerContact);
				startActivity(intent);
			}
		}));
	}

    /**
     * On return, onActivityResult brings the control tab to the front.
     */
    private void launchSettingsConnection() {
    	Intent intent = new Intent(this, ActivitySettingsConnection.class);
		startActivityForResult(intent, ACTIVITYREQUEST_CONNECTION_SETTINGS);
    }

    /**
     * Also opened from updateControlPane when the unit reports test mode.
     */
    private void launchSettingsMaintenance() {
    	Intent intent = new Intent(this, ActivitySettingsMaintenance.class);
		startActivity(intent);
    }

    /**
     * Must run before the first updateControlPane, which sets the visibility of these buttons.
     */
    private void setupSettingsPane() {
		buttonSettingsWifi       = (Button) findViewById(R.id.buttonSettingsWiFi);
		buttonSettingsClock		 = (Button) findViewById(R.id.buttonSettingsClock);
		buttonSettingsZones      = (Button) findViewById(R.id.buttonSettingsZones);
		buttonSettingsDealer     = (Button) findViewById(R.id.buttonSettingsDealer);
		buttonSettingsMaintenance= (Button) findViewById(R.id.buttonSettingsMaintenance);
		buttonSettingsConnection = (Button) findViewById(R.id.buttonSettingsConnection);

		txVersion       = (TextView) findViewById(R.id.textViewAppVersion);
		txVersion.setText("(Version "+AppPeldarel.appVersionAsTxt+")");

		buttonSettingsWifi.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				launchSettingsWifi();
			}
		});

		buttonSettingsClock.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				launchSettingsClock();
			}
		});

		buttonSettingsZones.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				launchSettingsZones();
			}
		});

		buttonSettingsDealer.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				launchSettingsDealer();
			}
		});

		buttonSettingsMaintenance.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) {
				launchSettingsMaintenance();
			}
		});

    	buttonSettingsConnection.setOnClickListener(new View.OnClickListener(){
    		@Override public void onClick(View v) {
    			launchSettingsConnection();
    		}
    	});
    }

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	/**
	 * So what is so exotic here, you ask.  Well, as it happens, Android requires this information
	 * to be presented on the main thread.  That's all fairly straight forward and makes good sense.
	 * (TheUiThread refers to the one and only java Thread which Android uses to render the screen &
	 *  to talk to the hardwre acccess API's)
	 *
	 *  Anyway, the tricky bit is that in the case that the request to enter a password is initiated
	 *  from background thread or, more specifically, when the request is initiated, blocking request
	 *  from TheUiThread, as it were, then unfortunately the Ui code blocks inside the function doing
	 *  the initiating and if that function is running in TheUiThread then the reuqest to display the
	 *  dialog fills in an await queue to be run by TheUiThread but TheUiThread is blocked waiting for
	 *  the password result and the application has fallen up (as it were).
	 *
	 *  What is needed is a way for the thread to run without blocking and the password response
	 *  blocking wait to happen on the client side.  Hence this BlockForResponse API.
	 */
	public class tDialogBox implements Runnable
	{
		/**
		 * fSerial appears in the dialog message. fPassword holds the previous attempt, which is
		 * shown in the title and prefilled, and it is replaced by the typed text on Ok.
		 */
		String fSerial;
		String fPassword;

		/**
		 * Hands the answer from the UI-thread callbacks to the waiting thread; each instance has
		 * its own queue, so an answer reaches only its own caller.
		 */
		BlockingQueue<String> theQueue;

		/**
		 * Returned for a dismissed dialog or an interrupted wait; DoDialogBox_AskForPassword_
		 * turns it into null.
		 */
		public static final String cancelChosen = "<!USER_PRESSED_CANCEL!\004>";

		/**
		 * Blocks until a callback puts a value; an interrupt is reported as the cancel marker.
		 */
		public String BlockForResponse ( )
		{
			String s = "";

			try
			{
				s = theQueue.take ( );
			}

			catch (InterruptedException e)
			{
				// Just get out !
				e.printStackTrace ( );
				s = tDialogBox.cancelChosen;
			}

			return s;
		}

		/**
		 * Initialise all the fields.
		 */
		tDialogBox(String theSerial, String thePassword)
		{
			fSerial   = theSerial;
			fPassword = thePassword;
			theQueue = new ArrayBlockingQueue<String>(10);
		}

		/**
		 * The title says it all.  Please do only call this
		 * from TheUiThread thank you very much. :-)
		 */
		public void run()
		{
			String title;

			// An empty previous password asks for one; otherwise the title shows the value that
			// was rejected.
			if (StdUtils.StringIsEmpty(fPassword))
				title = ("Password required");
			else title = ("Password `" + fPassword + "` was not accepted.");

			final EditText inputPassword = new EditText(MainActivity.this);

			inputPassword.setText(fPassword);
			// Uses the phone-number input class for the keyboard.
			inputPassword.setInputType(InputType.TYPE_CLASS_PHONE);
			inputPassword.requestFocus();

			new AlertDialog.Builder(MainActivity.this)
					.setTitle(title)
					.setMessage("Please enter the password for the airconditioner with serial number " + fSerial)
					.setView(inputPassword)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// The typed text is stored before the put; put waits only if all ten
							// queue slots are full.
							tDialogBox.this.fPassword  =  inputPassword.getText().toString();
							try {
								theQueue.put(tDialogBox.this.fPassword);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					})
					// A dismissed dialog releases the waiting caller as a cancel
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							// offer never blocks; it drops the marker if the queue is full.
							theQueue.offer(tDialogBox.cancelChosen);
						}
					}).show();
		}
	}
}
