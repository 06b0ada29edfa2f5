/*
 * Mirrors the air conditioner's reported status and its weekly schedule. parseUri merges a status
 * query into the fields and changes only values that are present and valid. parseInspectionUri
 * fills the indoor unit, outdoor unit and error code strings, either straight from name parameters
 * or by splitting packed integers into lookup-table indices. The mode is kept as a bit mask in
 * mode_flags, and static helpers turn it into a Mode, a single bit to send, or display text.
 * SetDayAndTime records a local clock change and arms discardTimeSent so that parseUri leaves the
 * time alone until that marker expires.
 */
package com.peldarel.skyfi;

import android.net.Uri;

public class PeldarelState
{	
	// ====[ ENUMS ]======================================================
	public enum Mode
	{
		MODE_AUTO,
		MODE_COOLING,
		MODE_HEATING,
		MODE_FAN,		// NOTE: Order matters, ordinals index PeldarelControl.acModeMask
		MODE_DRY
	};

	public enum FanMode
	{
		FAN_OFF,
		FAN_ON,
		FAN_AUTO;
		/**
		 * Cycles OFF, ON, AUTO and back to OFF; the modulo wraps the last ordinal round to 0.
		 */
		public FanMode getNext(){return values()[(ordinal()+1)%values().length];}
	}
	
	public enum Units {DEGREES_C, DEGREES_F};
	
	// ====[ VARIABLES ]======================================================
	public boolean power;
	public double settemp;
	public Units units;
	public int fanspeed;
	public FanMode fanmode;
	public int zone;
	public double liveOutdoorTemp;
	public double liveRoomTemp;
	public int liveLouvrePosition;
	
	public boolean onTimerActive, offTimerActive;
	/**
	 * Bit mask read by parseAcMode: 1 auto, 2 heat, 4 dry, 8 cool, 0x10 fan. Several bits may be
	 * set at once.
	 */
	public int mode_flags;
	public PeldarelSchedule.Day day;
	public PeldarelTime time;
	/**
	 * Indexed [day ordinal][program number], seven rows by NUM_PROGS columns, and filled with
	 * defaults by the constructor.
	 */
	public PeldarelSchedule[][] schedule;	
	public boolean filterChange;
	public boolean testMode;
	
	public int onTimer, offTimer;
		
	// Unit/Error codes:
	public String inUnit,outUnit;
	public String errCode;
	
	// Set when the day and time are sent to the device; checked before accepting a time update
	tResponseDiscard discardTimeSent;


	// = Decode unit names =======================================================

	private static final String[] DIVISION_LOOKUP =
	{
		/* 0x0*/	"0",
		/* 0x1*/	"A",
		/* 0x2*/	"C",
		/* 0x3*/	"E",
		/* 0x4*/	"H",
		/* 0x5*/	"F",
		/* 0x6*/	"J",
		/* 0x7*/	"L",
		/* 0x8*/	"P",
		/* 0x9*/	"U",
	};

	private static final String[] CONTENTS_LOOKUP =
	{
		/* 0x0*/	"0",
		/* 0x1*/	"1",
		/* 0x2*/	"2",
		/* 0x3*/	"3",
		/* 0x4*/	"4",
		/* 0x5*/	"5",
		/* 0x6*/	"6",
		/* 0x7*/	"7",
		/* 0x8*/	"8",
		/* 0x9*/	"9",
		/* 0xA*/	"A",
		/* 0xB*/	"H",
		/* 0xC*/	"C",
		/* 0xD*/	"J",
		/* 0xE*/	"E",
		/* 0xF*/	"F",
	};

	/**
	 * Indexed by each 5-bit field of a packed unit code, so it holds 32 entries for the values 0
	 * to 31.
	 */
	private static final String[] UNIT_CODE_LOOKUP =
	{
		/* 	0				*/	"-",
		/* 	1				*/	"1",
		/* 	2				*/	"2",
		/* 	3				*/	"3",
		/* 	4				*/	"4",
		/* 	5				*/	"5",
		/* 	6				*/	"6",
		/* 	7				*/	"7",
		/* 	8				*/	"8",
		/* 	9				*/	"9",
		/* 10				*/	"A",
		/* 11				*/	"C",
		/* 12				*/	"E",
		/* 13				*/	"F",
		/* 14				*/	"ヒ",
			/* 15				*/	"H",
			/* 16				*/	"J",
			/* 17				*/	"E'",
		/* 18				*/	"L",
		/* 19				*/	"U",
		/* 20				*/	"ミ",
			/* 21				*/	"P",
			/* 22				*/	"P'",
			/* 23				*/	"P\"",
			/* 24				*/	"U'",
			/* 25				*/	"2'",
			/* 26				*/	"A'",
			/* 27				*/	"E\"",
			/* 28				*/	"F'",
		/* 29				*/	"コ",
		/* 30				*/	"ト",
		/* 31				*/	"リ",
	};

	/**
	 * Splits the low byte into two nibbles. The high nibble indexes DIVISION_LOOKUP, the low
	 * nibble indexes CONTENTS_LOOKUP, and the two entries are joined. For 0x3A the indices are 3
	 * and 10. A high nibble above 9 falls back to index 0, and bits above the low byte are masked
	 * off.
	 */
	private String decodeErrorCodes(int errorCodes)
	{
		int divisionCode = (errorCodes & 0xF0) >> 4;
		int contentsCode = (errorCodes & 0x0F);

		if(divisionCode < 0 || divisionCode > 9)
		{
			divisionCode = 0;
		}

		if(contentsCode < 0 || contentsCode > 15)
		{
			contentsCode = 0;
		}

		return String.format("%s%s", DIVISION_LOOKUP[divisionCode], CONTENTS_LOOKUP[contentsCode]);
	}

	/**
	 * Unpacks a 16-bit code into three fields (bits 15 to 11, 10 to 6 and 5 to 0), looks each one
	 * up in UNIT_CODE_LOOKUP and appends the horsepower after a slash. For 0x0843 the fields are
	 * 1, 1 and 3. Only the 6-bit field can reach 32 or more, and such a value falls back to index
	 * 0.
	 */
	private String decodeUnitCodes(int unitCode, int unitHorsepower)
	{
		int systemCode = (unitCode & 0xF800) >> 11;	// 5 bits
		int typeCode = (unitCode & 0x7C0) >> 6;		// 5 bits
		int	progressiveCode = (unitCode & 0x3F);	// 6 bits

		// Values 251-255 encode larger horsepower ratings
		if(unitHorsepower < 0 || unitHorsepower > 250)
		{
			switch(unitHorsepower)
			{
			case 251:
				unitHorsepower = 280;
				break;

			case 252:
				unitHorsepower = 290;
				break;

			case 253:
				unitHorsepower = 300;
				break;

			case 254:
				unitHorsepower = 310;
				break;

			case 255:
				unitHorsepower = 320;
				break;

			// Any other value outside 0..250, including a negative one, is printed unchanged.
			default:
				break;
			}
		}

		if(systemCode >= 32)
		{
			systemCode = 0;
		}

		if(typeCode >= 32)
		{
			typeCode = 0;
		}

		if(progressiveCode >= 32)
		{
			progressiveCode = 0;
		}

		return String.format("%s%s%s/%d", UNIT_CODE_LOOKUP[systemCode], UNIT_CODE_LOOKUP[typeCode], UNIT_CODE_LOOKUP[progressiveCode], unitHorsepower);
	}


	// = Unit code handling =======================================================

	public void parseInspectionUri(Uri uri)
	{
		// Check if unit-name field is sent directly

		if(StdUtils.uri_safeParse_Bool(uri, "indata", false))
		{
			// When indata is true the name is taken verbatim; it is null if inunitname is absent.
			inUnit = uri.getQueryParameter("inunitname");
		}
		else
		{
			// Compute unit code
			int inUnitCode = StdUtils.uri_safeParse_Int(uri, "inunit", 0);
			// A missing field defaults to 0, which gives index 0 for all three code fields and
			// horsepower 0.
			int inUnitHP = StdUtils.uri_safeParse_Int(uri, "inunithp", 0);
			inUnit = decodeUnitCodes(inUnitCode, inUnitHP);
		}

		// Check if unit-name field is sent directly
		if(StdUtils.uri_safeParse_Bool(uri, "outdata", false))
		{
			outUnit = uri.getQueryParameter("outunitname");
		}
		else
		{
			// Compute unit code
			int outUnitCode = StdUtils.uri_safeParse_Int(uri, "outunit", 0);
			int outUnitHP = StdUtils.uri_safeParse_Int(uri, "outunithp", 0);
			outUnit = decodeUnitCodes(outUnitCode, outUnitHP);
		}

		// Check if error-code field is sent directly
		errCode = uri.getQueryParameter("errcode");

		// An errcode parameter, even an empty one, takes precedence over errdata.
		if(errCode == null)
		{
			// Compute error code
			int errData = StdUtils.uri_safeParse_Int(uri, "errdata", 0);
			errCode = decodeErrorCodes(errData);
		}
	}	
	

	// = Parse URI =======================================================
	public void parseUri(Uri uri)
	{
		// Each field defaults to its current value, so a parameter missing from this response
		// leaves the earlier state in place.
		power = StdUtils.uri_safeParse_Bool(uri, "opmode", power);

		String sTemp = uri.getQueryParameter("acmode");
		if(null != sTemp)
		{
			int nTemp = StdUtils.safeParseInt(sTemp, -1);
			if(nTemp >= 0) mode_flags = nTemp;		// Only set it if valid
		}
		
		onTimerActive = StdUtils.uri_safeParse_Bool(uri, "tonact", onTimerActive);
		offTimerActive = StdUtils.uri_safeParse_Bool(uri, "toffact", offTimerActive);
		
		sTemp = uri.getQueryParameter("units");
		if(null != sTemp)
		{
			// Only the first character counts, and anything other than F selects Celsius.
			switch(sTemp.charAt(0))
			{
				case 'C': units = Units.DEGREES_C; break;
				case 'F': units = Units.DEGREES_F; break;
				default: units = Units.DEGREES_C; break;
			}
		}

		settemp = StdUtils.uri_safeParse_Double(uri, "settemp", settemp);

		sTemp = uri.getQueryParameter("fanflags");
		// Any value other than 0, 1 or 3 leaves fanmode as it was; 2 has no case.
		int nTemp = StdUtils.safeParseInt(sTemp, -1);
		switch(nTemp)
		{
			case 0: fanmode = FanMode.FAN_OFF; break;
			case 1: fanmode = FanMode.FAN_ON; break;
			case 3: fanmode = FanMode.FAN_AUTO; break;
		}

		int f = StdUtils.uri_safeParse_Int(uri, "fanspeed", -1);
		// A speed outside 0..MAX_FANSPEED is discarded rather than clamped.
		if(f>=0 && f<=MAX_FANSPEED) fanspeed = f;

		// Only the low byte is kept, so 0x0105 becomes 5.
		zone = StdUtils.uri_safeParse_Int(uri, "zone", zone) & 0xFF;

		sTemp = uri.getQueryParameter("day");
		if(null != sTemp)
		{
			int nDay = StdUtils.safeParseInt(sTemp, -1);
			// A day number that is out of range or cannot be parsed leaves day unchanged.
			if(nDay>=0 && nDay<7) day = PeldarelSchedule.Day.values()[nDay];
		}
		
		// The reported time is applied only when Check returns null, so a time just set locally
		// is not overwritten by the device for 10 s.
		discardTimeSent = tResponseDiscard.Check(discardTimeSent);
		if(null == discardTimeSent)
		{							
			sTemp = uri.getQueryParameter("time");
			// PeldarelTime(String) clamps the result to 0..23 hours and 0..59 minutes.
			if(null != sTemp) time = new PeldarelTime(sTemp);
		}

		liveLouvrePosition = StdUtils.uri_safeParse_Int(uri, "louvre", liveLouvrePosition);
		liveOutdoorTemp = StdUtils.uri_safeParse_Double(uri, "outsidetemp", liveOutdoorTemp);
		liveRoomTemp = StdUtils.uri_safeParse_Double(uri, "roomtemp", liveRoomTemp);
		filterChange = StdUtils.uri_safeParse_Bool(uri, "flt", filterChange);
		testMode = StdUtils.uri_safeParse_Bool(uri, "test", testMode);
	}


	// = Support functions =============================================
	public String renderUnits()
	{
		switch(units)
		{
		case DEGREES_C: return "C";
		case DEGREES_F: return "F";
		default:return "C";
		}
	}

	public static final int MAX_FANSPEED = 3;

	public int MAX_LOUVREPOSITION = 5;

	// Min possible temperature in Celsius and Fahrenheit
	static final int DEGREES_C_MIN = 16;
	static final int DEGREES_F_MIN = 60;

	// Max possible temperature in Celsius and Fahrenheit
	static final int DEGREES_C_MAX = 32;
	static final int DEGREES_F_MAX = 90;

	/**
	 * Any unit other than Celsius uses the Fahrenheit limits, 60 to 90, instead of 16 to 32.
	 */
	public double getMinTemp()
	{
		return units == Units.DEGREES_C ? DEGREES_C_MIN : DEGREES_F_MIN;
	}
	public double getMaxTemp()
	{
		return units == Units.DEGREES_C ? DEGREES_C_MAX : DEGREES_F_MAX;
	}
	
	/**
	 * The first set bit in the order 1, 2, 4, 8, 0x10 decides, so 0x0A (heat and cool) yields
	 * MODE_HEATING and 0 yields MODE_AUTO.
	 */
	static public Mode parseAcMode(int modeflags)
	{
		if((modeflags&1)!=0) return Mode.MODE_AUTO;
		else if((modeflags&2)!=0) return Mode.MODE_HEATING;
		else if((modeflags&4)!=0) return Mode.MODE_DRY;
		else if((modeflags&8)!=0) return Mode.MODE_COOLING;
		else if((modeflags&0x10)!=0) return Mode.MODE_FAN;
		else return Mode.MODE_AUTO;
	}

	/**
	 * Reduces the mask to its single highest-priority bit, in the same order as parseAcMode. For
	 * example, 0x0A gives 2, and an empty mask gives 0.
	 */
	static public int parseModeFlagsToSend(int modeflags)
	{
		if((modeflags&1)!=0) return 1;
		else if((modeflags&2)!=0) return 2;
		else if((modeflags&4)!=0) return 4;
		else if((modeflags&8)!=0) return 8;
		else if((modeflags&0x10)!=0) return 16;
		else return 0;
	}

	/**
	 * Tests the bits in the order 1, 8, 2, 0x10, so a mask with several bits advances from the
	 * first match: 0x0A is treated as cool and becomes 2. A mask with none of these bits becomes
	 * auto.
	 */
	private int GetNextMode(int modeflags)
	{
		if((modeflags&1)!=0) return 8;  			// Auto -> Cool
			else if((modeflags&8)!=0) return 2;		// Cool -> Heat
			else if((modeflags&2)!=0) return 16;  	// Heat -> Fan
			else if((modeflags&0x10)!=0) return 4;  // Fan  -> Dry
			else return 1;  						// Dry  -> Auto 
	}

	public void GotoNextMode()
	{
		// This replaces mode_flags with a single bit and drops any others.
		mode_flags = GetNextMode(mode_flags);
	}
	
	/**
	 * A null mode falls through every test and returns an empty string.
	 */
	static public String AcModeEnumAsText(Mode mode_enum)
	{
		try
		{
			String s = "-";
	
				if(mode_enum==Mode.MODE_HEATING) s = "HEAT";
			else if(mode_enum==Mode.MODE_DRY) s = "DRY";
			else if(mode_enum==Mode.MODE_COOLING) s = "COOL";
			else if(mode_enum==Mode.MODE_FAN) s = "FAN";
			else if(mode_enum==Mode.MODE_AUTO) s = "AUTO";
			else s = "";  // Error: Mode UNKNOWN !
	
			return s;
		}
		catch(Exception e) {}
		return "-";
	}

	public Mode GetAcEnum()
	{
		return parseAcMode(mode_flags);
	}

	/**
	 * Heat, dry, cool and fan are tested in that order and only the first match is kept, then the
	 * auto bit is added as a prefix. So 0x03 gives "AUTO HEAT", 0x01 gives "AUTO " and 0 gives an
	 * empty string.
	 */
	static public String AcModeFlagsAsText(int modeflags)
	{
		String s = "";
		try
		{
			if((modeflags&2)!=0) s = "HEAT";
			else if((modeflags&4)!=0) s = "DRY";
			else if((modeflags&8)!=0) s = "COOL";
			else if((modeflags&0x10)!=0) s = "FAN";
	
			if((modeflags&1)!=0) s = "AUTO " + s;
		}
		catch (Exception e) {return "-";}
		return s;
	}

	public String getModeText()
	{
		return AcModeFlagsAsText(mode_flags);
	}
	
	public boolean isTimerSet()
	{
		return onTimerActive || offTimerActive;
	}

	public boolean hasSchedule()
	{
		for(PeldarelSchedule.Day d: PeldarelSchedule.Day.values())
		{
			for(int n=0; n<PeldarelSchedule.NUM_PROGS; ++n)
			{
				// Null slots are skipped, and the first enabled program ends the search.
				if(null!=schedule[d.ordinal()][n] && schedule[d.ordinal()][n].active)
				{
					return true;
				}
			}			
		}
		return false;
	}
	
	public boolean shouldShowFilterChange()
	{
		return filterChange;
	}
	
	public boolean isTestMode()
	{
		return testMode;
	}

	/**
	 * givenDay must be 0..6. The discard marker is set first, so the next status responses do not
	 * replace the time just sent.
	 */
	public void SetDayAndTime(int givenDay, PeldarelTime givenTime)
	{
		discardTimeSent = new tResponseDiscard("Time&Day");
		day = PeldarelSchedule.Day.values()[givenDay];
		time = givenTime;
	}
	
	
	// = Constructors ====================================================	

	public PeldarelState()
	{
		super();
		power = false;
		settemp = 0;
		units = Units.DEGREES_C;
		mode_flags = 0;
		fanmode = FanMode.FAN_OFF;
		fanspeed = 0;
		zone = 0;
		liveOutdoorTemp = 0;
		liveRoomTemp = 0;
		liveLouvrePosition = 0;
		
		day = PeldarelSchedule.Day.MON;
		time = new PeldarelTime(6,0);
		// onTimer and offTimer still hold their default 0 here, so both flags start false.
		onTimerActive = onTimer>0;
		offTimerActive = offTimer>0;
		
		// Every slot gets a disabled default program, so hasSchedule returns false until a program
		// is enabled.
		schedule = new PeldarelSchedule[PeldarelSchedule.Day.values().length][PeldarelSchedule.NUM_PROGS];
		for(PeldarelSchedule.Day d: PeldarelSchedule.Day.values())
		{
			for(int n=0; n<PeldarelSchedule.NUM_PROGS; ++n)
			{
				schedule[d.ordinal()][n] = new PeldarelSchedule(d, n);
			}			
		}
		filterChange = false;
		testMode = false;
	}
}
