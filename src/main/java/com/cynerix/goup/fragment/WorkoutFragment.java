/*
 * Drives the live workout screen: it shows current workout figures, a heart-rate gauge, a graph or
 * map view, and start, stop, lap and save controls, and it runs the Bluetooth link-and-sync
 * sequence with a wristband. Three handler loops refresh the layouts (500 ms), the text (1 s) and
 * the gauge (100 ms) from the WorkoutManager singleton while the fragment is resumed. The sync is
 * a chain: each DeviceManagerListener callback starts the next DeviceManager step, in this order:
 * discover, connect, link, settings, calibration, calories, username, data, device info or
 * battery, then track records. The Session singleton holds shared state such as the current
 * device, settings, the connection host and the isFirst flag. performActionBeforeSync must be
 * called before a device step so that callbacks reach this fragment; performActionAfterSync hands
 * them back to the call monitor service.
 */
package com.cynerix.goup.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.SupportMapFragment;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.mapapi.utils.CoordinateConverter.CoordType;
import com.google.android.gms.maps.GoogleMap;
import com.cynerix.goup.R;
import com.cynerix.goup.activity.SignUpActivity;
import com.cynerix.goup.dialogfragment.DeviceListDialogFragment;
import com.cynerix.goup.dialogfragment.DeviceListDialogFragment.DeviceListDialogFragmentListener;
import com.cynerix.goup.drawrect.RotateTextImageView;
import com.cynerix.goup.drawrect.RotateTextImageView1;
import com.cynerix.goup.drawrect.RoundProgressBarWorkout;
import com.cynerix.goup.fragment.graph.HeartRatePaceFragment;
import com.cynerix.goup.gps.TrackRecordManager;
import com.cynerix.goup.gps.TrackRecordManagerListener;
import com.cynerix.goup.listener.WorkoutManagerListener;
import com.cynerix.goup.manager.ActivityManager;
import com.cynerix.goup.manager.ConnectionManager;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerByHrm;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.HostLocationManager;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.Session.ConnectionHost;
import com.cynerix.goup.manager.SleepManager;
import com.cynerix.goup.manager.WorkoutManager;
import com.cynerix.goup.manager.WorkoutManager.RunMode;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.LocationRecord;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.service.CallMonitorService;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.TimeUtil;
import com.cynerix.goup.util.UIUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fragment for the live workout screen. Views are bound in onCreateView, refreshed by handler
 * runnables between onResume and onPause, and updated by the workout and device listener callbacks
 * defined below.
 */
@SuppressLint("ResourceAsColor")
public class WorkoutFragment extends BaseFragment {

    public static final String TAG = "WorkoutFragment";

    /**
     * Custom broadcast actions that syncDataBroadcastReceiver listens for. Only the hide-alert and
     * make-data-link actions cause any work in onReceive.
     */
    private static final String BROADCAST_SYNC_DATA = "android.sync.DATA";
    private static final String BROADCAST_HIDE_SHOWALERT = "android.hide.showalert";
    private static final String BROADCAST_MAKE_DATA_LINK = "android.make.data.link";

    private static final int SERIES_NR = 1;

    /**
     * Chooses which panel updateLayouts shows: GPS shows the map layout, and GRAPH shows the
     * heart-rate and pace graph layout.
     */
    private enum Mode {
        GPS,
        GRAPH,
    }

    private TextView topExerciseTextView;
    private TextView topDistanceTextView;
    private TextView topCaloriesTextView;
    private TextView topSpacePaceTextView;
    private TextView topHeartRateTextView;
    private TextView exerciseTextView;
    private TextView distanceTextView;
    private TextView lapTextView;
    private TextView caloriesBurnTextView;
    private TextView speedTextView;
    private TextView paceTextView;
    private TextView heartRateTextView;
    private TextView averageSpeedTextView;
    private TextView averagePaceTextView;
    private TextView averageHeartRateTextView;
    private TextView maxSpeedTextView;
    private TextView inZoneTextView;
    private TextView stepsTextView;
    private TextView exerciseGoalTimeTextView;
    private TextView distanceGoalTextView;
    private TextView startTimeTextView;
    private TextView endTimeTextView;
    private RelativeLayout bleLayout;

    private TextView topExerciseTitle;
    private TextView topDistanceTitle;
    private TextView topCaloriesTitle;
    private TextView topSpacePaceTitle;
    private TextView topDistanceUnitTitle;
    private TextView distanceUnitTitle;
    private TextView exerciseTitle;
    private TextView distanceTitle;
    private TextView lapTitle;
    private TextView caloriesBurnTitle;
    private TextView speedTitle;
    private TextView heartRateTitle;
    private TextView averageSpeedTitle;
    private TextView averageHeartRateTitle;
    private TextView maxSpeedTitle;
    private TextView inZoneTitle;
    private TextView stepsTitle;
    private TextView exerciseGoalTimeTitle;
    private TextView distanceGoalTitle;
    private TextView startTimeTitle;
    private TextView endTimeTitle;
    private TextView recoveryHrTextView;
    private TextView inZoneMinTextView;
    private TextView inZoneMaxTextView;
    private TextView topSpacePaceUnitTextView;
    private TextView speedUnitTitle;
    private TextView paceUnitTitle;
    private TextView averageSpeedUnitTitle;
    private TextView averagePaceUnitTitle;
    private TextView maxSpeedUnitTitle;
    private TextView promptTextView;

    private Button gpsButton;
    private Button speedButton;
    private Button paceButton;
    private Button hrButton;
    private Button startButton;
    private Button lapButton;
    private Button syncButton;
    public Button btn;
    public Button btn1;

    // round progress bar
    private RoundProgressBarWorkout roundProgressBarBig;
    /**
     * Shared by the three periodic refresh runnables, the one-shot delayed auto-sync check and the
     * two-minute recovery heart-rate timer. onPause removes the periodic ones so they do not keep
     * running against a paused view.
     */
    private Handler handler = new Handler();
    private int progress = 0;

    // workout state
    private boolean workoutStarted = false;
    /**
     * Set from runMode by updateButtonStatus and by the workout listener callbacks. workoutStarted
     * is a one-shot signal: updateButtons consumes it to relabel the start button once per start.
     */
    private boolean workoutStopped = false;
    private boolean workoutRestarted = false;
    /**
     * True while a save began from the phone's reset-or-save dialog, so onSavedData does not open
     * a second saving dialog; onSavedData always clears it.
     */
    private boolean saveByPhone = false;
    private boolean needConnect = false;
    /**
     * Once a pair error or link loss has been seen, automatic connect on discovery and data
     * linking after service discovery are suppressed. The sync button listener resets it to false.
     */
    private boolean hasPairError = false;
    /**
     * Set by a sync request and cleared after the first data link is started from
     * onServiceDiscover, so one service discovery triggers at most one link.
     */
    private boolean performSync = false;
    /**
     * True when the connection was started by tapping the prompt text. It blocks the data link
     * after service discovery and the new-device question when discovery ends.
     */
    private boolean connectOnly = false;
    /**
     * Counts relink attempts after device timeouts within one sync. Two retries are allowed before
     * the failure alert is shown.
     */
    private int retry = 0;

    /**
     * When true, a successful link opens SignUpActivity instead of syncing settings. It is set
     * when the selected device has no known user and the current user is dropped.
     */
    private boolean goToSignUp = false;
    /**
     * Index into DeviceManager's device list that was picked in the device list dialog.
     * connectAtSelectedIndex reads it after any confirmation dialogs.
     */
    private int selectedIndex = 0;
    /**
     * Copied from Session once, when the fragment is constructed. Later changes to Session.isFirst
     * do not update this field.
     */
    public boolean isFirst = Session.getInstance().isFirst;

    // map
    private View mapLayout;
    private WorkoutMapFragment mapFragment;
    private GoogleMap map;
    SupportMapFragment baiduSupportMapFragment;

    // graph
    private View graphLayout;
    private HeartRatePaceFragment heartRatePaceFragment;

    private Typeface font;
    private Date date;

    private Settings settings;

    private List<Integer> heartRates;

    /**
     * Selected panel. Starts as GRAPH in setUpVariables, becomes GPS from the GPS button and
     * returns to GRAPH from the speed, pace or heart-rate buttons.
     */
    private Mode mode;


    /**
     * Initialises non-view state. It runs before setUpTextViews because that method uses context
     * for dp conversion and reads settings-dependent values.
     */
    private void setUpVariables() {
        context = this.getActivity();
        heartRates = new ArrayList<Integer>();
        mode = Mode.GRAPH;
        // The activity date is normalised in the app time zone and published to Session.lastDate,
        // so other screens see the same day as this one.
        date = AndUtils.getNormalizedDateForActivity(
                new Date(),
                Session.getInstance().appTimeZone);

        Session.getInstance().lastDate = date;
        settings = Session.getInstance().settings;
        // Falls back to default Settings when the session has none, so later reads such as
        // settings.autoLap and settings.timeFormat work on a non-null object.
        if (settings == null) {
            DLog.e(TAG, "setUpVariables: " + (settings == null));
            settings = new Settings();
        }
    }

    private AlphaAnimation alphaAnimation1;

    /**
     * Fades from invisible to fully opaque over 1000 ms, then reverses without end. The prompt
     * text therefore pulses once every two seconds.
     */
    private void setAlphaAnimation() {
        alphaAnimation1 = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation1.setDuration(1000);
        alphaAnimation1.setRepeatCount(Animation.INFINITE);
        alphaAnimation1.setRepeatMode(Animation.REVERSE);
    }

    /**
     * Attaches and starts the pulse on the prompt text. It needs setAlphaAnimation and
     * setUpTextViews to have run first, because it uses both alphaAnimation1 and promptTextView.
     */
    private void startAlphaAnimation() {
        promptTextView.setAnimation(alphaAnimation1);
        alphaAnimation1.start();
    }

    private ScrollView scrollView;

    private void setUpScrollView() {
        scrollView = (ScrollView) findViewById(R.id.scrollView);
    }
    private static boolean temp = true;
    /**
     * Binds every value, title and unit TextView from the inflated layout. Later update methods
     * write to these fields without null checks, so this must run before any of them.
     */
    private void setUpTextViews() {
        font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Light.otf");

        topExerciseTextView = (TextView) findViewById(R.id.topExerciseTextView);
        topDistanceTextView = (TextView) findViewById(R.id.topDistanceTextView);
        topCaloriesTextView = (TextView) findViewById(R.id.topCaloriesTextView);
        topSpacePaceTextView = (TextView) findViewById(R.id.topSpacePaceTextView);
        topHeartRateTextView = (TextView) findViewById(R.id.topHeartRateTextView);
        exerciseTextView = (TextView) findViewById(R.id.exerciseTextView);
        distanceTextView = (TextView) findViewById(R.id.distanceTextView);
        lapTextView = (TextView) findViewById(R.id.lapTextView);
        caloriesBurnTextView = (TextView) findViewById(R.id.caloriesBurnTextView);
        speedTextView = (TextView) findViewById(R.id.speedTextView);
        paceTextView = (TextView) findViewById(R.id.paceTextView);
        heartRateTextView = (TextView) findViewById(R.id.heartRateTextView);
        averageSpeedTextView = (TextView) findViewById(R.id.averageSpeedTextView);
        averagePaceTextView = (TextView) findViewById(R.id.averagePaceTextView);
        averageHeartRateTextView = (TextView) findViewById(R.id.averageHeartRateTextView);
        maxSpeedTextView = (TextView) findViewById(R.id.maxSpeedTextView);
        inZoneTextView = (TextView) findViewById(R.id.inZoneTextView);
        stepsTextView = (TextView) findViewById(R.id.stepsTextView);
        exerciseGoalTimeTextView = (TextView) findViewById(R.id.exerciseGoalTimeTextView);
        distanceGoalTextView = (TextView) findViewById(R.id.distanceGoalTextView);
        startTimeTextView = (TextView) findViewById(R.id.startTimeTextView);
        endTimeTextView = (TextView) findViewById(R.id.endTimeTextView);

        topExerciseTitle = (TextView) findViewById(R.id.topExerciseTitle);
        topDistanceTitle = (TextView) findViewById(R.id.topDistanceTitle);
        topCaloriesTitle = (TextView) findViewById(R.id.topCaloriesTitle);
        topSpacePaceTitle = (TextView) findViewById(R.id.topSpacePaceTitle);
        topDistanceUnitTitle = (TextView) findViewById(R.id.topDistanceUnitTitle);
        distanceUnitTitle = (TextView) findViewById(R.id.distanceUnitTitle);
        exerciseTitle = (TextView) findViewById(R.id.exerciseTitle);
        distanceTitle = (TextView) findViewById(R.id.distanceTitle);
        lapTitle = (TextView) findViewById(R.id.lapTitle);
        caloriesBurnTitle = (TextView) findViewById(R.id.caloriesBurnTitle);
        speedTitle = (TextView) findViewById(R.id.speedTitle);
        heartRateTitle = (TextView) findViewById(R.id.heartRateTitle);
        averageSpeedTitle = (TextView) findViewById(R.id.averageSpeedTitle);
        averageHeartRateTitle = (TextView) findViewById(R.id.averageHeartRateTitle);
        maxSpeedTitle = (TextView) findViewById(R.id.maxSpeedTitle);
        inZoneTitle = (TextView) findViewById(R.id.inZoneTitle);
        stepsTitle = (TextView) findViewById(R.id.stepsTitle);
        exerciseGoalTimeTitle = (TextView) findViewById(R.id.exerciseGoalTimeTitle);
        distanceGoalTitle = (TextView) findViewById(R.id.distanceGoalTitle);
        startTimeTitle = (TextView) findViewById(R.id.startTimeTitle);
        endTimeTitle = (TextView) findViewById(R.id.endTimeTitle);

        recoveryHrTextView = (TextView) findViewById(R.id.recoveryHrTextView);
        inZoneMinTextView = (TextView) findViewById(R.id.inZoneMintextView);
        inZoneMaxTextView = (TextView) findViewById(R.id.inZoneMaxtextView);





        topSpacePaceUnitTextView = (TextView) findViewById(R.id.topSpacePaceUnitTextView);
        speedUnitTitle = (TextView) findViewById(R.id.speedUnitTitle);
        paceUnitTitle = (TextView) findViewById(R.id.paceUnitTitle);
        averageSpeedUnitTitle = (TextView) findViewById(R.id.averageSpeedUnitTitle);
        averagePaceUnitTitle = (TextView) findViewById(R.id.averagePaceUnitTitle);
        maxSpeedUnitTitle = (TextView) findViewById(R.id.maxSpeedUnitTitle);
        promptTextView = (TextView) findViewById(R.id.promptTextView);
        // Two rotated captions on either side of the gauge, tilted -28 and 30 degrees. Their 20 dp
        // shadow height is converted to whole pixels for the current screen density.
        RotateTextImageView myviewleft=(RotateTextImageView)findViewById(R.id.myViewLeft);
        RotateTextImageView1 myviewright=(RotateTextImageView1)findViewById(R.id.myViewRight);
        myviewleft.setTextColor(getResources().getColor(R.color.white));
        myviewleft.setShawHeight((int) AndUtils.convertDpToPixels(20, context));
        myviewleft.setAngle(-28);
        myviewleft.setText(this.getResources().getString(R.string.e1_over).toUpperCase());
        myviewright.setTextColor(getResources().getColor(R.color.white));
        myviewright.setShawHeight((int) AndUtils.convertDpToPixels(20, context));
        myviewright.setAngle(30);
        myviewright.setText(this.getResources().getString(R.string.e1_below).toUpperCase());


        // Max 100 matches the 0 to 100 range that updateRoundProgressBar computes from the
        // heart-rate zone.
        roundProgressBarBig = (RoundProgressBarWorkout) findViewById(R.id.roundProgressBar1);
        roundProgressBarBig.setMax(100);

        topExerciseTitle.setAllCaps(true);
        topDistanceTitle.setAllCaps(true);
        topCaloriesTitle.setAllCaps(true);
        topSpacePaceTitle.setAllCaps(true);
        exerciseTitle.setAllCaps(true);
        distanceTitle.setAllCaps(true);
        lapTitle.setAllCaps(true);
        caloriesBurnTitle.setAllCaps(true);
        speedTitle.setAllCaps(true);
        heartRateTitle.setAllCaps(true);
        averageSpeedTitle.setAllCaps(true);
        averageHeartRateTitle.setAllCaps(true);
        maxSpeedTitle.setAllCaps(true);
        inZoneTitle.setAllCaps(true);
        stepsTitle.setAllCaps(true);
        exerciseGoalTimeTitle.setAllCaps(true);
        distanceGoalTitle.setAllCaps(true);
        startTimeTitle.setAllCaps(true);
        endTimeTitle.setAllCaps(true);
    }

    /**
     * Binds the control buttons and routes the mode, start and lap buttons to buttonOnClickHandler
     * and the sync button to syncButtonClickListener. It must run after setUpTextViews because it
     * attaches a listener to promptTextView.
     */
    private void setUpButtons() {
        Button selectButton = (Button)findViewById(R.id.selectButton);
        selectButton.setVisibility(View.VISIBLE);
        selectButton.setOnClickListener(selectButtonClickListener);

        startButton = (Button)findViewById(R.id.btn_start);
        lapButton = (Button)findViewById(R.id.btn_lap);
        syncButton = (Button)findViewById(R.id.syncButton);
        syncButton.setOnClickListener(syncButtonClickListener);
        gpsButton = (Button)findViewById(R.id.gpsButton);
        speedButton = (Button)findViewById(R.id.speedButton);
        paceButton = (Button)findViewById(R.id.paceButton);
        hrButton = (Button)findViewById(R.id.hrButton);
        bleLayout = (RelativeLayout)findViewById(R.id.bleLayout);


        gpsButton.setAllCaps(true);
        speedButton.setAllCaps(true);
        paceButton.setAllCaps(true);
        hrButton.setAllCaps(true);
        startButton.setAllCaps(true);
        lapButton.setAllCaps(true);



        gpsButton.setOnClickListener(buttonOnClickHandler);
        speedButton.setOnClickListener(buttonOnClickHandler);
        paceButton.setOnClickListener(buttonOnClickHandler);
        hrButton.setOnClickListener(buttonOnClickHandler);
        startButton.setOnClickListener(buttonOnClickHandler);
        lapButton.setOnClickListener(buttonOnClickHandler);

        // Tapping the pulsing prompt goes through the sync listener. That listener sees the
        // prompt's id and only connects, without syncing data.
        promptTextView.setOnClickListener(syncButtonClickListener);
    }

    /**
     * Adds the heart-rate and pace graph fragment. updateTextViews and updateButtons query its
     * mode, so this must run before the first refresh in onCreateView.
     */
    private void setUpGraph() {
        // Cleared so the next Baidu map draw recentres on the first valid track point.
        hasSetCenter = false;

        graphLayout = findViewById(R.id.graphLayout);

        FragmentActivity fragmentActivity = (FragmentActivity)getActivity();
        heartRatePaceFragment = new HeartRatePaceFragment();
        // commit() is asynchronous. onPause calls executePendingTransactions to flush any fragment
        // adds that are still queued.
        fragmentActivity.getSupportFragmentManager().beginTransaction().add(R.id.graphContentFragment, heartRatePaceFragment).commit();
    }

    /**
     * True once the Baidu map has been centred on the route. This keeps later redraws every 500 ms
     * from pulling the camera back while the user pans.
     */
    private boolean hasSetCenter;

    /**
     * Creates the Baidu map fragment centred on the host location's x and y as latitude and
     * longitude, at zoom 15. Zoom controls, overlooking, rotation and the scale bar are turned
     * off.
     */
    private void setUpBaiduMap() {
        mapLayout = findViewById(R.id.mapLayout);

        double x = HostLocationManager.getInstance().getX();
        double y = HostLocationManager.getInstance().getY();
        LatLng p = new LatLng(x,y);
        BaiduMapOptions bo = new BaiduMapOptions().mapStatus(new MapStatus.Builder().target(p).zoom(15).build());
        bo.zoomControlsEnabled(false);
        bo.overlookingGesturesEnabled(false);
        bo.rotateGesturesEnabled(false);
        bo.scaleControlEnabled(false);
        baiduSupportMapFragment = SupportMapFragment.newInstance(bo);

        FragmentActivity fragmentActivity = (FragmentActivity)getActivity();
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.mapContentFragment, baiduSupportMapFragment,"map_fragment");
        transaction.commit();
    }

    /**
     * Google variant. The map fragment is added through the platform fragment manager rather than
     * the support one, and updateLayouts only redraws the Baidu map.
     */
    private void setUpGoogleMap() {
        mapLayout = findViewById(R.id.mapLayout);


        FragmentActivity fragmentActivity = (FragmentActivity)getActivity();
        mapFragment = new WorkoutMapFragment();
        fragmentActivity.getFragmentManager().beginTransaction().add(R.id.mapContentFragment, mapFragment).commit();
        // A touch on the map stops the enclosing ScrollView from taking over the gesture, so drags
        // pan the map instead of scrolling the page.
        mapFragment.setListener(new CustomMapFragment.OnTouchListener() {

            @Override
            public void onTouch() {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        });
    }

    /**
     * Picks the map SDK from settings.map. Any value other than GOOGLE, including a Baidu setting,
     * builds the Baidu fragment.
     */
    private void setUpMap() {
        Settings.Map map = Settings.Map.GOOGLE;
        if (settings != null) {
            map = settings.map;
        }

        if (map == Settings.Map.GOOGLE) {
            setUpGoogleMap();
        } else {
            setUpBaiduMap();
        }
    }

    /**
     * Runs every second and writes the current workout figures into the views. Units come from
     * settings, with KM as the default. Most figures are written only when the run mode is not
     * idle, so the placeholders from setDValues stay in place after a reset.
     */
    private void updateTextViews() {
        Settings.DistanceUnit distanceUnit = Settings.DistanceUnit.KM;
        if (settings != null) {
            distanceUnit = settings.distanceUnit;
        }

        // True selects day-before-month ordering for the start and end time strings.
        boolean ddmm = (Settings.DateFormat.FORMAT_DDMM.equals(settings.dateFormat));

        if (distanceUnit == Settings.DistanceUnit.KM) {
            topDistanceUnitTitle.setText(R.string.c1_km);
            distanceUnitTitle.setText(R.string.c1_km);
            speedUnitTitle.setText(R.string.c1_km_hr);
            paceUnitTitle.setText(R.string.c1_min_km);
            averageSpeedUnitTitle.setText(R.string.c1_km_hr);
            averagePaceUnitTitle.setText(R.string.c1_min_km);
            maxSpeedUnitTitle.setText(R.string.c1_km_hr);
            // The top slot follows the graph mode: PACE shows pace with a min/km or min/mi unit,
            // and any other mode, NONE included, shows speed.
            if (heartRatePaceFragment.getMode()==HeartRatePaceFragment.Mode.PACE) {
                topSpacePaceUnitTextView.setText(context.getText(R.string.c1_min_km));
                topSpacePaceTitle.setText(context.getText(R.string.e1_pace));
            }else{
                topSpacePaceUnitTextView.setText(context.getText(R.string.c1_km_hr));
                topSpacePaceTitle.setText(context.getText(R.string.e1_speed));
            }
        } else {
            topDistanceUnitTitle.setText(R.string.c1_mi);
            distanceUnitTitle.setText(R.string.c1_mi);
            speedUnitTitle.setText(R.string.c1_mi_hr);
            paceUnitTitle.setText(R.string.c1_min_mi);
            averageSpeedUnitTitle.setText(R.string.c1_mi_hr);
            averagePaceUnitTitle.setText(R.string.c1_min_mi);
            maxSpeedUnitTitle.setText(R.string.c1_mi_hr);
            if (heartRatePaceFragment.getMode()==HeartRatePaceFragment.Mode.PACE) {
                topSpacePaceUnitTextView.setText(context.getText(R.string.c1_min_mi));
                topSpacePaceTitle.setText(context.getText(R.string.e1_pace));
            }else{
                topSpacePaceUnitTextView.setText(context.getText(R.string.c1_mi_hr));
                topSpacePaceTitle.setText(context.getText(R.string.e1_speed));
            }

        }

        // Recovery heart rate is blanked while idle or running. It only gets a value from the
        // timer that is scheduled after a stop.
        if ((WorkoutManager.getInstance().runMode == WorkoutManager.RunMode.RUN_MODE_IDLE) || (WorkoutManager.getInstance().runMode == WorkoutManager.RunMode.RUN_MODE_START)) {
            recoveryHrTextView.setText("--");
        }

        // Idle means no workout, so the figures below are not refreshed and keep their last or
        // reset values.
        if (WorkoutManager.getInstance().runMode != WorkoutManager.RunMode.RUN_MODE_IDLE) {

            TimeZone timeZone = Session.getInstance().appTimeZone;

            topExerciseTextView.setText(TimeUtil.secondFormHMS(WorkoutManager.getInstance().getExerciseTime()));
            // A US locale forces a dot decimal separator with exactly two decimals. For example,
            // 3.5 becomes "3.50" and 12.345 becomes "12.35" whatever the device language is.
            NumberFormat f = NumberFormat.getInstance(Locale.US);
            f.setMaximumFractionDigits(2);
            f.setMinimumFractionDigits(2);
            if (distanceUnit == Settings.DistanceUnit.KM) {
                distanceTextView.setText(AndUtils.stringFromDouble(WorkoutManager.getInstance().getDistance(), 2));
                topDistanceTextView.setText(f.format(WorkoutManager.getInstance().getDistance()));
                speedTextView.setText(AndUtils.stringFromDouble(WorkoutManager.getInstance().getSpeed(), 2));
                paceTextView.setText(AndUtils.stringFromDouble(WorkoutManager.getInstance().getPace(), 2));
                averageSpeedTextView.setText(AndUtils.stringFromDouble(WorkoutManager.getInstance().getAvgSpeed(), 2));
                averagePaceTextView.setText(AndUtils.stringFromDouble(WorkoutManager.getInstance().getAvgPace(), 2));
                maxSpeedTextView.setText(AndUtils.stringFromDouble(WorkoutManager.getInstance().getMaxSpeed(), 2));
                if (heartRatePaceFragment.getMode()==HeartRatePaceFragment.Mode.PACE) {
                    topSpacePaceTextView.setText(AndUtils.stringFromDouble(WorkoutManager.getInstance().getPace(), 2));
                }else{
                    topSpacePaceTextView.setText(AndUtils.stringFromDouble(WorkoutManager.getInstance().getSpeed(), 2));
                }

            } else {
                // Manager values are treated as kilometre-based. For mile display, distance and
                // speeds go through kmCovertToMile and paces through paceMileFromPaceKm.
                distanceTextView.setText(AndUtils.stringFromDouble(AndUtils.kmCovertToMile((float) WorkoutManager.getInstance().getDistance()), 2));
                topDistanceTextView.setText(f.format(AndUtils.kmCovertToMile((float) WorkoutManager.getInstance().getDistance())));
                speedTextView.setText(AndUtils.stringFromDouble(AndUtils.kmCovertToMile((float) WorkoutManager.getInstance().getSpeed()), 2));
                paceTextView.setText(AndUtils.stringFromDouble(AndUtils.paceMileFromPaceKm(WorkoutManager.getInstance().getPace()), 2));
                averageSpeedTextView.setText(AndUtils.stringFromDouble(AndUtils.kmCovertToMile((float) WorkoutManager.getInstance().getAvgSpeed()), 2));
                averagePaceTextView.setText(AndUtils.stringFromDouble(AndUtils.paceMileFromPaceKm(WorkoutManager.getInstance().getAvgPace()), 2));
                maxSpeedTextView.setText(AndUtils.stringFromDouble(AndUtils.kmCovertToMile((float) WorkoutManager.getInstance().getMaxSpeed()), 2));
                if (heartRatePaceFragment.getMode()==HeartRatePaceFragment.Mode.PACE) {
                    topSpacePaceTextView.setText(AndUtils.stringFromDouble(AndUtils.paceMileFromPaceKm(WorkoutManager.getInstance().getPace()), 2));
                }else{
                    topSpacePaceTextView.setText(AndUtils.stringFromDouble(AndUtils.kmCovertToMile((float) WorkoutManager.getInstance().getSpeed()), 2));
                }

            }
            // With a heart-rate monitor paired, the top "calories" slot shows getHeartRate1 while
            // running, and otherwise keeps the value last set by onUpdateHRM. Without one it shows
            // whole calories, with the fraction cut off by the int cast.
            if(Session.getInstance().hasHrm){
                if(WorkoutManager.getInstance().runMode== RunMode.RUN_MODE_START){
                    topCaloriesTextView.setText(""+WorkoutManager.getInstance().getHeartRate1());
                }
            }else{
                topCaloriesTextView.setText("" + (int)WorkoutManager.getInstance().getCalories());
            }
            topHeartRateTextView.setText("" + WorkoutManager.getInstance().getHeartRate());

            exerciseTextView.setText(TimeUtil.secondFormHMS(WorkoutManager.getInstance().getExerciseTime()));
            lapTextView.setText(TimeUtil.secondFormHMS(WorkoutManager.getInstance().getLapTime()));
            caloriesBurnTextView.setText("" + (int)WorkoutManager.getInstance().getCalories());
            heartRateTextView.setText("" + WorkoutManager.getInstance().getHeartRate());
            averageHeartRateTextView.setText("" + WorkoutManager.getInstance().getAvgHeartRate());
            inZoneTextView.setText(AndUtils.stringFromTimeIntervalWithSec(WorkoutManager.getInstance().getInZoneTime()));
            stepsTextView.setText("" + WorkoutManager.getInstance().getSteps());
            exerciseGoalTimeTextView.setText("" + WorkoutManager.getInstance().getExerciseGoal() + "%");
            distanceGoalTextView.setText("" + WorkoutManager.getInstance().getDistanceGoal() + "%");

            startTimeTextView.setText(TimeUtil.dateFormDMYTime(WorkoutManager.getInstance().getStartTime(), timeZone, ddmm));

            // A missing start time shows the zero placeholder. The 12-hour format is formatted in
            // the device default time zone, while the 24-hour text uses the app time zone.
            Date startTime = WorkoutManager.getInstance().getStartTime();

            if(startTime != null){
                startTimeTextView.setText(TimeUtil.dateFormDMYTime(startTime, timeZone, ddmm));
                if(settings.timeFormat ==Settings.TimeFormat.FORMAT_12){
                    startTimeTextView.setText(TimeUtil.dateFormDMYTimeBy12(startTime, TimeZone.getDefault(), ddmm));
                }
            } else {
                startTimeTextView.setText("00:00:00");
            }

            // An end time is shown only once the workout is no longer running, so a stale end time
            // from an earlier stop is not displayed during a restarted run.
            Date endTime = WorkoutManager.getInstance().getEndTime();

            if(endTime != null){
                if(WorkoutManager.getInstance().runMode != RunMode.RUN_MODE_START){
                    endTimeTextView.setText(TimeUtil.dateFormDMYTime(endTime, timeZone, ddmm));
                    if(settings.timeFormat ==Settings.TimeFormat.FORMAT_12 ) {
                        endTimeTextView.setText(TimeUtil.dateFormDMYTimeBy12(endTime, TimeZone.getDefault(), ddmm));
                    }
                } else {
                    endTimeTextView.setText("00:00:00");
                }
            } else {
                endTimeTextView.setText("00:00:00");
            }

            // currentLap starts at zero for display, so lap 0 is titled "Lap 1".
            String lapString = new StringBuilder(context.getString(R.string.e1_lap)).append(" ").append(WorkoutManager.getInstance().currentLap + 1).toString();
            lapTitle.setText(lapString);

            // With auto lap enabled, each one-second refresh checks whether the distance has
            // reached the next lap boundary, and if so adds a lap.
            if(settings.autoLap != Settings.AutoLap.OFF){
                if(addAutoLao()){
                    WorkoutManager.getInstance().addLap();
                }
            }
        }

        // The zone is recomputed on every tick so changes made in settings appear on the min and
        // max labels and in the gauge's scale.
        WorkoutManager.getInstance().initHrZone();
        inZoneMinTextView.setText("" + WorkoutManager.getInstance().zoneMin);
        inZoneMaxTextView.setText("" + WorkoutManager.getInstance().zoneMax);
        // The Bluetooth indicator is visible only while the current device is connected. INVISIBLE
        // keeps its space in the layout.
        if(ConnectionManager.getInstance().isCurrentDeivceConnected()){
            bleLayout.setVisibility(View.VISIBLE);
        }else{
            bleLayout.setVisibility(View.INVISIBLE);
        }
        // Keeps the top-slot title consistent with the value written above: heart rate when a
        // monitor is paired, calories otherwise.
        if(Session.getInstance().hasHrm){
            topCaloriesTitle.setText(getResources().getString(R.string.c1_heart_rate));
        }else{
            topCaloriesTitle.setText(getResources().getString(R.string.c1_cal));
        }




    }


    /**
     * Sets the selected states and labels of the buttons from the panel mode, the graph fragment
     * and the run mode. Start and lap are always drawn selected.
     */
    private void updateButtons() {
        gpsButton.setSelected(false);
        speedButton.setSelected(false);
        paceButton.setSelected(false);
        hrButton.setSelected(false);
        startButton.setSelected(true);
        lapButton.setSelected(true);

        // In GPS mode only the GPS button is highlighted. In graph mode the heart-rate, speed and
        // pace buttons mirror the graph fragment's state.
        if (mode == Mode.GPS) {
            gpsButton.setSelected(true);
        } else {
            hrButton.setSelected(heartRatePaceFragment.getHeartRateOn());
            if (heartRatePaceFragment.getMode() == HeartRatePaceFragment.Mode.SPEED) {
                speedButton.setSelected(true);
                paceButton.setSelected(false);
            } else if (heartRatePaceFragment.getMode() == HeartRatePaceFragment.Mode.PACE) {
                speedButton.setSelected(false);
                paceButton.setSelected(true);
            }
        }

        switch (WorkoutManager.getInstance().runMode) {
            case RUN_MODE_IDLE:
                startButton.setText(R.string.e1_start);
                updateLapButton(lapButton);
                break;
            case RUN_MODE_START:
                // The label changes to Stop only when workoutStarted is set, then the flag is
                // cleared. A refresh during a run therefore does not reset the lap button's
                // auto-lap text.
                if (workoutStarted) {
                    startButton.setText(R.string.e1_stop);
                    updateLapButton(lapButton);
                    workoutStarted = false;
                }
                break;
            // After a stop, the lap button becomes Save at 12sp. Pressing it then opens the
            // reset-or-save dialog.
            case RUN_MODE_STOP:
                startButton.setText(R.string.e1_start);
                lapButton.setText(R.string.e1_save);
                lapButton.setTextSize(12f);
                break;
            default:
                break;
        }

    }

    /**
     * Derives the started and stopped flags from the manager's run mode. It is called at creation
     * so that a fragment rebuilt during a run shows Stop.
     */
    private void updateButtonStatus() {
        switch (WorkoutManager.getInstance().runMode) {
            case RUN_MODE_IDLE:
                workoutStarted = false;
                workoutStopped = false;
                break;
            case RUN_MODE_START:
                workoutStarted = true;
                break;
            case RUN_MODE_STOP:
                workoutStopped = true;
                break;
            default:
                break;
        }

    }

    /**
     * Shows one of the two panels. In GPS mode it also redraws the Baidu route, and since it is
     * called from the 500 ms loop the track grows while the map is visible.
     */
    private void updateLayouts() {
        if (mode == Mode.GPS) {
            mapLayout.setVisibility(View.VISIBLE);
            graphLayout.setVisibility(View.INVISIBLE);
            if (baiduSupportMapFragment != null) {
                updateBaiduMap();
            }
        } else {
            mapLayout.setVisibility(View.INVISIBLE);
            graphLayout.setVisibility(View.VISIBLE);
        }
    }




    /**
     * Redraws the recorded route on the Baidu map. It returns early when the map fragment or its
     * map is not ready yet, or when there are no location records.
     */
    private void updateBaiduMap() {
        if (baiduSupportMapFragment == null) {
            return;
        }

        final BaiduMap baiduMap = baiduSupportMapFragment.getBaiduMap();
        if (baiduMap == null) {
            return;
        }

        DLog.e(TAG, "updateGraph(B)");

        // The first clear wipes the previous polyline. If fewer than two valid points follow, the
        // map is left empty.
        baiduMap.clear();
        // Same purpose as the Google map touch listener: it stops the ScrollView from intercepting
        // map gestures.
        baiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent arg0) {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        });

        List<LocationRecord> locationRecords = WorkoutManager.getInstance().locationRecords;
        if (locationRecords == null || locationRecords.size() <= 0) {
            return;
        }

        DLog.e(TAG, "updateGraph(C)");

        List<LatLng> points = new ArrayList<LatLng>();
        MapStatusUpdate mapStatusUpdate = null;
        for (LocationRecord locationRecord : locationRecords) {
            DLog.e(TAG, "updateGraph(D)");
            LatLng latlngBaidu = new LatLng(locationRecord.getLatitude(),
                    locationRecord.getLongitude());

            DLog.e(TAG, "locationRecord.getLatitude()" + locationRecord.getLatitude());
            DLog.e(TAG, "locationRecord.getLongitude()"	+ locationRecord.getLongitude());
            // A record with a latitude or longitude of exactly 0 is skipped. For example, (0,
            // 121.5) is dropped even though only one coordinate is zero.
            if (locationRecord.getLatitude() != 0 && locationRecord.getLongitude() != 0) {
                // Raw GPS coordinates are converted to the map's own coordinate system before
                // plotting. A null result is skipped.
                CoordinateConverter converter = new CoordinateConverter();
                converter.coord(latlngBaidu);
                converter.from(CoordType.GPS);
                latlngBaidu = converter.convert();
                if (latlngBaidu != null) {
                    DLog.e(TAG, "updateGraph(E)");
                    points.add(latlngBaidu);
                    // Centres only on the first converted point, and only once per workout or
                    // setup, as tracked by hasSetCenter.
                    if (mapStatusUpdate == null && !hasSetCenter) {
                        DLog.e(TAG, "updateGraph(F)");
                        mapStatusUpdate = MapStatusUpdateFactory
                                .newLatLng(latlngBaidu);
                        baiduMap.setMapStatus(mapStatusUpdate);
                        hasSetCenter = true;
                    }
                }
            }
        }

        // A polyline needs at least two points. Routes with more than 10000 converted points are
        // not drawn.
        if (points.size() >= 2 && points.size() <= 10000) {
            for (LatLng latlng : points) {
                DLog.e(TAG, "x:" + latlng.latitude + " y:" + latlng.longitude);
            }

            // 10 px wide with ARGB 0xAAFF0000, which is red with an alpha of 0xAA (170 of 255), so
            // the map shows through the line.
            OverlayOptions ooPolyline = new PolylineOptions().width(10).color(0xAAFF0000).points(points);
            baiduMap.clear();
            baiduMap.addOverlay(ooPolyline);
        }
    }

    /**
     * Maps the heart rate onto a 0 to 100 scale that spans twice the zone width, centred on the
     * zone. For example, with zone 120 to 160: size 40, left 100, right 180, and a heart rate of
     * 150 gives (150-100)*100/80 = 62. A heart rate of 90 is clamped to 100 and gives 0; 200 is
     * clamped to 180 and gives 100. The zone itself covers 25 to 75.
     */
    private void updateRoundProgressBar() {
        int min = WorkoutManager.getInstance().zoneMin;
        int max = WorkoutManager.getInstance().zoneMax;
        int hr = WorkoutManager.getInstance().getHeartRate();
        int size = max - min;
        int newValue = 0;
        // An empty or inverted zone (max not above min) leaves the target at 0 and avoids dividing
        // by zero.
        if (size > 0) {
            int fullSize = size * 2;
            int left = min - size / 2;
            int right = max + size / 2;
            hr = Math.max(left, hr);
            hr = Math.min(right, hr);
            newValue = (hr - left) * 100 / fullSize;
        }

        // Moves at most one unit per call toward the target. At one call per 100 ms, going from 0
        // to 62 takes about 6.2 seconds, which gives a smooth sweep.
        int value = roundProgressBarBig.getProgress();
        if (value < newValue) {
            value += 1;
        } else if (value > newValue) {
            value -= 1;
        }
        roundProgressBarBig.setProgress(value);
    }

    /**
     * Builds the filter for the three custom actions. It is registered in onCreateView and
     * unregistered in onDetach.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_SYNC_DATA);
        intentFilter.addAction(BROADCAST_HIDE_SHOWALERT);
        intentFilter.addAction(BROADCAST_MAKE_DATA_LINK);
        return intentFilter;
    }

    /**
     * Inflates and wires the screen in dependency order: state, views, animation, scroll view,
     * graph, map, buttons, then a first refresh. If the device meets both of isSupportTrue's
     * checks, it routes device callbacks to this fragment right away.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        DLog.e("", "onCreateView");
        this.view = inflater.inflate(R.layout.sc_workout, container, false);
        setUpTitle();
        setUpShare();
        setUpVariables();
        setUpTextViews();
        setAlphaAnimation();
        setUpScrollView();
        setUpGraph();
        setUpMap();
        setUpButtons();

        updateTitle();
        updateTextViews();
        startAlphaAnimation();
        updateButtonStatus();
        updateButtons();
        updateLayouts();
        if (isSupportTrue()) {
            performActionBeforeSync(ConnectionHost.HOME, deviceManagerListener);
        }
        // This registration is paired with the unregister in onDetach, not onDestroyView. A second
        // onCreateView before detach would register the same receiver again.
        getActivity().registerReceiver(syncDataBroadcastReceiver,
                makeIntentFilter());
        return this.view;
    }

    /**
     * Starts the three refresh loops and makes this fragment the workout manager's listener. For
     * devices that pass isSupportTrue, it also schedules a single auto-sync check one second
     * later.
     */
    @Override
    public void onResume() {
        DLog.e(TAG, "onResume");
        super.onResume();
        handler.post(updateRunnable);
        handler.post(updateProgressRunnable);
        handler.post(updateProgressRunnable1);
        WorkoutManager.getInstance().setListener(workoutManagerListener);
        if (isSupportTrue()) {
            handler.postDelayed(updateProgressRunnable2, 1000);
        }
    }

    /**
     * Stops the loops started in onResume and flushes queued fragment transactions, such as the
     * graph or map adds, while the activity is still available.
     */
    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(updateRunnable);
        handler.removeCallbacks(updateProgressRunnable);
        handler.removeCallbacks(updateProgressRunnable1);
        handler.removeCallbacks(updateProgressRunnable1);
        if (isSupportTrue()) {
            handler.removeCallbacks(updateProgressRunnable2);
        }

        FragmentActivity fragmentActivity = (FragmentActivity)getActivity();
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        fragmentManager.executePendingTransactions();
    }

    /**
     * Gives the device callbacks back to the call monitor service and marks the connection host as
     * unknown, so sync callbacks no longer reach a stopped screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        performActionAfterSync();

    }

    @Override
    public void onDestroy() {
        DLog.e(TAG, "onDestroy");
        super.onDestroy();



    }

    /**
     * getActivity() is still non-null here because super.onDetach has not cleared it, so the
     * receiver can be unregistered.
     */
    @Override
    public void onDetach() {
        DLog.e(TAG, "onDetach");
        super.onDetach();
        getActivity().unregisterReceiver(syncDataBroadcastReceiver);
    }

    /**
     * Panel refresh every 500 ms. In GPS mode this also redraws the Baidu route each time.
     */
    private Runnable updateRunnable = new Runnable() {

        @Override
        public void run() {
            updateLayouts();
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Refreshes the text every second. The same call performs the auto-lap check.
     */
    private Runnable updateProgressRunnable = new Runnable() {

        @Override
        public void run() {

            updateTextViews();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Steps the gauge every 100 ms, one unit per step.
     */
    private Runnable updateProgressRunnable1 = new Runnable() {

        @Override
        public void run() {
            updateRoundProgressBar();
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Runs once per resume and does not post itself again. It syncs automatically when the last
     * sync is more than 60 minutes old, or when isFirst is set, but only while no workout is in
     * progress. Calling the sync listener with a null view takes the sync-button path when a
     * device is connected.
     */
    private Runnable updateProgressRunnable2 = new Runnable() {

        @Override
        public void run() {
            boolean hasSync = false;
            if (Session.getInstance().settings != null) {
                Date date = Session.getInstance().settings.lastSyncDate;
                if (date != null) {
                    Date toDate = new Date();
                    Integer mins = AndUtils.getDiffMinsBetweenDates(toDate, date);
                    // Strictly more than 60. For example, 61 minutes since the last sync triggers
                    // a sync and exactly 60 does not.
                    if (mins > 60) {
                        hasSync = true;
                    }
                } else {
                    hasSync = false;
                }

                // isFirst overrides the age check. It is set after a saved workout or a
                // make-data-link broadcast, and cleared when the battery level arrives at the end
                // of a sync.
                if (Session.getInstance().isFirst) {
                    hasSync = true;
                }

                if (hasSync && WorkoutManager.getInstance().runMode == RunMode.RUN_MODE_IDLE) {
                    syncButtonClickListener.onClick(null);
                }
            }
        }
    };

    /**
     * Handles the graph, GPS, start and lap buttons. Paths that return early skip the button and
     * layout refresh at the end; the workout listener's onStart or onReStart does that refresh
     * instead.
     */
    private OnClickListener buttonOnClickHandler= new OnClickListener() {
        @Override
        public void onClick(View view) {
            Button button = (Button)view;
            switch (view.getId()) {
                // Toggles speed: tapping it while selected sets the graph to NONE, otherwise to
                // SPEED. Pace works the same way, and either one switches the panel back to the
                // graph.
                case R.id.speedButton:{
                    if (button.isSelected()) {
                        heartRatePaceFragment.setMode(HeartRatePaceFragment.Mode.NONE);
                        speedButton.setSelected(false);
                    } else {
                        heartRatePaceFragment.setMode(HeartRatePaceFragment.Mode.SPEED);
                    }
                    mode = Mode.GRAPH;
                }
                break;
                case R.id.paceButton: {
                    if (button.isSelected()) {
                        heartRatePaceFragment.setMode(HeartRatePaceFragment.Mode.NONE);
                        paceButton.setSelected(false);
                    } else {
                        heartRatePaceFragment.setMode(HeartRatePaceFragment.Mode.PACE);
                    }
                    mode = Mode.GRAPH;
                }
                break;
                // The heart-rate trace is toggled independently of the speed or pace choice. The
                // new state is the inverse of the button's current selection.
                case R.id.hrButton: {
                    heartRatePaceFragment.setHeartRateOn(!button.isSelected());
                    mode = Mode.GRAPH;
                }
                break;
                case R.id.gpsButton:
                    mode = Mode.GPS;
                    break;
                // Start and stop only act while the current device is connected. Otherwise the tap
                // just refreshes the buttons.
                case R.id.btn_start: {
                    if (ConnectionManager.getInstance().isCurrentDeivceConnected()) {
                        switch (WorkoutManager.getInstance().runMode) {
                            // Devices with GPS first ask which device drives the run. Others start
                            // at once, fetch activity data and send the start time to the
                            // wristband.
                            case RUN_MODE_IDLE:
                                if (Session.getInstance().deviceInfo != null) {
                                    if (Session.getInstance().deviceInfo.supportGps()) {
                                        ifRunWithGPS();
                                        return;
                                    }else{
                                        WorkoutManager.getInstance().startExercise();
                                        DeviceManager.getInstance().getActivityData();
                                        DeviceManager.getInstance().wristbandStartExercise(WorkoutManager.getInstance().getStartTime());
                                    }
                                }
                                return;
                            // Stops the workout, sends the end time to the wristband and schedules
                            // a recovery heart-rate reading in 2 * 60 * 1000 = 120000 ms.
                            case RUN_MODE_START:
                                if (Session.getInstance().deviceInfo != null) {
                                    WorkoutManager.getInstance().stopExercise();
                                    DeviceManager.getInstance().wristbandStopExerciseWithDate(WorkoutManager.getInstance().getEndTime());
                                    handler.postDelayed(updateRecoveryHrRunnable, 2 * 60 * 1000);
                                }
                                break;
                            // Restarts a stopped workout, sending the original start time to the
                            // wristband and cancelling any pending recovery reading.
                            case RUN_MODE_STOP:
                                if (Session.getInstance().deviceInfo != null) {
                                    DeviceManager.getInstance().wristbandStartExercise(WorkoutManager.getInstance().getStartTime());
                                    WorkoutManager.getInstance().restartExercise();
                                    DeviceManager.getInstance().getActivityData();
                                    handler.removeCallbacks(updateRecoveryHrRunnable);
                                }
                                return;
                            default:
                                break;
                        }
                    }
                }

                break;
                // The lap button only does something after a stop, when it shows Save and opens
                // the reset-or-save dialog.
                case R.id.btn_lap: {
                    if (ConnectionManager.getInstance().isCurrentDeivceConnected()) {
                        switch (WorkoutManager.getInstance().runMode) {
                            case RUN_MODE_STOP:
                                resetPopUp();
                                break;
                            default:
                                break;
                        }
                    }
                }break;
                default:
                    break;
            }

            updateButtons();
            updateLayouts();
        }
    };

    /**
     * Clears the top heart-rate text and animates the gauge toward 1000 on a background task, one
     * unit every 100 ms.
     */
    private OnClickListener buttonOnClickHandler1 = new OnClickListener() {
        @Override
        public void onClick(View v) {
            topHeartRateTextView.setText("");
            ProgressBarAsyncTask asyncTask = new ProgressBarAsyncTask(topHeartRateTextView, roundProgressBarBig);
            asyncTask.execute(1000);
        }
    };

    /**
     * One-shot reading of recovery heart rate, two minutes after a stop. removeCallbacks also
     * drops any duplicate that is still pending.
     */
    private Runnable updateRecoveryHrRunnable = new Runnable() {

        @Override
        public void run() {
            int RecoveryHr = WorkoutManager.getInstance().getRecoveryHr();
            recoveryHrTextView.setText("" + RecoveryHr);
            handler.removeCallbacks(updateRecoveryHrRunnable);
        }
    };

    /**
     * Dialog shown after a stop. Save asks the wristband to store the exercise, and the negative
     * button sends the stop and end time again and refreshes the buttons.
     */
    private void resetPopUp(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = context.getString(R.string.e1_reset_or_save).toUpperCase();
        builder.setTitle(title);
        // Marks the save as started from the phone so onSavedData skips its own saving dialog, and
        // cancels the recovery heart-rate timer.
        builder.setPositiveButton(R.string.c1_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeviceManager.getInstance().wristbandSaveExercise(WorkoutManager.getInstance().getStartTime());
                UIUtils.hideDialog();
                UIUtils.showDialog(context, R.string.c1_save);
                saveByPhone = true;
                handler.removeCallbacks(updateRecoveryHrRunnable);
            }
        });

        builder.setNegativeButton(R.string.c1_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                WorkoutManager.getInstance().stopExercise();
                DeviceManager.getInstance().wristbandStopExerciseWithDate(WorkoutManager.getInstance().getEndTime());
                updateButtons();
            }
        });

        AlertDialog alert = builder.create();
        builder.show();
    }

    /**
     * Receives workout lifecycle events from WorkoutManager; it is registered in onResume.
     * onSavedData starts the background save that leads to a reset and resync.
     */
    public WorkoutManagerListener workoutManagerListener = new WorkoutManagerListener() {

        @Override
        public void onStart() {
            // A new workout must recentre the map on its own first point, and the Stop label must
            // be applied once.
            hasSetCenter = false;
            workoutStarted = true;
            // Exceptions from the view refresh are ignored, so the flag change made above still
            // stands.
            try {

                updateButtons();
                updateLayouts();
            } catch (Exception e) {
            }

        }

        @Override
        public void onStop() {
            workoutStopped = true;
            try {
                updateButtons();
                updateLayouts();
            } catch (Exception e) {
            }

        }

        // Shows the saving dialog only when the phone did not start the save, then resets the flag
        // and saves in the background.
        @Override
        public void onSavedData(boolean save) {
            if (!saveByPhone) {
                UIUtils.showDialog(context, R.string.c1_save);
            }

            saveByPhone = false;
            new MyAsyncTask().execute("");
        }

        @Override
        public void onReStart() {
            workoutRestarted = true;
            updateButtons();

        }

    };

    /**
     * Saves and resets the workout values off the main thread, then resets the screen and starts a
     * data link on the main thread.
     */
    class MyAsyncTask extends AsyncTask<String, Integer, String>{

        @Override
        protected String doInBackground(String... params) {
            WorkoutManager.getInstance().callSave();
            WorkoutManager.getInstance().resetValues();
            DLog.e(TAG, "MyAsyncTask callSave@@@@@");
            return null;
        }

        /**
         * The UI reset and listener rebinding are wrapped so that a failure there still lets the
         * data link and the isFirst flag go ahead.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try{
                setDValues();
                updateLayouts();
                updateButtons();
                performActionBeforeSync(ConnectionHost.HOME, deviceManagerListener);
            }catch(Exception e){}


            DeviceManager.getInstance().makeDataLink();
            // isFirst makes the next auto-sync check sync no matter how old the last sync is.
            Session.getInstance().isFirst= true;
            DLog.e(TAG, "MyAsyncTask makeDataLink@@@@@");
        }
    }

    /**
     * Writes zero placeholders into every figure and drops the lap number from the lap title, for
     * the screen after a save.
     */
    public void setDValues() {
        topExerciseTextView.setText("00:00:00");
        topDistanceTextView.setText("0.00");
        topCaloriesTextView.setText("0");
        topSpacePaceTextView.setText("0");
        topHeartRateTextView.setText("0");


        exerciseTextView.setText("00:00:00");
        distanceTextView.setText("0.00");
        lapTextView.setText("00:00:00");
        caloriesBurnTextView.setText("0");
        speedTextView.setText("0.0");
        paceTextView.setText("00:00");
        heartRateTextView.setText("0");
        averageSpeedTextView.setText("0.0");
        averagePaceTextView.setText("0.0");
        averageHeartRateTextView.setText("0");
        maxSpeedTextView.setText("0.0");
        inZoneTextView.setText("00:00:00");
        stepsTextView.setText("0");
        exerciseGoalTimeTextView.setText("0%");
        distanceGoalTextView.setText("0%");

        startTimeTextView.setText("00:00:00");
        endTimeTextView.setText("00:00:00");

        String lapString = context.getString(R.string.e1_lap);
        lapTitle.setText(lapString);

    }

    /**
     * Reports whether distance, in metres (km * 1000, cut to int), has reached the end of the
     * current lap for the chosen lap length. For example, with 400 m laps, currentLap 1 and 0.85
     * km, 850 >= 2 * 400 = 800, so it returns true. Zero distance always returns false.
     */
    private boolean addAutoLao(){
        boolean temp = false;

        if((WorkoutManager.getInstance().getDistance() * 1000) > 0){
            int distance = (int)(WorkoutManager.getInstance().getDistance() * 1000);
            if(settings.autoLap == Settings.AutoLap.DISTANCE_400M && distance >= ((WorkoutManager.getInstance().currentLap + 1) * 400)){
                temp = true;
            }

            if(settings.autoLap == Settings.AutoLap.DISTANCE_1KM && distance >= ((WorkoutManager.getInstance().currentLap + 1) * 1000)){
                temp = true;
            }

            if(settings.autoLap == Settings.AutoLap.DISTANCE_2KM && distance >= ((WorkoutManager.getInstance().currentLap + 1) * 2000)){
                temp = true;
            }

            if(settings.autoLap == Settings.AutoLap.DISTANCE_3KM && distance >= ((WorkoutManager.getInstance().currentLap + 1) * 3000)){
                temp = true;
            }

            if(settings.autoLap == Settings.AutoLap.DISTANCE_4KM && distance >= ((WorkoutManager.getInstance().currentLap + 1) * 4000)){
                temp = true;
            }

            if(settings.autoLap == Settings.AutoLap.DISTANCE_5KM && distance >= ((WorkoutManager.getInstance().currentLap + 1) * 5000)){
                temp = true;
            }
        }
        return temp;
    }

    /**
     * Labels the lap button with the auto-lap setting on two lines at 10sp. The number is fixed
     * for each option and only the unit string follows the distance unit. For example,
     * DISTANCE_400M in miles shows "0.4" followed by the mile unit.
     */
    private void updateLapButton(Button button){
        button.setTextSize(10f);
        if(settings != null){
            if(settings.autoLap == Settings.AutoLap.OFF){
                button.setText(context.getResources().getText(R.string.s3_auto_lap) + "\n" + context.getResources().getText(R.string.c1_off));
            }else {
                String scale = "";
                Settings.DistanceUnit distanceUnit = Settings.DistanceUnit.KM;
                if (settings != null) {
                    distanceUnit = settings.distanceUnit;
                }

                if (distanceUnit == Settings.DistanceUnit.KM) {
                    scale = "" + context.getResources().getText(R.string.c1_km);
                } else {
                    scale = "" + context.getResources().getText(R.string.c1_mi);
                }

                switch (settings.autoLap) {
                    case DISTANCE_400M:
                        button.setText(context.getResources().getText(R.string.s3_auto_lap) + "\n0.4" + scale);
                        break;
                    case DISTANCE_1KM:
                        button.setText(context.getResources().getText(R.string.s3_auto_lap) + "\n1.0" + scale);
                        break;
                    case DISTANCE_2KM:
                        button.setText(context.getResources().getText(R.string.s3_auto_lap) + "\n2.0" + scale);
                        break;
                    case DISTANCE_3KM:
                        button.setText(context.getResources().getText(R.string.s3_auto_lap) + "\n3.0" + scale);
                        break;
                    case DISTANCE_4KM:
                        button.setText(context.getResources().getText(R.string.s3_auto_lap) + "\n4.0" + scale);
                        break;
                    case DISTANCE_5KM:
                        button.setText(context.getResources().getText(R.string.s3_auto_lap) + "\n5.0" + scale);
                        break;
                    default:
                        break;
                }

            }
        }else{
            button.setText(context.getResources().getText(R.string.s3_auto_lap) + "\n" + context.getResources().getText(R.string.c1_off));
        }

    }

    /**
     * Asks whether a GPS device or the running device drives the run. Item 0 passes true and item
     * 1 passes false as the second argument to wristbandStartExercise. Cancel starts nothing.
     */
    protected void ifRunWithGPS(){
        final CharSequence[] items= {"GPS Device","Running Device"};
        Builder builder= new Builder(context);
        builder.setTitle("Start Your Run")
                .setItems(items, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which==0){

                            WorkoutManager.getInstance().startExercise();
                            DeviceManager.getInstance().getActivityData();
                            DeviceManager.getInstance().wristbandStartExercise(WorkoutManager.getInstance().getStartTime(),true);
                        }else{
                            WorkoutManager.getInstance().startExercise();
                            DeviceManager.getInstance().getActivityData();
                            DeviceManager.getInstance().wristbandStartExercise(WorkoutManager.getInstance().getStartTime(),false);
                        }
                    }
                });
        builder.setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * Starts a sync or a connection, depending on which view was tapped and on the link state. A
     * null view comes from the auto-sync check. Bluetooth must be on; otherwise an alert is shown
     * and nothing else happens.
     */
    private OnClickListener syncButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            connectOnly = false;

            Calendar calendar=Calendar.getInstance();
            int minute=calendar.get(Calendar.MINUTE);
            int second=calendar.get(Calendar.HOUR_OF_DAY);
            calendar.setTimeZone(timeZone);
            minute=calendar.get(Calendar.MINUTE);
            second=calendar.get(Calendar.HOUR_OF_DAY);




            if(!DeviceManager.getInstance().isBluetoothEnabled()){
                UIUtils.hideAlert();
                UIUtils.showAlert(R.string.error, R.string.turn_on_bluetooth_alert, context);
                return ;
            }
            DLog.e(TAG, "syncButtonClickListener(A) ");
            // Every new request clears the pair error block, arms the data link for the next
            // service discovery and restarts the retry count.
            hasPairError = false;
            performSync = true;
            retry = 0;
            // Taken when either the DeviceManager link or the current device connection is
            // missing. It starts a discovery, and onDeviceDiscover continues from there.
            if (!DeviceManager.getInstance().isConnected() || !ConnectionManager.getInstance().isCurrentDeivceConnected()) {
                boolean temp = true;
                DLog.e(TAG, "discover all (BBBBB)");
                if (v != null) {
                    // The prompt only reconnects, and only when both connection checks report no
                    // connection. connectOnly then stops the sync chain after services are found.
                    if (v.getId() == R.id.promptTextView) {
                        if(!DeviceManager.getInstance().isConnected() && !ConnectionManager.getInstance().isCurrentDeivceConnected()){
                            connectOnly = true;
                            performActionBeforeSync(ConnectionHost.HOME, deviceManagerListener);
                            DeviceManager.getInstance().discoverAll(false);
                            DLog.e(TAG, "discover all (AAAAAA)");
                            UIUtils.showDialog(context, R.string.discovering);
                        }
                    }
                    // The sync button always starts a full discovery with a progress dialog here.
                    // The chain continues in onDeviceDiscover and onServiceDiscover.
                    if (v.getId() == R.id.syncButton) {
                        if (temp) {
                            DLog.e(TAG, "syncButtonClickListener(D)");
                            performActionBeforeSync(ConnectionHost.HOME, deviceManagerListener);
                            if (!DeviceManager.getInstance().isConnected() && !ConnectionManager.getInstance().isCurrentDeivceConnected()) {
                                DLog.e(TAG, "syncButtonClickListener(E)");
                                DeviceManager.getInstance().discoverAll(false);
                                UIUtils.showDialog(context, R.string.discovering);
                            } else {
                                DeviceManager.getInstance().discoverAll(false);
                                UIUtils.showDialog(context, R.string.discovering);
                            }
                        } else {
                            UIUtils.showDialog(context, R.string.connecting);
                        }
                    }
                }
            } else {
                DLog.e(TAG, "syncButtonClickListener(B)");
                // Already connected. A null view (auto-sync) is treated like the sync button, and
                // a prompt tap does nothing.
                if (v == null || v.getId() == R.id.syncButton) {

                    // No data sync while a workout is running or stopped but not saved. A reminder
                    // is shown instead of linking.
                    if ((WorkoutManager.getInstance().runMode == RunMode.RUN_MODE_START || WorkoutManager.getInstance().runMode == RunMode.RUN_MODE_STOP)&&DeviceManager.getInstance().isConnected() && ConnectionManager.getInstance().isCurrentDeivceConnected()) {
                        UIUtils.hideAlert();
                        UIUtils.showAlert(R.string.c1_reminder,
                                R.string.c1_no_sync,
                                context);
                    } else {
                        performActionBeforeSync(ConnectionHost.HOME, deviceManagerListener);
                        DeviceManager.getInstance().makeDataLink();
                    }

                }
            }
        }
    };

    /**
     * Must be called before any DeviceManager step whose callbacks this fragment needs. It routes
     * both the wristband and heart-rate monitor managers to the listener and records the host.
     */
    public void performActionBeforeSync(ConnectionHost host,DeviceManagerListener listener){
        Session.getInstance().connectionHost = host;
        DeviceManager.getInstance().setListener(listener);
        DeviceManagerByHrm.getInstance().setListener(listener);
    }

    /**
     * Ends the fragment's hold on device callbacks by handing DeviceManager to the call monitor
     * service's listener.
     */
    public void performActionAfterSync(){
        DeviceManager.getInstance().setListener(null);
        DeviceManager.getInstance().setListener(CallMonitorService.getInstance().getDeviceManagerListener());
        Session.getInstance().connectionHost = ConnectionHost.UNKNOWN;
    }


    /**
     * Handles the device picked from the list. A known owner for the device address becomes the
     * active user and the device is connected. Otherwise, if a local user exists, the user is
     * asked first; with no local user, the sign-up path is taken directly.
     */
    public DeviceListDialogFragmentListener deviceListDialogListener = new DeviceListDialogFragmentListener() {
        @Override
        public void onDeviceSelected(int index) {
            selectedIndex = index;
            List<BluetoothDevice> list = DeviceManager.getInstance().getDeviceList();
            // An index that is out of range for the current device list is ignored.
            if(index < list.size()) {
                BluetoothDevice device = list.get(index);
                if (device != null) {
                    User user = DeviceInfoManager.getInstance().getUserByDeviceID(device.getAddress());
                    if(user != null){
                        Session. getInstance().setPreferenceUserID(user.userID);
                        Session.getInstance().loadUser();
                        DeviceManager.getInstance().connectDevice(device);
                        UIUtils.showDialog(context, R.string.connecting);
                    }else{
                        User localUser = Session.getInstance().user;
                        if(localUser != null){
                            showUserNotFoundAlert();
                        } else {
                            // Clears the session user and settings so that sign-up starts fresh
                            // once the link succeeds.
                            goToSignUp = true;
                            Session.getInstance().user = null;
                            Session.getInstance().settings = null;
                            connectAtSelectedIndex();
                        }
                    }
                }
            }
        }
    };

    /**
     * Connects the device saved in selectedIndex. The list is read again and the bounds rechecked
     * because it may have changed while a dialog was open.
     */
    public void connectAtSelectedIndex(){
        List<BluetoothDevice> list = DeviceManager.getInstance().getDeviceList();
        if(selectedIndex < list.size()) {
            BluetoothDevice device = list.get(selectedIndex);
            UIUtils.showDialog(context, R.string.connecting);
            DeviceManager.getInstance().connectDevice(device);
        }
    }

    /**
     * Yes takes the sign-up path for the new device. No moves on to offering to keep the current
     * user on the new device.
     */
    public void showUserNotFoundAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.c2_new_device_found);
        builder.setMessage(R.string.c2_new_device_found);
        builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                goToSignUp = true;
                Session.getInstance().user = null;
                Session.getInstance().settings = null;
                connectAtSelectedIndex();
            }
        });
        builder.setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showUpgradeAlert();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Yes continues to the clear-data question. No does nothing, so the device stays unconnected.
     */
    public void showUpgradeAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.c2_new_device_found);
        builder.setMessage(R.string.c2_data_with_the_new_device);
        builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showClearBeforeUpgradeAlert();
            }
        });
        builder.setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }



    /**
     * Both answers connect the selected device. Yes first clears the current user's sleep, run and
     * activity data, and only if a session user exists.
     */
    public void showClearBeforeUpgradeAlert() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.c2_new_device_found);
        builder.setMessage(R.string.c2_clear_data_before_upgrade);
        builder.setPositiveButton(R.string.popup_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        User user = Session.getInstance().user;
                        if(user != null){
                            SleepManager.getInstance().clearSleepData(user);
                            RunManager.getInstance().clearRunData(user);
                            ActivityManager.getInstance().clearActivityData(user);
                        }
                        connectAtSelectedIndex();
                    }
                });
        builder.setNegativeButton(R.string.popup_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        connectAtSelectedIndex();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Drives the sync chain. Each success callback starts the next DeviceManager step, and each
     * failure shows an alert and releases the callbacks with performActionAfterSync.
     */
    private DeviceManagerListener deviceManagerListener = new DeviceManagerListener(){

        // With a heart-rate monitor paired and connected, writes the manager's static heart rate
        // into the top slot. This is what the slot shows between refreshes when no workout is
        // running.
        @Override
        public void onUpdateHRM(boolean hrmConnect, BluetoothDevice bluetoothDevice,byte[] arg2) {

            if(Session.getInstance().hasHrm){
                if(hrmConnect) {
                    DeviceManagerByHrm.getInstance();
                    topCaloriesTextView.setText("" + DeviceManagerByHrm.heartRate);
                }

            }

        }

        // On true, tries to connect if the found device matches the current user, unless a pair
        // error occurred earlier. On false, offers the device list when devices were found and the
        // request was not connect-only, and otherwise reports that no device was found.
        @Override
        public void onDeviceDiscover(boolean discover,
                                     BluetoothDevice bluetoothDevice) {
            if (discover) {
                DLog.e(TAG, "onDeviceDiscover(A)" + hasPairError);
                if (!hasPairError) {
                    boolean connect = ConnectionManager.getInstance().connectIfMatchCurrentUser();
                    if (connect) {
                        DLog.e(TAG, "onDeviceDiscover(B)");
                        UIUtils.hideDialog();
                    }
                }
            } else {

                if (!connectOnly && DeviceManager.getInstance().getDeviceList().size() > 0) {
                    UIUtils.hideDialog();

                    Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.c2_new_device_found);
                    builder.setMessage(R.string.c2_connect_new_device);
                    builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            DeviceListDialogFragment fragment = new DeviceListDialogFragment();
                            fragment.addListener(deviceListDialogListener);
                            fragment.show(getFragmentManager(), "");
                        }
                    });
                    builder.setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            DLog.e("", "no");
                            performActionAfterSync();

                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    DLog.e(TAG, "onDeviceDiscover(C)");
                    UIUtils.hideDialog();
                    UIUtils.showAlert(R.string.error, R.string.device_not_found, context);
                    performActionAfterSync();
                }

            }
            DLog.e(TAG, "onDeviceDiscover(D)");
        }

        // Only failure is handled here; on success the chain goes on in onServiceDiscover.
        @Override
        public void onDeviceConnect(boolean connect,
                                    BluetoothDevice bluetoothDevice) {
            DLog.e(TAG, "onDeviceConnect" + connect);

            if (!connect) {
                UIUtils.hideDialog();
                UIUtils.showAlert(R.string.error,
                        R.string.connect_failed,
                        context);

            }

        }

        // After services are found, the data link starts only for a sync request (not a
        // connect-only one), without a pair error, while idle, and only once per request.
        @Override
        public void onServiceDiscover(boolean discover) {
            DLog.e(TAG, "onServiceDiscover(D)");

            UIUtils.hideDialog();

            if (discover) {
                if (!hasPairError && performSync && !connectOnly && (WorkoutManager.getInstance().runMode == RunMode.RUN_MODE_IDLE)) {
                    UIUtils.showDialog(context, R.string.s4_linking);
                    DeviceManager.getInstance().makeDataLink();
                    performSync = false;
                }

            } else {
                performActionAfterSync();
            }
            DLog.e(TAG, "onDeviceConnect success:" + discover + " hasPairError:" + hasPairError + " performSync:" + performSync);
        }

        // A successful link either opens sign-up for a new user, without keeping the screen in
        // back history, or starts the settings sync.
        @Override
        public void onDeviceLink(boolean link,
                                 BluetoothDevice bluetoothDevice) {

            DLog.e(TAG, "onDeviceLink(AAAA)");
            UIUtils.hideDialog();
            if (link) {
                DLog.e(TAG, "onDeviceLink(BBBB)");
                if (goToSignUp) {
                    Intent intent = new Intent(context, SignUpActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                    DLog.e(TAG, "onDeviceLink(CCCC)");
                } else {
                    UIUtils.showDialog(context, R.string.s4_sync_settings);
                    DeviceManager.getInstance().syncSettings();
                    DLog.e(TAG, "onDeviceLink(DDDD)");
                }

            }
            DLog.e(TAG, "onDeviceLink" + link);

        }

        // After settings, runs the first step the device supports, in the order calibration,
        // calories, username, then data. A failure ends the sync.
        @Override
        public void onSettingsSync(boolean setting) {

            DLog.e(TAG, "onSettingsSync");

            DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
            boolean supportCalibration = false;
            boolean supportUsername = false;
            boolean supportCalories = false;
            if (deviceInfo != null) {
                supportCalibration = deviceInfo.supportCalibration();
                supportUsername = deviceInfo.supportUsername();
                supportCalories = deviceInfo.supportCalories();
            }

            if (setting) {
                UIUtils.hideDialog();
                UIUtils.showDialog(context, R.string.s4_sync_data);
                if (supportCalibration) {
                    DeviceManager.getInstance().syncCalibration();
                } else if (supportCalories) {
                    DeviceManager.getInstance().syncCalories();
                } else if (supportUsername) {
                    DeviceManager.getInstance().syncUsername();
                } else {
                    DeviceManager.getInstance().syncData();
                }

            } else {
                UIUtils.hideDialog();
                UIUtils.hideAlert();
                UIUtils.showAlert(R.string.error,
                        R.string.sync_settings_failed,
                        context);
                performActionAfterSync();
            }
            DLog.e(TAG, "onSettingsSync" + setting);
        }

        // Continues after calibration with calories, then username, then data. A failure ends the
        // sync.
        @Override
        public void onCalibrationSync(boolean calibration) {
            DLog.e(TAG, "onCalibrationSync");

            UIUtils.hideDialog();
            if (calibration) {
                DLog.e(TAG, "onCalibrationSync(A)");
                UIUtils.showDialog(context, R.string.s4_sync_data);
                DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
                if (deviceInfo != null && deviceInfo.supportCalories()) {
                    DLog.e(TAG, "onCalibrationSync(B)");
                    DeviceManager.getInstance().syncCalories();

                } else if (deviceInfo != null && deviceInfo.supportUsername()) {
                    DLog.e(TAG, "onCalibrationSync(C)");
                    DeviceManager.getInstance().syncUsername();
                } else {
                    DLog.e(TAG, "onCalibrationSync(D)");
                    DeviceManager.getInstance().syncData();
                }
            } else {
                UIUtils.hideAlert();
                UIUtils.hideAlert();
                UIUtils.showAlert(R.string.error,
                        R.string.sync_data_failed,
                        context);
                performActionAfterSync();
            }
            DLog.e(TAG, "onCalibrationSync" + calibration);
        }

        // The result is not checked. The chain continues with username or data either way.
        @Override
        public void onCaloriesSync(boolean calories) {

            DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
            if (deviceInfo != null && deviceInfo.supportUsername()) {
                DeviceManager.getInstance().syncUsername();
            } else {
                DeviceManager.getInstance().syncData();
            }
        }

        // The result is not checked. The data sync always follows.
        @Override
        public void onUsernameSync(boolean username) {
            DLog.e(TAG, "onUsernameSync");

            DeviceManager.getInstance().syncData();
        }

        @Override
        public void onHeartRateSettingsSync(boolean b) {

            DLog.e(TAG, "onHeartRateSettingsSync");
        }

        // On success it reads device info when the device has that service and the battery level
        // otherwise. A failure ends the sync.
        @Override
        public void onDataSync(boolean data) {
            DLog.e(TAG, "onDataSync");
            if (data) {
                if (DeviceManager.getInstance().hasDeviceInfoService()) {
                    DeviceManager.getInstance().getDeviceInfo();
                } else {
                    DeviceManager.getInstance().getBatteryLevel();
                }
            } else {
                UIUtils.hideDialog();
                UIUtils.hideAlert();
                UIUtils.showAlert(R.string.error,
                        R.string.sync_data_failed,
                        context);
                performActionAfterSync();
            }
            DLog.e(TAG, "onSettingsData" + data);
        }

        // Up to two relink attempts per sync request while idle. The third timeout reports
        // failure. When not idle, a timeout under the limit only hides the dialog.
        @Override
        public void onDeviceTimeout() {
            DLog.e(TAG, "onDeviceTimeout(AAAAA)");

            UIUtils.hideDialog();
            if (retry < 2) {
                DLog.e(TAG, "onDeviceTimeout(BBBBB)");
                if (WorkoutManager.getInstance().runMode == RunMode.RUN_MODE_IDLE) {
                    UIUtils.showDialog(context, R.string.s4_linking);
                    DeviceManager.getInstance().makeDataLink();
                    retry++;
                    DLog.e(TAG, "onDeviceTimeout(CCCCC)" + WorkoutManager.getInstance().runMode);
                }
            } else {
                UIUtils.hideAlert();
                UIUtils.showAlert(R.string.error,
                        R.string.sync_data_failed,
                        context);
                performActionAfterSync();
                DLog.e(TAG, "onDeviceTimeout(DDDDD)");
            }

        }

        // With needConnect set, discovery is restarted; otherwise callbacks are released.
        // needConnect is cleared either way.
        @Override
        public void onDeviceDisconected() {

            DLog.e(TAG, "onDeviceDisconected(AAAA)");
            if (needConnect) {
                performActionBeforeSync(ConnectionHost.HOME, deviceManagerListener);
                DeviceManager.getInstance().discoverAll(false);
                UIUtils.showDialog(context, R.string.discovering);
            } else {
                performActionAfterSync();
                if (!hasPairError) {
                    DLog.e(TAG, "onDeviceDisconected(BBBB)");
                    UIUtils.hideDialog();
                }
            }
            needConnect = false;

        }

        // Final step of a data sync. It stores and persists the battery level, closes the data
        // link if needed, starts the track record sync when the device supports it, and clears
        // isFirst.
        @Override
        public void onBatteryLevelUpdate(int level) {

            DLog.e(TAG, "onBatteryLevelUpdate(A)");



            DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
            User user = Session.getInstance().user;
            if (deviceInfo != null) {

                DLog.e(TAG, "onBatteryLevelUpdate(B)" + level);
                deviceInfo.batteryLevel = level;
                DeviceInfoManager.getInstance().updateDeviceInfo(deviceInfo, user);
                Settings settings = Session.getInstance().settings;
            }
            // The link is closed before the track sync starts. TrackRecordManager handles that
            // transfer with its own listener.
            DeviceManager.getInstance().closeDataLinkIfNeeded();

            UIUtils.hideDialog();
            if (deviceInfo != null && deviceInfo.supportTrackRecord()) {

                UIUtils.hideDialog();
                UIUtils.showDialog(context, R.string.s4_sync_track_data);
                TrackRecordManager.getInstance().setListener(trackRecordManagerListener);
                TrackRecordManager.getInstance().syncTrackRecord();
                DLog.e(TAG, "TrackRecordManagerTrackRecordManagerTrackRecordManagerTrackRecordManager");
            }

            // Clearing isFirst means the next auto-sync check again depends on the 60-minute age
            // rule.
            Session.getInstance().isFirst = false;
        }

        // The alert is shown only for the first pair error. The flag then blocks auto-connect and
        // linking until the user starts a new sync.
        @Override
        public void onDevicePairError() {

            DLog.e(TAG, "onDevicePairError");
            if (!hasPairError) {
                UIUtils.hideAlert();
                UIUtils.showAlert(R.string.error,
                        R.string.pair_error,
                        context);
                UIUtils.hideDialog();
            }
            hasPairError = true;
            performActionAfterSync();
        }

        // A lost link is treated like a pair error: it blocks further automatic steps and releases
        // the callbacks, without an alert.
        @Override
        public void onLinklossOccur() {

            DLog.e(TAG, "onLinklossOccur");
            hasPairError = true;
            performActionAfterSync();
        }

        // Persists the firmware version when a user and device are known, then requests the
        // battery level, which ends the chain.
        @Override
        public void onBleVersionUpdate(String bleVersion) {
            DLog.e(TAG, "onBleVersionUpdate");

            User user = Session.getInstance().user;
            DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
            if (user != null && deviceInfo != null) {
                DLog.e(TAG, "onBleVersionUpdate" + bleVersion);
                deviceInfo.bleVersion = bleVersion;
                DeviceInfoManager.getInstance().updateDeviceInfo(deviceInfo, user);
            }

            DeviceManager.getInstance().getBatteryLevel();
        }

        @Override
        public void onDeviceBusy() {
            UIUtils.hideDialog();
        }

        // A successful weather update starts a data link, but only while no workout is in
        // progress.
        @Override
        public void onSetWeather(boolean state) {
            if (state) {
                if (WorkoutManager.getInstance().runMode == RunMode.RUN_MODE_IDLE) {
                    DeviceManager.getInstance().makeDataLink();
                }
            } else {
                UIUtils.hideAlert();
                UIUtils.showAlert(R.string.error,
                        R.string.sync_data_failed,
                        context);
            }
        }
    };

    /**
     * True only when a device is known and both capability checks on it pass. It controls the
     * automatic sync setup in onCreateView and the delayed sync check in onResume.
     */
    private boolean isSupportTrue() {
        boolean temp = false;
        if(Session.getInstance().deviceInfo != null) {
            DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
            if(deviceInfo.supportSoleusExecrise() && deviceInfo.supportSoleusExecriseNoSpeed()){
                temp = true;
            }
        }

        return temp;
    }

    /**
     * The hide action closes any alert and progress dialog. The make-data-link action forces
     * isFirst, routes callbacks here and starts a link without the idle or Bluetooth checks of the
     * sync button.
     */
    public BroadcastReceiver syncDataBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DLog.e(TAG, "syncDataBroadcastReceiver(A)");
            if (BROADCAST_HIDE_SHOWALERT.equals(action)) {
                DLog.e(TAG, "syncDataBroadcastReceiver(B)");
                UIUtils.hideAlert();
                UIUtils.hideDialog();
            }



            if (BROADCAST_MAKE_DATA_LINK.equals(action)) {
                DLog.e(TAG, "syncDataBroadcastReceiver(F)");
                Session.getInstance().isFirst = true;
                performActionBeforeSync(ConnectionHost.HOME, deviceManagerListener);
                DeviceManager.getInstance().makeDataLink();
            }


        }
    };

    /**
     * Reports the track record sync. The dialog shows "index+1/total" while records transfer, and
     * the listener detaches itself when the sync ends.
     */
    private TrackRecordManagerListener trackRecordManagerListener = new TrackRecordManagerListener() {

        @Override
        public void onTrackDataSync(boolean resultOk) {
            DLog.e(TAG, "onTrackDataSync" + resultOk);
            UIUtils.hideDialog();
            TrackRecordManager.getInstance().setListener(null);
            DLog.e(TAG, "onTrackDataSynchhahahahahahhahahhahah");
        }

        @Override
        public void onGpsGetBasicDataSync(boolean resultOk) {
            DLog.e(TAG, "onGpsGetBasicDataSync");
            UIUtils.hideDialog();
            if (resultOk) {
                UIUtils.showDialog(context, R.string.s4_sync_data);
            } else {
                UIUtils.hideDialog();
            }
            DLog.e(TAG, "onGpsGetBasicDataSynchhahahahahahhahahhahah");
        }

        // The index is zero-based, so index 0 of 5 shows "1/5".
        @Override
        public void onProgressUpdate(int index, int total) {
            DLog.e(TAG, "onProgressUpdate");
            UIUtils.hideDialog();
            String text = String.format("%d/%d", index + 1, total);
            UIUtils.updateDialog(context, text);
        }
    };


    /**
     * Animates the given gauge toward a target one unit every 100 ms. doInBackground computes the
     * steps and onProgressUpdate applies each one on the main thread.
     */
    private class ProgressBarAsyncTask extends AsyncTask<Integer, Integer, String> {

        private int progress1;
        private TextView textView1;
        private RoundProgressBarWorkout roundProgressBarBig1;

        public ProgressBarAsyncTask(TextView textView, RoundProgressBarWorkout roundProgressBarBig) {
            this.textView1 = textView;
            this.roundProgressBarBig1 = roundProgressBarBig;
        }

        @Override
        protected void onPostExecute(String result) {

        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            int vlaue = values[0];
            roundProgressBarBig1.setProgress(vlaue);
        }

        /**
         * Reads the start value once, then steps by one toward the target, publishing each value.
         * For example, going from 40 to 45 publishes 41 through 45 over about 500 ms. It returns
         * the target as a string.
         */
        @Override
        protected String doInBackground(Integer... params) {
            progress1 = roundProgressBarBig1.getProgress();
            int newProgress=params[0];
            while (progress1 != newProgress) {
                if (progress1 < newProgress) {
                    progress1++;
                } else {
                    progress1--;
                }
                publishProgress(progress1);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return params[0]+"";
        }
    }

}
