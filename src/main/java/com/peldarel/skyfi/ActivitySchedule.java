/*
 * Lets the user edit a private set of schedule entries, indexed by day and program number, and on
 * Back queues an update command for each entry that differs from the unit's stored state. Day and
 * program buttons go through selectSchedule, which blanks the controls with schedDeactivate and
 * refills them with schedActivate only when the chosen entry is active. The mode, temperature and
 * time controls then change currentSchedule in place. The shared pickermode field decides which
 * time the single TimePicker writes through updateTime, and the launch methods hold it at NONE
 * while loading values so the picker's own callbacks change nothing.
 */
package com.peldarel.skyfi;

import static com.peldarel.skyfi.PeldarelState.AcModeEnumAsText;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.peldarel.skyfi.PeldarelSchedule.Day;
import com.peldarel.skyfi.PeldarelState.Mode;

import java.text.DecimalFormat;

public class ActivitySchedule extends Activity {

	/**
	 * Entries indexed by [day ordinal][program], built in onCreate from the stored entries; edits
	 * land here, and Back compares each one against its stored counterpart.
	 */
	private PeldarelSchedule[][] schedule;
	/**
	 * Entry that every control reads and writes; it is null only until onCreate's first
	 * selectSchedule call.
	 */
	private PeldarelSchedule currentSchedule;
	private TextView txTemp;
	/**
	 * Bounds checked by the temperature up and down buttons before each step.
	 */
	private double minTemp;
	private double maxTemp;
	private Button[] btnDay;
	private Button[] btnProg;
	private Button btnMode;
	private Button btnStart;
	private Button btnStop;
	private ImageButton btnTempUp;
	private ImageButton btnTempDown;
	private DecimalFormat temperatureFormat;
	private TimePicker timePicker_;
	/**
	 * Which time the picker writes into; NONE makes picker changes do nothing.
	 */
	enum SCHEDPICKER {NONE, START, STOP};
	private SCHEDPICKER pickermode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule);

		temperatureFormat=new DecimalFormat("0.#");
		pickermode = SCHEDPICKER.NONE; 
		// Each new entry is built from the stored entry in the same slot, so the two arrays stay
		// aligned for the comparison on Back.
		PeldarelState origState=AppPeldarel.thisAC().state;
		schedule=new PeldarelSchedule[PeldarelSchedule.Day.values().length][PeldarelSchedule.NUM_PROGS];
		for(Day d : PeldarelSchedule.Day.values()) {
			for(int i=0;i<PeldarelSchedule.NUM_PROGS;i++) {
				schedule[d.ordinal()][i]=new PeldarelSchedule(origState.schedule[d.ordinal()][i]);
			}
		}
		minTemp=origState.getMinTemp();
		maxTemp=origState.getMaxTemp();

		// Seven day buttons; the tag i set below maps a button to Day.values()[i] in the day
		// listener.
		btnDay=new Button[7];
		btnProg=new Button[PeldarelSchedule.NUM_PROGS];
		btnDay[0]=(Button)findViewById(R.id.buttonSchedDay0);
		btnDay[1]=(Button)findViewById(R.id.buttonSchedDay1);
		btnDay[2]=(Button)findViewById(R.id.buttonSchedDay2);
		btnDay[3]=(Button)findViewById(R.id.buttonSchedDay3);
		btnDay[4]=(Button)findViewById(R.id.buttonSchedDay4);
		btnDay[5]=(Button)findViewById(R.id.buttonSchedDay5);
		btnDay[6]=(Button)findViewById(R.id.buttonSchedDay6);
		btnProg[0]=(Button)findViewById(R.id.buttonSchedProg1);
		btnProg[1]=(Button)findViewById(R.id.buttonSchedProg2);
		btnMode=(Button)findViewById(R.id.ButtonSchedMode);
		btnTempUp=(ImageButton)findViewById(R.id.imageButtonSchedTempUp);
		btnTempDown=(ImageButton)findViewById(R.id.imageButtonSchedTempDown);
		btnStart=(Button)findViewById(R.id.buttonSchedTimeStart);
		btnStop=(Button)findViewById(R.id.buttonSchedTimeStop);
		txTemp=(TextView)findViewById(R.id.textViewSchedTemp);
		timePicker_=(TimePicker)findViewById(R.id.timePickerSched);
		// Must run after every view lookup, because it highlights buttons and sets button text,
		// and before any listener can read currentSchedule.
		selectSchedule(PeldarelSchedule.Day.MON, 0);
		// button click 
		Button btnBack=(Button)findViewById(R.id.buttonSchedBack);
		// Commits the edits: only entries whose compare against the stored entry fails are queued,
		// so an unchanged schedule sends nothing before the activity closes.
		btnBack.setOnClickListener(new OnClickListener(){
			public void onClick (View v) {
				PeldarelState origState=AppPeldarel.thisAC().state;
				for(Day d : PeldarelSchedule.Day.values()) {
					for(int i=0;i<PeldarelSchedule.NUM_PROGS;i++) {
						PeldarelSchedule sch=schedule[d.ordinal()][i];
						if(!sch.compare(origState.schedule[d.ordinal()][i])) {
							AppPeldarel.thisAC().queueCommand(PeldarelCommand.newUpdateSchedule(sch));
						}
					}
				}
				finish();
			}
		});
		OnClickListener blDay = new OnClickListener() {
			public void onClick(View v) {
				// Keeps the current program number when the day changes; on WED program 1, tapping
				// the tag 0 button selects MON program 1.
				selectSchedule(Day.values()[(Integer) v.getTag()], currentSchedule.progNum);
			}
		};
		for(int i=0;i<7;i++) {
			btnDay[i].setTag(i);
			btnDay[i].setOnClickListener(blDay);
		}
		OnClickListener blProg = new OnClickListener() {
			public void onClick(View v) {
				// Keeps the current day and switches only the program.
				selectSchedule(currentSchedule.day, (Integer) v.getTag());
			}
		};
		for(int i=0;i<PeldarelSchedule.NUM_PROGS;i++) {
			btnProg[i].setTag(i);
			btnProg[i].setOnClickListener(blProg);
		}
		btnMode.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				PeldarelSchedule s=currentSchedule;
				// Cycles an entry through inactive, then each mode in enum order, then inactive
				// again; with three modes, taps go off→0→1→2→off.
				if(s.active) {
					if(s.mode.ordinal()>=(Mode.values().length-1)) {
						//auto-deselect and disable
						s.active=false;
						schedDeactivate();
					} else {
						s.mode=Mode.values()[s.mode.ordinal()+1];
						btnMode.setText(AcModeEnumAsText(s.mode));
						btnMode.setBackgroundResource(MainActivity.acModeButtonBackground[s.mode.ordinal()]);
					}
				} else {
					currentSchedule.active=true;
					currentSchedule.mode=Mode.values()[0];
					schedActivate();
				}
			}
		});
		btnTempUp.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PeldarelSchedule s=currentSchedule;
				// Steps in whole degrees; the bound is checked before the step, not after it.
				if(s.temperature<maxTemp) {
					s.temperature++;
					updateTemperature();
				}
			}
		});
		btnTempDown.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PeldarelSchedule s=currentSchedule;
				if(s.temperature>minTemp) {
					s.temperature--;
					updateTemperature();
				}
			}
		});
		btnStart.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				//show a time picker
				launchStartTimePicker();
			}
		});
		btnStop.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//show a time picker
				launchStopTimePicker();
			}
		});

		// Fires for user changes and also for the setter calls in the launch methods and in
		// updateTime's rounding, which is why pickermode gates the writes.
		timePicker_.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {


			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				updateTime();
			}
		});

	}
	/**
	 * Swaps the background drawable to mark the selected day, program or time button.
	 */
	private void highlightButton(Button b, boolean highlight) {
		b.setBackgroundResource(highlight?R.drawable.button_power_on:R.drawable.button);
	}
	/**
	 * Besides blanking the controls, it hides the picker and resets pickermode, so a picker left
	 * open for the previous entry cannot write into the next one.
	 */
	private void schedDeactivate() {
		txTemp.setText("-");
		btnMode.setText("");

		btnStart.setText("START");
		btnStop.setText("STOP");
		highlightButton(btnMode, false);
		btnTempUp.setEnabled(false);
		btnTempDown.setEnabled(false);
		highlightButton(btnStart, false);
		btnStart.setEnabled(false);
		highlightButton(btnStop, false);
		btnStop.setEnabled(false);
		timePicker_.setVisibility(View.INVISIBLE);
		pickermode = SCHEDPICKER.NONE;
	}
	/**
	 * Converts 24-hour time for display: hour 0 shows as 12 AM, 12 as 12 PM, and 13:05 as "1:05
	 * PM".
	 */
	private String formatSchedTime(String prefix, PeldarelTime t) {
		int dh=t.hour%12;
		if(dh==0) dh=12;
		String s=t.hour<12?"AM":"PM";
		return String.format("%s\n%d:%02d %s", prefix, dh, t.minute, s);
	}
	private void updateTemperature() {
		// The "0.#" pattern drops a zero fraction, so 22.0 shows as "22°" and 22.5 as "22.5°".
		txTemp.setText(String.format("%s\u00B0",temperatureFormat.format(currentSchedule.temperature)));
	}
	/**
	 * Enables every control and fills it from currentSchedule; it is called only for active
	 * entries.
	 */
	private void schedActivate() {
		updateTemperature();
		btnMode.setText(AcModeEnumAsText(currentSchedule.mode));
		btnMode.setBackgroundResource(MainActivity.acModeButtonBackground[currentSchedule.mode.ordinal()]);
		btnTempUp.setEnabled(true);
		btnTempDown.setEnabled(true);
		btnStart.setEnabled(true);
		btnStart.setText(formatSchedTime("START", currentSchedule.tStart));
		btnStop.setEnabled(true);
		btnStop.setText(formatSchedTime("STOP", currentSchedule.tStop));
	}
	/**
	 * Un-highlights the previous selection through its own day and progNum, which relies on each
	 * entry's fields matching its array slot.
	 */
	private void selectSchedule(Day day, int progid) {
		if(currentSchedule!=null) {
			highlightButton(btnDay[currentSchedule.day.ordinal()], false);
			highlightButton(btnProg[currentSchedule.progNum], false);
		}
		schedDeactivate();
		//this is the current selection
		currentSchedule=schedule[day.ordinal()][progid];
		highlightButton(btnDay[currentSchedule.day.ordinal()], true);
		highlightButton(btnProg[currentSchedule.progNum], true);
		if(currentSchedule.active) {
			// activate current schedule
			schedActivate();
		}
	}

	private void launchStartTimePicker() {
		// A second tap on START while its picker is showing hides the picker instead of reloading
		// it.
		if(pickermode!=SCHEDPICKER.START){
			highlightButton(btnStop, false);
			highlightButton(btnStart, true);
			// pickermode is NONE while the picker takes the values, so the onTimeChanged calls
			// fired by these setters write into neither time.
			pickermode=SCHEDPICKER.NONE;
			System.out.println("!!->Start:currentSchedule:"+currentSchedule.tStart.hour+":"+currentSchedule.tStart.minute);
			timePicker_.setCurrentHour(currentSchedule.tStart.hour);
			timePicker_.setCurrentMinute(currentSchedule.tStart.minute);
			pickermode=SCHEDPICKER.START;
			timePicker_.setVisibility(View.VISIBLE);
			System.out.println("!!->Start:"+timePicker_.getCurrentHour()+":"+timePicker_.getCurrentMinute());
		// toggle
		}else{
			highlightButton(btnStart, false);
			timePicker_.setVisibility(View.INVISIBLE);
			pickermode=SCHEDPICKER.NONE;
		}

	}
	private void launchStopTimePicker(){
		// Mirrors the start picker for tStop; tapping STOP while the start picker is open switches
		// the picker to the stop time.
		if(pickermode!=SCHEDPICKER.STOP){
			highlightButton(btnStart, false);
			highlightButton(btnStop, true);
			// NONE while the picker takes the values, so listener calls triggered by them leave
			// tStop alone.
			pickermode=SCHEDPICKER.NONE;
			System.out.println("!!->Stop:currentSchedule:"+currentSchedule.tStop.hour+":"+currentSchedule.tStop.minute);
			timePicker_.setCurrentHour(currentSchedule.tStop.hour);
			timePicker_.setCurrentMinute(currentSchedule.tStop.minute);
			pickermode=SCHEDPICKER.STOP;
			timePicker_.setVisibility(View.VISIBLE);
		}else{
			highlightButton(btnStop, false);
			timePicker_.setVisibility(View.INVISIBLE);
			pickermode=SCHEDPICKER.NONE;
		}

	}
	private void updateTime()
	{
		// Rounds the minute down to a multiple of ten: 7:37 becomes 7:30. setCurrentMinute fires
		// this method again with 30, which stores the same value.
		int m=timePicker_.getCurrentMinute();
		System.out.println("!!->UpdateTime():"+timePicker_.getCurrentHour()+":"+m);
		int suggestedMinute=m-(m%10);
		if(suggestedMinute!=m){
			timePicker_.setCurrentMinute(suggestedMinute);
		}
		// The stored time uses suggestedMinute rather than rereading the picker, so it is already
		// rounded even before the picker updates.
		switch(pickermode){
		case START:
			currentSchedule.tStart=new PeldarelTime(timePicker_.getCurrentHour(), suggestedMinute);
			btnStart.setText(formatSchedTime("START", currentSchedule.tStart));
			System.out.println("!!->btnStart:"+btnStart.getText());
			break;
		case STOP:
			currentSchedule.tStop=new PeldarelTime(timePicker_.getCurrentHour(), suggestedMinute);
			btnStop.setText(formatSchedTime("STOP", currentSchedule.tStop));
			System.out.println("!!->btnStop:"+btnStop.getText());
			break;
		case NONE: 
		default:
			//NOP
		}
	}

}
