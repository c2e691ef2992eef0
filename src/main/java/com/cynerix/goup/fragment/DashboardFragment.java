/*
 * Shows one day's activity, exercise and sleep totals against the user's goals, the paired band's
 * battery level and a pager of daily pages, and drives a Bluetooth sync with the band. A sync is a
 * chain of DeviceManagerListener callbacks: the sync button either links at once or discovers
 * devices, then link, settings, the optional calibration/calories/username steps, data, and
 * battery level run in turn, and each callback starts the next step through DeviceManager.
 * performActionBeforeSync routes DeviceManager callbacks to this fragment, and
 * performActionAfterSync hands them to CallMonitorService's listener, so these two calls must be
 * paired. Steps share state through the Session singleton (isFirst, settings, deviceInfo) and
 * through the hasPairError, performSync and retry fields. onCreateView registers a broadcast
 * receiver and binds WeatherService; onDetach and onDestroyView release them.
 */
package com.cynerix.goup.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.activity.SignUpActivity;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.adapter.DailyPagerAdapter;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.dialogfragment.DeviceListDialogFragment;
import com.cynerix.goup.drawrect.BatteryView;
import com.cynerix.goup.drawrect.RoundProgressBar;
import com.cynerix.goup.gps.TrackRecordManager;
import com.cynerix.goup.gps.TrackRecordManagerListener;
import com.cynerix.goup.manager.ActivityManager;
import com.cynerix.goup.manager.ConnectionManager;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SleepManager;
import com.cynerix.goup.manager.WorkoutManager;
import com.cynerix.goup.model.ActivityInfo;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.RunInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.SleepInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.service.CallMonitorService;
import com.cynerix.goup.service.WeatherService;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.AppUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.TimeUtil;
import com.cynerix.goup.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Overrides GraphFragment's setUp/update hooks and uses fields it does not declare itself (view,
 * context, timeZone, syncButton, listener, oneDayDate), which it inherits from that superclass.
 */
public class DashboardFragment extends GraphFragment {

	public static final String TAG = "DashboardFragment";
	private static final int REQUEST_SELECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int SERIES_NR = 1;
	private static final int BLE_PROFILE_CONNECTED = 20;
	private static final int BLE_PROFILE_DISCONNECTED = 21;

	private RoundProgressBar mRoundProgressBar1;
	private RoundProgressBar mRoundProgressBar2;
	private RoundProgressBar mRoundProgressBar3;
	private RoundProgressBar mRoundProgressBar4;
	private RoundProgressBar mRoundProgressBar5;

	private TextView progressBar1ProgressTextView;
	private TextView progressBar2ProgressTextView;
	private TextView progressBar3ProgressTextView;
	private TextView progressBar4ProgressTextView;
	private TextView progressBar5ProgressTextView;

	private Button start;
	private Button uploadButton;
	private Button selectButton;

	private DailyPagerAdapter adapter;
	private ViewPager pager;

	private ProgressDialog progressDialog;
	/**
	 * Created when the fragment is constructed, so it posts to the thread that constructed the
	 * fragment; onResume uses it for the delayed first-sync check.
	 */
	private Handler handler = new Handler();
	private AlphaAnimation alphaAnimation1;
	private TextView batteryTextView;
	/**
	 * Set when the chosen device belongs to no known user; onDeviceLink then opens sign-up instead
	 * of syncing settings.
	 */
	private boolean goToSignUp = false;
	/**
	 * Index into DeviceManager's device list picked in the device dialog; kept so
	 * connectAtSelectedIndex can connect after the follow-up alerts close.
	 */
	private int selectedIndex = 0;

	/**
	 * Set by a pair error or link loss and cleared only by a sync button press; while set,
	 * discovery does not auto-connect and service discovery does not open a data link.
	 */
	private boolean hasPairError = false;

	private static BLEService mService = null;
	private static BluetoothDevice mDevice = null;
	private static BluetoothAdapter mBtAdapter = null;
	public static int mState = BLE_PROFILE_DISCONNECTED;

	/**
	 * Broadcast actions this fragment listens for; makeIntentFilter registers exactly these five,
	 * and senders must use the same strings.
	 */
	private static final String BROADCAST_SYNC_DATA = "android.sync.DATA";
	private static final String BROADCAST_DISCONNECT = "android.disconnect";
	private static final String BROADCAST_DISCONNECT_TIME_OUT = "android.disconnect.timeout";
	private static final String BROADCAST_HIDE_SHOWALERT = "android.hide.showalert";
	private static final String BROADCAST_MAKE_DATA_LINK = "android.make.data.link";

	private WeatherService.LocalBinder binder;

	private static final int STATE_READY = 10;
	private static final int STATE_OFF = 10;

	// connection and communication
	byte[] comm_data = new byte[20];

	private TextView stepsTextView;
	private TextView distanceTextView;
	private TextView activeTimeTextView;
	private TextView caloriesTextView;
	private TextView sleepTimeTextView;
	private TextView deepSleepTextView;
	private TextView lightSleepTextView;
	private TextView awakeTimeTextView;

	private TextView textView_stepsTextView;
	private TextView textView_distanceTextView;
	private TextView textView_activeTimeTextView;
	private TextView textView_caloriesTextView;
	private TextView textView_sleepTimeTextView;
	private TextView textView_deepSleepTextView;
	private TextView textView_lightSleepTextView;
	private TextView textView_awakeTimeTextView;
	private TextView batteryViewTextView;
	private RelativeLayout bleLayout;

	private BatteryView bv;

	private TextView dateTextView;

	private TextView percentageTextView;
	private TextView sleepPercentageTextView;

	private TextView lastSyncDateTextView;
	private TextView lastSyncTimeTextView;
	private TextView lastSleepDateTextView;

	private Typeface font = null;

	private Date dateLast;

	private List<Byte> tempData;

	private int tempID = 0;
	private RelativeLayout relativeLayout;
	/**
	 * Armed by the sync button and consumed once in onServiceDiscover, so one press opens at most
	 * one data link from that callback.
	 */
	private boolean performSync = false;
	/**
	 * Counts link retries after timeouts within one sync; reset to 0 by the sync button.
	 */
	private int retry = 0;

	/**
	 * Settings used for goals, units and formats; falls back to a default Settings object when the
	 * session has none, so goal reads never hit null.
	 */
	private Settings localSettings;

	protected PowerManager.WakeLock wakeLock;

	/**
	 * Bounds for the pager's page count: at most 3650 daily pages, and at least one page even when
	 * no activity has been recorded.
	 */
	private final int MAX_DAYS = 3650;
	private final int MIN_DAYS = 1;

	private ImageView circleView;
	
	/**
	 * Copied from the session when the fragment is built; the sync callbacks read
	 * Session.getInstance().isFirst, not this copy.
	 */
	public boolean isFirst = Session.getInstance().isFirst;

	private ImageView lowBatteryView;

	public DashboardFragment() {
	}

	// view setup
	private void init() {
		start = (Button) findViewById(R.id.button1);
	}

	/**
	 * Recomputes dateLast as today's normalized date in the app time zone and publishes it to
	 * Session.lastDate; updateRound and updateTextViews query the managers for that date. Called
	 * from both setUp and onResume, so a day change while paused is picked up on resume.
	 */
	private void setUpVariables() {
		dateLast = AndUtils.getNormalizedDateForActivity(new Date(),
				Session.getInstance().appTimeZone);
		DLog.e(TAG, "date last: " + dateLast);

		Session.getInstance().lastDate = dateLast;

		localSettings = Session.getInstance().settings;

		if (localSettings == null) {
			localSettings = new Settings();
		}

	}

	/**
	 * Fades from invisible to opaque over 1000 ms and back, forever, so the battery icon blinks on
	 * a two-second cycle until stopAlphaAnimation cancels it.
	 */
	private void setAlphaAnimation() {
		alphaAnimation1 = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation1.setDuration(1000);
		alphaAnimation1.setRepeatCount(Animation.INFINITE);
		alphaAnimation1.setRepeatMode(Animation.REVERSE);
	}

	/**
	 * Needs alphaAnimation1 from setAlphaAnimation and bv from setUpTextViews; both are set in
	 * setUp, which onCreateView runs before update().
	 */
	private void startAlphaAnimation() {
		bv.setAnimation(alphaAnimation1);
		alphaAnimation1.start();
	}

	private void stopAlphaAnimation() {
		bv.clearAnimation();
		alphaAnimation1.cancel();
	}

	// layout
	@Override
	protected void setUp() {
		// Order matters: setUpVariables must run first so localSettings exists, and
		// setAlphaAnimation and setUpTextViews must run before any update() call uses the
		// animation and battery view.
		setUpVariables();
		checkCracker();

		DLog.e(TAG, "setUp(A)");
		((TabActivity) getActivity()).setTabBarVisibility(View.VISIBLE);
		// Dialogs, alerts and the WeatherService binding all use this activity context.
		context = getActivity();

		DLog.e(TAG, "setUp(B)");

		setUpDate();
		setUpTitle();
		setUpShare();
		setUpTitleAlphaAnimation();
		setUpButtons();
		setAlphaAnimation();
		setUpTextViews();
		setUpPager();

	}

	@Override
	protected void setUpDate() {
		Date today = new Date();
		today = AndUtils.getAppDateFromSystemDate(today, timeZone);
		Date oneDayDate = AndUtils.getNormalizedDate(today, timeZone);
		setUpDate(oneDayDate);
	}

	@Override
	protected void setUpButtons() {
		selectButton = (Button) findViewById(R.id.selectButton);
		bleLayout = (RelativeLayout) findViewById(R.id.bleLayout);

		// The select button asks the inherited listener to show the menu; the inherited sync
		// button starts the sync flow.
		selectButton.setOnClickListener(selectButtonClickListener);
		syncButton.setOnClickListener(syncButtonClickListener);

		setupRadioButton();
	}

	@Override
	protected void setUpTextViews() {
		// Loaded from the app assets on every setUp and applied to the value views and the date,
		// not to the caption labels.
		font = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Gotham-Light.otf");

		dateTextView = (TextView) findViewById(R.id.dateTextView);

		stepsTextView = (TextView) findViewById(R.id.stepsTextView);
		distanceTextView = (TextView) findViewById(R.id.distanceTextView);
		activeTimeTextView = (TextView) findViewById(R.id.activeTimeTextView);
		caloriesTextView = (TextView) findViewById(R.id.caloriesTextView);
		sleepTimeTextView = (TextView) findViewById(R.id.sleepTimeTextView);
		deepSleepTextView = (TextView) findViewById(R.id.deepSleepTextView);
		lightSleepTextView = (TextView) findViewById(R.id.lightSleepTextView);
		awakeTimeTextView = (TextView) findViewById(R.id.awakeTimeTextView);

		textView_stepsTextView = (TextView) findViewById(R.id.textView_stepsTextView);
		textView_distanceTextView = (TextView) findViewById(R.id.textView_distanceTextView);
		textView_activeTimeTextView = (TextView) findViewById(R.id.textView_activeTimeTextView);
		textView_caloriesTextView = (TextView) findViewById(R.id.textView_caloriesTextView);
		textView_sleepTimeTextView = (TextView) findViewById(R.id.textView_sleepTimeTextView);
		textView_deepSleepTextView = (TextView) findViewById(R.id.textView_deepSleepTextView);
		textView_lightSleepTextView = (TextView) findViewById(R.id.textView_lightSleepTextView);
		textView_awakeTimeTextView = (TextView) findViewById(R.id.textView_awakeTimeTextView);

		dateTextView.setTypeface(font);
		stepsTextView.setTypeface(font);
		distanceTextView.setTypeface(font);
		activeTimeTextView.setTypeface(font);
		caloriesTextView.setTypeface(font);
		sleepTimeTextView.setTypeface(font);
		deepSleepTextView.setTypeface(font);
		lightSleepTextView.setTypeface(font);
		awakeTimeTextView.setTypeface(font);

		mRoundProgressBar1 = (RoundProgressBar) findViewById(R.id.roundProgressBar1);
		mRoundProgressBar2 = (RoundProgressBar) findViewById(R.id.roundProgressBar2);
		mRoundProgressBar3 = (RoundProgressBar) findViewById(R.id.roundProgressBar3);
		mRoundProgressBar4 = (RoundProgressBar) findViewById(R.id.roundProgressBar4);
		mRoundProgressBar5 = (RoundProgressBar) findViewById(R.id.roundProgressBar5);

		progressBar1ProgressTextView = (TextView) findViewById(R.id.progressBar1ProgressTextView);
		progressBar2ProgressTextView = (TextView) findViewById(R.id.progressBar2ProgressTextView);
		progressBar3ProgressTextView = (TextView) findViewById(R.id.progressBar3ProgressTextView);
		progressBar4ProgressTextView = (TextView) findViewById(R.id.progressBar4ProgressTextView);
		progressBar5ProgressTextView = (TextView) findViewById(R.id.progressBar5ProgressTextView);

		batteryViewTextView = (TextView) findViewById(R.id.batteryViewTextView);

		bv = (BatteryView) findViewById(R.id.batteryView);
		batteryViewTextView.setTypeface(font);
	}

	/**
	 * One page per day from the first recorded activity through today, inclusive; e.g. first
	 * activity three days ago gives daysBetween 3 plus 1, which is 4 pages. With no activity
	 * firstDay is null, the count is 0, and the clamp raises it to 1.
	 */
	private void setUpPager() {
		pager = (ViewPager) findViewById(R.id.pager);

		FragmentActivity activity = (FragmentActivity) getActivity();
		adapter = new DailyPagerAdapter(activity.getSupportFragmentManager());

		Date today = new Date();
		today = AndUtils.getNormalizedDate(today, timeZone);
		Date firstDay = ActivityManager.getInstance().getFirstDate();
		int noOfItems = 0;

		if (firstDay != null) {
			noOfItems = AndUtils.daysBetween(
					AndUtils.getNormalizedDate(firstDay, timeZone), today) + 1;
		}

		DLog.e(TAG, "no of items:" + noOfItems);
		noOfItems = Math.min(MAX_DAYS, noOfItems);
		noOfItems = Math.max(MIN_DAYS, noOfItems);
		adapter.noOfItems = noOfItems;
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(pagerPageChangeListener);
		adapter.notifyDataSetChanged();
		// Keeps two pages on each side of the current page alive.
		pager.setOffscreenPageLimit(2);
	}

	/**
	 * Bars are addressed by position; updateRound passes steps, distance, exercise time, calories
	 * and sleep in that order, so calories goes to bar 4 and sleep to bar 5.
	 */
	protected void setRoundProessMax(int one, int two, int three, int throu,
			int fi) {
		mRoundProgressBar1.setMax(one);
		mRoundProgressBar2.setMax(two);
		mRoundProgressBar3.setMax(three);
		mRoundProgressBar4.setMax(throu);
		mRoundProgressBar5.setMax(fi);
	}

	protected void setRoundProess(int one, int two, int three, int throu, int fi) {
		mRoundProgressBar1.setProgress(one);
		mRoundProgressBar2.setProgress(two);
		mRoundProgressBar3.setProgress(three);
		mRoundProgressBar4.setProgress(throu);
		mRoundProgressBar5.setProgress(fi);
	}

	/**
	 * Caps each percentage at 100 from above only; the float distance value is truncated for
	 * display, e.g. 99.7 shows as 99%.
	 */
	protected void setRoundProessTextValues(int one, float two, int three,
			int throu, int fi) {
		// Cap percentage values at 100
		if (one >= 100) {
			one = 100;
		}
		if (two >= 100) {
			two = 100.00f;
		}
		if (three >= 100) {
			three = 100;
		}
		if (throu >= 100) {
			throu = 100;
		}
		if (fi >= 100) {
			fi = 100;
		}
		progressBar1ProgressTextView.setText(one + "%");
		progressBar2ProgressTextView.setText((int) two + "%");
		progressBar3ProgressTextView.setText(three + "%");
		progressBar4ProgressTextView.setText(throu + "%");
		progressBar5ProgressTextView.setText(fi + "%");
	}

	/**
	 * Computes each bar's progress and percentage for dateLast from the day's records and the
	 * user's goals. A goal of 0 is replaced by 1 so the divisions below stay finite.
	 */
	protected void updateRound() {
		ActivityInfo activityInfo = ActivityManager.getInstance()
				.getDailyActivityInfo(dateLast, 1);
		SleepInfo sleepInfo = SleepManager.getInstance().getDailySleepInfo(
				dateLast, 1);
		RunInfo runInfo = RunManager.getInstance().getDailyRunInfo(dateLast, 1);

		boolean temp = false;

		int calories = localSettings.goalCalories;
		if (calories == 0) {
			calories = 1;
		}

		int steps = localSettings.goalSteps;
		if (steps == 0) {
			steps = 1;
		}

		// The distance goal is taken in the unit the user chose, and the recorded distance is
		// converted to match it below.
		float distance = localSettings.goalDailyDistanceM;
		if (localSettings.distanceUnit == Settings.DistanceUnit.MILE) {
			distance = localSettings.goalDailyDistanceMile;
		}

		DLog.e(TAG, "distance>>>>>>>>>>>>>>" + distance);

		// A goal below one unit cannot be shown by the integer progress bar, so it only sets the
		// flag that scales both values by 1000 further down.
		if (distance == 0) {
			distance = 1;
		} else if (distance > 0 && distance < 1) {
			DLog.e(TAG, "else if distance>>>>>>>>>>>>>>" + distance);
			temp = true;
		}

		DLog.e(TAG, "distance.distance>>>>>>>>>>>>>>" + distance);

		int activity = (int) localSettings.goalExerciseTime;
		if (localSettings.goalExerciseTime == 0) {
			activity = 1;
		}

		int sleep = (int) localSettings.goalSleep;
		if (localSettings.goalSleep == 0) {
			sleep = 1;
		}

		// Dividing as doubles keeps the fraction before multiplying by 100; e.g. 4500 steps
		// against a 10000 goal gives 0.45 * 100, truncated to 45.
		int caloriesP = (int) (((double) activityInfo.calories / (double) calories) * 100);
		int stepsP = (int) (((double) activityInfo.steps / (double) steps) * 100);
		float aDistance = activityInfo.distance;
		if (localSettings.distanceUnit == Settings.DistanceUnit.MILE) {
			aDistance = AndUtils.mCovertToMile(activityInfo.distance);
		}

		// A recorded distance between 0 and 1 unit also triggers the scaling, so a fractional
		// value is not truncated to 0.
		if (aDistance > 0 && aDistance < 1) {
			temp = true;
		}

		// Both values are multiplied by the same factor and truncated, which keeps their ratio;
		// e.g. 0.25 of a 0.5 mile goal becomes 250 of 500, which is 50%.
		if (temp == true) {
			aDistance = (int) (1000 * aDistance);
			distance = (int) (1000 * distance);
		}

		float distanceP = (float) (((double) aDistance / (double) distance) * 100);

		DLog.e(TAG, "aDistance>>>>>>>>>>>>>>" + aDistance);

		int activityP = (int) (((double) runInfo.exerciseTime / (double) activity) * 100);
		int sleepP = (int) (((double) sleepInfo.sleepTime / (double) sleep) * 100);

		// Maxima are set before progress so each bar measures against the current goal.
		setRoundProessMax(steps, (int) distance, activity, calories, sleep);
		setRoundProess(activityInfo.steps, (int) aDistance,
				(int) runInfo.exerciseTime, activityInfo.calories,
				(int) sleepInfo.sleepTime);

		DLog.e(TAG, "distanceP>>>>>>>>>>>>>>" + distanceP);

		setRoundProessTextValues(stepsP, distanceP, activityP, caloriesP, sleepP);
	}

	@Override
	protected void updateButtons() {
		DLog.e(TAG, "ssssssss");
		if (ConnectionManager.getInstance().isCurrentDeivceConnected()) {
			syncButton
					.setBackground(context.getResources().getDrawable(
							R.drawable.blue_p_btn_sync));
			stopTitleAlphaAnimation();

			bleLayout.setVisibility(View.VISIBLE);

		} else {
			syncButton.setBackground(context.getResources().getDrawable(
					R.drawable.btn_sync_off));
			stopTitleAlphaAnimation();
			bleLayout.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void updateTextViews() {
		boolean ddmm = false;
		SimpleDateFormat dateFormat;
		if (this.localSettings.dateFormat == Settings.DateFormat.FORMAT_DDMM) {
			ddmm = true;
			dateFormat = new SimpleDateFormat("yyyy-dd-MM HH:mm");
		} else {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		}

		dateFormat.setTimeZone(Session.getInstance().appTimeZone);

		if (this.localSettings.lastSyncDate != null) {
			dateTextView.setText(dateFormat
					.format(this.localSettings.lastSyncDate));

			if (localSettings.timeFormat == Settings.TimeFormat.FORMAT_12) {
				dateTextView
						.setText(TimeUtil
								.dateFormDMYTimeBy12NoN(
										this.localSettings.lastSyncDate,
										TimeZone.getDefault(), ddmm));
			}
		}

		// Today's activity, run and sleep records drive the value views; durations are formatted
		// through UIUtils and distance through AppUtils.
		ActivityInfo activityInfo = ActivityManager.getInstance()
				.getDailyActivityInfo(dateLast, 1);
		RunInfo runInfo = RunManager.getInstance().getDailyRunInfo(dateLast, 1);
		SleepInfo sleepInfo = SleepManager.getInstance().getDailySleepInfo(
				dateLast, 1);

		DLog.e(TAG, "date last: (BBBBBB)" + dateLast);
		stepsTextView.setText(activityInfo.steps + "");
		distanceTextView.setText(AppUtils.spannableStringFromDistance(
				activityInfo.distance, context));
		activeTimeTextView.setText(UIUtils.makeAttributedString(
				runInfo.exerciseTime, context));

		caloriesTextView.setText(activityInfo.calories + "");
		sleepTimeTextView.setText(UIUtils.makeAttributedString(
				sleepInfo.sleepTime, context));
		deepSleepTextView.setText(UIUtils.makeAttributedString(
				sleepInfo.deepSleepTime, context));
		lightSleepTextView.setText(UIUtils.makeAttributedString(
				sleepInfo.lightSleepTime, context));
		awakeTimeTextView.setText(UIUtils.makeAttributedString(
				sleepInfo.wakeUpTime, context));

		textView_stepsTextView.setAllCaps(true);
		textView_distanceTextView.setAllCaps(true);
		textView_activeTimeTextView.setAllCaps(true);
		textView_caloriesTextView.setAllCaps(true);
		textView_sleepTimeTextView.setAllCaps(true);
		textView_deepSleepTextView.setAllCaps(true);
		textView_lightSleepTextView.setAllCaps(true);
		textView_awakeTimeTextView.setAllCaps(true);

		// Battery display: levels 1 to 15 are drawn as 15 while the text still shows the real
		// value (e.g. 7% draws the 15 level and reads "7%"); 0 and levels above 15 are drawn as
		// given.
		DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
		if (deviceInfo != null) {
			// Low but non-zero levels are drawn at a minimum of 15
			if (deviceInfo.batteryLevel <= 15 && deviceInfo.batteryLevel > 0) {
				bv.setPower(15);
			} else {
				bv.setPower((float) deviceInfo.batteryLevel);
			}

			batteryViewTextView.setText("" + deviceInfo.batteryLevel + "%");

			// Above 20 the icon is steady in a fixed color; 20 or below, including the 16 to 20
			// range drawn at its real level, it blinks red.
			if (deviceInfo.batteryLevel > 20) {
				stopAlphaAnimation();
				bv.setmBatteryColor(Color.parseColor("#0c4977"));
			} else {
				// Show alert/play animation
				startAlphaAnimation();
				bv.setmBatteryColor(android.graphics.Color.RED);
			}

		} else {

			// 0%
			bv.setPower((float) 0.0);
			batteryViewTextView.setText("0%");
			// battery low animation >>> start animation
			startAlphaAnimation();
			bv.setmBatteryColor(android.graphics.Color.RED);
		}
	}

	/**
	 * Resets the inherited oneDayDate to today, computed the same way as setUpDate, without
	 * redoing the date setup.
	 */
	@Override
	protected void setLastDateToOneDayDate() {
		Date today = new Date();
		today = AndUtils.getAppDateFromSystemDate(today, timeZone);
		Date oneDayDate = AndUtils.getNormalizedDate(today, timeZone);
		this.oneDayDate = oneDayDate;
	}

	@Override
	protected void update() {
		updateDate();
		updateButtons();
		updateTextViews();
		updateRound();
		updateTitle();
	}

	@Override
	protected void updateDate() {
		super.updateDate();
		this.noOfCurrentDayRecords = SleepManager.getInstance()
				.getNoOfSleepRecords(beginSelectedDate);
	}

	/**
	 * Same page count as setUpPager, then jumps to the last page, today, without animation; called
	 * after syncs and broadcasts so newly recorded days appear.
	 */
	private void updatePager() {
		Date today = new Date();
		today = AndUtils.getNormalizedDate(today, timeZone);
		Date firstDay = ActivityManager.getInstance().getFirstDate();
		int noOfItems = 0;

		if (firstDay != null) {
			noOfItems = AndUtils.daysBetween(
					AndUtils.getNormalizedDate(firstDay, timeZone), today) + 1;
		}

		DLog.e(TAG, "no of items:" + noOfItems);
		noOfItems = Math.min(MAX_DAYS, noOfItems);
		noOfItems = Math.max(MIN_DAYS, noOfItems);
		// The count is set before notifyDataSetChanged so the adapter reports the new size.
		adapter.noOfItems = noOfItems;
		adapter.notifyDataSetChanged();
		pager.setCurrentItem(adapter.noOfItems - 1, false);
	}

	/**
	 * Inflates into the inherited view field before setUp, whose lookups need it, then draws the
	 * first screen and claims DeviceManager callbacks. The receiver registered here is
	 * unregistered in onDetach, and the service bound here is unbound in onDestroyView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DLog.e(TAG, "onCreateView(A)");
		view = inflater.inflate(R.layout.sc_dashboard, container, false);
		setUp();
		update();
		updatePager();
		this.performActionBeforeSync(Session.ConnectionHost.HOME, deviceManagerListener);
		getActivity().registerReceiver(syncDataBroadcastReceiver,
				makeIntentFilter());
		doBindService();
		return view;
	}

	@Override
	public void onResume() {
		// Re-reads settings and the current date, claims DeviceManager callbacks again (onStop
		// gave them away), and one second later starts a sync by calling the sync click handler
		// directly if settings exist and the session's isFirst flag is set.
		super.onResume();
		DLog.e(TAG, "onResume(A)");
		WorkoutManager.getInstance().setListener(new WorkoutFragment().workoutManagerListener);

		setUpVariables();

		this.performActionBeforeSync(Session.ConnectionHost.HOME, deviceManagerListener);

		// Check if there is a need to sync
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (Session.getInstance().settings != null) {

					// lastSyncDate and nowDate are only logged; the decision rests on isFirst
					// alone.
					Date lastSyncDate = Session.getInstance().settings.lastSyncDate;
					DLog.e(TAG, "lastSyncDate:" + lastSyncDate);

					Date nowDate = new Date();
					DLog.e(TAG, "nowDate:" + nowDate);

					if (Session.getInstance().isFirst) {
						// The handler ignores its View argument, so passing null is accepted.
						syncButtonClickListener.onClick(null);
					}
				}
			}
		}, 1000);
	}

	@Override
	public void onPause() {
		DLog.e(TAG, "onPause(A)");

		super.onPause();
	}

	@Override
	public void onStop() {
		DLog.e(TAG, "onStop(A)");

		super.onStop();
		performActionAfterSync();
	}

	@Override
	public void onDestroyView() {
		// Detaches the adapter before the view is destroyed, then ends the WeatherService binding
		// made in onCreateView.
		pager.setAdapter(null);
		super.onDestroyView();
		doUnbindService();
	}

	@Override
	public void onDestroy() {
		DLog.e(TAG, "onDestroy");

		super.onDestroy();
	}

	@Override
	public void onDetach() {
		DLog.e(TAG, "onDetach");
		super.onDetach();
		// Pairs with the registration in onCreateView.
		getActivity().unregisterReceiver(syncDataBroadcastReceiver);
	}

	@Override
	protected void setUpForMile() {
		TextView distance_label = (TextView) findViewById(R.id.staticDistanceLabel);

		Settings.DistanceUnit distanceUnit = Settings.DistanceUnit.KM;
		Settings settings = Session.getInstance().settings;

		if (settings != null) {
			distanceUnit = settings.distanceUnit;
		}

		if (distanceUnit == Settings.DistanceUnit.KM) {
			distance_label.setText("" + getResources().getText(R.string.distance_km));
		} else {
			distance_label.setText("" + getResources().getText(R.string.distance_mi));
		}
	}

	/**
	 * Holds WeatherService's local binder while bound; cleared when the service disconnects.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// called when the service comes up
			binder = (WeatherService.LocalBinder) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			binder = null;
		}
	};

	/**
	 * startService keeps the service running beyond this binding; BIND_AUTO_CREATE creates it if
	 * it is not running yet.
	 */
	void doBindService() {
		Intent intent = new Intent(context, WeatherService.class);
		context.startService(intent);
		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	void doUnbindService() {
		context.unbindService(connection);
	}

	// View.OnClickListener

	private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onShowMenu();
			}
		}
	};

	/**
	 * Only logs page changes; onBatteryLevelUpdate calls onPageSelected itself after refreshing
	 * the pager.
	 */
	private ViewPager.OnPageChangeListener pagerPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			DLog.e(TAG, "onPageSelected:" + position);
		}

	};

	// Sync Button
	private View.OnClickListener syncButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Calendar c = Calendar.getInstance();
			c.get(Calendar.MINUTE);
			c.get(Calendar.HOUR_OF_DAY);
			c.setTimeZone(timeZone);
			c.get(Calendar.MINUTE);
			c.get(Calendar.HOUR_OF_DAY);

			if (DeviceManager.getInstance().isBluetoothEnabled()) {

				DLog.e(TAG, "syncButtonClickListener(A) ");
				hasPairError = false;
				performSync = true;
				retry = 0;

				if ((WorkoutManager.getInstance().runMode == WorkoutManager.RunMode.RUN_MODE_START || WorkoutManager
						.getInstance().runMode == WorkoutManager.RunMode.RUN_MODE_STOP)
						&& DeviceManager.getInstance().isConnected()
						&& ConnectionManager.getInstance()
								.isCurrentDeivceConnected()) {
					UIUtils.showAlert(R.string.c1_reminder,
							R.string.c1_no_sync, context);
				} else if (DeviceManager.getInstance().isConnected()
						&& ConnectionManager.getInstance()
								.isCurrentDeivceConnected()) {
					DLog.e(TAG, "syncButtonClickListener(B)");

					performActionBeforeSync(Session.ConnectionHost.HOME,
							deviceManagerListener);
					// Marks this as a first sync, which later steps read from the session to show
					// the data dialog and continue to data sync.
					isFirst = true;
					Session.getInstance().isFirst = true;
					DeviceManager.getInstance().makeDataLink();

					DLog.e(TAG, "isConnected:" + DeviceManager.getInstance().isConnected());
					DLog.e(TAG, "ismDeviceConnected:" + DeviceManager.getInstance().ismDeviceConnected());
					DLog.e(TAG, "isCurrentDeivceConnected:" + ConnectionManager.getInstance().isCurrentDeivceConnected());

					UIUtils.showDialog(context, R.string.connecting);
				} else {
					DLog.e(TAG, "isConnected:" + DeviceManager.getInstance().isConnected());
					DLog.e(TAG, "ismDeviceConnected:" + DeviceManager.getInstance().ismDeviceConnected());
					DLog.e(TAG, "isCurrentDeivceConnected:" + ConnectionManager.getInstance().isCurrentDeivceConnected());

					DLog.e(TAG, "syncButtonClickListener(D)");

					performActionBeforeSync(Session.ConnectionHost.HOME, deviceManagerListener);
					// isFirst is set only when neither DeviceManager nor ConnectionManager reports
					// a connection, not in the partly connected case.
					if (!DeviceManager.getInstance().isConnected()
							&& !ConnectionManager.getInstance()
									.isCurrentDeivceConnected()) {
						DLog.e(TAG, "syncButtonClickListener(E)");
						isFirst = true;
						Session.getInstance().isFirst = true;
					}

					// Show progress and start discover
					updateButtons();
					startTitleAlphaAnimation();
					DeviceManager.getInstance().discoverAll(false);
					UIUtils.showDialog(context, R.string.discovering);

					// Runs 5000 ms after discovery starts whatever the result; apart from stopping
					// the title animation, the timeout handler acts only if the band is still not
					// connected.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							setUpOnDeviceDiscoverTimeOut();
						}
					}, 5000);
				}
			} else {
				UIUtils.showAlert(R.string.error,
						R.string.turn_on_bluetooth_alert, context);
			}

		}
	};

	// Device
	private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {

		// On a found device, asks ConnectionManager to connect only if the device matches the
		// current user and no pair error is pending; a failed discovery goes to the timeout
		// handling.
		@Override
		public void onDeviceDiscover(boolean success, BluetoothDevice device) {
			DLog.e(TAG, "onDeviceDiscover" + success);

			if (success) {
				// Connect if possible - if match with user id
				DLog.e(TAG, "onDeviceDiscoverAAAAA");
				if (hasPairError == false) {
					DLog.e(TAG, "onDeviceDiscoverBBBBB");

					boolean connect = ConnectionManager.getInstance()
							.connectIfMatchCurrentUser();
					if (connect) {
						DLog.e(TAG, "onDeviceDiscover(B)");
					}
				}
			} else {
				setUpOnDeviceDiscoverTimeOut();
			}
			DLog.e(TAG, "onDeviceDiscover(D)");
		}

		@Override
		public void onDeviceConnect(boolean success, BluetoothDevice device) {
			DLog.e(TAG, "onDeviceConnect(A)");

			UIUtils.hideAlert();
			if (success == false) {
				UIUtils.hideDialog();
				UIUtils.showAlert(R.string.error, R.string.connect_failed,
						context);
				updateButtons();
			}
		}

		@Override
		public void onServiceDiscover(boolean success) {
			DLog.e(TAG, "onServiceDiscover(A)");

			UIUtils.hideDialog();

			if (success) {

				if (hasPairError == false
						&& performSync == true
						&& (WorkoutManager.getInstance().runMode != WorkoutManager.RunMode.RUN_MODE_START && WorkoutManager
								.getInstance().runMode != WorkoutManager.RunMode.RUN_MODE_STOP)) {
					DLog.e(TAG, "onServiceDiscover(B)");
					UIUtils.showDialog(context, R.string.s4_linking);
					DeviceManager.getInstance().makeDataLink();

					performSync = false;
				}
			} else {
				performActionAfterSync();
			}

			DLog.e(TAG, "onDeviceConnect success:" + success + " hasPairError:"
					+ hasPairError + " performSync:" + performSync);
		}

		@Override
		public void onDeviceLink(boolean success, BluetoothDevice device) {
			DLog.e(TAG, "onDeviceLink(A)");

			UIUtils.hideDialog();
			if (success) {
				if (goToSignUp) {
					Intent intent = new Intent(context, SignUpActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(intent);
				} else {
					UIUtils.showDialog(context, R.string.s4_sync_settings);
					DLog.e(TAG, "onDeviceLink(B)");
					DeviceManager.getInstance().syncSettings();
				}
			}

			DLog.e(TAG, "onDeviceLink" + success);
		}

		@Override
		public void onSettingsSync(boolean success) {
			DLog.e(TAG, "onSettingsSync(A)");

			boolean supportCalibration = false;
			boolean supportUsername = false;
			boolean supportCalories = false;

			DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
			if (deviceInfo != null) {
				supportCalibration = deviceInfo.supportCalibration();
				supportUsername = deviceInfo.supportUsername();
				supportCalories = deviceInfo.supportCalories();
			}

			if (!(WorkoutManager.getInstance().runMode == WorkoutManager.RunMode.RUN_MODE_START || WorkoutManager
					.getInstance().runMode == WorkoutManager.RunMode.RUN_MODE_STOP)) {
				if (success) {
					UIUtils.hideDialog();

					if (Session.getInstance().isFirst) {
						UIUtils.showDialog(context, R.string.s4_sync_data);
					}
					if (supportCalibration) {
						DeviceManager.getInstance().syncCalibration();
						DLog.e(TAG, "supportCalibrationsupportCalibration"
								+ success);
					} else if (supportCalories) {
						DeviceManager.getInstance().syncCalories();
					}

					else if (supportUsername) {
						DeviceManager.getInstance().syncUsername();
					}

					else {
						DeviceManager.getInstance().syncData();
						DLog.e(TAG, "supportCalibrationsyncData" + success);
					}
				} else {
					UIUtils.hideDialog();
					UIUtils.showAlert(R.string.error,
							R.string.sync_settings_failed, context);
				}
			}

			DLog.e(TAG, "onSettingsSync" + success);
		}

		@Override
		public void onCalibrationSync(boolean success) {
			DLog.e(TAG, "onCalibrationSync(A)");

			UIUtils.hideDialog();

			if (success) {

				DLog.e(TAG, "isFirst(A)" + Session.getInstance().isFirst);
				if (Session.getInstance().isFirst) {
					UIUtils.showDialog(context, R.string.s4_sync_data);
				}
				DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
				if (deviceInfo != null && deviceInfo.supportCalories()) {
					DLog.e(TAG, "onCalibrationSync(B)");

					DeviceManager.getInstance().syncCalories();
				} else if (deviceInfo != null && deviceInfo.supportUsername()) {
					DLog.e(TAG, "onCalibrationSync(C)");
					DeviceManager.getInstance().syncUsername();
				} else {
					DLog.e(TAG, "onCalibrationSync(D)");

					if (Session.getInstance().isFirst) {
						DeviceManager.getInstance().syncData();
					}

				}

			} else {
				UIUtils.hideAlert();
				UIUtils.showAlert(R.string.error, R.string.sync_data_failed,
						context);
			}

			DLog.e(TAG, "onCalibrationSync" + success);
		}

		@Override
		public void onCaloriesSync(boolean success) {
			DLog.e(TAG, "onCaloriesSync(A)");

			DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
			if (deviceInfo != null && deviceInfo.supportUsername()) {
				DeviceManager.getInstance().syncUsername();
			} else {
				DeviceManager.getInstance().syncData();
			}
		}

		@Override
		public void onUsernameSync(boolean success) {
			DLog.e(TAG, "onUsernameSync");
			DeviceManager.getInstance().syncData();
		}

		@Override
		public void onHeartRateSettingsSync(boolean success) {
			DLog.e(TAG, "onHeartRateSettingsSync");
		}

		@Override
		public void onDataSync(boolean success) {
			DLog.e(TAG, "onDataSync(A)");

			if (success) {
				if (DeviceManager.getInstance().hasDeviceInfoService()) {
					DeviceManager.getInstance().getDeviceInfo();
				} else {
					DeviceManager.getInstance().getBatteryLevel();
				}

				updateTextViews();
			} else {
				UIUtils.hideDialog();
				UIUtils.hideAlert();
				UIUtils.showAlert(R.string.error, R.string.sync_data_failed,
						context);

				performActionAfterSync();
			}

			DLog.e(TAG, "onSettingsData" + success);
		}

		@Override
		public void onDeviceTimeout() {
			DLog.e(TAG, "onDeviceTimeout(A)");

			UIUtils.hideDialog();

			if (retry < 2) {
				if (WorkoutManager.getInstance().runMode == WorkoutManager.RunMode.RUN_MODE_IDLE) {
					UIUtils.showDialog(context, R.string.s4_linking);

					DLog.e(TAG, "onDeviceTimeout(B)");
					DeviceManager.getInstance().makeDataLink();
					retry++;
				}
			} else {
				UIUtils.hideAlert();
				UIUtils.showAlert(R.string.error, R.string.sync_data_failed,
						context);

				performActionAfterSync();
			}
		}

		@Override
		public void onDeviceDisconected() {
			DLog.e(TAG, "onDeviceDisconnected(A)");

			performActionAfterSync();

			if (!hasPairError) {
				UIUtils.hideAlert();
				UIUtils.hideDialog();
			}

			updateButtons();
		}

		@Override
		public void onBatteryLevelUpdate(int level) {
			DLog.e(TAG, "onBatteryLevelUpdate(A)");

			DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
			User user = Session.getInstance().user;

			if (deviceInfo != null) {
				DLog.e(TAG, "onBatteryLevelUpdate(B)" + level);

				deviceInfo.batteryLevel = level;

				DeviceInfoManager.getInstance().updateDeviceInfo(deviceInfo,
						user);

				Settings settings = Session.getInstance().settings;
			}

			DeviceManager.getInstance().closeDataLinkIfNeeded();

			// Update pager
			adapter.notifyDataSetChanged();

			int position = pager.getCurrentItem();

			if (pagerPageChangeListener != null) {
				pagerPageChangeListener.onPageSelected(position);
			}

			UIUtils.hideDialog();

			if (deviceInfo != null && deviceInfo.supportTrackRecord()) {
				UIUtils.hideDialog();
				UIUtils.showDialog(context, R.string.s4_sync_track_data);
				TrackRecordManager.getInstance().setListener(
						trackRecordManagerListener);
				TrackRecordManager.getInstance().syncTrackRecord();
				DLog.e(TAG,
						"TrackRecordManagerTrackRecordManagerTrackRecordManagerTrackRecordManager");
			}

			// Requires the session settings to be non-null at this point.
			Session.getInstance().settings.lastSyncDate = new Date();

			update();
			updatePager();

			Session.getInstance().isFirst = false;
		}

		@Override
		public void onDevicePairError() {
			DLog.e(TAG, "onDevicePairError(A)");

			if (!hasPairError) {
				UIUtils.hideAlert();
				UIUtils.showAlert(R.string.error, R.string.pair_error, context);
				UIUtils.hideDialog();
			}

			hasPairError = true;
			performActionAfterSync();
		}

		@Override
		public void onLinklossOccur() {
			DLog.e(TAG, "onLinklossOccur(A)");

			hasPairError = true;
			performActionAfterSync();
		}

		@Override
		public void onBleVersionUpdate(String bleVersion) {
			DLog.e(TAG, "onBatteryLevelUpdate(A)");

			User user = Session.getInstance().user;
			DeviceInfo deviceInfo = Session.getInstance().deviceInfo;

			if (user != null && deviceInfo != null) {
				DLog.e(TAG, "onBleVersionUpdate" + bleVersion);

				deviceInfo.bleVersion = bleVersion;

				DeviceInfoManager.getInstance().updateDeviceInfo(deviceInfo,
						user);
			}

			DeviceManager.getInstance().getBatteryLevel();
		}

		@Override
		public void onDeviceBusy() {
			DLog.e(TAG, "onDeviceBusy(A)");

			UIUtils.hideDialog();
		}

		@Override
		public void onSetWeather(boolean success) {
			DLog.e(TAG, "onSetWeather(A)");
			if (success) {
				if (WorkoutManager.getInstance().runMode == WorkoutManager.RunMode.RUN_MODE_IDLE) {
					DLog.e(TAG, "onSetWeather(B)");
					isFirst = Session.getInstance().isFirst;
					DLog.e(TAG, "isFirst(B)" + isFirst);
					DeviceManager.getInstance().makeDataLink();
				}
			} else {
				UIUtils.hideAlert();
				UIUtils.showAlert(R.string.error, R.string.sync_data_failed,
						context);
			}
		}
	};

	/**
	 * Resolves the user registered for the chosen device's address. A known user becomes the
	 * session's user and the device is connected; an unknown device with a logged-in user asks
	 * first; with no user it prepares sign-up by clearing the session user and settings, then
	 * connects.
	 */
	public DeviceListDialogFragment.DeviceListDialogFragmentListener deviceListDialogListener = new DeviceListDialogFragment.DeviceListDialogFragmentListener() {

		@Override
		public void onDeviceSelected(int which) {
			selectedIndex = which;

			List<BluetoothDevice> devices = DeviceManager.getInstance()
					.getDeviceList();
			// Guards against an index past the current device list, which may have changed since
			// the dialog opened.
			if (which < devices.size()) {
				BluetoothDevice device = devices.get(which);

				if (device != null) {
					User user = DeviceInfoManager.getInstance()
							.getUserByDeviceID(device.getAddress());

					if (user != null) {
						Session.getInstance().setPreferenceUserID(user.userID);
						Session.getInstance().loadUser();

						DeviceManager.getInstance().connectDevice(device);
						UIUtils.showDialog(context, R.string.connecting);
					} else {
						User existingUser = Session.getInstance().user;
						if (existingUser != null) {
							showUserNotFoundAlert();
						} else {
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

	// Helpers
	public void showUserNotFoundAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.c2_new_device_found)
				.setMessage(R.string.c2_new_device_found)
				.setPositiveButton(R.string.popup_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								goToSignUp = true;
								Session.getInstance().user = null;
								Session.getInstance().settings = null;
								connectAtSelectedIndex();
							}
						})
				.setNegativeButton(R.string.popup_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User cancelled the dialog
								showUpgradeAlert();
							}
						});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Connects the device at selectedIndex; does nothing if the list has since become shorter.
	 */
	public void connectAtSelectedIndex() {
		List<BluetoothDevice> devices = DeviceManager.getInstance()
				.getDeviceList();
		if (selectedIndex < devices.size()) {
			BluetoothDevice device = devices.get(selectedIndex);

			UIUtils.showDialog(context, R.string.connecting);
			DeviceManager.getInstance().connectDevice(device);
		}
	}

	/**
	 * Yes leads to the clear-data question; No ends the flow without connecting.
	 */
	public void showUpgradeAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.c2_new_device_found)
				.setMessage(R.string.c2_data_with_the_new_device)
				.setPositiveButton(R.string.popup_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								showClearBeforeUpgradeAlert();
							}
						})
				.setNegativeButton(R.string.popup_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User cancelled the dialog
								// Do nothing
							}
						});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Both answers connect the selected device; Yes first deletes the current user's sleep, run
	 * and activity data.
	 */
	public void showClearBeforeUpgradeAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.c2_new_device_found)
				.setMessage(R.string.c2_clear_data_before_upgrade)
				.setPositiveButton(R.string.popup_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Clear all data
								User user = Session.getInstance().user;

								if (user != null) {
									SleepManager.getInstance().clearSleepData(
											user);
									RunManager.getInstance().clearRunData(user);
									ActivityManager.getInstance()
											.clearActivityData(user);
								}
								// Connect to selected device
								connectAtSelectedIndex();
							}
						})
				.setNegativeButton(R.string.popup_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User cancelled the dialog
								// Connect to selected device
								connectAtSelectedIndex();
							}
						});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Receives track-record sync progress; when it finishes, DeviceManager callbacks are claimed
	 * by this fragment again.
	 */
	private TrackRecordManagerListener trackRecordManagerListener = new TrackRecordManagerListener() {

		@Override
		public void onTrackDataSync(boolean success) {
			DLog.e(TAG, "onTrackDataSync");
			UIUtils.hideDialog();
			DLog.e(TAG, "onTrackDataSynchhahahahahahhahahhahah");
			performActionBeforeSync(Session.ConnectionHost.HOME, deviceManagerListener);
		}

		@Override
		public void onGpsGetBasicDataSync(boolean success) {
			DLog.e(TAG, "onGpsGetBasicDataSync");
			UIUtils.hideDialog();
			UIUtils.showDialog(context, R.string.s4_sync_data);
			DLog.e(TAG, "onGpsGetBasicDataSynchhahahahahahhahahhahah");
		}

		@Override
		public void onProgressUpdate(int currentRecord, int noOfRecords) {
			// Records are reported zero-based, so currentRecord 0 of 5 shows "1/5".
			String recordString = String.format("%d/%d", currentRecord + 1,
					noOfRecords);
			UIUtils.updateDialog(context, recordString);
		}

		@Override
		public void onDeviceDisconnected() {
			DLog.e(TAG, "Track record listener onDeviceDisconnected");

			// Dialogs are hidden on disconnect only while Bluetooth is enabled.
			if (DeviceManager.getInstance().isBluetoothEnabled()) {
				UIUtils.hideAlert();
				UIUtils.hideDialog();
			}
		}
	};

	/**
	 * Marks the home screen as the connection host and routes all DeviceManager callbacks to the
	 * given listener until performActionAfterSync.
	 */
	public void performActionBeforeSync(Session.ConnectionHost connectionHost,
			DeviceManagerListener deviceManagerListener) {
		Session.getInstance().connectionHost = connectionHost;
		DeviceManager.getInstance().setListener(deviceManagerListener);
	}

	/**
	 * Undoes performActionBeforeSync: callbacks go to CallMonitorService's listener and the host
	 * becomes UNKNOWN.
	 */
	public void performActionAfterSync() {
		DeviceManager.getInstance().setListener(null);
		DeviceManager.getInstance().setListener(
				CallMonitorService.getInstance().getDeviceManagerListener());
		Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
	}

	// Sync data
	public BroadcastReceiver syncDataBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			DLog.e(TAG, "syncDataBroadcastReceiver(A)");
			if (BROADCAST_SYNC_DATA.equals(action)) {
				handlerUpdate.post(updateScreenRunnable);
				DLog.e(TAG, "syncDataBroadcastReceiver(B)");
			}
			if (BROADCAST_HIDE_SHOWALERT.equals(action)) {
				DLog.e(TAG, "syncDataBroadcastReceiver(C)");
				UIUtils.hideAlert();
				UIUtils.hideDialog();

				update();
				updatePager();
			}
			if (BROADCAST_DISCONNECT.equals(action)) {
				DLog.e(TAG, "syncDataBroadcastReceiver(D)");
				update();
			}
			if (BROADCAST_DISCONNECT_TIME_OUT.equals(action)) {
				DLog.e(TAG, "syncDataBroadcastReceiver(E)");
				setUpOnDeviceDiscoverTimeOut();
			}
			// Another component asked for a link: refresh, mark a first sync, claim callbacks,
			// then link, so the results reach this fragment's listener.
			if (BROADCAST_MAKE_DATA_LINK.equals(action)) {
				DLog.e(TAG, "syncDataBroadcastReceiver(F)");

				update();
				updatePager();

				Session.getInstance().isFirst = true;

				performActionBeforeSync(Session.ConnectionHost.HOME,
						deviceManagerListener);

				DeviceManager.getInstance().makeDataLink();
			}
		}
	};
	private Handler handlerUpdate = new Handler();
	/**
	 * Refreshes the screen and pager, re-claims callbacks, and removes any copies of itself still
	 * queued, so a burst of sync broadcasts triggers one refresh per run.
	 */
	private Runnable updateScreenRunnable = new Runnable() {
		@Override
		public void run() {
			DLog.e(TAG, "updateScreenRunnable(A)");
			update();
			updatePager();
			performActionBeforeSync(Session.ConnectionHost.HOME, deviceManagerListener);
			handlerUpdate.removeCallbacks(updateScreenRunnable);
		}
	};

	/**
	 * Ends a discovery attempt. If the band is not fully connected, offers the device list when
	 * any device was found, and otherwise hands the callbacks back; choosing No in the offer hands
	 * them back too.
	 */
	private void setUpOnDeviceDiscoverTimeOut() {
		// Stop alpha animation and hide progress
		stopTitleAlphaAnimation();

		if (DeviceManager.getInstance().isConnected() == false
				|| ConnectionManager.getInstance().isCurrentDeivceConnected() == false) {

			UIUtils.hideDialog();

			if (DeviceManager.getInstance().getDeviceList().size() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.c2_new_device_found)
						.setMessage(R.string.c2_connect_new_device)
						.setPositiveButton(R.string.popup_yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										DeviceListDialogFragment deviceListDialog = new DeviceListDialogFragment();
										deviceListDialog
												.addListener(deviceListDialogListener);
										deviceListDialog.show(
												getFragmentManager(), "");
									}
								})
						.setNegativeButton(R.string.popup_no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										DLog.e("", "no");
										// User cancelled the dialog
										performActionAfterSync();
									}
								});
				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				DLog.e(TAG, "onDeviceDiscover(C)");

				performActionAfterSync();
			}
		}
	}

	/**
	 * Static, since it depends only on the action constants; lists the same five actions the
	 * receiver handles.
	 */
	private static IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BROADCAST_SYNC_DATA);
		intentFilter.addAction(BROADCAST_HIDE_SHOWALERT);
		intentFilter.addAction(BROADCAST_DISCONNECT);
		intentFilter.addAction(BROADCAST_DISCONNECT_TIME_OUT);
		intentFilter.addAction(BROADCAST_MAKE_DATA_LINK);
		return intentFilter;
	}

}
