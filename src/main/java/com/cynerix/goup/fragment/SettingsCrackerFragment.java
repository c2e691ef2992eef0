/*
 * Shows and edits the wearer's profile and the device's goal and display settings, and can push
 * them to a connected device. Edits never touch the session objects directly: loadSettings copies
 * Session's user and settings into localUser and localSettings and splits weight, height and goal
 * distance into paired unit fields. Each tappable text view opens a dialog whose callback changes
 * those copies and calls updateTextViews to redraw. saveSettings writes the copies back to Session
 * and persists them on pause and before a sync. After a connection succeeds, deviceManagerListener
 * chains a settings sync, then a calibration sync when the device supports it.
 */
package com.cynerix.goup.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cynerix.goup.R;
import com.cynerix.goup.dialogfragment.DatePickerDialogFragment;
import com.cynerix.goup.dialogfragment.DoubleNumberDialogFragment;
import com.cynerix.goup.dialogfragment.NumberDialogFragment;
import com.cynerix.goup.dialogfragment.TimePickerDialogFragment;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * view, context, listener, findViewById, updateTitle and checkAndMakeConnection are not declared
 * in this class, so they come from ConnectionFragment; view must be inflated before any
 * findViewById call here.
 */
public class SettingsCrackerFragment extends ConnectionFragment {

    public static final String TAG = "SettingsCrackerFragment";

    /**
     * Bound in setUpTextViews; every one that is given textViewClickListener is routed by its id
     * to a matching pop-up method.
     */
    TextView syncDateTextView;
    TextView syncTimeTextView;
    TextView genderTextView;
    TextView ageTextView;
    TextView weightTextView;
    TextView heightTextView;
    TextView stepsTextView;
    TextView sleepHourTextView;
    TextView timeFormatTextView;
    TextView caloriesTextView;
    TextView distanceUnitTextView;
    TextView dateFormatTextView;
    TextView bmiTextView;

    /**
     * Sleep-schedule views; updateTextViews makes the bed and wake-up views clickable only while
     * localSettings.sleepAuto is nonzero.
     */
    TextView timeToBedTextView;
    TextView sleepAutoTextView;
    TextView wakeUpTextView;

    /**
     * Picker range for displayTimeoutPopUp, so localSettings.display can only be set to a value
     * from 3 to 30 through this screen.
     */
    public static final int MIN_DISPLAY_TIMEOUT = 3;
    public static final int MAX_DISPLAY_TIMEOUT = 30;
    /**
     * Upper bound in minutes for windowPopUp; the chosen value is stored times 60, so 20 becomes
     * 1200 in localSettings.window.
     */
    public static final int MAX_WINDOW = 20;
    /**
     * Cap on the goal distance in meters (50 km), applied in loadSettings and distanceGoalPopUp.
     */
    public static final float MAX_GOAL_DISTANCE_KM_IN_M = 50000.0f;
    /**
     * Cap on the goal distance in miles, applied alongside the meter cap.
     */
    public static final float MAX_GOAL_DISTANCE_MILE = 50.0f;
    /**
     * Bounds the kg picker, the keys of getLbFromKg, and the range weightBuilderClickListener
     * accepts before committing a weight.
     */
    public static final Integer MIN_WEIGHT_IN_KG = 30;
    public static final Integer MAX_WEIGHT_IN_KG = 460;
    /**
     * Range offered by the centimeter height picker in heightPopUp.
     */
    public static final Integer MIN_HEIGHT_IN_CM = 91;
    public static final Integer MAX_HEIGHT_IN_CM = 241;
    public static final Integer MAX_MOVE_TIME_HOURS = 4;

    /**
     * Working copies edited by the pop-ups; nothing reaches Session until saveSettings copies them
     * back.
     */
    User localUser;
    Settings localSettings;
    /**
     * Static, so the values are shared by every instance of this fragment; moveTimePopUp seeds
     * both from idleTime and each picker callback rebuilds idleTime from the pair.
     */
    private static int moveTimeHours;
    private static int moveTimeMinutes;
    /**
     * Goal distance kept in both units; loadSettings derives both from the stored goalDistance and
     * saveSettings picks one of them by distanceUnit.
     */
    private float goalDistanceInM = 0.0f;
    private float goalDistanceInMile = 0.0f;
    /**
     * Weight pending inside the weight dialog, in kg; 0 means not yet seeded, and it keeps its
     * value between dialogs, including after Cancel.
     */
    private int weightInKg;
    /**
     * Weight in both units; loadSettings fills the pair and saveSettings writes whichever matches
     * weightUnit into user.weight.
     */
    private int weightKG;
    private int weightLB;
    /**
     * Height in both units, kept in step the same way as the weight pair and chosen by heightUnit
     * on save.
     */
    private int heightCM;
    private int heightInch;
    View weightView;
    /**
     * Height split as feet plus remaining inches; static, so the split survives between instances,
     * and fixHeightUnitDiff refreshes it when it no longer matches localUser.height.
     */
    private static int feet;
    private static int inch;
    private static int goalDistance;
    public static final float FONT_SIZE = 26.0f;
    /**
     * Held in fields so the anonymous button listeners of distanceGoalPopUp can reach the input
     * and the keyboard service.
     */
    private EditText dialogInput;
    /**
     * Set by whoever creates the fragment before its view is built; setUpButtons reads it to
     * decide whether the Next button appears.
     */
    public boolean isFirst = false;
    private InputMethodManager imm;

    /**
     * Recreated on every weightPopUp; the two value listeners keep each picker in step with the
     * other through the lookup tables.
     */
    NumberPicker kgNumberPicker;
    NumberPicker lbNumberPicker;
    /**
     * Whole-kg to whole-lb tables built once in setUpWeightPopUpElements, so the pickers can
     * convert without recomputing.
     */
    HashMap<Integer, Integer> getLbFromKg;
    HashMap<Integer, Integer> getKgFromLb;
    private Typeface roundedFont;
    /**
     * Built once and reused; weightPopUp gives it a fresh picker view before each show.
     */
    AlertDialog.Builder weightBuilder;

    /**
     * Text fields found inside the pickers, watched so typed values update weightInKg.
     */
    EditText kgInput;
    EditText lbInput;
    private Handler handler = new Handler();

    private void setUpImageViews() {}

    /**
     * Binds, styles and wires the settings views; it searches the inflated view, so onCreateView
     * calls it only after inflating and setting context.
     */
    private void setUpTextViews() {
        // One Typeface loaded from the app's assets and shared by every view styled below.
        roundedFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ARLRDBD_0.TTF");

        distanceUnitTextView = (TextView)findViewById(R.id.distanceUnitTextView);
        distanceUnitTextView.setTypeface(roundedFont);
        distanceUnitTextView.setOnClickListener(textViewClickListener);

        // The sync date and time views get no click listener; they only display the last sync
        // moment.
        syncDateTextView = (TextView)findViewById(R.id.syncDateTextView);
        syncDateTextView.setTypeface(roundedFont);

        syncTimeTextView = (TextView)findViewById(R.id.syncTimeTextView);
        syncTimeTextView.setTypeface(roundedFont);

        genderTextView = (TextView)findViewById(R.id.genderTextView);
        genderTextView.setTypeface(roundedFont);
        genderTextView.setOnClickListener(textViewClickListener);

        ageTextView = (TextView)findViewById(R.id.ageTextView);
        ageTextView.setTypeface(roundedFont);
        ageTextView.setOnClickListener(textViewClickListener);

        weightTextView = (TextView)findViewById(R.id.weightTextView);
        weightTextView.setTypeface(roundedFont);
        weightTextView.setOnClickListener(textViewClickListener);

        heightTextView = (TextView)findViewById(R.id.heightTextView);
        heightTextView.setTypeface(roundedFont);
        heightTextView.setOnClickListener(textViewClickListener);

        timeToBedTextView = (TextView)findViewById(R.id.timeToBedTextView);
        timeToBedTextView.setTypeface(roundedFont);
        timeToBedTextView.setOnClickListener(textViewClickListener);

        sleepAutoTextView = (TextView)findViewById(R.id.sleepAutoTextView);
        sleepAutoTextView.setTypeface(roundedFont);
        sleepAutoTextView.setOnClickListener(textViewClickListener);

        wakeUpTextView = (TextView)findViewById(R.id.wakeUpTextView);
        wakeUpTextView.setTypeface(roundedFont);
        wakeUpTextView.setOnClickListener(textViewClickListener);

        sleepHourTextView = (TextView)findViewById(R.id.sleepHourTextView);
        sleepHourTextView.setTypeface(roundedFont);
        sleepHourTextView.setOnClickListener(textViewClickListener);

        stepsTextView = (TextView)findViewById(R.id.stepsTextView);
        stepsTextView.setTypeface(roundedFont);
        stepsTextView.setOnClickListener(textViewClickListener);

        timeFormatTextView = (TextView)findViewById(R.id.timeFormatTextView);
        // Placeholder only; updateTextViews replaces it with the 12- or 24-hour label from the
        // settings.
        timeFormatTextView.setText("12 Hr"); //default value
        timeFormatTextView.setTypeface(roundedFont);
        timeFormatTextView.setOnClickListener(textViewClickListener);

        caloriesTextView = (TextView)findViewById(R.id.caloriesTextView);
        caloriesTextView.setTypeface(roundedFont);
        caloriesTextView.setOnClickListener(textViewClickListener);

        dateFormatTextView = (TextView)findViewById(R.id.dateFormatTextView);
        dateFormatTextView.setTypeface(roundedFont);
        dateFormatTextView.setOnClickListener(textViewClickListener);

        // Display-only; its value is computed from weight and height in updateTextViews.
        bmiTextView = (TextView)findViewById(R.id.bmiTextView);
        bmiTextView.setTypeface(roundedFont);
        // Built here so getLbFromKg and getKgFromLb exist before the first tap on the weight view.
        setUpWeightPopUpElements();
    }

    /**
     * Prepares the reusable weight dialog and two lookup tables between whole kilograms and whole
     * pounds, truncating each conversion with an int cast.
     */
    private void setUpWeightPopUpElements(){

        weightBuilder = new AlertDialog.Builder(getActivity());
        weightBuilder.setTitle(R.string.Select_weight);
        // Set commits weightInKg through weightBuilderClickListener; Cancel has a null listener,
        // so it just closes the dialog.
        weightBuilder.setPositiveButton(R.string.set, weightBuilderClickListener);
        weightBuilder.setNegativeButton(R.string.cancel, null);

        // Both endpoints are truncated to whole pounds; they bound the lb table keys built below.
        int minWeightInLB = (int)AndUtils.kgCovertToLb(1.0f * MIN_WEIGHT_IN_KG);
        int maxWeightInLB = (int)AndUtils.kgCovertToLb(1.0f * MAX_WEIGHT_IN_KG);

        getLbFromKg = new HashMap<Integer, Integer>();
        getKgFromLb = new HashMap<Integer, Integer>();

        // One entry per whole kilogram from 30 to 460 inclusive, which is 431 entries.
        for(int i = MIN_WEIGHT_IN_KG; i <= MAX_WEIGHT_IN_KG; i++){
            int tempKG = i;
            int tempLB = (int)AndUtils.kgCovertToLb(i * 1.0f);
            getLbFromKg.put(tempKG, tempLB);
        }

        // One entry per whole pound between the truncated endpoints, so every value the lb picker
        // can show has a kg mapping.
        for(int x = minWeightInLB; x <= maxWeightInLB; x++){
            int tempLB = x;
            int tempKG = (int)AndUtils.lbCovertToKG(x * 1.0f);
            // minWeightInLB was itself truncated down, so converting it back can land just under
            // 30 kg; pinning the ends keeps every mapped kg value inside the kg picker's range.
            if(x == minWeightInLB){
                getKgFromLb.put(tempLB, MIN_WEIGHT_IN_KG);
            }
            else if(x == maxWeightInLB){
                getKgFromLb.put(tempLB, MAX_WEIGHT_IN_KG);
            }
            else{
                getKgFromLb.put(tempLB, tempKG);
            }
        }

    }

    /**
     * The sync button is always wired; the Next button is wired and shown only in the first-run
     * flow, and INVISIBLE keeps its layout space when hidden.
     */
    private void setUpButtons(){
        Button button = (Button) findViewById(R.id.syncButton);
        button.setOnClickListener(syncButtonClickListener);
        Button nextButton = (Button) findViewById(R.id.nextButton);

        if(isFirst){
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setOnClickListener(nextButtonClickListener);
        }else{
            nextButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Redraws every field from localSettings, localUser and the paired unit fields; every edit
     * callback calls it, so it has to work from those fields alone. Several views are written more
     * than once, and the last write wins.
     */
    private void updateTextViews() {
        // 24-hour time by default; replaced just below by a 12-hour string when timeFormat is
        // FORMAT_12.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        Settings s = localSettings;
        User u = localUser;

        // With no recorded sync, both sync views show the nil placeholder text.
        if(s.lastSyncDate != null) {
            syncTimeTextView.setText(simpleDateFormat.format(s.lastSyncDate));

            if (s.timeFormat == Settings.TimeFormat.FORMAT_12){
                syncTimeTextView.setText(AndUtils.dateStringFromCustomFormat(s.lastSyncDate, TimeZone.getDefault()));
            }
            // The sync date is always shown as yyyy-MM-dd, whatever dateFormat says.
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            syncDateTextView.setText(simpleDateFormat.format(s.lastSyncDate));
        } else {
            syncDateTextView.setText("" + getResources().getText(R.string.nil_in_upper));
            syncTimeTextView.setText("" + getResources().getText(R.string.nil_in_upper));
        }

        // Any gender value other than MALE is shown as female.
        if (u.gender == User.Gender.MALE) {
            genderTextView.setText(R.string.gender_male);
        }else {
            genderTextView.setText(R.string.gender_female);
        }

        ageTextView.setText("" + u.getAge());
        // First write of the height text; the heightUnit branch below always replaces it.
        heightTextView.setText(u.height + " " + getResources().getText(R.string.cm));
        stepsTextView.setText("" + s.goalSteps);
        sleepHourTextView.setText(AndUtils.stringFromTimeIntervalNoPad(s.goalSleep));

        if(s.distanceUnit == Settings.DistanceUnit.KM){
            distanceUnitTextView.setText(R.string.settings_unit_km);
        }else{
            distanceUnitTextView.setText(R.string.settings_unit_mi);
        }

        // Defaults to the 12-hour label and switches only for FORMAT_24.
        timeFormatTextView.setText(R.string.hr_12);
        if(s.timeFormat == Settings.TimeFormat.FORMAT_24){
            timeFormatTextView.setText(R.string.hr_24);
        }

        caloriesTextView.setText("" + s.goalCalories);
        dateFormatTextView.setText(getResources().getText(R.string.month_date));
        // Defaults to month-date and switches only for FORMAT_DDMM.
        if(s.dateFormat == Settings.DateFormat.FORMAT_DDMM){
            dateFormatTextView.setText(getResources().getText(R.string.date_month));
        }

        int weightForBmi;
        int heightForBmi;

        // US locale keeps the separators fixed; zero fraction digits rounds the BMI to a whole
        // number when formatted.
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        numberFormat.setMaximumFractionDigits(0);

        // Refreshes the static feet and inch before the mile branch below reads them.
        fixHeightUnitDiff();

        // The weight text is written up to three times here; the weightUnit branch below always
        // decides what finally shows.
        weightTextView.setText(new StringBuilder(String.valueOf(u.weight)).append(" ").append(getResources().getText(R.string.kg)).toString());

        // Mile users get pound and foot-inch texts here, but the weightUnit and heightUnit
        // branches below always set both texts again.
        if(s.distanceUnit == Settings.DistanceUnit.MILE) {
            weightTextView.setText(new StringBuilder(String.valueOf(weightLB)).append(" ").append(getResources().getText(R.string.lb)).toString());
            heightTextView.setText(AndUtils.cmCovertToFeet(u.height));
            if (feet > 0) {
                heightTextView.setText(new StringBuilder(String.valueOf(feet)).append(" ").append(getResources().getText(R.string.ft)).append(" ").append(inch).append(" ").append(getResources().getText(R.string.in)).toString());
            }
        }

        // BMI is always computed from kilograms, so a pound weight is converted back first.
        if(s.weightUnit == Settings.WeightUnit.KG){
            weightTextView.setText(new StringBuilder(String.valueOf(weightKG)).append(" ").append(getResources().getText(R.string.kg)).toString());
            weightForBmi = weightKG;
        }else{
            weightTextView.setText(new StringBuilder(String.valueOf(weightLB)).append(" ").append(getResources().getText(R.string.lb)).toString());
            weightForBmi = (int)AndUtils.lbCovertToKG(weightLB);
        }

        // BMI height is always in centimeters; an inch height is converted through
        // inchConvertToCM.
        if(s.heightUnit == Settings.HeightUnit.CM) {
            heightTextView.setText(new StringBuilder(String.valueOf(heightCM)).append(" ").append(getResources().getText(R.string.cm)).toString());
            heightForBmi = heightCM;
        }else{
            heightTextView.setText(AndUtils.ftLongStringFromInch(heightInch, context));
            heightForBmi = (int)AndUtils.inchConvertToCM(heightInch);
        }

        // Only computes BMI when both inputs are positive; otherwise it shows 0 rather than
        // dividing by a zero height.
        if(heightForBmi > 0 && weightForBmi > 0) {
            bmiTextView.setText("" + numberFormat.format(AndUtils.getBmi(weightForBmi * 1.0f, heightForBmi * 1.0f)));
        } else{
            bmiTextView.setText("0");
        }

        // Formatting for the goal distance: one decimal place for km, two for miles. tempDistance
        // is meters over 1000, so 5000 m gives 5.0.
        numberFormat.setMinimumFractionDigits(1);
        numberFormat.setMaximumFractionDigits(1);
        numberFormat.setMinimumIntegerDigits(1);
        float tempDistance = goalDistanceInM/1000;
        if(s.distanceUnit == Settings.DistanceUnit.MILE){
            numberFormat.setMinimumFractionDigits(2);
            numberFormat.setMaximumFractionDigits(2);
            tempDistance = goalDistanceInMile;
        }

        // A sleepAuto of 0 shows Manual and disables the bed and wake-up views;
        // setClickable(false) blocks taps even though setUpTextViews attached a listener.
        if(s.sleepAuto == 0){
            sleepAutoTextView.setText(getResources().getText(R.string.manual));
            timeToBedTextView.setText("--:--"); //default value
            wakeUpTextView.setText("--:--"); //default value
            timeToBedTextView.setClickable(false);
            wakeUpTextView.setClickable(false);
        }else{
            sleepAutoTextView.setText(getResources().getText(R.string.auto));
            timeToBedTextView.setClickable(true);
            wakeUpTextView.setClickable(true);
            // Bed and wake-up times are seconds since midnight, formatted in the user's chosen
            // time format.
            timeToBedTextView.setText(AndUtils.stringFromTimeIntervalNoPad(s.timeToBed,s.timeFormat));
            wakeUpTextView.setText(AndUtils.stringFromTimeIntervalNoPad(s.wakeUpTime,s.timeFormat));
        }

        // Called after every field is written.
        updateTitle();
    }

    /**
     * Rebuilds the working copies from Session. If either session object is null, the copies stay
     * freshly constructed and the paired unit fields keep whatever values they already had.
     */
    private void loadSettings() {
        User user = Session.getInstance().user;
        Settings settings = Session.getInstance().settings;
        // Fresh objects every time, so loading throws away unsaved local edits; onPause saves
        // before that can matter.
        localUser = new User();
        localSettings = new Settings();

        if (user != null && settings != null) {
            localSettings = new Settings(settings);
            // Only these five user fields are copied; localUser has default values for anything
            // else.
            localUser.userID = user.userID;
            localUser.gender = user.gender;
            localUser.height = user.height;
            localUser.weight = user.weight;
            localUser.dateOfBirth = user.dateOfBirth;

            // The unit string is used only in the log line below.
            String unit = "" + getResources().getText(R.string.km);
            float distance = (float)localSettings.goalDistance;
            // In mile mode the stored goalDistance is read as hundredths of a mile, so 550 becomes
            // 5.5 mi; in km mode it is read as meters, so 5000 m becomes 5 km before the mile
            // conversion.
            if(settings.distanceUnit == Settings.DistanceUnit.MILE){
                goalDistanceInMile = distance/100;
                goalDistanceInM = AndUtils.mileCovertToKm(goalDistanceInMile) * 1000;
                unit = "" + getResources().getText(R.string.mile);
            } else {
                unit = "" + getResources().getText(R.string.km);
                goalDistanceInM = distance;
                goalDistanceInMile = AndUtils.kmCovertToMile(distance/1000);
            }

            // user.weight is read in the stored weight unit; the other unit is derived and
            // truncated to a whole number.
            if(settings.weightUnit == Settings.WeightUnit.KG){
                weightKG = user.weight;
                weightLB = (int)AndUtils.kgCovertToLb(user.weight);

            }else{
                weightKG = (int)AndUtils.lbCovertToKG(user.weight);
                weightLB = user.weight;
            }

            // user.height is read in the stored height unit, with the other unit derived and
            // truncated the same way.
            if(settings.heightUnit == Settings.HeightUnit.CM){
                heightCM = user.height;
                heightInch = (int)AndUtils.cmCovertToInch(user.height);
            } else {
                heightCM = (int)AndUtils.inchConvertToCM(user.height);
                heightInch = user.height;
            }
            // The caps are applied after both units are derived, so each unit is clamped on its
            // own.
            goalDistanceInM = Math.min(goalDistanceInM, MAX_GOAL_DISTANCE_KM_IN_M);
            goalDistanceInMile = Math.min(goalDistanceInMile, MAX_GOAL_DISTANCE_MILE);

            DLog.e(TAG, new StringBuilder(unit).append(", M:").append(goalDistanceInM).append(", mile:").append(goalDistanceInMile).append(", distance:").append(settings.goalDistance).toString());
        }
    }

    /**
     * Writes the working copies back to Session and persists them through UserManager and
     * SettingsManager; does nothing if Session has no user or settings.
     */
    private void saveSettings() {
        User user = Session.getInstance().user;
        Settings settings = Session.getInstance().settings;

        if (user != null && settings != null) {
            // Height and weight copied here are replaced just below by the paired field that
            // matches the chosen unit.
            user.gender = localUser.gender;
            user.height = localUser.height;
            user.dateOfBirth = localUser.dateOfBirth;
            user.weight = localUser.weight;
            // A new Settings object built from localSettings becomes the session's settings, so
            // Session and this fragment do not share the same settings reference.
            Settings newSettings = new Settings(localSettings);

            if(newSettings.heightUnit == Settings.HeightUnit.CM) {
                user.height = heightCM;
            }else{
                user.height = heightInch;
            }

            if(newSettings.weightUnit == Settings.WeightUnit.KG){
                user.weight = weightKG;
            }else{
                user.weight = weightLB;
            }

            // km stores whole meters; mile stores hundredths rounded half up, so 3.107 mi gives
            // 311.2, which truncates to 311.
            newSettings.goalDistance = (localSettings.distanceUnit == Settings.DistanceUnit.KM) ? (int)goalDistanceInM: (int)(goalDistanceInMile * 100 + 0.5);
            DLog.e(TAG, new StringBuilder("on save, ").append(localSettings.distanceUnit == Settings.DistanceUnit.KM ? "" + getResources().getText(R.string.km) : "" + getResources().getText(R.string.mile)).append(", ").append(newSettings.goalDistance).toString());

            // Session is updated before persisting, so code reading Session sees the new values
            // even while the save calls run.
            Session.getInstance().settings = newSettings;
            Session.getInstance().user = user;
            UserManager.getInstance().save(user);
            SettingsManager.getInstance().save(newSettings, user);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.sc_settings_cracker, container, false);
        Button selectButton = (Button) findViewById(R.id.selectButton);
        selectButton.setOnClickListener(selectButtonClickListener);

        // Hides the host's tab bar while this screen is shown.
        if (listener != null){
            listener.setTabBarVisibility(View.GONE);
        }

        // context must be set before setUpTextViews, because the weight lookup tables and later
        // pop-ups use it.
        context = getActivity();
        setUpTextViews();
        setUpImageViews();
        setUpButtons();

        loadSettings();
        updateTextViews();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        DeviceManager.getInstance().setListener(deviceManagerListener);
        loadSettings();
        updateTextViews();
    }

    @Override
    public void onPause() {
        DeviceManager.getInstance().setListener(null);
        saveSettings();
        super.onPause();
    }

    /**
     * Only shows an informational alert; goal sleep is not edited by hand here but derived from
     * age in updateGoalSleep.
     */
    private void sleepHourPopUp(){
        UIUtils.showAlert(R.string.settings, R.string.goal_sleep_base, context);
    }

    /**
     * Seeds a 24-hour TimePicker by splitting goalExerciseTime into hours and minutes, and on Set
     * joins the picked pair back into an interval; Cancel changes nothing.
     */
    private void exerciseTimePopUp(){
        final TimePicker tp = new TimePicker(getActivity());
        tp.setIs24HourView(true);

        int[] times = AndUtils.timesFromTimeInterval(localSettings.goalExerciseTime);
        tp.setCurrentHour(times[0]);
        tp.setCurrentMinute(times[1]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(tp)
                .setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int hour = tp.getCurrentHour();
                        int minute = tp.getCurrentMinute();
                        localSettings.goalExerciseTime = AndUtils.intervalFromTimes(hour, minute);
                        updateTextViews();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.create();
        builder.show();
    }

    /**
     * Edits idleTime as hours 0 to 4 and minutes 0 to 59. Each side's callback rebuilds idleTime
     * from both static halves, so picking 1 h and then 30 min stores intervalFromTimes(1, 30).
     */
    private void moveTimePopUp(){
        int[] times = AndUtils.timesFromTimeInterval(localSettings.idleTime);
        moveTimeHours = times[0];
        moveTimeMinutes = times[1];

        DoubleNumberDialogFragment dndPopUp = new DoubleNumberDialogFragment();
        dndPopUp.setValues(context, 0, 4, moveTimeHours, 0, 59, moveTimeMinutes, "" + getResources().getText(R.string.hr), "" + getResources().getText(R.string.min));
        dndPopUp.leftNumberChangeListener = new NumberDialogFragment.NumberChangeListener(){
            @Override
            public void onNumberChange(int number) {
                    moveTimeHours = number;
                    localSettings.idleTime = AndUtils.intervalFromTimes(moveTimeHours, moveTimeMinutes);
                    updateTextViews();
            }
        };
        dndPopUp.rightnumberChangeListener = new NumberDialogFragment.NumberChangeListener(){
            @Override
            public void onNumberChange(int number) {
                moveTimeMinutes = number;
                localSettings.idleTime = AndUtils.intervalFromTimes(moveTimeHours, moveTimeMinutes);
                updateTextViews();
            }
        };
        dndPopUp.show(getFragmentManager(), "");
    }

    /**
     * Returns the first EditText among np's direct children, or null if there is none.
     */
    private EditText findInput(ViewGroup np) {
        int count = np.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = np.getChildAt(i);
            if (child instanceof ViewGroup) {
                findInput((ViewGroup) child);
            } else if (child instanceof EditText) {
                return (EditText) child;
            }
        }
        return null;
    }

    /**
     * Opens the paired kg and lb pickers. The value listeners are attached before setValue, and
     * NumberPicker does not notify its listener for setValue calls made in code, so the seeding
     * does not fire them.
     */
    private void weightPopUp(){

        // Seeds the pending weight only when it is still 0; otherwise the last value picked, even
        // in a cancelled dialog, is kept.
        if(weightInKg == 0){
            weightInKg = weightKG;
        }

        weightView = View.inflate(context, R.layout.numberpickers, null);
        kgNumberPicker = (NumberPicker)weightView.findViewById(R.id.kgNumberPicker);
        lbNumberPicker = (NumberPicker)weightView.findViewById(R.id.lbNumberPicker);
        // The lb bounds come from the table so the lb picker offers exactly the values the tables
        // can convert.
        int minWeightInLB = (int)getLbFromKg.get(MIN_WEIGHT_IN_KG);
        int maxWeightInLB = (int)getLbFromKg.get(MAX_WEIGHT_IN_KG);
        kgNumberPicker.setMaxValue(MAX_WEIGHT_IN_KG);
        kgNumberPicker.setMinValue(MIN_WEIGHT_IN_KG);
        lbNumberPicker.setMaxValue(maxWeightInLB);
        lbNumberPicker.setMinValue(minWeightInLB);
        kgNumberPicker.setOnValueChangedListener(kgValueChangeListener);
        lbNumberPicker.setOnValueChangedListener(lbValueChangeListener);
        kgNumberPicker.setValue(weightKG);
        lbNumberPicker.setValue(weightLB);

        kgInput = findInput(kgNumberPicker);
        lbInput = findInput(lbNumberPicker);

        kgInput.addTextChangedListener(kgTextWatcher);
        lbInput.addTextChangedListener(lbTextWatcher);

        kgInput.setOnEditorActionListener(kgEAListener);
        lbInput.setOnEditorActionListener(lbEAListener);

        // The shared builder gets the new picker view each time; show() creates a new dialog from
        // it.
        weightBuilder.setView(weightView);
        weightBuilder.show();

    }

    /**
     * Offers 0 to 20 minutes, starting from the stored seconds divided by 60, and stores the
     * choice back in seconds, so 15 becomes 900; a value above 20 resets to 0.
     */
    private void windowPopUp(){
        NumberDialogFragment popUp = new NumberDialogFragment();
        popUp.setValues(0, MAX_WINDOW, (int)(localSettings.window/60));
        popUp.numberChangeListener = new NumberDialogFragment.NumberChangeListener() {
            @Override
            public void onNumberChange(int number) {
                int tmp = number;
                if(tmp > MAX_WINDOW){
                    tmp = 0;
                }
                localSettings.window = tmp * 60;
                updateTextViews();
            }
        };
        popUp.show(getFragmentManager(), "");
    }

    /**
     * Item order must match the switch: index 0 is 12-hour and index 1 is 24-hour; any other index
     * leaves the format unchanged.
     */
    private void timeFormatPopUp(){

        List<String> arrayList;
        arrayList = new ArrayList<String>();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        arrayList.add("" + getResources().getText(R.string.hr_12));
        arrayList.add("" + getResources().getText(R.string.hr_24));
        CharSequence[] cs = arrayList.toArray(new CharSequence[arrayList.size()]);
        builder.setTitle(R.string.select_time_format).setItems(cs, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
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
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Index 0 maps to FORMAT_MMDD and index 1 to FORMAT_DDMM, in the same order as the labels
     * added below.
     */
    private void dateFormatPopUp(){

        List<String> arrayList;
        arrayList = new ArrayList<String>();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        arrayList.add("" + getResources().getText(R.string.month_date));
        arrayList.add("" + getResources().getText(R.string.date_month));
        CharSequence[] cs = arrayList.toArray(new CharSequence[arrayList.size()]);
        builder.setTitle(R.string.select_date_format).setItems(cs, new DialogInterface.OnClickListener() {

            @Override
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
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Index 0, labeled km, applies Settings.Unit.UK and index 1, labeled miles, applies
     * Settings.Unit.US. The calorie goal is then recomputed before redrawing.
     */
    private void distanceUnitPopUp(){

        List<String> arrayList;
        arrayList = new ArrayList<String>();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        arrayList.add("" + getResources().getText(R.string.settings_unit_km));
        arrayList.add("" + getResources().getText(R.string.settings_unit_mi));
        CharSequence[] cs = arrayList.toArray(new CharSequence[arrayList.size()]);
        builder.setTitle("").setItems(cs, new DialogInterface.OnClickListener() {
            @Override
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
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Female is listed first, so index 0 is FEMALE; gender feeds the calorie formula, so the goal
     * is recomputed after the change.
     */
    private void genderPopUp(){

        List<String> arrayList;
        arrayList = new ArrayList<String>();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        arrayList.add("" + getResources().getText(R.string.gender_female));
        arrayList.add("" + getResources().getText(R.string.gender_male));
        CharSequence[] cs = arrayList.toArray(new CharSequence[arrayList.size()]);
        builder.setTitle(R.string.select_gender).setItems(cs, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        localUser.gender = User.Gender.FEMALE;
                        break;
                    case 1:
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
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Index 0 turns vibration off and index 1 turns it on; the same off/on list pattern is used
     * for alarm, hourly alert and move reminders below.
     */
    private void vibrationPopUp(){

        List<String> arrayList;
        arrayList = new ArrayList<String>();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        arrayList.add("" + getResources().getText(R.string.off));
        arrayList.add("" + getResources().getText(R.string.on));
        CharSequence[] cs = arrayList.toArray(new CharSequence[arrayList.size()]);
        builder.setTitle(R.string.turn_vibration).setItems(cs, new DialogInterface.OnClickListener() {

            @Override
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
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Index 0 clears alarmOn and index 1 sets it.
     */
    private void alarmPopUp(){

        List<String> arrayList;
        arrayList = new ArrayList<String>();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        arrayList.add("" + getResources().getText(R.string.off));
        arrayList.add("" + getResources().getText(R.string.on));
        CharSequence[] cs = arrayList.toArray(new CharSequence[arrayList.size()]);
        builder.setTitle(R.string.turn_alarm).setItems(cs, new DialogInterface.OnClickListener() {

            @Override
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
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Index 0 clears hourlyAlertOn and index 1 sets it.
     */
    private void hourlyAlertPopUp(){
        List<String> arrayList;
        arrayList = new ArrayList<String>();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        arrayList.add("" + getResources().getText(R.string.off));
        arrayList.add("" + getResources().getText(R.string.on));
        CharSequence[] cs = arrayList.toArray(new CharSequence[arrayList.size()]);
        builder.setTitle(R.string.turn_hourly_alert).setItems(cs, new DialogInterface.OnClickListener() {

            @Override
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
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Index 0 clears idleTimeOn and index 1 sets it; the idle duration itself is edited in
     * moveTimePopUp.
     */
    private void movePopUp(){

        List<String> arrayList;
        arrayList = new ArrayList<String>();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        arrayList.add("" + getResources().getText(R.string.off));
        arrayList.add("" + getResources().getText(R.string.on));
        CharSequence[] cs = arrayList.toArray(new CharSequence[arrayList.size()]);
        builder.setTitle(R.string.turn_move_time).setItems(cs, new DialogInterface.OnClickListener() {

            @Override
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
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Index 0 stores 0, shown as Manual, and index 1 stores 1, shown as Auto; updateTextViews then
     * sets whether the bed and wake-up views are clickable.
     */
    private void sleepAutoPopUp(){

        List<String> arrayList;
        arrayList = new ArrayList<String>();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        arrayList.add("" + getResources().getText(R.string.manual));
        arrayList.add("" + getResources().getText(R.string.auto));
        CharSequence[] cs = arrayList.toArray(new CharSequence[arrayList.size()]);
        builder.setTitle(R.string.set_sleep_auto).setItems(cs, new DialogInterface.OnClickListener() {

            @Override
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
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Recomputes the static feet and inch from localUser.height when their centimeter value
     * differs by more than 1 in either direction, or when feet is below 2, as on first use when
     * both are 0. If the rounded conversion yields 70 inches, inch becomes 70 % 12 = 10 and feet
     * becomes 70 / 12 = 5.
     */
    private void fixHeightUnitDiff() {
        int heightInCm = AndUtils.ftinCovetToCM(feet, inch);
        if(heightInCm - localUser.height > 1 || heightInCm - localUser.height < -1 || feet < 2) {
            int heightInInch = AndUtils.cmCovertToInchByRound(1.0f * localUser.height, 4);
            inch = heightInInch % 12;
            feet = heightInInch / 12;
        }
    }

    /**
     * Takes a typed goal distance: meters in km mode, miles in mile mode. Blank input is ignored,
     * negative results are raised to 0, and values are clamped to the unit's cap.
     */
    private void distanceGoalPopUp(){
        DLog.e(TAG, "distanceGoalPopUp");

        dialogInput = new EditText(context);
        // The phone input class brings up a numeric keypad.
        dialogInput.setInputType(InputType.TYPE_CLASS_PHONE);
        imm = (InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE);
        String message = (localSettings.distanceUnit == Settings.DistanceUnit.KM) ? "" + getResources().getText(R.string.enter_goal_distance_m): "" + getResources().getText(R.string.enter_goal_distance_mile);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setView(dialogInput);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Both buttons hide the keyboard, because it is force-shown when the dialog opens.
                imm.hideSoftInputFromWindow(dialogInput.getWindowToken(), 0);

                if (!dialogInput.getText().toString().trim().isEmpty()) {
                    float distance = Math.max(AndUtils.getPositiveNumberFromString(dialogInput.getText().toString().trim()), 0.0f);
                    if(localSettings.distanceUnit == Settings.DistanceUnit.KM){
                        distance = Math.min((float)distance, MAX_GOAL_DISTANCE_KM_IN_M);
                        goalDistanceInM = distance;
                        localSettings.goalDistance = (int)goalDistanceInM;
                    }else{
                        distance = Math.min((float)distance, MAX_GOAL_DISTANCE_MILE);
                        goalDistanceInMile = distance;
                        // Here goalDistance gets the truncated mile value, so 3.5 gives 3, while
                        // goalDistanceInMile keeps 3.5; saveSettings later recomputes goalDistance
                        // from goalDistanceInMile.
                        localSettings.goalDistance = (int)goalDistanceInMile;
                    }
                    updateTextViews();
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                imm.hideSoftInputFromWindow(dialogInput.getWindowToken(), 0);
            }
        });
        builder.create();
        builder.show();

        // Focus is requested and the keyboard forced after show(), so the keyboard opens together
        // with the dialog.
        dialogInput.requestFocus();
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

    }

    /**
     * Edits height with a single cm picker from 91 to 241, or with feet 2 to 7 and inches 0 to 11.
     * In every path localUser.height ends up in centimeters, and the calorie goal is recomputed.
     */
    private void heightPopUp() {
        if(localSettings.heightUnit == Settings.HeightUnit.CM) {
            NumberDialogFragment popUp = new NumberDialogFragment();
            popUp.setValues(MIN_HEIGHT_IN_CM, MAX_HEIGHT_IN_CM, heightCM);
            popUp.numberChangeListener = new NumberDialogFragment.NumberChangeListener() {
                @Override
                public void onNumberChange(int number) {
                    heightCM = number;
                    heightInch = (int)AndUtils.cmCovertToInch(heightCM);
                    localUser.height = heightCM;
                    updateGoalCalories();
                    updateTextViews();
                }
            };
            popUp.show(getFragmentManager(), "");
        }else{
            DoubleNumberDialogFragment dndPopUp = new DoubleNumberDialogFragment();
            // Splits the stored inches for the pickers, so 69 in gives feet 5 and inch 9.
            feet = (int)(heightInch/12);
            inch = heightInch%12;
            dndPopUp.setValues(context, 2, 7, feet, 0, 11, inch, "" + getResources().getText(R.string.ft), "" + getResources().getText(R.string.in));
            dndPopUp.leftNumberChangeListener = new NumberDialogFragment.NumberChangeListener(){
                @Override
                public void onNumberChange(int number) {
                    feet = number;
                    DLog.e(TAG, new StringBuilder("feet").append(feet).append(" inch").append(inch).toString());
                    // Recombines both halves on every change: 5 ft and 9 in gives 69 inches, then
                    // centimeters are derived from that.
                    heightInch = feet*12 + inch;
                    heightCM = (int)AndUtils.inchConvertToCM(heightInch);
                    localUser.height = heightCM;
                    DLog.e(TAG, new StringBuilder("heightInch").append(heightInch).toString());
                    updateGoalCalories();
                    updateTextViews();
                }
            };
            dndPopUp.rightnumberChangeListener = new NumberDialogFragment.NumberChangeListener(){
                @Override
                public void onNumberChange(int number) {
                    inch = number;
                    DLog.e(TAG, new StringBuilder("feet").append(feet).append(" inch").append(inch).toString());
                    heightInch = feet*12 + inch;
                    heightCM = (int)AndUtils.inchConvertToCM(heightInch);
                    localUser.height = heightCM;
                    DLog.e(TAG, new StringBuilder("heightInch").append(heightInch).toString());
                    updateGoalCalories();
                    updateTextViews();
                }
            };
            dndPopUp.show(getFragmentManager(), "");
        }
    }

    /**
     * Only logs the centimeter value of the current feet and inch against localUser.height; it
     * changes no state.
     */
    private void checkHeightDiff() {
        int heightInCm = AndUtils.ftinCovetToCM(feet, inch);
        DLog.e(TAG, new StringBuilder("heightInCm : ").append(heightInCm).append(", user : ").append(localUser.height).append(", d = ").append(heightInCm-localUser.height).append(", ft : ").append(feet).append(", in : ").append(inch).toString());
    }

    private void displayTimeoutPopUp(){
        NumberDialogFragment popUp = new NumberDialogFragment();
        // The picker limits display to 3 through 30, starting at the current value.
        popUp.setValues(MIN_DISPLAY_TIMEOUT, MAX_DISPLAY_TIMEOUT, localSettings.display);
        popUp.numberChangeListener = new NumberDialogFragment.NumberChangeListener() {
            @Override
            public void onNumberChange(int number) {
                localSettings.display = number;
                updateTextViews();
            }
        };
        popUp.show(getFragmentManager(), "");
    }

    private void stepsPopUp(){
        NumberDialogFragment popUp = new NumberDialogFragment();
        // The picker itself is unbounded above; the callback caps the stored step goal at 90000,
        // so entering 120000 stores 90000.
        popUp.setValues(0, Integer.MAX_VALUE, localSettings.goalSteps);
        popUp.numberChangeListener = new NumberDialogFragment.NumberChangeListener() {
            @Override
            public void onNumberChange(int number) {

                int max = 90000;
                int temp = number;
                if(temp > max){
                    temp = max;
                }
                localSettings.goalSteps = temp;
                updateTextViews();
            }
        };
        popUp.show(getFragmentManager(), "");
    }

    private void caloriesPopUp(){
        NumberDialogFragment popUp = new NumberDialogFragment();
        // Calories are capped at 9999 in the callback. A later profile edit recomputes
        // goalCalories through updateGoalCalories and replaces this value.
        popUp.setValues(0, Integer.MAX_VALUE, localSettings.goalCalories);
        popUp.numberChangeListener = new NumberDialogFragment.NumberChangeListener() {
            @Override
            public void onNumberChange(int number) {

                int max = 9999;
                int temp = number;
                if(temp > max){
                    temp = max;
                }
                localSettings.goalCalories = temp;
                updateTextViews();
            }
        };
        popUp.show(getFragmentManager(), "");
    }

    /**
     * Times are stored as seconds since midnight: 22:30 becomes 22*3600 + 30*60 = 81000.
     */
    private void timeToBedPopUp(){
        DLog.e("", "call method success");
        TimePickerDialogFragment popUp = new TimePickerDialogFragment();
        long time = localSettings.timeToBed;
        int[] tempTimes = AndUtils.timesFromTimeInterval(time);
        popUp.hour = tempTimes[0];
        popUp.minute = tempTimes[1];
        popUp.onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                localSettings.timeToBed = hourOfDay * 60 * 60 + minute * 60;
                updateTextViews();
            }
        };
        popUp.show(getFragmentManager(), "");
    }

    /**
     * Same seconds-since-midnight encoding as timeToBedPopUp, applied to phoneAlertStartTime.
     */
    private void phoneAlertStartPopUp(){
        TimePickerDialogFragment popUp = new TimePickerDialogFragment();
        long time = localSettings.phoneAlertStartTime;
        int[] tempTimes = AndUtils.timesFromTimeInterval(time);
        popUp.hour = tempTimes[0];
        popUp.minute = tempTimes[1];
        popUp.onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                localSettings.phoneAlertStartTime = hourOfDay * 60 * 60 + minute * 60;
                updateTextViews();
            }
        };
        popUp.show(getFragmentManager(), "");
    }

    /**
     * Same encoding, applied to phoneAlertEndTime.
     */
    private void phoneAlertEndPopUp(){
        TimePickerDialogFragment popUp = new TimePickerDialogFragment();
        long time = localSettings.phoneAlertEndTime;
        int[] tempTimes = AndUtils.timesFromTimeInterval(time);
        popUp.hour = tempTimes[0];
        popUp.minute = tempTimes[1];
        popUp.onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                localSettings.phoneAlertEndTime = hourOfDay * 60 * 60 + minute * 60;
                updateTextViews();
            }
        };
        popUp.show(getFragmentManager(), "");
    }

    /**
     * Same encoding, applied to wakeUpTime; for example 06:45 becomes 24300.
     */
    private void wakeUpPopUp(){
        TimePickerDialogFragment popUp = new TimePickerDialogFragment();
        long time = localSettings.wakeUpTime;
        int[] tempTimes = AndUtils.timesFromTimeInterval(time);
        popUp.hour = tempTimes[0];
        popUp.minute = tempTimes[1];
        popUp.onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                localSettings.wakeUpTime = hourOfDay * 60 * 60 + minute * 60;
                updateTextViews();
            }
        };
        popUp.show(getFragmentManager(), "");
    }

    /**
     * Opens the date picker on the current date of birth; the result arrives in onDateSetListener.
     */
    private void agePopUp(){
        DatePickerDialogFragment dialog = new DatePickerDialogFragment();
        dialog.date = localUser.dateOfBirth;
        dialog.onDateSetListener = onDateSetListener;
        dialog.show(getFragmentManager(), "");
    }

    /**
     * DatePicker months are zero-based, so 1 is added before building the date; age feeds both the
     * calorie and sleep goals, so they are recomputed before redrawing.
     */
    private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            localUser.dateOfBirth = AndUtils.getDateByInt(year, monthOfYear + 1, dayOfMonth, TimeZone.getDefault());
            updateGoalCalories();
            updateGoalCalories();
            updateGoalSleep();
            updateTextViews();
        }
    };

    @Override
    public void performActionWhenConnectionSuccess() {
        super.performActionWhenConnectionSuccess();
        DeviceManager.getInstance().syncSettings();
        UIUtils.showDialog(context, R.string.s4_sync_settings);
        Session.getInstance().connectionHost = Session.ConnectionHost.CRACKER_SETTINGS;
        DeviceManager.getInstance().setListener(deviceManagerListener);
    }

    /**
     * Derives the calorie goal from age, gender, weight and height as localUser currently holds
     * them, truncating to int and replacing any value set by hand.
     */
    private void updateGoalCalories(){
        int age = AndUtils.getAge(localUser.dateOfBirth);
        User.Gender gender = localUser.gender;
        int height = localUser.height;
        int weight = localUser.weight;

        float calories = AndUtils.getCalories(age, gender, weight, height);
        localSettings.goalCalories = (int)calories;

    }

    /**
     * Computes BMI from localUser's weight and height, then the exercise-time goal from BMI,
     * gender and age.
     */
    private void updateGoalExerciseTime(){
        int age = AndUtils.getAge(localUser.dateOfBirth);
        User.Gender gender = localUser.gender;
        int height = localUser.height;
        int weight = localUser.weight;
        float bmi = AndUtils.getBmi(1.0f * weight, 1.0f * height);
        localSettings.goalExerciseTime = AndUtils.getExerciseTime(bmi, gender, age);
    }

    /**
     * Sets the sleep goal purely from the age derived from dateOfBirth.
     */
    private void updateGoalSleep(){
        int age = AndUtils.getAge(localUser.dateOfBirth);
        localSettings.goalSleep = AndUtils.goalSleepFromAge(age);
    }

    /**
     * One listener shared by all settings views, dispatching on view id to the matching pop-up;
     * ids with no case are ignored.
     */
    private View.OnClickListener textViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {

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

                case R.id.sleepHourTextView:
                    sleepHourPopUp();
                    break;

                case R.id.exerciseTimeTextView:
                    exerciseTimePopUp();
                    break;

                case R.id.exerciseDistanceTextView:
                    distanceGoalPopUp();
                    break;

                case R.id.hourlyAlertTextView:
                    hourlyAlertPopUp();
                    break;

                case R.id.displayTimeoutTextView:
                    displayTimeoutPopUp();
                    break;

                case R.id.phoneAlertStartTextView:
                    phoneAlertStartPopUp();
                    break;

                case R.id.phoneAlertEndTextView:
                    phoneAlertEndPopUp();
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

    /**
     * Drives the sync chain. Settings success moves on to calibration when the device supports it;
     * otherwise, and on failure or timeout, it hides the progress dialog, resets connectionHost to
     * UNKNOWN and unregisters itself.
     */
    private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {
        @Override
        public void onSettingsSync(boolean result) {
            UIUtils.hideDialog();
            // Calibration is treated as unsupported when the session has no device info.
            boolean supportCalibration = false;
            DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
            if (deviceInfo != null) {
                supportCalibration = deviceInfo.supportCalibration();
            }
            if (result) {
                // The listener stays registered here, so onCalibrationSync can finish the chain
                // and do the cleanup.
                if (supportCalibration) {
                    DeviceManager.getInstance().syncCalibration();
                    UIUtils.showDialog(context, R.string.s4_sync_calibration);
                } else {
                    Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
                    DeviceManager.getInstance().setListener(null);
                }
            } else {
                UIUtils.showAlert(R.string.error, R.string.sync_settings_failed, context);
                Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
                DeviceManager.getInstance().setListener(null);
            }
            DLog.e(TAG, "onAllSettingsGet" + result);
        }

        @Override
        public void onCalibrationSync(boolean result) {
            DLog.e(TAG, "onCalibrationSync" + result);
            UIUtils.hideDialog();
            if (!result) {
                UIUtils.showAlert(R.string.error, R.string.sync_calibration_failed, context);
            }
            Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
            DeviceManager.getInstance().setListener(null);
        }

        @Override
        public void onDeviceTimeout() {
            UIUtils.hideDialog();
            UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
            Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
            DeviceManager.getInstance().setListener(null);
        }
    };

    /**
     * Commits the pending weight only when it lies from 30 to 460 kg; an out-of-range value is
     * dropped silently. The weight is stored in kg, and pounds come from the table.
     */
    private DialogInterface.OnClickListener weightBuilderClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {

            if(weightInKg >= MIN_WEIGHT_IN_KG && weightInKg <= MAX_WEIGHT_IN_KG){
                localUser.weight = weightInKg;
                weightKG = weightInKg;
                weightLB = (int)getLbFromKg.get(weightInKg);
                updateGoalCalories();
                updateTextViews();
            }
        }
    };

    /**
     * Mirrors a kg change onto the lb picker through the table; setValue made in code does not
     * call the lb listener back, so the two pickers do not loop.
     */
    private NumberPicker.OnValueChangeListener kgValueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
            lbNumberPicker.setValue((int)getLbFromKg.get(newVal));
            weightInKg = newVal;
            kgInput.requestFocus();
        }
    };

    /**
     * Maps the new pound value to kg through getKgFromLb, then reads the kg picker back so
     * weightInKg matches what that picker shows.
     */
    private NumberPicker.OnValueChangeListener lbValueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
            kgNumberPicker.setValue((int)getKgFromLb.get(newVal));
            weightInKg = kgNumberPicker.getValue();
            lbInput.requestFocus();
        }
    };

    /**
     * Parses typed kg text into weightInKg; empty text is skipped, and Integer.parseInt throws
     * NumberFormatException on non-numeric text. Range is checked only when Set is pressed.
     */
    private TextWatcher kgTextWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void afterTextChanged(Editable s) {
            if(s.toString().length()!=0) {
                Integer test = Integer.parseInt(s.toString());
                weightInKg = test;
            }
        }

    };

    /**
     * Returning false leaves the editor action to the default handling.
     */
    private TextView.OnEditorActionListener kgEAListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            return false;

        }
    };

    /**
     * Converts typed pounds to whole kg by truncation before storing them as the pending weight.
     */
    private TextWatcher lbTextWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void afterTextChanged(Editable s) {
            if(s.toString().length()!=0) {
                Integer test = Integer.parseInt(s.toString());
                weightInKg = (int)AndUtils.lbCovertToKG(test);
            }
        }

    };

    private TextView.OnEditorActionListener lbEAListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            return false;
        }
    };

    /**
     * Asks the host, if one is attached, to show its menu.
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
     * Saves first so Session holds the current edits before the connection and settings sync
     * begin.
     */
    private View.OnClickListener syncButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveSettings();
            checkAndMakeConnection(Session.ConnectionHost.CRACKER_SETTINGS);
        }
    };

    /**
     * Flag 1 is POP_BACK_STACK_INCLUSIVE, so with a null name the whole back stack is popped; the
     * user screen then replaces the content in first-run mode.
     */
    private View.OnClickListener nextButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getFragmentManager().popBackStackImmediate(null, 1);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            Fragment fragment = new UserFragment();
            UserFragment userFragment = (UserFragment)fragment;
            userFragment.isFirst = true;
            String tag = "TAG";
            fragmentTransaction.replace(R.id.contentFragment, fragment, tag);
            fragmentTransaction.commit();
        }
    };

    /**
     * The clicked view's tag must be an Integer index into DistanceUnit.values(); index 0 is
     * compared against KM and any other unit is stored as MILE.
     */
    private View.OnClickListener distanceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (Integer) v.getTag();
            Settings.DistanceUnit newDistance = Settings.DistanceUnit.values()[index];
            if (newDistance == Settings.DistanceUnit.KM) {
                localSettings.distanceUnit = Settings.DistanceUnit.KM;
            } else {
                localSettings.distanceUnit = Settings.DistanceUnit.MILE;
            }
            updateTextViews();
        }
    };

    /**
     * Reads the tag as an index into WeightUnit.values(); KG is kept, and any other unit is stored
     * as LB.
     */
    private View.OnClickListener weightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (Integer) v.getTag();
            Settings.WeightUnit oldWeight = Settings.WeightUnit.values()[index];
            if (oldWeight == Settings.WeightUnit.KG) {
                localSettings.weightUnit = Settings.WeightUnit.KG;
            }else {
                localSettings.weightUnit = Settings.WeightUnit.LB;
            }
            updateTextViews();
        }

    };
}
