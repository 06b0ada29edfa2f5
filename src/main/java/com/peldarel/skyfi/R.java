package com.peldarel.skyfi;

public final class R {
    public static final class array {
        public static final int UNIT_CODES_LOOKUP = 2131099651;
        public static final int acmodes = 2131099649;
        public static final int days_of_week = 2131099650;
        public static final int onofftimervalues = 2131099648;
    }

    public static final class attr {
    }

    public static final class color {
        public static final int bg = 2131230720;
        public static final int col_button_dim = 2131230724;
        public static final int col_fan = 2131230730;
        public static final int col_mode_auto = 2131230725;
        public static final int col_mode_cool = 2131230726;
        public static final int col_mode_dry = 2131230729;
        public static final int col_mode_fan = 2131230728;
        public static final int col_mode_heat = 2131230727;
        public static final int col_power_on = 2131230732;
        public static final int col_timer = 2131230731;
        public static final int text = 2131230721;
        public static final int textdim = 2131230722;
        public static final int texterror = 2131230723;
    }

    public static final class dimen {
        public static final int btnCnrRad = 2130968583;
        public static final int btnPadH = 2130968581;
        public static final int btnPadV = 2130968582;
        public static final int btnStrokeWidth = 2130968580;
        public static final int indent = 2130968579;
        public static final int padding_large = 2130968578;
        public static final int padding_medium = 2130968577;
        public static final int padding_small = 2130968576;
    }

    public static final class drawable {
        public static final int button = 2130837504;
        public static final int button_clicked = 2130837505;
        public static final int button_dim = 2130837506;
        public static final int button_mode = 2130837507;
        public static final int button_mode_auto = 2130837508;
        public static final int button_mode_cool = 2130837509;
        public static final int button_mode_dry = 2130837510;
        public static final int button_mode_fan = 2130837511;
        public static final int button_mode_heat = 2130837512;
        public static final int button_normal = 2130837513;
        public static final int button_normal_mode = 2130837514;
        public static final int button_normal_mode_auto = 2130837515;
        public static final int button_normal_mode_cool = 2130837516;
        public static final int button_normal_mode_dry = 2130837517;
        public static final int button_normal_mode_fan = 2130837518;
        public static final int button_normal_mode_heat = 2130837519;
        public static final int button_normal_power_on = 2130837520;
        public static final int button_power_on = 2130837521;
        public static final int ic_action_search = 2130837522;
        public static final int ic_launcher = 2130837523;
        public static final int icon_120x120 = 2130837524;
        public static final int icon_57x57 = 2130837525;
        public static final int louvreswing = 2130837526;
        public static final int statedisplay = 2130837527;
        public static final int swingall = 2130837528;
        public static final int swinglr0 = 2130837529;
        public static final int swinglr1 = 2130837530;
        public static final int swinglr2 = 2130837531;
        public static final int swinglr3 = 2130837532;
        public static final int swinglr4 = 2130837533;
        public static final int swinglrall = 2130837534;
        public static final int swingp01 = 2130837535;
        public static final int swingp11 = 2130837536;
        public static final int swingp21 = 2130837537;
        public static final int swingp31 = 2130837538;
        public static final int swingp41 = 2130837539;
        public static final int tab_control = 2130837540;
        public static final int tab_settings = 2130837541;
        public static final int tab_timer = 2130837542;
        public static final int tabcontrol48 = 2130837543;
        public static final int tabcontrol48selected = 2130837544;
        public static final int tabsettings48 = 2130837545;
        public static final int tabsettings48selected = 2130837546;
        public static final int tabtimer48 = 2130837547;
        public static final int tabtimer48selected = 2130837548;
        public static final int titlebar = 2130837549;
        public static final int tri_down = 2130837550;
        public static final int tri_up = 2130837551;
    }

    public static final class id {
        public static final int ButtonFan = 2131361861;
        public static final int ButtonMode = 2131361862;
        public static final int ButtonSchedMode = 2131361803;
        public static final int TextView02 = 2131361820;
        public static final int btnWifiLocal = 2131361838;
        public static final int btnWifiStandalone = 2131361836;
        public static final int buttonClearFilter = 2131361830;
        public static final int buttonClockSave = 2131361815;
        public static final int buttonConfCancel = 2131361842;
        public static final int buttonConfSave = 2131361843;
        public static final int buttonConnCancel = 2131361827;
        public static final int buttonDealerEdit = 2131361829;
        public static final int buttonGoRoaming = 2131361826;
        public static final int buttonGoWifi = 2131361822;
        public static final int buttonLouvre = 2131361863;
        public static final int buttonPower = 2131361860;
        public static final int buttonQuickOff = 2131361875;
        public static final int buttonQuickOn = 2131361874;
        public static final int buttonSchedBack = 2131361812;
        public static final int buttonSchedDay0 = 2131361792;
        public static final int buttonSchedDay1 = 2131361793;
        public static final int buttonSchedDay2 = 2131361794;
        public static final int buttonSchedDay3 = 2131361795;
        public static final int buttonSchedDay4 = 2131361796;
        public static final int buttonSchedDay5 = 2131361797;
        public static final int buttonSchedDay6 = 2131361798;
        public static final int buttonSchedProg1 = 2131361800;
        public static final int buttonSchedProg2 = 2131361801;
        public static final int buttonSchedTimeStart = 2131361809;
        public static final int buttonSchedTimeStop = 2131361810;
        public static final int buttonScheduleSimple = 2131361878;
        public static final int buttonScheduleZoned = 2131361879;
        public static final int buttonSettingsClock = 2131361867;
        public static final int buttonSettingsConnection = 2131361871;
        public static final int buttonSettingsDealer = 2131361869;
        public static final int buttonSettingsMaintenance = 2131361870;
        public static final int buttonSettingsWiFi = 2131361866;
        public static final int buttonSettingsZones = 2131361868;
        public static final int checkBoxTestMode = 2131361831;
        public static final int container = 2131361834;
        public static final int editTextDealer = 2131361828;
        public static final int editTextRoamId = 2131361825;
        public static final int editTextWifiPassphrase = 2131361841;
        public static final int editTextZoneEditFullname = 2131361846;
        public static final int imageButtonSchedTempDown = 2131361807;
        public static final int imageButtonSchedTempUp = 2131361804;
        public static final int imageButtonTempDown = 2131361858;
        public static final int imageButtonTempUp = 2131361857;
        public static final int imageLouvre = 2131361859;
        public static final int imageView1 = 2131361848;
        public static final int layoutTabControl = 2131361847;
        public static final int layoutTabSettings = 2131361865;
        public static final int layoutTabTimer = 2131361873;
        public static final int listViewSettingsZones = 2131361844;
        public static final int menu_settings = 2131361880;
        public static final int panelLocalWifi = 2131361839;
        public static final int panelStandaloneWifi = 2131361837;
        public static final int radioWifiType = 2131361835;
        public static final int scroll = 2131361833;
        public static final int spinWifiSerialId = 2131361821;
        public static final int spinWifiSsid = 2131361840;
        public static final int spinnerClockDay = 2131361813;
        public static final int spinnerOffTimer = 2131361877;
        public static final int spinnerOnTimer = 2131361876;
        public static final int tableRow1 = 2131361799;
        public static final int tableRow2 = 2131361802;
        public static final int tableRow3 = 2131361805;
        public static final int tableRow4 = 2131361808;
        public static final int textOutdoor = 2131361824;
        public static final int textTemp = 2131361852;
        public static final int textView3 = 2131361823;
        public static final int textView4 = 2131361819;
        public static final int textViewAcMode = 2131361851;
        public static final int textViewAppVersion = 2131361872;
        public static final int textViewConnState = 2131361817;
        public static final int textViewFanMode = 2131361853;
        public static final int textViewFanSpeed = 2131361854;
        public static final int textViewFilterChange = 2131361855;
        public static final int textViewInspection = 2131361832;
        public static final int textViewModeSettings = 2131361850;
        public static final int textViewModeTimer = 2131361849;
        public static final int textViewOutdoor = 2131361856;
        public static final int textViewRoom = 2131361818;
        public static final int textViewSS1 = 2131361816;
        public static final int textViewSchedTemp = 2131361806;
        public static final int textViewZoneEditTitle = 2131361845;
        public static final int timePickerClock = 2131361814;
        public static final int timePickerSched = 2131361811;
        public static final int zoneButtonTable = 2131361864;
    }

    public static final class layout {
        public static final int activity_main = 2130903040;
        public static final int activity_schedule = 2130903041;
        public static final int activity_settings_clock = 2130903042;
        public static final int activity_settings_connection = 2130903043;
        public static final int activity_settings_dealer = 2130903044;
        public static final int activity_settings_maintenance = 2130903045;
        public static final int activity_settings_wifi = 2130903046;
        public static final int activity_settings_zones = 2130903047;
        public static final int dialog_zone_edit = 2130903048;
        public static final int pane_control = 2130903049;
        public static final int pane_settings = 2130903050;
        public static final int pane_timer = 2130903051;
    }

    public static final class menu {
        public static final int activity_main = 2131296256;
    }

    public static final class string {
        public static final int app_name = 2131034112;
        public static final int btn_fan = 2131034116;
        public static final int btn_louvre = 2131034184;
        public static final int btn_mode = 2131034115;
        public static final int btn_power_off = 2131034113;
        public static final int btn_power_on = 2131034114;
        public static final int changefilter = 2131034181;
        public static final int clearfilter = 2131034182;
        public static final int clockSet = 2131034173;
        public static final int conf_localwifi = 2131034133;
        public static final int conf_passphrase_hint = 2131034143;
        public static final int conf_password = 2131034135;
        public static final int conf_wifi_local = 2131034139;
        public static final int conf_wifi_local_tip = 2131034140;
        public static final int conf_wifi_standalone = 2131034137;
        public static final int conf_wifi_standalone_tip = 2131034138;
        public static final int conf_wifisecurity = 2131034141;
        public static final int conf_wifissid = 2131034142;
        public static final int conngo = 2131034179;
        public static final int connhelp = 2131034180;
        public static final int connid = 2131034175;
        public static final int conninet = 2131034177;
        public static final int connscan = 2131034178;
        public static final int connwifi = 2131034176;
        public static final int day0 = 2131034161;
        public static final int day1 = 2131034162;
        public static final int day2 = 2131034163;
        public static final int day3 = 2131034164;
        public static final int day4 = 2131034165;
        public static final int day5 = 2131034166;
        public static final int day6 = 2131034167;
        public static final int dialog_cancel = 2131034156;
        public static final int dialog_ok = 2131034155;
        public static final int edit = 2131034174;
        public static final int empty_string = 2131034187;
        public static final int fan_auto = 2131034124;
        public static final int fan_full_auto = 2131034125;
        public static final int fan_high = 2131034128;
        public static final int fan_low = 2131034126;
        public static final int fan_med = 2131034127;
        public static final int fan_off = 2131034123;
        public static final int fan_on = 2131034122;
        public static final int menu_settings = 2131034131;
        public static final int mode_auto = 2131034117;
        public static final int mode_cool = 2131034118;
        public static final int mode_dry = 2131034121;
        public static final int mode_fan = 2131034120;
        public static final int mode_heat = 2131034119;
        public static final int mode_settings = 2131034130;
        public static final int mode_timer = 2131034129;
        public static final int offtimer = 2131034158;
        public static final int ontimer = 2131034157;
        public static final int prog1 = 2131034168;
        public static final int prog2 = 2131034169;
        public static final int schedBack = 2131034170;
        public static final int schedStart = 2131034171;
        public static final int schedStop = 2131034172;
        public static final int schedule = 2131034159;
        public static final int setting_clock = 2131034145;
        public static final int setting_dealer = 2131034147;
        public static final int setting_wifi = 2131034144;
        public static final int setting_zones = 2131034146;
        public static final int testmode = 2131034183;
        public static final int text_outdoor = 2131034185;
        public static final int text_room = 2131034186;
        public static final int title_activity_main = 2131034132;
        public static final int title_schedule = 2131034160;
        public static final int title_settings = 2131034134;
        public static final int title_settings_clock = 2131034150;
        public static final int title_settings_connect = 2131034153;
        public static final int title_settings_dealer = 2131034151;
        public static final int title_settings_maintenance = 2131034152;
        public static final int title_settings_wifi = 2131034148;
        public static final int title_settings_zones = 2131034149;
        public static final int title_timer = 2131034136;
        public static final int zoneinuse = 2131034154;
    }

    public static final class style {
        public static final int AppTheme = 2131165184;
        public static final int text_fan_active = 2131165191;
        public static final int text_mode = 2131165185;
        public static final int text_mode_auto = 2131165186;
        public static final int text_mode_cool = 2131165187;
        public static final int text_mode_dry = 2131165190;
        public static final int text_mode_fan = 2131165189;
        public static final int text_mode_heat = 2131165188;
        public static final int text_timer_active = 2131165192;
        public static final int zone_button_text = 2131165193;
    }
}
