/*
 * Presents and edits the user profile, activity goals, sleep, notification, heart-rate and display
 * settings for a paired device, and drives the sync that pushes them to it. loadSettings builds
 * working objects (localUser, localSettings, localNotificationInfo, localHeartRateSettings) from
 * the Session. Each tap on a value opens a list, number, time or date dialog that edits those
 * objects and then calls updateTextViews to redraw every value. saveSettings writes everything
 * back to the Session and the managers, and onPause always calls it. The sync button saves first,
 * then connects, and the deviceManagerListener callbacks chain the settings, calibration,
 * vibration and heart-rate steps before handing the device listener back to CallMonitorService.
 */
package com.cynerix.goup.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cynerix.goup.R;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.dialogfragment.DatePickerDialogFragment;
import com.cynerix.goup.dialogfragment.DoubleNumberDialogFragment;
import com.cynerix.goup.dialogfragment.NumberDialogFragment;
import com.cynerix.goup.dialogfragment.NumberDialogFragment.NumberChangeListener;
import com.cynerix.goup.dialogfragment.TimePickerDialogFragment;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.HeartRateSettingsManager;
import com.cynerix.goup.manager.NotificationInfoManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.Session.ConnectionHost;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.Calibration;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.HeartRateSettings;
import com.cynerix.goup.model.NotificationInfo;
import com.cynerix.goup.model.NotificationInfo.NotificationMode;
import com.cynerix.goup.model.NotificationInfo.NotificationType;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.Settings.HeightUnit;
import com.cynerix.goup.model.Settings.Language;
import com.cynerix.goup.model.Settings.WeightUnit;
import com.cynerix.goup.model.User;
import com.cynerix.goup.service.CallMonitorService;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.TimeUtil;
import com.cynerix.goup.util.UIUtils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fragment whose edits live only in the local working objects until saveSettings runs, either from
 * onPause or from the sync button. onResume reloads them from the Session, so the Session is the
 * source of truth across pauses. The class also overrides performActionWhenConnectionSuccess and
 * getAPPLocale from its superclass to plug into the connection flow and the locale lookup.
 */
public class SettingsFragment extends ConnectionFragment {
	
	/**
	 * Log tag passed to every DLog call here; it is the runtime simple class name, so a subclass
	 * would log under its own name.
	 */
	public final String TAG = getClass().getSimpleName();
	
	/**
	 * Heart-rate bounds in beats per minute, used as the range of both zone bound pickers.
	 */
	public	static final Integer MIN_HEART_RATE = 50;
	public 	static final Integer MAX_HEART_RATE = 250;
	/**
	 * Weight range in kilograms. It limits the kg picker, accepts or rejects the chosen weight,
	 * and sets the end points of both kg/lb lookup tables built in setUpWeightPopUpElements.
	 */
	public 	static final Integer MIN_WEIGHT_IN_KG = 30;
	public 	static final Integer MAX_WEIGHT_IN_KG = 460;
	/**
	 * Height range in centimetres for the metric height picker; the imperial picker uses its own 2
	 * to 7 ft range instead.
	 */
	public 	static final Integer MIN_HEIGHT_IN_CM = 91;
	public 	static final Integer MAX_HEIGHT_IN_CM = 241;
	/**
	 * Upper end of the hour picker in the idle-time dialog; minutes always run 0 to 59.
	 */
	public 	static final Integer MAX_MOVE_TIME_HOURS = 4;
	/**
	 * Display timeout range in seconds; updateTextViews shows the stored value with a " sec"
	 * suffix.
	 */
	public 	static final int MIN_DISPLAY_TIMEOUT = 3;
	public 	static final int MAX_DISPLAY_TIMEOUT = 30;
	/**
	 * Caps for goal distance input: 50000 metres when the unit is KM and 50 miles otherwise.
	 * loadSettings applies them to the derived values, and both distance dialogs clamp typed input
	 * to them.
	 */
	public 	static final float MAX_GOAL_DISTANCE_KM_IN_M = 50000;
	public 	static final float MAX_GOAL_DISTANCE_MILE = 50;
	/**
	 * Largest sleep window in minutes offered by windowPopUp; the setting itself is stored in
	 * seconds.
	 */
	public 	static final int MAX_WINDOW = 20;
	public 	static final float FONT_SIZE = 26;
	/**
	 * Counts settings re-sends after a device timeout. The sync button resets it to 0, and
	 * onDeviceTimeout gives up once it reaches 3.
	 */
	private int retry;
	
	/**
	 * Hour and minute of the idle-time dialog, held between the two picker callbacks so each one
	 * can rebuild the interval from both parts. They are static, so every instance of this
	 * fragment shares them.
	 */
	private static int moveTimeHours;
	private static int moveTimeMinutes;
	/**
	 * Feet and remaining inches of the imperial height dialog, shared between its two picker
	 * callbacks in the same way as the move-time fields.
	 */
	private static int feet;
	private static int inch;
	private static int goalDistance;

	/**
	 * Weight held in both units at once. loadSettings derives the missing one from user.weight
	 * according to weightUnit, and saveSettings stores whichever one matches weightUnit.
	 */
	private int weightKG;
	private int weightLB;
	
	TextView weightTextView;
	TextView heightTextView;
	TextView syncTimeTextView;
	TextView syncDateTextView;
	TextView genderTextView;
	TextView ageTextView;
	TextView timeToBedTextView;
	TextView sleepAutoTextView;
	TextView wakeUpTextView;
	TextView windowTextView;
	TextView stepsTextView;
	TextView caloriesTextView;
	TextView vibrationTextView;
	TextView exerciseTimeTextView;
	TextView timeTextView;
	TextView moveTextView;
	TextView dateFormatTextView;
	TextView timeFormatTextView;
	TextView heartRateTextView;
	TextView heartRateLevelTextView;
	TextView heartRateUpperBoundTextView;
	TextView heartRateLowerBoundTextView;
	TextView phoneNoOffTextView;
	TextView phoneAlertStartTextView;
	TextView phoneAlertEndTextView;
	TextView hourlyAlertTextView;
	TextView exerciseDistanceTextView;	
	TextView dailyDistanceTextView;	
	TextView bmiTextView;	
	TextView locationTextView;	
	TextView incomingCallTextView;	
	TextView incomingMsgTextView;	
	TextView emailTextView;	
	TextView whatsAppTextView;	
	TextView lineTextView;	
	TextView qqTextView;	
	TextView weChatTextView;	
	TextView facebookTextView;	
	TextView twitterTextView;	
	TextView skypeTextView;	
	TextView othersTextView;	
	TextView languageTextView;
	TextView distanceUnitTextView;
	TextView deviceLanguageTextView;
	TextView autoLapTextView;
	TextView mapTextView;
	TextView showFaceTextView;
	TextView displayTimeoutTextView;
	
	/**
	 * Bold font loaded from assets in setUpTextViews; setUpButtons reuses it, so setUpTextViews
	 * must run first.
	 */
	private Typeface customFont;
	
	/**
	 * Exercise goal distance in both metres and miles. loadSettings and distanceGoalPopUp keep the
	 * two in step, and saveSettings encodes whichever one matches the distance unit.
	 */
	private float goalDistanceInM = 0;
	private float goalDistanceInMile = 0;

	/**
	 * Weight dialog builder, created once in setUpWeightPopUpElements; weightPopUp gives it a
	 * freshly inflated picker view each time it is shown.
	 */
	AlertDialog.Builder weightBuilder;
	
	/**
	 * Weight chosen in the open weight dialog, in whole kilograms. It is updated by both pickers
	 * and both text watchers, and the Set button commits it only when it lies within the weight
	 * range.
	 */
	private int weightInKg;
	NumberPicker kgNumberPicker;
	NumberPicker lbNumberPicker;
    /**
     * Lookup tables pairing whole kilograms with whole pounds, filled in setUpWeightPopUpElements
     * so the two pickers can follow each other without converting again.
     */
    HashMap<Integer,Integer> getKgFromLb;
    HashMap<Integer,Integer> getLbFromKg;
    View weightView;
    EditText kgInput;
    EditText lbInput;
    
    /**
     * Input field and keyboard service for the current distance dialog. They are fields so the
     * button callbacks can hide the keyboard using the field's window token.
     */
    private EditText dialogInput;
    private InputMethodManager imm;
    
    /**
     * Working copy of the settings that every popup edits; saveSettings builds the Session's new
     * Settings from it.
     */
    Settings localSettings;
    
    /**
     * Working user profile. loadSettings copies gender, height, weight, birth date and id into it
     * field by field, and saveSettings copies them back onto the session user.
     */
    User localUser;
    
    NotificationInfo localNotificationInfo;
    
    /**
     * Starts as a DeviceInfo built from empty values and is replaced only by a non-null Session
     * device in onCreateView, so the field never holds null.
     */
    private DeviceInfo deviceInfo = new DeviceInfo("","","",0,null,"","");
    
    /**
     * Height held in centimetres and inches together. user.height is read and written in whichever
     * of the two matches heightUnit.
     */
    private int heightCM;
    private int heightInch;
    
    /**
     * Heart-rate zones being edited. It is the Session's own object when one exists, so zone edits
     * affect it directly; saveSettings then assigns it back and persists it.
     */
    private HeartRateSettings localHeartRateSettings;
	
	/**
	 * Set by whoever creates the fragment to mark the first-run flow. It switches the button
	 * layout in setUpButtons, suppresses the height-change alert and forces the stride calibration
	 * to be recomputed on save.
	 */
	public boolean isFirst = false;
	
	/**
	 * Set when a height change is confirmed outside the first run, and cleared by loadSettings.
	 * saveSettings recomputes and stores the walk and run stride calibration only when this flag
	 * or isFirst is set.
	 */
	public boolean heightHasChanged = false;

	private Handler handler = new Handler();

	private void setUpImageViews() {
	}
	
	private void setUpInclude() {
		
		LinearLayout lay_settings_sleep = (LinearLayout)findViewById(R.id.lay_settings_sleep);
		LinearLayout lay_settings_move = (LinearLayout)findViewById(R.id.lay_settings_move);
		LinearLayout lay_settings_phone_alert = (LinearLayout)findViewById(R.id.lay_settings_phone_alert);
		LinearLayout lay_settings_hourly_chime = (LinearLayout)findViewById(R.id.lay_settings_hourly_chime);
		LinearLayout lay_settings_auto_lap = (LinearLayout)findViewById(R.id.lay_settings_auto_lap);
		LinearLayout lay_settings_language = (LinearLayout)findViewById(R.id.lay_settings_language);
		LinearLayout lay_settings_goal = (LinearLayout)findViewById(R.id.lay_settings_goal);
		LinearLayout lay_settings_format = (LinearLayout)findViewById(R.id.lay_settings_format);
		
		lay_settings_sleep.setVisibility(View.GONE);
		lay_settings_move.setVisibility(View.GONE);
		lay_settings_phone_alert.setVisibility(View.GONE);
		lay_settings_hourly_chime.setVisibility(View.GONE);
		lay_settings_auto_lap.setVisibility(View.GONE);
		lay_settings_language.setVisibility(View.GONE);
		
		lay_settings_goal.setBackgroundResource(R.drawable.corner_setting_deep);
		lay_settings_format.setBackgroundResource(R.drawable.corner_setting_deep);

		
	}
	
	/**
	 * Looks up each title and value view and applies the bold font to it. Editable values get the
	 * shared click listener, and the method ends by preparing the weight dialog state. Views are
	 * looked up on the inflated layout, so onCreateView must inflate it before calling this.
	 */
	private void setUpTextViews() {
		
		//Title of text views
		
		customFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/LiberationSans-Bold.ttf");
		
		((TextView)findViewById(R.id.unitTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.userTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.genderTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.ageTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.weightTitleTextView)).setTypeface(customFont);
		
		((TextView)findViewById(R.id.heightTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.bmiTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.sleepTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.sleepTitle2TextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.toBedTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.wakeUpTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.windowTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.vibrationAlertTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.goalTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.dailyStepsTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.dailyCaloriesTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.dailyDistanceTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.sleepHourTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.exerciseTimeTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.exerciseDistanceTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.sleepHourTitleTextView)).setTypeface(customFont);
		
		((TextView)findViewById(R.id.moveTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.moveTitle2TextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.moveTimeTitleTextView)).setTypeface(customFont);
		
		((TextView)findViewById(R.id.formatTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.dateFormatTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.timeFormatTitleTextView)).setTypeface(customFont);
		
		((TextView)findViewById(R.id.heartRateTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.heartRateLevelTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.heartRateUpperBoundTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.heartRateLowerBoundTitleTextView)).setTypeface(customFont);
		
		((TextView)findViewById(R.id.phoneAlertTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.phoneAlertStartTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.phoneAlertEndTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.callAlertTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.smsAlertTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.emailTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.whatsAppTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.lineTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.qqTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.weChatTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.facebookTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.twitterTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.skypeTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.othersTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.miscellaneousTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.hourlyAlertTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.locationTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.languageTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.timeTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.dateTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.lastSyncTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.autoLapTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.mapTitleTextView)).setTypeface(customFont);
		((TextView)findViewById(R.id.displayTimeoutTitleTextView)).setTypeface(customFont);
		
		
		//Info of text views
		distanceUnitTextView = (TextView)findViewById(R.id.distanceUnitTextView);
		// Every editable value view is registered with the same textViewClickListener, which
		// dispatches on the view id. The sync date and time views get no listener because they
		// only display the last sync.
		distanceUnitTextView.setTypeface(customFont);
		distanceUnitTextView.setOnClickListener(textViewClickListener);
		
		syncDateTextView = (TextView)findViewById(R.id.syncDateTextView);
		syncDateTextView.setTypeface(customFont);
		
		syncTimeTextView = (TextView)findViewById(R.id.syncTimeTextView);
		syncTimeTextView.setTypeface(customFont);
		
		genderTextView = (TextView)findViewById(R.id.genderTextView);
		genderTextView.setTypeface(customFont);
		genderTextView.setOnClickListener(textViewClickListener);
		
		ageTextView = (TextView)findViewById(R.id.ageTextView);
		ageTextView.setTypeface(customFont);
		ageTextView.setOnClickListener(textViewClickListener);
		
		weightTextView = (TextView)findViewById(R.id.weightTextView);
		weightTextView.setTypeface(customFont);
		weightTextView.setOnClickListener(textViewClickListener);
		
		heightTextView = (TextView)findViewById(R.id.heightTextView);
		heightTextView.setTypeface(customFont);
		heightTextView.setOnClickListener(textViewClickListener);

		timeToBedTextView = (TextView)findViewById(R.id.timeToBedTextView);
		timeToBedTextView.setTypeface(customFont);
		timeToBedTextView.setOnClickListener(textViewClickListener);	
		
		sleepAutoTextView = (TextView)findViewById(R.id.sleepAutoTextView);	
		sleepAutoTextView.setTypeface(customFont);
		sleepAutoTextView.setOnClickListener(textViewClickListener);
		
		wakeUpTextView = (TextView)findViewById(R.id.wakeUpTextView);		
		wakeUpTextView.setTypeface(customFont);
		wakeUpTextView.setOnClickListener(textViewClickListener);
		
		windowTextView = (TextView)findViewById(R.id.windowTextView);		
		windowTextView.setTypeface(customFont);
		windowTextView.setOnClickListener(textViewClickListener);
		
		sleepHourTextView = (TextView)findViewById(R.id.sleepHourTextView);		
		sleepHourTextView.setTypeface(customFont);
		sleepHourTextView.setOnClickListener(textViewClickListener);
		
		stepsTextView = (TextView)findViewById(R.id.stepsTextView);		
		stepsTextView.setTypeface(customFont);
		stepsTextView.setOnClickListener(textViewClickListener);
		
		dailyDistanceTextView = (TextView)findViewById(R.id.dailyDistanceTextView);		
		dailyDistanceTextView.setTypeface(customFont);
		dailyDistanceTextView.setOnClickListener(textViewClickListener);
		
		timeFormatTextView = (TextView)findViewById(R.id.timeFormatTextView);
		// Placeholder text only; updateTextViews replaces it with the localized 12 or 24 hour
		// label from the settings.
		timeFormatTextView.setText("12 Hr");
		timeFormatTextView.setTypeface(customFont);
		timeFormatTextView.setOnClickListener(textViewClickListener);

		caloriesTextView = (TextView)findViewById(R.id.caloriesTextView);		
		caloriesTextView.setTypeface(customFont);
		caloriesTextView.setOnClickListener(textViewClickListener);

		moveTextView = (TextView)findViewById(R.id.moveTextView);		
		moveTextView.setTypeface(customFont);
		moveTextView.setOnClickListener(textViewClickListener);
		
		vibrationTextView = (TextView)findViewById(R.id.vibrationTextView);		
		vibrationTextView.setTypeface(customFont);
		vibrationTextView.setOnClickListener(textViewClickListener);

		exerciseTimeTextView = (TextView)findViewById(R.id.exerciseTimeTextView);		
		exerciseTimeTextView.setTypeface(customFont);
		exerciseTimeTextView.setOnClickListener(textViewClickListener);

		timeTextView = (TextView)findViewById(R.id.timeTextView);		
		timeTextView.setTypeface(customFont);
		timeTextView.setOnClickListener(textViewClickListener);

		dateFormatTextView = (TextView)findViewById(R.id.dateFormatTextView);		
		dateFormatTextView.setTypeface(customFont);
		dateFormatTextView.setOnClickListener(textViewClickListener);
		
		heartRateLevelTextView = (TextView)findViewById(R.id.heartRateLevelTextView);		
		heartRateLevelTextView.setTypeface(customFont);
		heartRateLevelTextView.setOnClickListener(textViewClickListener);
		
		heartRateUpperBoundTextView = (TextView)findViewById(R.id.heartRateUpperBoundTextView);		
		heartRateUpperBoundTextView.setTypeface(customFont);
		heartRateUpperBoundTextView.setOnClickListener(textViewClickListener);
		
		heartRateLowerBoundTextView = (TextView)findViewById(R.id.heartRateLowerBoundTextView);		
		heartRateLowerBoundTextView.setTypeface(customFont);
		heartRateLowerBoundTextView.setOnClickListener(textViewClickListener);
		
		phoneNoOffTextView = (TextView)findViewById(R.id.phoneNoOffTextView);		
		phoneNoOffTextView.setTypeface(customFont);
		phoneNoOffTextView.setOnClickListener(textViewClickListener);
		
		phoneAlertStartTextView = (TextView)findViewById(R.id.phoneAlertStartTextView);		
		phoneAlertStartTextView.setTypeface(customFont);
		phoneAlertStartTextView.setOnClickListener(textViewClickListener);
		
		phoneAlertEndTextView = (TextView)findViewById(R.id.phoneAlertEndTextView);		
		phoneAlertEndTextView.setTypeface(customFont);
		phoneAlertEndTextView.setOnClickListener(textViewClickListener);
		
		hourlyAlertTextView = (TextView)findViewById(R.id.hourlyAlertTextView);		
		hourlyAlertTextView.setTypeface(customFont);
		hourlyAlertTextView.setOnClickListener(textViewClickListener);
		
		exerciseDistanceTextView = (TextView)findViewById(R.id.exerciseDistanceTextView);		
		exerciseDistanceTextView.setTypeface(customFont);
		exerciseDistanceTextView.setOnClickListener(textViewClickListener);
		
		// BMI is derived from height and weight, so tapping it only shows a not-adjustable alert
		// through the shared listener.
		bmiTextView = (TextView)findViewById(R.id.bmiTextView);		
		bmiTextView.setTypeface(customFont);
		bmiTextView.setOnClickListener(textViewClickListener);
		
		locationTextView = (TextView)findViewById(R.id.locationTextView);		
		locationTextView.setTypeface(customFont);
		locationTextView.setOnClickListener(textViewClickListener);
		
		incomingCallTextView = (TextView)findViewById(R.id.incomingCallTextView);		
		incomingCallTextView.setTypeface(customFont);
		incomingCallTextView.setOnClickListener(textViewClickListener);
		
		incomingMsgTextView = (TextView)findViewById(R.id.incomingMsgTextView);		
		incomingMsgTextView.setTypeface(customFont);
		incomingMsgTextView.setOnClickListener(textViewClickListener);
		
		emailTextView = (TextView)findViewById(R.id.emailTextView);		
		emailTextView.setTypeface(customFont);
		emailTextView.setOnClickListener(textViewClickListener);
		
		whatsAppTextView = (TextView)findViewById(R.id.whatsAppTextView);		
		whatsAppTextView.setTypeface(customFont);
		whatsAppTextView.setOnClickListener(textViewClickListener);
		
	    lineTextView = (TextView)findViewById(R.id.lineTextView);		
		lineTextView.setTypeface(customFont);
		lineTextView.setOnClickListener(textViewClickListener);
		
		qqTextView = (TextView)findViewById(R.id.qqTextView);		
		qqTextView.setTypeface(customFont);
		qqTextView.setOnClickListener(textViewClickListener);
		
		weChatTextView = (TextView)findViewById(R.id.weChatTextView);		
		weChatTextView.setTypeface(customFont);
		weChatTextView.setOnClickListener(textViewClickListener);
		
		facebookTextView = (TextView)findViewById(R.id.facebookTextView);		
		facebookTextView.setTypeface(customFont);
		facebookTextView.setOnClickListener(textViewClickListener);
		
		twitterTextView = (TextView)findViewById(R.id.twitterTextView);		
		twitterTextView.setTypeface(customFont);
		twitterTextView.setOnClickListener(textViewClickListener);
		
		skypeTextView = (TextView)findViewById(R.id.skypeTextView);		
		skypeTextView.setTypeface(customFont);
		skypeTextView.setOnClickListener(textViewClickListener);
		
		othersTextView = (TextView)findViewById(R.id.othersTextView);		
		othersTextView.setTypeface(customFont);
		othersTextView.setOnClickListener(textViewClickListener);
		
		languageTextView = (TextView)findViewById(R.id.applanguageTextView);		
		languageTextView.setTypeface(customFont);
		languageTextView.setOnClickListener(textViewClickListener);
		
		deviceLanguageTextView = (TextView)findViewById(R.id.deviceLanguageTextView);		
		deviceLanguageTextView.setTypeface(customFont);
		deviceLanguageTextView.setOnClickListener(textViewClickListener);		
		
		autoLapTextView = (TextView)findViewById(R.id.autoLapTextView);		
		autoLapTextView.setTypeface(customFont);
		autoLapTextView.setOnClickListener(textViewClickListener);	
		
		mapTextView = (TextView)findViewById(R.id.mapTextView);		
		mapTextView.setTypeface(customFont);
		mapTextView.setOnClickListener(textViewClickListener);
		
		showFaceTextView = (TextView)findViewById(R.id.showFaceTextView);		
		showFaceTextView.setTypeface(customFont);
		showFaceTextView.setOnClickListener(textViewClickListener);	
		
		displayTimeoutTextView = (TextView)findViewById(R.id.displayTimeoutTextView);		
		displayTimeoutTextView.setTypeface(customFont);
		displayTimeoutTextView.setOnClickListener(textViewClickListener);
		
		// Help link drawn underlined through the paint flags; it opens the notification-access
		// explanation dialog.
		TextView helpTextView = (TextView)findViewById(R.id.helpTextView);		
		helpTextView.setTypeface(customFont);
		helpTextView.setPaintFlags(helpTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		helpTextView.setOnClickListener(helpButtonClickListener);
		
		// Builds the kg/lb tables that weightPopUp reads, so this must complete before any weight
		// tap can happen.
		setUpWeightPopUpElements();	
	}
	
	/**
	 * Configures the weight dialog buttons and fills the two conversion tables. Keys are whole
	 * units and values are truncated conversions through AndUtils. Only the Set button has a
	 * handler; Cancel simply dismisses.
	 */
	private void setUpWeightPopUpElements() {


        weightBuilder = new AlertDialog.Builder(getActivity());
        
        
            
        weightBuilder.setTitle(R.string.Select_weight);
        
        weightBuilder.setPositiveButton(R.string.set, weightBuilderClickListener);
        weightBuilder.setNegativeButton(R.string.cancel, null);
        
        
        

        // The pound range comes from the same truncated conversion used for getLbFromKg's end
        // points, so the lb picker range in weightPopUp lines up exactly with the keys of
        // getKgFromLb.
        int minWeightInLB = (int)AndUtils.kgCovertToLb(MIN_WEIGHT_IN_KG*1.0f); 
        int maxWeightInLB = (int)AndUtils.kgCovertToLb(MAX_WEIGHT_IN_KG*1.0f);
        
        getLbFromKg = new HashMap<Integer, Integer>();
        getKgFromLb = new HashMap<Integer, Integer>();
        
        // One entry for every whole kilogram from 30 to 460 inclusive, 431 entries, each mapped to
        // its truncated pound value.
        for (int i = MIN_WEIGHT_IN_KG; i <= (int)MAX_WEIGHT_IN_KG; i++) {
            int tempKG = i;
            int tempLB = (int)AndUtils.kgCovertToLb(i*1.0f);
            getLbFromKg.put(tempKG, tempLB);
        }
        // One entry for every whole pound across the converted range, so every value the lb picker
        // can show has a kilogram entry.
        for (int x = minWeightInLB; x <= maxWeightInLB; x++) {
            int tempLB = x;
            int tempKG = (int)AndUtils.lbCovertToKG(x*1.0f);
            
            // The two end points are pinned to the exact kg limits rather than converted, so a
            // round trip through truncation cannot land just outside the kg picker's range when
            // the lb picker is at either extreme.
            if (x == minWeightInLB) {
                getKgFromLb.put(tempLB, MIN_WEIGHT_IN_KG);
            } 
            else if (x == maxWeightInLB) {
                getKgFromLb.put(tempLB, MAX_WEIGHT_IN_KG);
            } 
            else {
                getKgFromLb.put(tempLB, tempKG);
            }
        }
	}
	
	/**
	 * Wires both sync buttons to the same listener and shows one of them depending on isFirst. In
	 * the first run the Next button appears and the regular sync button is hidden; otherwise the
	 * reverse. The flag is mirrored into Session.isFirst for other screens.
	 */
	private void setUpButtons() {
		
		Button button = (Button)findViewById(R.id.syncButton);
		button.setOnClickListener(syncButtonClickListener);
		
		Button syncButtonfirst = (Button)findViewById(R.id.syncButtonfirst);
		syncButtonfirst.setOnClickListener(syncButtonClickListener);
		
	    Button nextButton = (Button)findViewById(R.id.nextButton);
	    if(isFirst==true){
	    	nextButton.setVisibility(View.VISIBLE);
	    	button.setVisibility(View.INVISIBLE);
	    	syncButtonfirst.setVisibility(View.VISIBLE);
	    	nextButton.setOnClickListener(nextButtonClickListener);
	    	Session.getInstance().isFirst = true;
	    }else{
	    	syncButtonfirst.setVisibility(View.INVISIBLE);
	    	button.setVisibility(View.VISIBLE);
	    	nextButton.setVisibility(View.INVISIBLE);
	    	Session.getInstance().isFirst = false;
	    }
		
		
		((Button)findViewById(R.id.syncButton)).setTypeface(customFont);
	}

	/**
	 * Redraws every value view from localSettings, localUser, localNotificationInfo,
	 * localHeartRateSettings and the unit-paired fields. It reads state and writes views only, so
	 * every popup calls it after an edit, and it is safe to call any number of times. The views
	 * must already be found by setUpTextViews.
	 */
	private void updateTextViews(){

		// 24-hour time is written first and replaced with the 12-hour form when the time format
		// says so. The date layout follows dateFormat, and with no recorded sync both fields show
		// the nil text.
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
		Settings settings = localSettings;
		User user = localUser;

		if (settings.lastSyncDate != null) {
			syncTimeTextView.setText(dateFormat.format(settings.lastSyncDate));
	    	if (settings.timeFormat == Settings.TimeFormat.FORMAT_12) {
	    		syncTimeTextView.setText(TimeUtil.dateFormHMSTimeBy12(settings.lastSyncDate,TimeZone.getDefault()));
	    	}
	    	SimpleDateFormat syncDateFormat;
	    	// Picks the date pattern for the sync date from the user's day/month preference; the
	    	// pattern is applied to the stored sync date without a time zone argument, so the
	    	// device default zone is used.
	    	if (localSettings.dateFormat == Settings.DateFormat.FORMAT_DDMM) {
	    		syncDateFormat = new SimpleDateFormat("yyyy-dd-MM");
	    	} else {
	    		syncDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	    	}
			syncDateTextView.setText(syncDateFormat.format(settings.lastSyncDate));
		} else {
			syncDateTextView.setText("" +getResources().getText(R.string.nil_in_upper));
			syncTimeTextView.setText("" +getResources().getText(R.string.nil_in_upper));
		}
		
    	if (user.gender==User.Gender.MALE) {
    		genderTextView.setText(R.string.gender_male);
    	} else {
    		genderTextView.setText(R.string.gender_female);
    	}
    	
    	// Age is computed by User from the birth date. The height set here is overwritten further
    	// down by the unit-aware height text.
    	ageTextView.setText("" + user.getAge());
    	heightTextView.setText( user.height + " " + getResources().getText(R.string.cm) );
    	stepsTextView.setText("" + settings.goalSteps);
    	
    	timeToBedTextView.setText(AndUtils.stringFromTimeIntervalNoPad(settings.timeToBed,settings.timeFormat));
    	
    	if (settings.vibrationOn){
    		phoneNoOffTextView.setText("" +getResources().getText(R.string.c1_on));
    	} else {
    		phoneNoOffTextView.setText("" +getResources().getText(R.string.c1_off));
    	}
    	
    	phoneAlertStartTextView.setText(AndUtils.stringFromTimeIntervalNoPad(settings.phoneAlertStartTime,settings.timeFormat));
    	phoneAlertEndTextView.setText(AndUtils.stringFromTimeIntervalNoPad(settings.phoneAlertEndTime,settings.timeFormat));
    	
    	// window is stored in seconds and shown in whole minutes, for example 900 becomes "15
    	// min".
    	windowTextView.setText(settings.window/60 + " " +getResources().getText(R.string.min_in_lower));
    	sleepHourTextView.setText( AndUtils.stringFromTimeIntervalNoPad(settings.goalSleep));
    	
    	// Only the unit label comes from distanceUnit here; the distance values themselves are
    	// formatted further down.
    	if (settings.distanceUnit == Settings.DistanceUnit.KM){
    		distanceUnitTextView.setText(R.string.settings_unit_km);
    	} else {
    		distanceUnitTextView.setText(R.string.settings_unit_mi);
    	}
    	
    	timeFormatTextView.setText(R.string.hr_12);
    	if (settings.timeFormat == Settings.TimeFormat.FORMAT_24) {
    		timeFormatTextView.setText(R.string.hr_24);
    	}

    	caloriesTextView.setText( "" + settings.goalCalories);
    	
    	// Each on/off value is first set to Off and switched to On only when its flag is true.
    	vibrationTextView.setText( getResources().getText(R.string.off));
    	if (settings.vibrationOn) {
    		vibrationTextView.setText( getResources().getText(R.string.on));
    	}
    	
    	exerciseTimeTextView.setText( AndUtils.stringFromTimeIntervalWithSecNoPad(settings.goalExerciseTime));
    	
    	timeTextView.setText( AndUtils.stringFromTimeIntervalNoPad(settings.idleTime));
    	
    	moveTextView.setText( getResources().getText(R.string.off));
    	if (settings.idleTimeOn) {
    		moveTextView.setText( getResources().getText(R.string.on));
    	}
    	
    	dateFormatTextView.setText(getResources().getText(R.string.month_date));
    	if (settings.dateFormat == Settings.DateFormat.FORMAT_DDMM) {
    		dateFormatTextView.setText(getResources().getText(R.string.date_month));
    	}
    	
    	
    	
    	// A US-locale formatter with a period as decimal separator is reused for BMI and distance,
    	// with its fraction digits adjusted before each use.
    	NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    	numberFormat.setMaximumFractionDigits(0);
    	
    	int weightForBmi;
    	// BMI is always computed in metric. In pound mode the pounds are converted back to whole
    	// kilograms first.
    	if (settings.weightUnit == Settings.WeightUnit.KG) {
        	weightTextView.setText( weightKG + " " + getResources().getText(R.string.kg));
        	weightForBmi = weightKG;
        } else {
        	weightTextView.setText( weightLB + " " + getResources().getText(R.string.lb));
        	weightForBmi = (int)AndUtils.lbCovertToKG((float) weightLB);
        }
    	
    	int heightForBmi;
    	// In inch mode the label comes from AndUtils.ftLongStringFromInch, and the BMI height is
    	// the inch value converted to whole centimetres.
    	if (settings.heightUnit == Settings.HeightUnit.CM) {
        	heightTextView.setText( heightCM + " " + getResources().getText(R.string.cm));
        	heightForBmi = heightCM;
    	} else {
    		DLog.e(TAG, "heightInch(A)" + heightInch);
    		heightTextView.setText( AndUtils.ftLongStringFromInch(heightInch,context));
    		DLog.e(TAG, "heightInch(B)" + AndUtils.ftLongStringFromInch(heightInch,context));
        	heightForBmi = (int) AndUtils.inchConvertToCM((float)heightInch);
    	}
    	
    	// BMI needs both values positive, otherwise it shows 0. It is formatted with at most one
    	// decimal place.
    	if (heightForBmi > 0 && weightForBmi > 0) {
    		numberFormat.setMaximumFractionDigits(1);
            float bmi = AndUtils.getBmi(weightForBmi * 1.0f, heightForBmi * 1.0f);
            bmiTextView.setText("" + numberFormat.format(bmi) );
    	} else {
    		bmiTextView.setText("0");
    	}
    	
    	// Distances are shown with exactly one decimal in km. For example goalDistanceInM of 12345
    	// becomes 12.345 km, which is printed as 12.3.
    	numberFormat.setMinimumFractionDigits(1);
    	numberFormat.setMaximumFractionDigits(1);
    	numberFormat.setMinimumIntegerDigits(1);

		float distanceInKm = goalDistanceInM/1000;
		if (settings.distanceUnit == Settings.DistanceUnit.KM){
			exerciseDistanceTextView.setText( (numberFormat.format(distanceInKm)) + " " +getResources().getText(R.string.km));
			dailyDistanceTextView.setText( (numberFormat.format(settings.goalDailyDistanceM *1.0f/1000))+ " " + context.getString(R.string.km) );

		} else {
			// Mile values use exactly two decimals, so 3.25 miles prints as 3.25 and 3 prints as
			// 3.00.
			numberFormat.setMinimumFractionDigits(2);
			numberFormat.setMaximumFractionDigits(2);
			float distanceInMile = goalDistanceInMile;
			exerciseDistanceTextView.setText( (numberFormat.format(distanceInMile)) + " " +getResources().getText(R.string.mile));
			dailyDistanceTextView.setText( (numberFormat.format(settings.goalDailyDistanceMile))+ " " + context.getString(R.string.mile) );

		}    	
    	hourlyAlertTextView.setText( getResources().getText(R.string.off));
    	if (settings.hourlyAlertOn) {
    		hourlyAlertTextView.setText( getResources().getText(R.string.on));
    	}
    	
    	// How the sleep times display depends on both sleepAuto and whether the device supports
    	// fully automatic sleep. With support, manual mode keeps the bed time editable and auto
    	// mode shows --:-- and locks it. Without support the two modes are reversed. The wake-up
    	// time is shown in all four cases.
    	if (deviceInfo != null && deviceInfo.supportFullyAutoSleep()) {
        	DLog.e(TAG, "Support fully auto sleep (CCCC)");
    		if (settings.sleepAuto==0){
            	DLog.e(TAG, "Support fully auto sleep (DDDD)");
    			sleepAutoTextView.setText( getResources().getText(R.string.manual));
    			timeToBedTextView.setClickable(true);
    			wakeUpTextView.setText( AndUtils.stringFromTimeIntervalNoPad(settings.wakeUpTime,settings.timeFormat));
    		} else 	{
            	DLog.e(TAG, "Support fully auto sleep (EEEE)");
    			sleepAutoTextView.setText( getResources().getText(R.string.auto));
    			timeToBedTextView.setText( "--:--");
    			timeToBedTextView.setClickable(false);
    			wakeUpTextView.setText( AndUtils.stringFromTimeIntervalNoPad(settings.wakeUpTime,settings.timeFormat));
    		}
    	} else {
    		if (settings.sleepAuto==0){
            	DLog.e(TAG, "Support fully auto sleep (AAAA)");
    			sleepAutoTextView.setText( getResources().getText(R.string.manual));
    			timeToBedTextView.setText( "--:--");
    			timeToBedTextView.setClickable(false);
    			wakeUpTextView.setText( AndUtils.stringFromTimeIntervalNoPad(settings.wakeUpTime,settings.timeFormat));
    		} else 	{
            	DLog.e(TAG, "Support fully auto sleep (BBBBB)");
    			sleepAutoTextView.setText( getResources().getText(R.string.auto));
    			timeToBedTextView.setClickable(true);
    			wakeUpTextView.setText( AndUtils.stringFromTimeIntervalNoPad(settings.wakeUpTime,settings.timeFormat));
    		}
    	}
    	
    	// Unmatched location values keep the left-hand default label.
    	int stringID = R.string.left_hand; 
    	switch (settings.location){
    		case LEFT_HAND:
    			stringID = R.string.left_hand;
    			break;
    		case RIGHT_HAND:
    			stringID = R.string.right_hand;
    			break;
    		case WAIST:
    			stringID = R.string.waist;
    			break;
    		default:
    			break;
    	}
    	
    	locationTextView.setText( getResources().getText(stringID));
    	
    	// Each notification row maps its stored NotificationMode to a label string through
    	// stringIDFromNotificationMode.
    	stringID = stringIDFromNotificationMode(localNotificationInfo.getDBWithType(NotificationType.CALLER_ID));
    	incomingCallTextView.setText( getResources().getText(stringID));
    	
    	stringID = stringIDFromNotificationMode(localNotificationInfo.getDBWithType(NotificationType.SMS));
    	incomingMsgTextView.setText( getResources().getText(stringID));
    	
    	stringID = stringIDFromNotificationMode(localNotificationInfo.getDBWithType(NotificationType.EMAIL));
    	emailTextView.setText( getResources().getText(stringID));
    	
    	stringID = stringIDFromNotificationMode(localNotificationInfo.getDBWithType(NotificationType.WHATS_APP));
    	whatsAppTextView.setText( getResources().getText(stringID));
    	
    	stringID = stringIDFromNotificationMode(localNotificationInfo.getDBWithType(NotificationType.LINE));
    	lineTextView.setText( getResources().getText(stringID));
    	
    	stringID = stringIDFromNotificationMode(localNotificationInfo.getDBWithType(NotificationType.QQ));
    	qqTextView.setText( getResources().getText(stringID));
    	
    	stringID = stringIDFromNotificationMode(localNotificationInfo.getDBWithType(NotificationType.WE_CHAT));
    	weChatTextView.setText( getResources().getText(stringID));
    	
    	stringID = stringIDFromNotificationMode(localNotificationInfo.getDBWithType(NotificationType.FACEBOOK));
    	facebookTextView.setText( getResources().getText(stringID));
    	
    	stringID = stringIDFromNotificationMode(localNotificationInfo.getDBWithType(NotificationType.TWITTER));
    	twitterTextView.setText( getResources().getText(stringID));
    	
    	stringID = stringIDFromNotificationMode(localNotificationInfo.getDBWithType(NotificationType.SKYPE));
    	skypeTextView.setText( getResources().getText(stringID));
    	
    	stringID = stringIDFromNotificationMode(localNotificationInfo.getDBWithType(NotificationType.OTHERS));
    	othersTextView.setText( getResources().getText(stringID));
    	
    	// The app language label is chosen by matching the current resources locale against a
    	// fixed set, with English as the default. Locale.CHINA and Locale.TAIWAN equal the zh_CN
    	// and zh_TW locales that languagePopUp applies.
    	languageTextView.setText(R.string.s3_english);
    	if(getAPPLocale().equals(Locale.UK)){
    		languageTextView.setText(R.string.s3_english);
    	}else if(getAPPLocale().equals(Locale.US)){
    		languageTextView.setText(R.string.s3_english);
    	}else if(getAPPLocale().equals(Locale.ENGLISH)){
    		languageTextView.setText(R.string.s3_english);
    	}else if(getAPPLocale().equals(Locale.FRENCH)){
    		languageTextView.setText(R.string.s3_french);
    	}else if(getAPPLocale().equals(new Locale("es","es"))){
    		languageTextView.setText(R.string.s3_spanish);
    	}else if(getAPPLocale().equals(Locale.ITALIAN)){
    		languageTextView.setText(R.string.s3_italian);
    	}else if(getAPPLocale().equals(Locale.GERMAN)){
    		languageTextView.setText(R.string.s3_german);
    	}else if(getAPPLocale().equals(new Locale("pt","pt"))){
    		languageTextView.setText(R.string.s3_portuguese);
    	}else if(getAPPLocale().equals(Locale.CHINA)){
    		languageTextView.setText(R.string.s3_simplified_chinese);
    	}else if(getAPPLocale().equals(Locale.TAIWAN)){
    		languageTextView.setText(R.string.s3_traditional_chinese);
    	}
    	
    	// The watch language comes from the settings rather than the app locale; an unmatched
    	// value leaves the previous text.
    	switch(settings.language){
    	case ENGLISH:
    		deviceLanguageTextView.setText(R.string.s3_english);
    		break;
    	case FRENCH:
    		deviceLanguageTextView.setText(R.string.s3_french);
    		break;
    	case SPANISH:
    		deviceLanguageTextView.setText(R.string.s3_spanish);
    		break;
    	case ITALIAN:
    		deviceLanguageTextView.setText(R.string.s3_italian);
    		break;
    	case GERMAN:
    		deviceLanguageTextView.setText(R.string.s3_german);
    		break;
    	case DUTCH:
    		deviceLanguageTextView.setText(R.string.s3_dutch);
    		break;
    	case PORTUGUESE:
    		deviceLanguageTextView.setText(R.string.s3_portuguese);
    		break;
    	case SIMPLIFIED_CHINESE:
    		deviceLanguageTextView.setText(R.string.s3_simplified_chinese);
    		break;
    	case TRADITIONAL_CHINESE:
    		deviceLanguageTextView.setText(R.string.s3_traditional_chinese);
    		break;
    	default:
    		break;
    	}
    	
    	// Zone indexes 0 to 2 are shown one-based as levels 1 to 3 together with that zone's
    	// bounds. For example index 1 shows level "2" with zone2Max and zone2Min. An index of 3 or
    	// more shows dashes in all three fields.
    	if(localHeartRateSettings.selectedZoneIndex < 3){
    		heartRateLevelTextView.setText( "" + (localHeartRateSettings.selectedZoneIndex+1) );
    		switch (localHeartRateSettings.selectedZoneIndex) {
    		case 0:
    			heartRateUpperBoundTextView.setText( "" + localHeartRateSettings.zone1Max);    			
    			heartRateLowerBoundTextView.setText( "" + localHeartRateSettings.zone1Min);
    			break;
    		case 1:
    			heartRateUpperBoundTextView.setText( "" + localHeartRateSettings.zone2Max);    			
    			heartRateLowerBoundTextView.setText( "" + localHeartRateSettings.zone2Min);
    			break;
    		case 2:
    			heartRateUpperBoundTextView.setText( "" + localHeartRateSettings.zone3Max);    			
    			heartRateLowerBoundTextView.setText( "" + localHeartRateSettings.zone3Min);
    			break;
    		default:
    			break;
    		}    		
    	}else{
    		heartRateLevelTextView.setText("--");
    		heartRateUpperBoundTextView.setText( "--");    			
			heartRateLowerBoundTextView.setText( "--");
    	}
    	
    	String autoLapString = "";
    	String km;
    	
    	// The auto-lap unit suffix is chosen from heightUnit: CM gives the km suffix and anything
    	// else the mile suffix.
    	if (localSettings.heightUnit == Settings.HeightUnit.CM) {
    		km = "" + getResources().getText(R.string.c1_km);
    	} else {
    		km = "" + getResources().getText(R.string.c1_mi);
    	}
    	
    	// Each AutoLap value maps to a fixed number plus the suffix, for example DISTANCE_400M
    	// becomes "0.4" followed by the km or mi text. Unmatched values leave the label empty.
    	switch (settings.autoLap) {
    		case OFF:
    			autoLapString =  context.getString(R.string.off);
    			break;
    		case DISTANCE_400M:
    			autoLapString =  "0.4" + km;
    			break;
    		case DISTANCE_1KM:
    			autoLapString =  "1" + km;
    			break;
    		case DISTANCE_2KM:
    			autoLapString =  "2" + km;
    			break;
    		case DISTANCE_3KM:
    			autoLapString =  "3" + km;
    			break;
    		case DISTANCE_4KM:
    			autoLapString =  "4" + km;
    			break;
    		case DISTANCE_5KM:
    			autoLapString =  "5" + km;
    			break;
    		default:
    			break;
    	
    	}
    	autoLapTextView.setText(autoLapString);
    	
    	// Map choice label; a value with no case shows an empty string.
    	String mapString = "";
    	
    	switch (settings.map) {
    		case GOOGLE:
    			mapString =  context.getString(R.string.s3_google);
    			break;
    		case BAIDU:
    			mapString =  context.getString(R.string.s3_baidu);
    			break;
    		default:
    			break;
    	}
    	mapTextView.setText(mapString);
    	
    	
    	if(settings.showFaceOn==true){
    		showFaceTextView.setText(R.string.on);
    	}else{
    		showFaceTextView.setText(R.string.off);
    	}
    	
    	// display is a count of seconds.
    	displayTimeoutTextView.setText( settings.display + " sec" );
    	
    	// Refreshes the title through the superclass-provided helper after every redraw.
    	updateTitle();
    	
    }

    /**
     * Maps a notification mode to its label. VIBRATION_ONLY and any mode not listed share the
     * vibration-only text. A null mode would throw when the switch reads its ordinal.
     */
    private int stringIDFromNotificationMode(NotificationMode mode) {
    	int stringID;
    	switch (mode) {
		case OFF:
			stringID = R.string.off;
			break;
		case SOUND_ONLY:
			stringID = R.string.s3_sound_only;
			break;
		case VIBRATION_AND_SOUND:
			stringID = R.string.s3_vibration_and_sound;
			break;
		case VIBRATION_ONLY:
		default:
			stringID = R.string.s3_vibration_only;
			break;
    	}
		return stringID;
	}

	/**
	 * Rebuilds every working object from the Session so that edits start from the stored values.
	 * When the session user or settings are missing, fresh default objects are used and the
	 * unit-paired fields keep their previous values. It also clears heightHasChanged, so the
	 * height-change flag only covers edits made since the last load.
	 */
	private void loadSettings() {
		
		User user = Session.getInstance().user;
		Settings settings = Session.getInstance().settings;
		
		NotificationInfo notificationInfo = Session.getInstance().notificationInfo;

		localHeartRateSettings = Session.getInstance().heartRateSettings;
		
		// Keeps the heart-rate zones non-null so updateTextViews and the zone popups can read them
		// without checks.
		if (localHeartRateSettings == null) {
			localHeartRateSettings = new HeartRateSettings();
		}
		
		// Default objects are created first and replaced only when the Session has data. This
		// keeps the working fields non-null even on a first run with no stored settings.
		localUser = new User();
		localSettings = new Settings();
		localNotificationInfo = new NotificationInfo();

		
		// User and settings are converted only as a pair, because every unit conversion below
		// needs the settings.
		if (user != null && settings != null) {
			localSettings = new Settings(settings);
	    	
	    	localUser.userID = user.userID;
	    	localUser.gender = user.gender;
	    	localUser.height = user.height;
	    	localUser.weight = user.weight;
	    	localUser.dateOfBirth = user.dateOfBirth;
	    	
	    	String msg = "" + getResources().getText(R.string.km);
	    	float distance = localSettings.goalDistance;
	    	
	    	// goalDistance is stored per unit: metres in KM mode and hundredths of a mile in MILE
	    	// mode. For example 325 means 3.25 miles, about 5230 m. The other unit is derived from
	    	// whichever one is stored.
	    	if (settings.distanceUnit == Settings.DistanceUnit.MILE) {
	    		goalDistanceInMile = distance/100;
	    		goalDistanceInM = AndUtils.mileCovertToKm(goalDistanceInMile) * 1000;
	    		msg = "" + getResources().getText(R.string.mile);
	    	} else {
	    		msg = "" + getResources().getText(R.string.km);
	    		goalDistanceInM = distance;
	    		goalDistanceInMile = AndUtils.kmCovertToMile((float)distance/1000);
	    	}
	    	
	    	// user.weight holds the weight in the unit named by weightUnit. The other unit is
	    	// derived and truncated to a whole number.
	    	if (settings.weightUnit == Settings.WeightUnit.KG) {
	    		weightKG = (int)user.weight;
	            weightLB = (int)AndUtils.kgCovertToLb((float)user.weight);
	        }else {
	        	weightKG = (int)AndUtils.lbCovertToKG((float)user.weight);
	            weightLB = (int)user.weight;
	        }
	    	
	    	
    		// user.height is likewise in centimetres or inches according to heightUnit, and the
    		// other unit is derived.
    		if (settings.heightUnit == Settings.HeightUnit.CM) {
				heightCM = (int) user.height;
    			heightInch = (int)AndUtils.cmCovertToInch((float)user.height);
    			
    		} else{
    			heightCM = (int)AndUtils.inchConvertToCM((float)user.height);
    			heightInch = (int) user.height;
    		}
    		
	        // Both derived goal distances are clamped to their caps, for example 60000 m is
	        // limited to 50000.
	        goalDistanceInM = Math.min(goalDistanceInM, MAX_GOAL_DISTANCE_KM_IN_M);
	        goalDistanceInMile = Math.min(goalDistanceInMile, MAX_GOAL_DISTANCE_MILE);
	        
	        DLog.e(TAG,msg + ", M:" + goalDistanceInM + ", mile:" + goalDistanceInMile + ", distance:" + settings.goalDistance);
			
		}
		
		// Notification modes are rebuilt only when the Session has them; otherwise the empty
		// default object from above is kept.
		if (notificationInfo != null) {
			localNotificationInfo = new NotificationInfo(notificationInfo);
		}
		DLog.e(TAG, "localNotificationInfo count" + localNotificationInfo.notifications.size());		
		
		// A reload discards any pending height-change mark, so calibration is recomputed only for
		// changes made after this point.
		heightHasChanged = false;
	}
	
	/**
	 * Writes the working state back to the Session and persists it through the user, settings,
	 * notification and heart-rate managers. Nothing except the heart-rate assignment happens when
	 * the session user or settings are null. It runs on every onPause and before each sync, so
	 * edits are stored even if the user leaves without syncing.
	 */
	private void saveSettings() {
		DLog.e(TAG, "saveSettings(A)");
		User user = Session.getInstance().user;
		Settings settings = Session.getInstance().settings;
		// The heart-rate settings are stored even when the user or settings are missing, because
		// this line runs before the null check.
		Session.getInstance().heartRateSettings = localHeartRateSettings;
		
		if (user != null && settings != null) {
			DLog.e(TAG, "saveSettings(B)");
			user.gender = localUser.gender;
			user.height = localUser.height;
			user.dateOfBirth = localUser.dateOfBirth;
			user.weight = localUser.weight;

			// A new Settings object is built from the working copy and becomes the Session's
			// settings below, instead of editing the old session object in place.
			Settings newSettings = new Settings(localSettings);
			DLog.e(TAG, "Distance unit:" + newSettings.distanceUnit);
			
			// The unit-paired fields override the height and weight just copied from localUser,
			// storing each value in the unit its setting names, for example heightInch when
			// heightUnit is not CM.
			if(newSettings.heightUnit == HeightUnit.CM) {
				user.height = heightCM;
			} else {
				user.height = heightInch;
			}
			
			if(newSettings.weightUnit == WeightUnit.KG) {
				user.weight = weightKG;
			} else {
				user.weight = weightLB;
			}

			
			// Encodes the goal distance to match the load format: whole metres for KM, hundredths
			// of a mile rounded for MILE. For example 3.254 miles becomes (int)(325.4 + 0.5) =
			// 325.
			newSettings.goalDistance = (localSettings.distanceUnit == Settings.DistanceUnit.KM ? (int)(goalDistanceInM):(int)(goalDistanceInMile*100 + 0.5)) ;
			
			String s = (localSettings.distanceUnit == Settings.DistanceUnit.KM ? "" + getResources().getText(R.string.km) : "" +  getResources().getText(R.string.mile)  );
			
			DLog.e(TAG, "on save, " + s + ", " + newSettings.goalDistance);
			
			// The Session is updated before persisting so other screens see the new values right
			// away.
			Session.getInstance().settings = newSettings;
			Session.getInstance().user = user;

			// Weight is persisted through the user manager and the unit settings through the
			// settings manager, both keyed to this user.
			UserManager.getInstance().save(user);
			SettingsManager.getInstance().save(newSettings, user);
			
			// Stride calibration depends on the user profile, so it is rebuilt from the saved user
			// on the first run and after a confirmed height change, then stored and put in the
			// Session.
			if (isFirst || heightHasChanged) {
				int walkStride = AndUtils.calculateWalkStride(user);
				int runStride = AndUtils.calculateRunStride(user);
				Calibration calibration = new Calibration(walkStride,runStride);
				Session.getInstance().calibration = calibration;
				SettingsManager.getInstance().save(calibration,user);
			}
				
			
			DLog.e(TAG, "window(B)" + newSettings.window);
			// The notification modes and heart-rate zones are persisted last and are also keyed to
			// the saved user.
			Session.getInstance().notificationInfo = localNotificationInfo;
			NotificationInfoManager.getInstance().save(localNotificationInfo,user);
			HeartRateSettingsManager.getInstance().save(localHeartRateSettings,user);
		}
		
	}

	/**
	 * Inflates the layout and then sets everything up in a fixed order. Views and the font must
	 * exist before buttons and values use them, and the session deviceInfo must be in place before
	 * updateTextViews reads its sleep support. The values are loaded only then so they can be
	 * drawn.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	view = inflater.inflate(R.layout.sc_settings2, container, false);
    	
    	Button selectButton = (Button)findViewById(R.id.selectButton);
    	selectButton.setOnClickListener(selectButtonClickListener);
    	
    	((TabActivity)getActivity()).setTabBarVisibility(View.GONE);
    	
    	// The hosting activity is stored as the context used by dialogs and resources throughout
    	// this fragment.
    	context = getActivity();
    	
		setUpTitle();
		setUpTextViews();
		
		// Only a non-null session device replaces the default field, so deviceInfo checks later
		// keep working.
		if(Session.getInstance().deviceInfo!=null){
			deviceInfo = Session.getInstance().deviceInfo;
			DLog.e(TAG, "Session.getInstance().deviceInfo != null");
		}
		
		setUpImageViews();
		setUpButtons();
		// Loading has to come before drawing, because updateTextViews reads the working objects
		// that loadSettings creates.
		loadSettings();
		updateTextViews();
		
		
		return view;
    	
	}
    
    /**
     * Reloads from the Session on every resume, since onPause saved any edits and the Session may
     * have changed while the fragment was hidden.
     */
    @Override
    public void onResume(){
    	super.onResume();
		loadSettings();
		updateTextViews();
    }
    
    @Override
	public void onDestroy() {
    	DLog.e(TAG, "onDestroy");
    	super.onDestroy();
	}
    
    /**
     * Saving before the superclass pause stores all working edits whenever the screen leaves the
     * foreground.
     */
    @Override
    public void onPause(){
    	saveSettings();
    	super.onPause();
    }
    
	/**
	 * Asks the host listener from the superclass to open the menu; taps are ignored when no
	 * listener is set.
	 */
	private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onShowMenu();
			}
		}
	};
		
	/**
	 * One dispatcher for every editable value view. It switches on the tapped view's id and opens
	 * the matching dialog, and ids without a case are ignored.
	 */
	private OnClickListener textViewClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Notification rows pass their NotificationType together with a title string, so one
			// dialog method serves every app.
			switch (v.getId()) {
			
			case R.id.deviceLanguageTextView:
				deviceLanguagePopUp();
				break;
			case R.id.applanguageTextView:
				languagePopUp();
				break;
			case R.id.autoLapTextView:
				autoLapPopUp();
				break;
			case R.id.bmiTextView:
				UIUtils.showAlert(R.string.s3_not_adjustable_setting_Warning, R.string.s3_not_adjustable_setting, context);
				break;			
			case R.id.locationTextView:
				locationAlertPopUp();
				break;			
				
			case R.id.dateFormatTextView:
				dateFormatPopUp();
				break;
			case R.id.timeFormatTextView:
				timeFormatPopUp();
				break;
			case R.id.stepsTextView:
				stepsPopUp();
				break;
			case R.id.caloriesTextView:
				caloriesPopUp();
				break;
				
			case R.id.dailyDistanceTextView:
				dailyDistancePopUp();
				break;
				
			case R.id.sleepHourTextView:
				sleepHourPopUp();
				break;			
				
			case R.id.exerciseTimeTextView:
				exerciseTimePopUp();
				break;
				
			case R.id.exerciseDistanceTextView:
				distanceGoalPopUp();
				break;
				
			case R.id.heartRateLevelTextView:
				heartRateLevelPopUp();
				break;
				
			case R.id.heartRateUpperBoundTextView:
				heartRateUpperBoundPopUp();
				break;
				
			case R.id.heartRateLowerBoundTextView:
				heartRateLowerBoundPopUp();
				break;
				
			case R.id.hourlyAlertTextView:
				hourlyAlertPopUp();
				break;
				
			case R.id.displayTimeoutTextView:
				displayTimeoutPopUp();
				break;
				
			case R.id.mapTextView:
				mapPopUp();
				break;
			
			case R.id.moveTextView:
				movePopUp();
				break;
				
			case R.id.timeTextView:
				moveTimePopUp();
				break;
				
			case R.id.phoneNoOffTextView:
				phoneNoOffTextViewPopUp();
				break;
				
			case R.id.phoneAlertStartTextView:
				phoneAlertStartPopUp();
				break;	
				
			case R.id.phoneAlertEndTextView:
				phoneAlertEndPopUp();
				break;	
				
			case R.id.incomingCallTextView:
				notificationPopUp(NotificationType.CALLER_ID,R.string.incoming_call);
				break;	
				
			case R.id.incomingMsgTextView:
				notificationPopUp(NotificationType.SMS,R.string.incoming_msg);
				break;	
				
			case R.id.emailTextView:
				notificationPopUp(NotificationType.EMAIL,R.string.s3_email);
				break;	
				
			case R.id.whatsAppTextView:
				notificationPopUp(NotificationType.WHATS_APP,R.string.s3_whats_app);
				break;	
				
			case R.id.lineTextView:
				notificationPopUp(NotificationType.LINE,R.string.s3_line);
				break;	
				
			case R.id.qqTextView:
				notificationPopUp(NotificationType.QQ,R.string.s3_qq);
				break;	
				
			case R.id.weChatTextView:
				notificationPopUp(NotificationType.WE_CHAT,R.string.s3_we_chat);
				break;	
				
			case R.id.facebookTextView:
				notificationPopUp(NotificationType.FACEBOOK,R.string.s3_facebook);
				break;	
				
			case R.id.twitterTextView:
				notificationPopUp(NotificationType.TWITTER,R.string.s3_twitter);
				break;	
				
			case R.id.skypeTextView:
				notificationPopUp(NotificationType.SKYPE,R.string.s3_skype);
				break;
			case R.id.othersTextView:
				notificationPopUp(NotificationType.OTHERS,R.string.s3_others);
				break;
			case R.id.showFaceTextView:
					showFacePopUp();
				break;
			case R.id.sleepAutoTextView:
				sleepAutoPopUp();
				break;
				
			case R.id.timeToBedTextView:				
					timeToBedPopUp();
				break;	
				
			case R.id.wakeUpTextView:				
					wakeUpPopUp();
				break;	
				
			case R.id.windowTextView:				
					windowPopUp();
				break;
			case R.id.distanceUnitTextView:
					distanceUnitPopUp();
				break;
			case R.id.genderTextView:
	    		genderPopUp();
	    		break;
			case R.id.ageTextView:
	    		agePopUp();
	    		break;
			case R.id.weightTextView:
					weightPopUp();
				break;
			case R.id.heightTextView:
				heightPopUp();
				break;
	    		
			case R.id.vibrationTextView:
				vibrationPopUp();
				break;
				
			case R.id.alarmTextView:
				alarmPopUp();
				break;
			default:
				break;
			}
		}
    };
    

 // ----- Weight popup

    private NumberPicker.OnValueChangeListener kgValueChangeListener = new NumberPicker.OnValueChangeListener() {
        // When the kg picker moves, the lb picker jumps to the matching table value and the chosen
        // weight follows. NumberPicker.setValue does not fire the change listener, so the two
        // pickers do not trigger each other in a loop.
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            lbNumberPicker.setValue(getLbFromKg.get(newVal));
            weightInKg = newVal;
            kgInput.requestFocus();
        }

    };
    
    /**
     * When the lb picker moves, the kg picker takes the table value and the chosen weight is read
     * back from it, so weightInKg always holds a whole kilogram within the picker range.
     */
    private NumberPicker.OnValueChangeListener lbValueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            kgNumberPicker.setValue(getKgFromLb.get(newVal));
            weightInKg = kgNumberPicker.getValue();
            lbInput.requestFocus();
        }

        
    };
    
	
	/**
	 * Commits the chosen weight only if it is within 30 to 460 kg. The pound value is taken from
	 * the table, and the calorie goal is recomputed because it depends on weight.
	 */
	private DialogInterface.OnClickListener weightBuilderClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			
			// Values typed into the picker fields can fall outside the range; in that case the
			// choice is silently dropped and nothing is changed.
			if ((weightInKg >= MIN_WEIGHT_IN_KG) && (weightInKg <= MAX_WEIGHT_IN_KG)) {
		        localUser.weight = weightInKg;
		        weightKG = weightInKg;
		        weightLB = getLbFromKg.get(weightInKg);
				updateGoalCalories();
				
				updateTextViews();
	        }
		}
	};
	
	/**
	 * Instance initialiser blocks create the two text watchers when the fragment is constructed,
	 * so they exist before weightPopUp attaches them.
	 */
	private TextWatcher kgTextWatcher;
	{
	     kgTextWatcher = new TextWatcher() {

	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        }

	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        }

	        @Override
	        public void afterTextChanged(Editable s) {

	            // Typed kilograms become the pending weight directly. Empty text is skipped, and
	            // Integer.parseInt throws on text that is not a whole number.
	            if(s.toString().length()!=0){
	            Integer val = Integer.parseInt(s.toString());
	            weightInKg = val;
	       }
	        }
	    };
	}
	
	/**
	 * Returning false leaves the editor action to the field's default handling.
	 */
	private TextView.OnEditorActionListener kgEAListener = new TextView.OnEditorActionListener() {
	    @Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        return false;
	    }
	};
	
	private TextWatcher lbTextWatcher;
	{
	     lbTextWatcher = new TextWatcher() {

	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        }

	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	        }

	        @Override
	        public void afterTextChanged(Editable s) {
	            // Typed pounds are converted to kilograms and truncated, for example a value that
	            // converts to 70.9 kg becomes 70.
	            if(s.toString().length()!=0){
	            Integer val = Integer.parseInt(s.toString());
	            weightInKg = (int) AndUtils.lbCovertToKG(val);
	          }
	        }
	    };
	}

	private TextView.OnEditorActionListener lbEAListener = new TextView.OnEditorActionListener() {
	    @Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        return false;
	    }
	};
    

    /**
     * Returns the first EditText among the picker's direct children, the text field the picker
     * uses for typed entry, or null when there is none.
     */
    private EditText findInput(ViewGroup np) {
        int count = np.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = np.getChildAt(i);
            if (child instanceof ViewGroup) {
                findInput((ViewGroup) child);
            }
            else if (child instanceof EditText) {
                return (EditText) child;
            }
        }
        return null;
    }
    
    
/**
 * Opens the linked kg/lb picker dialog on a freshly inflated view. Picker ranges come from the
 * weight limits and the tables, and both pickers start at the current weight. The typed-entry
 * fields are found and given the text watchers so typed values also reach weightInKg.
 */
private void weightPopUp() {

        // The pending weight is seeded from the current weight only while it is still 0; after
        // that it keeps the last value chosen in a dialog.
        if (weightInKg==0){
            weightInKg = weightKG;
        }

    
        weightView = View.inflate(context, R.layout.numberpickers, null);
        kgNumberPicker = (NumberPicker) weightView.findViewById(R.id.kgNumberPicker);
        lbNumberPicker = (NumberPicker) weightView.findViewById(R.id.lbNumberPicker);

   
        // The lb range is read from the same table the kg listener uses, so the value the kg
        // listener sets is always inside the lb picker's range.
        int minWeightInLB = getLbFromKg.get(MIN_WEIGHT_IN_KG);
        int maxWeightInLB = getLbFromKg.get(MAX_WEIGHT_IN_KG);

        kgNumberPicker.setMaxValue(MAX_WEIGHT_IN_KG);
        kgNumberPicker.setMinValue(MIN_WEIGHT_IN_KG);
        lbNumberPicker.setMaxValue(maxWeightInLB);
        lbNumberPicker.setMinValue(minWeightInLB);

        kgNumberPicker.setOnValueChangedListener(kgValueChangeListener);
        lbNumberPicker.setOnValueChangedListener(lbValueChangeListener);

        // The starting values are set after the ranges, because a NumberPicker clamps a value to
        // its current minimum and maximum.
        kgNumberPicker.setValue(weightKG);
        lbNumberPicker.setValue(weightLB);

        // The watchers are attached to the picker's inner text fields so that typing a value, not
        // just scrolling, updates the pending weight.
        kgInput= findInput(kgNumberPicker);
        lbInput= findInput(lbNumberPicker);

        kgInput.addTextChangedListener(kgTextWatcher);
        lbInput.addTextChangedListener(lbTextWatcher);

        kgInput.setOnEditorActionListener(kgEAListener);
        lbInput.setOnEditorActionListener(lbEAListener);
        
        // The builder is reused across openings, so a new view is attached each time before it is
        // shown.
        weightBuilder.setView(weightView);
        weightBuilder.show();
}

	/**
	 * Edits the sleep window in whole minutes from 0 to 20 and stores it in seconds, for example
	 * 15 becomes 900.
	 */
	private void windowPopUp() {
		
		NumberDialogFragment popUp = new NumberDialogFragment();
		// The dialog starts at the stored window converted to minutes.
		popUp.setValues(0, MAX_WINDOW, localSettings.window/60);
		popUp.numberChangeListener = new NumberDialogFragment.NumberChangeListener() {
			
			@Override
			public void onNumberChange(int value) {
				// A value above the maximum resets the window to 0 instead of capping it.
				if (value > MAX_WINDOW) {
					value = 0;
				}
				localSettings.window = value*60;
				updateTextViews();
			}
		};
		popUp.show(getFragmentManager(), "");
	}
    
	/**
	 * Two-item list where item 0 sets 12-hour and item 1 sets 24-hour format. Every time shown on
	 * the screen follows this setting through updateTextViews.
	 */
	private void timeFormatPopUp() {
	    List<String> list = new ArrayList<String>();
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    list.add("" +getResources().getText(R.string.hr_12));
	    list.add("" +getResources().getText(R.string.hr_24));
	    
	    CharSequence[] cs = list.toArray(new CharSequence[list.size()]);
		
	    builder.setTitle(R.string.select_time_format).setItems(cs, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {

		        	// Only the two shown positions change the format; any other position leaves it
		        	// alone and the screen is simply redrawn.
		        	switch (which) {
					case 0:
						localSettings.timeFormat = Settings.TimeFormat.FORMAT_12;
						break;
					case 1:
						localSettings.timeFormat = Settings.TimeFormat.FORMAT_24;
						break;
					
					default:
						break;
					}
		        	updateTextViews();
		        }
		    });
		
	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            // Do nothing
	        }
	    });
	    builder.create();
	    builder.show();
	}
	
	/**
	 * Item 0 selects month-before-day and item 1 day-before-month; this also changes the layout of
	 * the sync date.
	 */
	private void dateFormatPopUp() {
	    List<String> list = new ArrayList<String>();
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    list.add("" +getResources().getText(R.string.month_date));
	    list.add("" +getResources().getText(R.string.date_month));
	    
	    CharSequence[] cs = list.toArray(new CharSequence[list.size()]);
		
	    builder.setTitle(R.string.select_date_format).setItems(cs, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {

		        	switch (which) {
					case 0:
						localSettings.dateFormat = Settings.DateFormat.FORMAT_MMDD;
						break;
					case 1:
						localSettings.dateFormat = Settings.DateFormat.FORMAT_DDMM;
						break;
					
					default:
						break;
					}
		        	updateTextViews();
		        }
		    });
		
	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            // Do nothing
	        }
	    });
	    builder.create();
	    builder.show();
	}
	
	/**
	 * The sleep goal cannot be edited here; it is derived from age by updateGoalSleep, so tapping
	 * it only shows an explanation.
	 */
	private void sleepHourPopUp() {
		UIUtils.showAlert(R.string.settings, R.string.goal_sleep_base,context);
	}
	
	/**
	 * Edits the exercise time goal, stored in seconds. The picker is seeded from the first two
	 * entries of timesFromTimeInterval as hour and minute.
	 */
	private void exerciseTimePopUp() {
		TimePickerDialogFragment popUp = new TimePickerDialogFragment();
		
		long time = (long) localSettings.goalExerciseTime;
		int times[] = AndUtils.timesFromTimeInterval(time);
 
		popUp.hour = times[0];
		popUp.minute = times[1];
		popUp.onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Hour and minute are converted to seconds, for example 1:30 becomes 3600 + 1800 =
				// 5400.
				localSettings.goalExerciseTime = hourOfDay*60*60 + minute*60;
				updateTextViews();
			}
		};
		
		popUp.show(getFragmentManager(), "");
	}
	
	/**
	 * Idle-time editor with an hour picker from 0 to 4 and a minute picker from 0 to 59. The
	 * current value is split into the static hour and minute fields first, so either callback can
	 * rebuild the whole interval.
	 */
	private void moveTimePopUp() {
		int times[] = AndUtils.timesFromTimeInterval(localSettings.idleTime);
		
		moveTimeHours = times[0];
		moveTimeMinutes = times[1];

		DoubleNumberDialogFragment dndPopUp = new DoubleNumberDialogFragment();
		dndPopUp.setValues(context,0,MAX_MOVE_TIME_HOURS,moveTimeHours,0,59,moveTimeMinutes,""+getResources().getText(R.string.hr),""+getResources().getText(R.string.min));
		
		// Each picker change immediately stores the combined interval, so the setting follows the
		// pickers without a confirm step.
		dndPopUp.leftNumberChangeListener = new NumberChangeListener() {
			
			@Override
			public void onNumberChange(int value) {
				moveTimeHours = value;
				localSettings.idleTime = AndUtils.intervalFromTimes(moveTimeHours,moveTimeMinutes);
				updateTextViews();
			}
		};
		
		dndPopUp.rightnumberChangeListener = new NumberChangeListener() {
			
			@Override
			public void onNumberChange(int value) {
				moveTimeMinutes = value;
				localSettings.idleTime = AndUtils.intervalFromTimes(moveTimeHours,moveTimeMinutes);
				updateTextViews();
			}
		};
		dndPopUp.show(getFragmentManager(), "");
	}
	
	/**
	 * Item 0 calls setUnit with Unit.UK and item 1 with Unit.US on the working settings. The km or
	 * mile labels, and the calorie goal, are then recomputed from the result.
	 */
	private void distanceUnitPopUp() {
	    List<String> gender = new ArrayList<String>();
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    gender.add("" +getResources().getText(R.string.settings_unit_km));
	    gender.add("" +getResources().getText(R.string.settings_unit_mi));
	    
	    CharSequence[] cs = gender.toArray(new CharSequence[gender.size()]);
		
	    builder.setTitle("").setItems(cs, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {

		        	switch (which) {
					case 0:
						localSettings.setUnit(Settings.Unit.UK);
						break;
					case 1:
						localSettings.setUnit(Settings.Unit.US);
						break;
					
					default:
						break;
					}
		        	updateGoalCalories();
		        	updateTextViews();
		        }
		    });
		
	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            // Do nothing
	        }
	    });
	    builder.create();
	    builder.show();
	}
	
	/**
	 * Item 0 selects female and item 1 male. Changing the gender recomputes the calorie goal, and
	 * shows a stride notice only on devices that report stride support.
	 */
	private void genderPopUp() {
	    List<String> gender = new ArrayList<String>();
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    gender.add("" +getResources().getText(R.string.gender_female));
	    gender.add("" +getResources().getText(R.string.gender_male));
	    
	    CharSequence[] cs = gender.toArray(new CharSequence[gender.size()]);
		
	    builder.setTitle(R.string.select_gender).setItems(cs, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {

		        	switch (which) {
					case 0:
						// The notice appears only on an actual change, so choosing the current
						// gender again stays silent.
						if(localUser.gender != User.Gender.FEMALE) {
							if(Session.getInstance().deviceInfo != null && Session.getInstance().deviceInfo.supportStride() == true) {
								UIUtils.showAlert(R.string.settings, R.string.s3_gender_changed,context);
							}
						}
						localUser.gender = User.Gender.FEMALE;
						break;
					case 1:
						if(localUser.gender != User.Gender.MALE) {
							if(Session.getInstance().deviceInfo != null && Session.getInstance().deviceInfo.supportStride() == true) {
								UIUtils.showAlert(R.string.settings, R.string.s3_gender_changed,context);
							}
						}
						localUser.gender = User.Gender.MALE;
						break;
					
					default:
						break;
					}

		        	updateGoalCalories();
		        	updateTextViews();
		        }
		    });
		
	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            // Do nothing
	        }
	    });
	    builder.create();
	    builder.show();
	}

	
	private void vibrationPopUp() {
	    List<String> list = new ArrayList<String>();
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    list.add("" +getResources().getText(R.string.off));
	    list.add("" +getResources().getText(R.string.on));
	    
	    CharSequence[] cs = list.toArray(new CharSequence[list.size()]);
		
	    builder.setTitle(R.string.turn_vibration).setItems(cs, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {

		        	switch (which) {
					case 0:
						localSettings.vibrationOn = false;
						break;
					case 1:
						localSettings.vibrationOn = true;
						break;
					
					default:
						break;
					}
		        	updateTextViews();
		        }
		    });
		
	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            // Do nothing
	        }
	    });
	    builder.create();
	    builder.show();
	}
	
	/**
	 * Builds the mode list for one notification type: Off and Vibration only always, plus Sound
	 * only and Vibration and sound only when the session device supports sound. Without a session
	 * device the list keeps just the first two entries.
	 */
	private void notificationPopUp(final NotificationType notificationType,int stringID) {
	    List<String> list = new ArrayList<String>();
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    list.add("" +getResources().getText(R.string.off));
	    list.add("" +getResources().getText(R.string.s3_vibration_only));
	    
	    DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
	    
	    if(deviceInfo!=null){
	    	if (deviceInfo.supportSound()) {
	    		list.add("" +getResources().getText(R.string.s3_sound_only));
	    		list.add("" +getResources().getText(R.string.s3_vibration_and_sound));
	    	}
	    }
	    
	    CharSequence[] cs = list.toArray(new CharSequence[list.size()]);
		
	    builder.setTitle(stringID).setItems(cs, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	// The chosen position is used directly as a NotificationMode ordinal, so the
		        	// list order must match the enum's declaration order. A position past the
		        	// enum's length changes nothing but still redraws.
		        	if (which < NotificationMode.values().length) {
		        		NotificationMode notificationMode = NotificationMode.values()[which];
		        		localNotificationInfo.parseWithType(notificationType, notificationMode);
		        	}
		        	
		        	updateTextViews();
		        }
		    });
		
	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            // Do nothing
	        }
	    });
	    builder.create();
	    builder.show();
	}
	
	private void alarmPopUp() {
	    List<String> list = new ArrayList<String>();
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    list.add("" +getResources().getText(R.string.off));
	    list.add("" +getResources().getText(R.string.on));
	    
	    CharSequence[] cs = list.toArray(new CharSequence[list.size()]);
		
	    builder.setTitle(R.string.turn_alarm).setItems(cs, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {

		        	switch (which) {
					case 0:
						localSettings.alarmOn = false;
						break;
					case 1:
						localSettings.alarmOn = true;
						break;
					
					default:
						break;
					}
		        	updateTextViews();
		        }
		    });
		
	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            // Do nothing
	        }
	    });
	    builder.create();
	    builder.show();
	}
	
	/**
	 * Item 0 turns the hourly alert off and item 1 turns it on.
	 */
	private void hourlyAlertPopUp() {
	    List<String> list = new ArrayList<String>();
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    list.add("" +getResources().getText(R.string.off));
	    list.add("" +getResources().getText(R.string.on));
	    
	    CharSequence[] cs = list.toArray(new CharSequence[list.size()]);
		
	    builder.setTitle(R.string.turn_hourly_alert).setItems(cs, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {

		        	switch (which) {
					case 0:
						localSettings.hourlyAlertOn = false;
						break;
					case 1:
						localSettings.hourlyAlertOn = true;
						break;
					
					default:
						break;
					}
		        	updateTextViews();
		        }
		    });
		
	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            // Do nothing
	        }
	    });
	    builder.create();
	    builder.show();
	}
	
	/**
	 * Positions 0, 1 and 2 map to left hand, right hand and waist; the local variable starts at
	 * left hand so any other position stores that.
	 */
	private void locationAlertPopUp() {
	    List<String> list = new ArrayList<String>();
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    list.add("" +getResources().getText(R.string.left_hand));
	    list.add("" +getResources().getText(R.string.right_hand));
	    list.add("" +getResources().getText(R.string.waist));
	    
	    CharSequence[] cs = list.toArray(new CharSequence[list.size()]);
		
	    builder.setTitle(R.string.location).setItems(cs, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	// Starting from LEFT_HAND means location is always set to a valid value
		        	// whatever position comes back.
		        	Settings.Location location = Settings.Location.LEFT_HAND;
		        	switch (which) {
					case 0:
						location = Settings.Location.LEFT_HAND;
						break;
					case 1:
						location = Settings.Location.RIGHT_HAND;
						break;
					case 2:
						location = Settings.Location.WAIST;
						break;
					default:
						break;
					}
		        	localSettings.location = location; 
		        	updateTextViews();
		        }
		    });
		
	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            // Do nothing
	        }
	    });
	    builder.create();
	    builder.show();
	}
	
	
	/**
	 * Toggles the idle-time alert: item 0 off and item 1 on. The idle duration itself is edited in
	 * moveTimePopUp.
	 */
	private void movePopUp() {
	    List<String> list = new ArrayList<String>();
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    list.add("" +getResources().getText(R.string.off));
	    list.add("" +getResources().getText(R.string.on));
	    
	    CharSequence[] cs = list.toArray(new CharSequence[list.size()]);
		
	    builder.setTitle(R.string.turn_move_time).setItems(cs, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {

		        	switch (which) {
					case 0:
						localSettings.idleTimeOn = false;
						break;
					case 1:
						localSettings.idleTimeOn = true;
						break;
					
					default:
						break;
					}
		        	updateTextViews();
		        }
		    });
		
	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            // Do nothing
	        }
	    });
	    builder.create();
	    builder.show();
	}
	
	/**
	 * Stores sleepAuto as 0 for manual and 1 for automatic. updateTextViews then decides from this
	 * value and the device's support whether the bed time can be edited.
	 */
	private void sleepAutoPopUp() {
	    List<String> gender = new ArrayList<String>();
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    gender.add("" +getResources().getText(R.string.manual));
	    gender.add("" +getResources().getText(R.string.auto));
	    
	    CharSequence[] cs = gender.toArray(new CharSequence[gender.size()]);
		
	    builder.setTitle(R.string.set_sleep_auto).setItems(cs, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {

		        	switch (which) {
					case 0:
						localSettings.sleepAuto = 0;
						break;
					case 1:
						localSettings.sleepAuto = 1;
						break;
					
					default:
						break;
					}
		        	updateTextViews();
		        }
		    });
		
	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            // Do nothing
	        }
	    });
	    builder.create();
	    builder.show();
	}
	
	/**
	 * Asks for a typed goal distance in the current unit. It clamps the value, updates both the
	 * metre and mile fields, and sets localSettings.goalDistance. saveSettings later re-encodes
	 * goalDistance from the two fields according to the unit.
	 */
	private void distanceGoalPopUp(){
		DLog.e(TAG, "distanceGoalPopUp");
        dialogInput = new EditText(context);
        // The phone input class brings up a numeric-style keyboard; the typed text is parsed by
        // AndUtils.getPositiveNumberFromString.
        dialogInput.setInputType(InputType.TYPE_CLASS_PHONE);
        imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        
        String s =  localSettings.distanceUnit == Settings.DistanceUnit.KM ? "" + getResources().getText(R.string.enter_goal_distance_m) : "" +  getResources().getText(R.string.enter_goal_distance_mile); 
        
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
        builder.setMessage(s);
        builder.setView(dialogInput);
        
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {

            	imm.hideSoftInputFromWindow(dialogInput.getWindowToken(),0);
               if (!dialogInput.getText().toString().trim().isEmpty()) {
				   // Negative results are raised to 0 and whitespace-only input is ignored. For
				   // example typing 60000 in KM mode is clamped to 50000 m.
				   float distance = Math.max( AndUtils.getPositiveNumberFromString(dialogInput.getText().toString().trim()),0);
				   if (localSettings.distanceUnit == Settings.DistanceUnit.KM) {
					   
					   	distance = Math.min(distance, MAX_GOAL_DISTANCE_KM_IN_M);
	            	   goalDistanceInM = distance;
	            	   goalDistanceInMile = AndUtils.kmCovertToMile(distance/1000);
	            	   localSettings.goalDistance = (int) goalDistanceInM;

	            	   
				   } else {
					   // In MILE mode the typed value is in miles and is capped at 50; metres are
					   // derived from it for display.
					   distance = Math.min(distance, MAX_GOAL_DISTANCE_MILE);
					   goalDistanceInMile = distance;
					   goalDistanceInM = AndUtils.mileCovertToKm(distance) * 1000;
					   localSettings.goalDistance = (int) goalDistanceInMile;
				   }
				   
				   updateTextViews();
               }
           }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
        	   imm.hideSoftInputFromWindow(dialogInput.getWindowToken(),0);
			}
        });
        
        builder.create();
        builder.show();
        
        // Focus and a forced keyboard are requested after showing the dialog so the field is ready
        // to type into. Both buttons hide the keyboard again.
        dialogInput.requestFocus();
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
	}

	
	/**
	 * Same typed-input flow as the exercise goal, but it writes the daily distance. Both
	 * goalDailyDistanceM and goalDailyDistanceMile are stored on the working settings, so either
	 * unit can be shown without converting.
	 */
	private void dailyDistancePopUp(){
        dialogInput = new EditText(context);
        dialogInput.setInputType(InputType.TYPE_CLASS_PHONE);
        imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        
        String s =  localSettings.distanceUnit == Settings.DistanceUnit.KM ? "" + getResources().getText(R.string.enter_goal_distance_m) : "" +  getResources().getText(R.string.enter_goal_distance_mile); 
        
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
        builder.setMessage(s);
        builder.setView(dialogInput);
        
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {

            	imm.hideSoftInputFromWindow(dialogInput.getWindowToken(),0);
               if (!dialogInput.getText().toString().trim().isEmpty()) {
				   float distance = Math.max( AndUtils.getPositiveNumberFromString(dialogInput.getText().toString().trim()),0);
				   if (localSettings.distanceUnit == Settings.DistanceUnit.KM) {
					   
					   	// In KM mode the typed value is taken as metres, capped at 50000 and
					   	// truncated; the mile value is derived from it.
					   	distance = Math.min(distance, MAX_GOAL_DISTANCE_KM_IN_M);
	            	   localSettings.goalDailyDistanceM = (int)distance;
	            	   localSettings.goalDailyDistanceMile = AndUtils.mCovertToMile(distance);
	            	   

				   } else {
					   distance = Math.min(distance, MAX_GOAL_DISTANCE_MILE);
					   localSettings.goalDailyDistanceMile = distance;
					   localSettings.goalDailyDistanceM = (int)AndUtils.mFromMile(distance);
				   }
				   
				   updateTextViews();
               }
           }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
        	   imm.hideSoftInputFromWindow(dialogInput.getWindowToken(),0);
			}
        });
        
        builder.create();
        builder.show();
        
        dialogInput.requestFocus();
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
	}
	
	/**
	 * Outside the first run, marks the height as changed so saveSettings recomputes the
	 * calibration. The information alert is shown only when the session device supports stride.
	 */
	private void showHeightChangeAlertIfNeeded(){
		if(isFirst == false){
			if (Session.getInstance().deviceInfo != null && Session.getInstance().deviceInfo.supportStride() == true) {
				UIUtils.showAlert(R.string.info, R.string.height_changed_info, context);
			}
    		heightHasChanged = true;
    	}
	}
	
	/**
	 * Height editor in the current unit. Metric uses one centimetre picker and imperial uses a
	 * feet and inches pair, and each change updates both unit fields, localUser.height and the
	 * calorie goal. The starting height is captured so a change can be detected.
	 */
	private void heightPopUp(){
		final int oldHeightInch = heightInch;
		final int oldHeightCM = heightCM;
		
		if (localSettings.heightUnit == Settings.HeightUnit.CM) {
			NumberDialogFragment popUp = new NumberDialogFragment();
			// Centimetres from 91 to 241. The height-change check runs on each number change,
			// comparing against the value from before the dialog opened.
			popUp.setValues(MIN_HEIGHT_IN_CM, MAX_HEIGHT_IN_CM, heightCM);
			popUp.numberChangeListener = new NumberDialogFragment.NumberChangeListener() {
				
				@Override
				public void onNumberChange(int value) {
					heightCM = value;
					heightInch = (int) AndUtils.cmCovertToInch((float)heightCM);
					localUser.height = heightCM;
					
					updateGoalCalories();
					updateTextViews();
					
					if (oldHeightCM != heightCM) {
						showHeightChangeAlertIfNeeded();
					}
				}
				
			};
			popUp.show(getFragmentManager(), "");
		} else {
			DoubleNumberDialogFragment dndPopUp = new DoubleNumberDialogFragment();
			
			// Inches are split into feet and remaining inches, for example 70 becomes 5 ft 10 in.
			feet = heightInch/12;
			inch = heightInch % 12;
			// Feet run from 2 to 7 and inches from 0 to 11, so the picker can reach 24 to 95
			// inches.
			dndPopUp.setValues(context,2,7,feet,0,11,inch,""+getResources().getText(R.string.ft),""+getResources().getText(R.string.in));
			
			dndPopUp.leftNumberChangeListener = new NumberChangeListener() {
				
				@Override
				public void onNumberChange(int value) {
					feet = value;
					DLog.e(TAG, "feet" + feet + " inch"+ inch);
					heightInch = feet*12 + inch;
					heightCM = (int) AndUtils.inchConvertToCM((float) heightInch);
					localUser.height = heightCM;
					DLog.e(TAG, "heightInch" + heightInch);
					updateGoalCalories();
					updateTextViews();
				}
			};
			
			dndPopUp.rightnumberChangeListener = new NumberChangeListener() {
				
				@Override
				public void onNumberChange(int value) {
					inch = value;
					DLog.e(TAG, "feet" + feet + " inch"+ inch);
					heightInch = feet*12 + inch;
					heightCM = (int) AndUtils.inchConvertToCM((float) heightInch);
					localUser.height = heightCM;
					DLog.e(TAG, "heightInch" + heightInch);
					updateGoalCalories();
					updateTextViews();
				}
			};
			
			// In imperial mode the height-change alert runs on the Set click instead of on every
			// picker change, so it fires at most once per confirmation.
			dndPopUp.setClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (oldHeightInch != heightInch) {
						showHeightChangeAlertIfNeeded();
					}
				}
			};
			
			dndPopUp.show(getFragmentManager(), "");
		}
		
	}
	
	/**
	 * Display timeout in seconds, limited by the picker to 3 through 30.
	 */
	private void displayTimeoutPopUp(){
		NumberDialogFragment popUp = new NumberDialogFragment();
		popUp.setValues(MIN_DISPLAY_TIMEOUT, MAX_DISPLAY_TIMEOUT, localSettings.display);
		popUp.numberChangeListener = new NumberDialogFragment.NumberChangeListener() {
			
			@Override
			public void onNumberChange(int value) {
				localSettings.display = value;	
				updateTextViews();
			}
			
		};
		popUp.show(getFragmentManager(), "");
	}
	
	/**
	 * Step goal picker with an open upper range; the callback enforces the 90000 ceiling.
	 */
	private void stepsPopUp() {
		
		NumberDialogFragment popUp = new NumberDialogFragment();
		popUp.setValues(0, Integer.MAX_VALUE, localSettings.goalSteps);
		popUp.numberChangeListener = new NumberDialogFragment.NumberChangeListener() {
			
			@Override
			public void onNumberChange(int value) {
				// Values above 90000 are reduced to 90000 rather than rejected.
				if (value > 90000) {
					value = 90000;
				}
				
				localSettings.goalSteps = value;
				updateTextViews();
			}
		};
		popUp.show(getFragmentManager(), "");
	}
	
	/**
	 * Calorie goal picker; the callback reduces values above 9999 to 9999. updateGoalCalories can
	 * overwrite this goal when gender, height, weight or age change.
	 */
	private void caloriesPopUp() {
		NumberDialogFragment popUp = new NumberDialogFragment();
		popUp.setValues(0, Integer.MAX_VALUE, localSettings.goalCalories);
		popUp.numberChangeListener = new NumberDialogFragment.NumberChangeListener() {
			
			@Override
			public void onNumberChange(int value) {
				if (value > 9999) {
					value = 9999;
				}
				
				localSettings.goalCalories = value;
				updateTextViews();
			}
		};
		popUp.show(getFragmentManager(), "");
	}
	
	/**
	 * Bed time editor. The time is stored as seconds after midnight and seeded into the time
	 * picker as hour and minute.
	 */
	private void timeToBedPopUp() {
		DLog.e("", "call method success");
		TimePickerDialogFragment popUp = new TimePickerDialogFragment();
		
		long time = localSettings.timeToBed;
		int times[] = AndUtils.timesFromTimeInterval(time);
 
		popUp.hour = times[0];
		popUp.minute = times[1];
		popUp.onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// For example 22:30 is stored as 22*3600 + 30*60 = 81000.
				localSettings.timeToBed = hourOfDay*60*60 + minute*60;
				updateTextViews();
			}
		};
		
		popUp.show(getFragmentManager(), "");
	}
	
	/**
	 * On/off list for phone vibration, shown only when deviceInfo is set. Item 0 means on, and any
	 * other position turns vibration off.
	 */
	private void phoneNoOffTextViewPopUp() {
		
	    final List<String> list = new ArrayList<String>();
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    
	    List<String> languageList = new ArrayList<String>();
	    languageList.add(0,"" +getResources().getText(R.string.c1_on));
	    languageList.add(1,"" +getResources().getText(R.string.c1_off));
		
		if (deviceInfo !=null) {
			for (String language : languageList) {
				list.add(language);
			}
		}
	    
	    CharSequence[] cs = list.toArray(new CharSequence[list.size()]);
		
	    builder.setTitle(R.string.empty).setItems(cs, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {

		        	// This writes the same vibrationOn flag that vibrationPopUp edits, so both
		        	// rows always show the same state.
		        	if (which==0) {
		        		localSettings.vibrationOn = true;
		        	} else {
		        		localSettings.vibrationOn = false;
		        	}

		        	updateTextViews();
		        }
		    });
		
	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            // Do nothing
	        }
	    });
	    builder.create();
	    builder.show();
	}
	
	/**
	 * Start of the phone alert period in seconds after midnight, edited through the shared time
	 * picker fragment.
	 */
	private void phoneAlertStartPopUp() {
		
		TimePickerDialogFragment popUp = new TimePickerDialogFragment();
		
		long time = localSettings.phoneAlertStartTime;
		int times[] = AndUtils.timesFromTimeInterval(time);
 
		popUp.hour = times[0];
		popUp.minute = times[1];
		popUp.onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				localSettings.phoneAlertStartTime = hourOfDay*60*60 + minute*60;
				updateTextViews();
			}
		};
		
		popUp.show(getFragmentManager(), "");
	}
	
	/**
	 * End of the phone alert period, stored in the same seconds-after-midnight form as the start.
	 */
	private void phoneAlertEndPopUp() {
		
		TimePickerDialogFragment popUp = new TimePickerDialogFragment();
		
		long time = localSettings.phoneAlertEndTime;
		int times[] = AndUtils.timesFromTimeInterval(time);
 
		popUp.hour = times[0];
		popUp.minute = times[1];
		popUp.onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				localSettings.phoneAlertEndTime = hourOfDay*60*60 + minute*60;
				updateTextViews();
			}
		};
		
		popUp.show(getFragmentManager(), "");
	}
	
	/**
	 * Wake-up time in seconds after midnight; it is displayed in all four sleep-mode cases of
	 * updateTextViews.
	 */
	private void wakeUpPopUp() {
		TimePickerDialogFragment popUp = new TimePickerDialogFragment();
		
		long time = localSettings.wakeUpTime;
		int times[] = AndUtils.timesFromTimeInterval(time);
 
		popUp.hour = times[0];
		popUp.minute = times[1];
		popUp.onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				localSettings.wakeUpTime = hourOfDay*60*60 + minute*60;
				updateTextViews();
			}
		};
		
		popUp.show(getFragmentManager(), "");
	}
	
	/**
	 * Applies a new birth date and recomputes the calorie and sleep goals that depend on age.
	 */
	private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
			
			// DatePicker months are zero-based, so one is added before building the date in the
			// default time zone. For example March arrives as 2 and is passed on as 3.
			localUser.dateOfBirth = AndUtils.getDateByInt(year, monthOfYear+1, dayOfMonth, TimeZone.getDefault());
			updateGoalCalories();
			updateGoalCalories();
			updateGoalSleep();
			updateTextViews();
		}
	};
	
	/**
	 * Opens the date picker at the current birth date with the shared date listener.
	 */
	private void agePopUp() {
		
		DatePickerDialogFragment dialog = new DatePickerDialogFragment();
		dialog.date = this.localUser.dateOfBirth;
		dialog.onDateSetListener = onDateSetListener;
		dialog.show(getFragmentManager(), "");
	};
	
	/**
	 * Returns the localized name of a language, or null when it has no case.
	 */
	String stringFromLanguage(Language language) {
		String string = null;
		switch (language) {
		case ENGLISH:
			string = ""+getResources().getText(R.string.s3_english);
			break;
		case FRENCH:
			string = ""+getResources().getText(R.string.s3_french);
			break;
		case SPANISH:
			string =""+ getResources().getText(R.string.s3_spanish);
			break;
		case ITALIAN:
			string = ""+getResources().getText(R.string.s3_italian);
			break;
		case GERMAN:
			string = ""+getResources().getText(R.string.s3_german);
			break;
		case DUTCH:
			string = ""+getResources().getText(R.string.s3_dutch);
			break;
		case PORTUGUESE:
			string = ""+getResources().getText(R.string.s3_portuguese);
			break;
		case SIMPLIFIED_CHINESE:
			string = ""+getResources().getText(R.string.s3_simplified_chinese);
			break;
		case TRADITIONAL_CHINESE:
			string = ""+getResources().getText(R.string.s3_traditional_chinese);
			break;
		default:
			break;
		}
		return string;
	}

	/**
	 * Switches the app's own language. The chosen locale is applied to the resources, a short code
	 * is saved to shared preferences, and TabActivity is restarted on this screen so every view
	 * reloads in the new language.
	 */
	private void languagePopUp() {

		final List<String> list = new ArrayList<String>();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// The order of this list must match LocaleList in the click handler, because one position
		// indexes both lists.
		List<Language> languageList = new ArrayList<Language>();

		languageList.add(0, Language.ENGLISH);
		languageList.add(1, Language.SIMPLIFIED_CHINESE);
		languageList.add(2, Language.TRADITIONAL_CHINESE);
		languageList.add(3, Language.GERMAN);
		languageList.add(4, Language.ITALIAN);
		languageList.add(5, Language.FRENCH);
		languageList.add(6, Language.SPANISH);
		languageList.add(7, Language.PORTUGUESE);

		if (deviceInfo != null) {
			for (Language language : languageList) {
				list.add(stringFromLanguage(language));
			}
		}

		CharSequence[] cs = list.toArray(new CharSequence[list.size()]);

		builder.setTitle(R.string.s3_language).setItems(cs, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// Position 1 is zh_CN and position 2 is zh_TW, which match Locale.CHINA and
				// Locale.TAIWAN in updateTextViews; Locale normalises the lowercase country codes
				// of the Spanish and Portuguese entries to uppercase.
				final List<Locale> LocaleList = new ArrayList<Locale>();
				LocaleList.add(Locale.ENGLISH);
				LocaleList.add(new Locale("zh", "CN"));
				LocaleList.add(new Locale("zh", "TW"));
				LocaleList.add(Locale.GERMAN);
				LocaleList.add(Locale.ITALIAN);
				LocaleList.add(Locale.FRENCH);
				LocaleList.add(new Locale("es", "es"));
				LocaleList.add(new Locale("pt", "pt"));

				updateTextViews();

				// Applies the chosen locale to the shared Resources configuration before the
				// restart so the new activity picks it up.
				switchLanguage(LocaleList.get(which));

				// The two Chinese variants are saved by their country codes "CN" and "TW" because
				// they share the language code "zh"; the others save their language code, such as
				// "fr" or "es".
				if (which == 1) {
					saveLanguage("CN");
				} else if (which == 2) {
					saveLanguage("TW");
				} else {
					saveLanguage(LocaleList.get(which).getLanguage());
				}

				// Restarting is what rebuilds the screens; without it the views already inflated
				// would keep the old language.
				restart(); // for recreate activity.
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		});
		builder.create();
		builder.show();
	}

	/**
	 * Watch language chooser listing only what the session device reports as supported. The same
	 * list is read again on click to map the position back to a Language.
	 */
	private void deviceLanguagePopUp() {

		final List<String> list = new ArrayList<String>();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		final DeviceInfo deviceInfo = Session.getInstance().deviceInfo;

		if (deviceInfo != null) {
			List<Language> languageList = deviceInfo.getSupportLanguages();
			for (Language language : languageList) {
				list.add(stringFromLanguage(language));
			}
		}

		CharSequence[] cs = list.toArray(new CharSequence[list.size()]);

		builder.setTitle(R.string.s3_watch_language).setItems(cs,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Language language = Language.ENGLISH;
				// Falls back to English when there is no session device or the position is beyond
				// the supported list.
				if (deviceInfo != null) {
					List<Language> languageList = deviceInfo.getSupportLanguages();
					if (which < languageList.size()) {
						language = languageList.get(which);
					}
				}
				localSettings.language = language;
				updateTextViews();
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
		builder.create();
		builder.show();
	}
	 /**
	  * Relaunches TabActivity with an extra naming the settings screen by the ordinal of its
	  * StartFragment value. CLEAR_TOP removes activities above an existing instance, and NEW_TASK
	  * is needed because the launch goes through a plain context.
	  */
	 private void restart() {
		 Intent it = new Intent(context,TabActivity.class);
		 it.putExtra("startFragment", TabActivity.StartFragment.SETTINGS.ordinal());
		 it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 context.startActivity(it);
	 }
	 
	 /**
	  * Stores the language code under the "language" key in the default shared preferences. commit
	  * writes synchronously, so the value is stored before the restart begins.
	  */
	 public void saveLanguage(String language) {
		 SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
		 sharedPreferences.edit().putString("language", language).commit();
	 } 
	 
	 /**
	  * Sets the locale on the Resources configuration and applies it with the current display
	  * metrics, which changes how later string lookups resolve.
	  */
	 public void switchLanguage(Locale locale) {
	      Resources resources = getResources();  
	      Configuration config = resources.getConfiguration();
	      DisplayMetrics dm = resources.getDisplayMetrics();
	      config.locale = locale;
	      resources.updateConfiguration(config, dm);

	 }
	 /**
	  * Reads the locale from the current Resources configuration; updateTextViews compares it to
	  * pick the app language label.
	  */
	 @Override
	 public Locale getAPPLocale() {
		 Resources resources = getResources();
		 Configuration config = resources.getConfiguration();
		 return config.locale;
	 }
	/**
	 * Chooses the active heart-rate zone as level 1, 2 or 3, stored zero-based as
	 * selectedZoneIndex 0 to 2.
	 */
	private void heartRateLevelPopUp() {
	    List<String> list = new ArrayList<String>();
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    list.add("1");
	    list.add("2");
	    list.add("3");
	    
	    CharSequence[] cs = list.toArray(new CharSequence[list.size()]);
		
	    builder.setTitle(R.string.s3_heart_rate_level).setItems(cs, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	// Only positions 0 to 2 are stored, which keeps the index inside the range
		        	// updateTextViews displays.
		        	if (which < 3) {
		        		localHeartRateSettings.selectedZoneIndex = which;
		        	}
		        	
		        	updateTextViews();
		        }
		    });
		
	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            // Do nothing
	        }
	    });
	    builder.create();
	    builder.show();
	}
	
	/**
	 * Edits the upper bound of the currently selected zone within 50 to 250 bpm through
	 * HeartRateSettings' current-zone accessors.
	 */
	private void heartRateUpperBoundPopUp() {
		NumberDialogFragment popUp = new NumberDialogFragment();
		popUp.setValues(MIN_HEART_RATE, MAX_HEART_RATE, localHeartRateSettings.getCurrentMax());
		popUp.numberChangeListener = new NumberDialogFragment.NumberChangeListener() {
			
			@Override
			public void onNumberChange(int value) {
				localHeartRateSettings.setCurrentMax(value);
				updateTextViews();
			}
		};
		popUp.show(getFragmentManager(), "");
		
	}
	
	/**
	 * Edits the lower bound of the selected zone in the same way as the upper bound.
	 */
	private void heartRateLowerBoundPopUp() {
		NumberDialogFragment popUp = new NumberDialogFragment();
		popUp.setValues(MIN_HEART_RATE, MAX_HEART_RATE, localHeartRateSettings.getCurrentMin());
		popUp.numberChangeListener = new NumberDialogFragment.NumberChangeListener() {
			
			@Override
			public void onNumberChange(int value) {
				localHeartRateSettings.setCurrentMin(value);
				updateTextViews();
			}
		};
		popUp.show(getFragmentManager(), "");
		
	}
	
	/**
	 * Lists Off and six lap distances labelled with the km or mi suffix chosen from heightUnit,
	 * matching the labels in updateTextViews.
	 */
	private void autoLapPopUp() {
	    List<String> list = new ArrayList<String>();
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    String km;
	    
	    if (localSettings.heightUnit == Settings.HeightUnit.CM) {
    		km = "" + getResources().getText(R.string.c1_km);
    	} else{
    		km = "" + getResources().getText(R.string.c1_mi);
    	}
	    
	    list.add("" +getResources().getText(R.string.c1_off));
	    list.add("0.4" + km);
	    list.add("1" + km);
	    list.add("2" + km);
	    list.add("3" + km);
	    list.add("4" + km);
	    list.add("5" + km);
	    
	    CharSequence[] cs = list.toArray(new CharSequence[list.size()]);
		
	    builder.setTitle(R.string.s3_auto_lap).setItems(cs, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {

		        	Settings.AutoLap autoLap = Settings.AutoLap.DISTANCE_1KM;
		        	// The position is used directly as an AutoLap ordinal, so the list order must
		        	// match the enum order: OFF, 400 m, then 1 to 5. A position past the enum's
		        	// length stores DISTANCE_1KM.
		        	if (which < Settings.AutoLap.values().length) {
		        		autoLap = Settings.AutoLap.values()[which];
		        	} 
		        	
		        	localSettings.autoLap = autoLap;

		        	
		        	updateTextViews();
		        }
		    });
		
	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            // Do nothing
	        }
	    });
	    builder.create();
	    builder.show();
	}
	
	/**
	 * Map provider chooser; the position indexes Settings.Map.values(), so the list order must
	 * match the enum order, with GOOGLE as the fallback.
	 */
	private void mapPopUp() {
	    List<String> list = new ArrayList<String>();
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    list.add("" +getResources().getText(R.string.s3_google));
	    list.add("" +getResources().getText(R.string.s3_baidu));
	    
	    CharSequence[] cs = list.toArray(new CharSequence[list.size()]);
		
	    builder.setTitle(R.string.s3_map).setItems(cs, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {

		        	Settings.Map  map = Settings.Map.GOOGLE;
		        	if (which < Settings.Map.values().length) {
		        		map = Settings.Map.values()[which];
		        	} 
		        	
		        	localSettings.map = map; 
		        	updateTextViews();
		        }
		    });
		
	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            // Do nothing
	        }
	    });
	    builder.create();
	    builder.show();
	}
	
	/**
	 * Toggles whether the watch face is shown: item 0 off and item 1 on. Cancel has no listener
	 * and simply dismisses.
	 */
	private void showFacePopUp() {
	    ArrayList<String> gender = new ArrayList<String>();
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    gender.add("" +getResources().getText(R.string.off));
	    gender.add("" +getResources().getText(R.string.on));
	    
	    CharSequence[] cs = gender.toArray(new CharSequence[gender.size()]);
		
	    builder.setTitle(R.string.s3_show_watch_face).setItems(cs, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {

		        	switch (which) {
					case 0:
						localSettings.showFaceOn = false;
						break;
					case 1:
						localSettings.showFaceOn = true;
						break;
					
					default:
						break;
					}
		        	updateTextViews();
		        }
		    });
		
	    builder.setNegativeButton(R.string.cancel, null);
	    builder.create().show();
	}
	
	
	/**
	 * Saves first so the Session, which the sync reads, holds the current edits. It then resets
	 * the timeout counter and starts a connection tagged with the SETTINGS host.
	 */
	private OnClickListener syncButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			saveSettings();
			retry = 0;
			checkAndMakeConnection(ConnectionHost.SETTINGS);
		};
	};
	
	/**
	 * Leaves the first-run settings step: it pops the whole back stack and replaces the content
	 * with a UserFragment flagged as the first run.
	 */
	private OnClickListener nextButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			 // popBackStackImmediate with a null name and the INCLUSIVE flag removes every entry,
			 // so Back cannot return to this step.
			 getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	         FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
	         Fragment fragment = new UserFragment();
	         UserFragment userFragment = (UserFragment) fragment;
	         userFragment.isFirst=true;
	         fragmentTransaction.replace(R.id.contentFragment, fragment, "TAG");
	         fragmentTransaction.commit();
		}
	};
	
	/**
	 * Explains notification access and, on OK, opens the system notification-listener settings
	 * screen through its action string.
	 */
	private OnClickListener helpButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

	        builder.setTitle(R.string.s3_help)
	                .setMessage(R.string.s3_notification_help)
	                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                		startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
	                	}
	                });

	        builder.setNegativeButton(R.string.cancel, null);

	        builder.create().show();
		}
	};
	
	private OnClickListener distanceClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int tag = (Integer) v.getTag();
			Settings.DistanceUnit distanceUnit = Settings.DistanceUnit.values()[tag];
			if (distanceUnit == Settings.DistanceUnit.KM) {
				localSettings.distanceUnit = Settings.DistanceUnit.KM;
			} else {
				localSettings.distanceUnit = Settings.DistanceUnit.MILE;
			}
			updateTextViews();
		}
	};
	
	private OnClickListener weightClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int tag = (Integer) v.getTag();
			Settings.WeightUnit weightUnit = Settings.WeightUnit.values()[tag];
			if (weightUnit == Settings.WeightUnit.KG) {
				localSettings.weightUnit = Settings.WeightUnit.KG;
			} else {
				localSettings.weightUnit = Settings.WeightUnit.LB;
			}
			updateTextViews();
		}
	};
	
	/**
	 * Receives the device's sync results while this fragment owns the DeviceManager listener. The
	 * steps run in order: settings, then calibration if supported, then vibration if notifications
	 * are supported, then heart-rate settings if supported. Each path ends by resetting the
	 * connection host, returning the listener to CallMonitorService, stamping lastSyncDate and
	 * posting a redraw.
	 */
	private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {
		
		

		// Hides the progress dialog and picks the next step. Calibration comes first when the
		// device supports it; otherwise the flow moves to heart-rate settings or finishes.
		@Override
		public void onSettingsSync(boolean success) {
			UIUtils.hideDialog();
			
			boolean supportCalibration = false;
			DeviceInfo deviceInfo = Session.getInstance().deviceInfo; 
			if (deviceInfo != null) {
				supportCalibration = deviceInfo.supportCalibration();
			}
			
			
			// A failed settings sync shows an error and ends the session at once, with no later
			// steps.
			if (success) {
				if (supportCalibration == true) {
					DeviceManager.getInstance().syncCalibration();
					UIUtils.showDialog(context, R.string.s4_sync_calibration);
				} else {
					
					UIUtils.hideDialog();
					
					if (deviceInfo.supportHeartRate()) {
						
						UIUtils.showDialog(context, R.string.s4_sync_heart_rate_settings);
						DeviceManager.getInstance().syncHeartRateSettings();
						
					} else {
						// Finishing here skips the remaining steps and marks the local sync date,
						// which updateScreenRunnable then shows.
						Session.getInstance().connectionHost = ConnectionHost.UNKNOWN;
						setListener();
						
						localSettings.lastSyncDate = new Date();
						handlerUpdate.post(updateScreenRunnable);
					}
				}
			} else {
				UIUtils.showAlert(R.string.error, R.string.sync_settings_failed, context);
				Session.getInstance().connectionHost = ConnectionHost.UNKNOWN;
				setListener();
			}
			
			// Records the time on the session settings whether or not the sync succeeded, and
			// redraws right away.
			Session.getInstance().settings.lastSyncDate = new Date();
			updateTextViews();
			DLog.e(TAG, "onAllSettingsGet" + success);
		}

		// After calibration, sends the vibration control when the device supports notifications;
		// otherwise it finishes. A failure shows an error and ends the session.
		@Override
		public void onCalibrationSync(boolean success) {
			DLog.e(TAG, "onCalibrationSync" + success);
			UIUtils.hideDialog();
			
			if (success) {
				DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
				if (deviceInfo != null && deviceInfo.supportNotification()) {
					UIUtils.showDialog(context, R.string.s4_sync_vibration);
					DeviceManager.getInstance().sendVibrationControl();
				} else {
					Session.getInstance().connectionHost = ConnectionHost.UNKNOWN;
					setListener();
					
					localSettings.lastSyncDate = new Date();
					handlerUpdate.post(updateScreenRunnable);
				}
			} else {
				UIUtils.showAlert(R.string.error, R.string.sync_calibration_failed, context);
				Session.getInstance().connectionHost = ConnectionHost.UNKNOWN;
				setListener();
			}
		}

		// Last step in the chain: it ends the session whatever the result flag says and shows the
		// new sync time.
		@Override
		public void onHeartRateSettingsSync(boolean b) {
			DLog.e(TAG, "onHeartRateSettingsSync");
			UIUtils.hideDialog();
			Session.getInstance().connectionHost = ConnectionHost.UNKNOWN;
			setListener();
			
			
			localSettings.lastSyncDate = new Date();
			handlerUpdate.post(updateScreenRunnable);
			
		}

		// After vibration, moves on to heart-rate settings when this fragment's deviceInfo
		// supports them; otherwise it finishes. The result flag is only logged.
		@Override
		public void onSendVibration(boolean success) {
			DLog.e(TAG, "onSendVibration" + success);
			UIUtils.hideDialog();
			
			if (deviceInfo.supportHeartRate()) {
				UIUtils.showDialog(context, R.string.s4_sync_heart_rate_settings);
				DeviceManager.getInstance().syncHeartRateSettings();
				
			} else {
				UIUtils.hideDialog();
				Session.getInstance().connectionHost = ConnectionHost.UNKNOWN;
				setListener();
				
				localSettings.lastSyncDate = new Date();
				handlerUpdate.post(updateScreenRunnable);
			}
		}
		
		// On a timeout the settings sync is sent again up to three times. The counter goes 0, 1,
		// 2, 3 over three resends, and the fourth timeout shows an error and releases the
		// listener.
		@Override
		public void onDeviceTimeout() {
			UIUtils.hideDialog();
			
			if (retry >= 3) {
				UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
				Session.getInstance().connectionHost = ConnectionHost.UNKNOWN;
				setListener();
			} else {
				DeviceManager.getInstance().syncSettings();
				UIUtils.showDialog(context, R.string.s4_sync_settings);
				retry ++;
				DLog.e(TAG, "retry");
			}
		}
		
	};
	
	/**
	 * Starts the sync once the superclass has a connection. It sends the settings, shows progress,
	 * marks the connection as owned by SETTINGS and installs deviceManagerListener so the
	 * callbacks above receive the results.
	 */
	@Override
	public void performActionWhenConnectionSuccess() {
		super.performActionWhenConnectionSuccess();
		
		// The settings are read from the Session, which the sync button filled by calling
		// saveSettings before connecting.
		DeviceManager.getInstance().syncSettings();
		DLog.e(TAG, "performActionWhenConnectionSuccess");
		UIUtils.showDialog(context, R.string.s4_sync_settings);
		Session.getInstance().connectionHost = ConnectionHost.SETTINGS;
		DeviceManager.getInstance().setListener(deviceManagerListener);
	};
	
	/**
	 * Returns the device callbacks to CallMonitorService's listener once this screen's sync is
	 * over, so the fragment stops receiving device events.
	 */
	private void setListener() {
		// Clears the current listener first and then installs the service's listener.
		DeviceManager.getInstance().setListener(null);
		DeviceManager.getInstance().setListener(CallMonitorService.getInstance().getDeviceManagerListener());
	}
	
	/**
	 * Recomputes the calorie goal from the working profile's age, gender, weight and height,
	 * truncated to a whole number. It replaces any value typed in caloriesPopUp.
	 */
	private void updateGoalCalories() {
		int age = AndUtils.getAge(localUser.dateOfBirth);
		User.Gender gender = localUser.gender;
		int height = localUser.height;
		int weight = localUser.weight;
		
		float calories = AndUtils.getCalories(age, gender, weight, height);
		localSettings.goalCalories = (int) calories;
	}
	
	private void updateGoalExerciseTime() {
		int age = AndUtils.getAge(localUser.dateOfBirth);
		User.Gender gender = localUser.gender;
		int height = localUser.height;
		int weight = localUser.weight;
		
		float bmi = AndUtils.getBmi(weight*1.0f, height*1.0f);
		localSettings.goalExerciseTime = AndUtils.getExerciseTime(bmi, gender, age);
	}
	
	/**
	 * Sets the sleep goal from the age given by the working birth date; sleepHourPopUp explains
	 * that this goal cannot be edited directly.
	 */
	private void updateGoalSleep() {
		int age = AndUtils.getAge(localUser.dateOfBirth);
		localSettings.goalSleep = AndUtils.goalSleepFromAge(age);
	}
	
	/**
	 * Created when the fragment is constructed, so posted runnables run on the looper of that
	 * thread.
	 */
	private Handler handlerUpdate = new Handler();
	
	/**
	 * Redraws after a sync finishes and then removes any further queued copies of itself, so
	 * several posts in a row lead to a single redraw.
	 */
	private  Runnable updateScreenRunnable = new Runnable() {
		
		@Override
		public void run() {
			DLog.e(TAG, "updateScreenRunnable(A)");
			updateTextViews();
			handlerUpdate.removeCallbacks(updateScreenRunnable);
		}
	};
	
	/**
	 * Sleep goal value view, found and wired in setUpTextViews and filled from goalSleep in
	 * updateTextViews.
	 */
	TextView sleepHourTextView;
}
