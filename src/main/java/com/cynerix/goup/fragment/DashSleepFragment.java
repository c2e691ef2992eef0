/*
 * Shows one day's sleep on a dashboard: the day's totals, the to-bed, asleep and wake-up times, a
 * ring for progress toward the sleep goal, and a stacked bar chart with one bar per minute of a
 * single sleep record. The left and right arrows step through the records of a day and then on to
 * the next or previous day. The sync button starts a Bluetooth chain in which each DeviceManager
 * callback starts the next step: discover or connect, link, settings, optional calibration,
 * calories and username, data, then device info or battery, and optionally track records. Several
 * flags carry state between these callbacks: hasPairError, performSync, retry, isFirst,
 * needConnect and goToSignUp. onCreateView takes the device listener, registers a broadcast
 * receiver and starts a one-second poll of the connection indicator. onStop, onDestroy and
 * onDetach release these in turn.
 */
package com.cynerix.goup.fragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.activity.SignUpActivity;
import com.cynerix.goup.adapter.DailySleepPagerAdapter;
import com.cynerix.goup.adapter.DaySleepPagerAdapter;
import com.cynerix.goup.dialogfragment.DeviceListDialogFragment;
import com.cynerix.goup.drawrect.RoundProgressBar;
import com.cynerix.goup.gps.TrackRecordManager;
import com.cynerix.goup.gps.TrackRecordManagerListener;
import com.cynerix.goup.graph.CustomBarChart;
import com.cynerix.goup.manager.ActivityManager;
import com.cynerix.goup.manager.ConnectionManager;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SleepManager;
import com.cynerix.goup.manager.WorkoutManager;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.SleepInfo;
import com.cynerix.goup.model.SleepRecord;
import com.cynerix.goup.model.User;
import com.cynerix.goup.service.CallMonitorService;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.AppUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.Point;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class DashSleepFragment extends BaseFragment{
    public static final String TAG = "DashSleepFragment";
    /**
     * Only CURRENT_DAY is handled by the pop-up graph methods. DAILY, WEEKLY and MONTHLY only
     * change how updateDate computes beginSelectedDate.
     */
    public enum State {
        CURRENT_DAY, DAILY, WEEKLY, MONTHLY
    }
	
	protected State state = State.CURRENT_DAY;

	/**
	 * The record that updatePopUpDataset loaded last. updatePopUpRenderer and makeColorList read
	 * its start time.
	 */
	protected SleepRecord sleepRecord;
	/**
	 * The normalized selected day from setUpDate. It is the base for the DAILY, WEEKLY and MONTHLY
	 * windows in updateDate.
	 */
	protected Date lastSelectedDate;
	/**
	 * In CURRENT_DAY updateDate sets this to oneDayDate, and updateDate1 counts that day's records
	 * from it.
	 */
	protected Date beginSelectedDate;
	/**
	 * The day the text views and graph show. The arrow buttons move it by one day at a time.
	 */
	protected Date oneDayDate;
    /**
     * Which record of oneDayDate the graph shows. When a day has several records, the extra last
     * index stands for the whole day combined (see updateDate1 and updatePopUpDataset).
     */
    protected int currentDayIndex = 0;
    /**
     * The number of graph slots for the day: the record count, plus one combined slot when there
     * is more than one record.
     */
    protected int noOfCurrentDayRecords = 0;

	/**
	 * The number of groups built by setUpPopUpDataset. Each group adds four series.
	 */
	private static final int SERIES_NR = 1;

	private final int MAX_DAYS = 3650;
	private final int MIN_DAYS = 1;
	
	    /**
	     * Reposts itself every 1000 ms, so the connection indicator follows the connection state
	     * while the fragment lives. It is first posted in onCreateView and removed in onDestroy.
	     */
	    Runnable connectionRunnable = new Runnable() {
	  	  @Override
	  	  public void run() {
	           updateBleButton();
	  	     handler.postDelayed(this, 1000);
	  	  }
	  	};
	
	// popup graph view
	private RelativeLayout popUpGraphContentLayout;
	
	/**
	 * setUpPopUpGraphView replaces this with a GraphicalView over a CustomBarChart that shares
	 * popUpDataset and popUpRenderer.
	 */
	protected GraphicalView popUpGraphView;
	private XYMultipleSeriesRenderer popUpRenderer;
	private XYMultipleSeriesDataset popUpDataset;

	private RelativeLayout bleLayout;

	protected View popUpGraphLayout;
	protected ImageView popUpGraphLeftButton;
	protected ImageView popUpGraphRightButton;
	
	protected CustomBarChart customPopUpBarChart;

	/**
	 * The per-minute state codes of the shown record: 3 deep sleep, 2 light sleep, 1 awake. Any
	 * other value is drawn as an empty slot.
	 */
	protected List<Integer> popUpValues = new ArrayList<Integer>();

	private Typeface font;
	private TextView dateTextView;
	private TextView sleepTimeTextView;
	private TextView deepSleepTextView;
	private TextView lightSleepTextView;
	private TextView awakeTimeTextView;
	private TextView toBedTextView;
	private TextView asleepTextView;
	private TextView wokeUpTextView;
	private TextView wakeUpTextView;
	private TextView sleepStartTimeTextView;
	private TextView sleepEndTimeTextView;

    private TextView sleepTimeTitle;
    private TextView deepSleepTitle;
    private TextView lightSleepTitle;
    private TextView awakeTimeTitle;
    private TextView toBedTitle;
    private TextView asleepTitle;
    private TextView wokeUpTitle;
    private TextView wakeUpTitle;
    
    private ViewPager pager;
   
   /**
    * Today's date normalized in the app time zone. setUpVariables refreshes it.
    */
   private Date date;

   /**
    * The session settings, or a default Settings when the session has none, so goalSleep and
    * dateFormat can be read without a null check.
    */
   private Settings localSettings;
   
   /**
    * Created at field initialization, so it posts to the looper of the thread that builds the
    * fragment.
    */
   private Handler handler = new Handler();
   
   private DaySleepPagerAdapter adapter;
   private DailySleepPagerAdapter bottomAdapter;
   
	private ViewPager bottomPager;
	
	/**
	 * Registered in makeIntentFilter. onReceive has no branch for it, so it only reaches the log
	 * line.
	 */
	private static final String BROADCAST_SYNC_DATA = "android.sync.DATA";
	private static final String BROADCAST_HIDE_SHOWALERT = "android.hide.showalert";
	private static final String BROADCAST_MAKE_DATA_LINK = "android.make.data.link";
	
	/**
	 * Set by a pair error or a link loss. While set, onDeviceDiscover does not auto-connect and
	 * onServiceDiscover does not open a data link. Only the sync button clears it.
	 */
	private boolean hasPairError = false;

	/**
	 * Set by the sync button and cleared once onServiceDiscover opens the data link, so a later
	 * service discovery does not link again.
	 */
	private boolean performSync = false;

	/**
	 * Counts relinks after timeouts. With values 0 and 1 the link is retried, and at 2 the sync
	 * fails.
	 */
	private int retry = 0;

	/**
	 * When true, the settings and calibration callbacks show the sync-data dialog, and
	 * onCalibrationSync goes on to syncData. The sync button and the make-link broadcast set it.
	 * onSetWeather reloads it from the session.
	 */
	public boolean isFirst = Session.getInstance().isFirst;

	/**
	 * When true, a disconnect restarts discovery instead of ending the sync. Both disconnect
	 * handlers clear it afterwards.
	 */
	private boolean needConnect = false;
	/**
	 * When true, a successful link opens SignUpActivity instead of syncing settings.
	 */
	private boolean goToSignUp = false;
	private TextView progressBar5ProgressTextView;
	private RoundProgressBar mRoundProgressBar5;
	private TextView indicatorTextView;
   private Date startTimeForIndicator;
   private View indicator;


   protected void setRoundProessMax(int one){
     mRoundProgressBar5.setMax(one);
   }
   
   protected void setRoundProess(int one){
     mRoundProgressBar5.setProgress(one);
   }
   
   /**
    * Only the text is clamped to 100%. The ring's progress value is left as given.
    */
   protected void setRoundProessTextVales(int one){
     if (one >= 100){
       one = 100;
     }
     progressBar5ProgressTextView.setText(one + "%");
   }
   
   /**
    * Uses the goal as the ring maximum and the slept time as progress, in the same units. A goal
    * of 0 becomes 1 to avoid dividing by zero. For example, a goal of 480 and a sleep time of 360
    * give 360/480*100 = 75%. A sleep time of 600 gives 125, which the text shows as 100%.
    */
   protected void updateRound(Date date){
       SleepInfo sleepInfo = SleepManager.getInstance().getDailySleepInfo(date, 1);
       
   	int sleep = (localSettings.goalSleep == 0) ? 1 : (int)localSettings.goalSleep;
     
     int sleepP = (int) ((double)sleepInfo.sleepTime/(double)sleep * 100);
     setRoundProessMax(sleep);
     setRoundProess((int)sleepInfo.sleepTime);
     
     setRoundProessTextVales(sleepP);    
   }
   
   /**
    * Called from onCreateView and again at the end of updateTextViews, so each text refresh
    * reloads localSettings from the session and republishes today as Session.lastDate.
    */
   private void setUpVariables() {
       context = getActivity();

       timeZone = Session.getInstance().appTimeZone;
       date = AndUtils.getNormalizedDate((new Date()), timeZone);
       Session.getInstance().lastDate = date;
       
       localSettings = Session.getInstance().settings;
       if (localSettings == null) localSettings = new Settings();

   }
	
   
   
	/**
	 * Needs the inflated view, because every lookup goes through findViewById. Only the value
	 * views get the custom font. The start and end time labels keep the default font.
	 */
	private void setUpTextViews() {
		font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Light.otf");
		
		dateTextView = (TextView) findViewById(R.id.dateTextView);
		sleepTimeTextView = (TextView) findViewById(R.id.sleepTimeTextView);
		deepSleepTextView = (TextView) findViewById(R.id.deepSleepTextView);
		lightSleepTextView = (TextView) findViewById(R.id.lightSleepTextView);
		awakeTimeTextView = (TextView) findViewById(R.id.awakeTimeTextView);
		toBedTextView = (TextView) findViewById(R.id.toBedTextView);
		asleepTextView = (TextView) findViewById(R.id.asleepTextView);
		wokeUpTextView = (TextView) findViewById(R.id.wokeUpTextView);
		wakeUpTextView = (TextView) findViewById(R.id.wakeUpTextView);
		
        sleepTimeTitle = (TextView) findViewById(R.id.sleepTimeTitle);
        deepSleepTitle = (TextView) findViewById(R.id.deepSleepTitle);
        lightSleepTitle = (TextView) findViewById(R.id.lightSleepTitle);
        awakeTimeTitle = (TextView) findViewById(R.id.awakeTimeTitle);
        toBedTitle = (TextView) findViewById(R.id.toBedTitle);
        asleepTitle = (TextView) findViewById(R.id.asleepTitle);
        wokeUpTitle = (TextView) findViewById(R.id.wokeUpTitle);
        wakeUpTitle = (TextView) findViewById(R.id.wakeUpTitle);
        sleepTimeTitle.setAllCaps(true);
        deepSleepTitle.setAllCaps(true);
        lightSleepTitle.setAllCaps(true);
        awakeTimeTitle.setAllCaps(true);
        toBedTitle.setAllCaps(true);
        asleepTitle.setAllCaps(true);
        wokeUpTitle.setAllCaps(true);
        wakeUpTitle.setAllCaps(true);
        
        mRoundProgressBar5 = (RoundProgressBar)findViewById(R.id.roundProgressBar5);
        progressBar5ProgressTextView = (TextView) findViewById(R.id.progressBar5ProgressTextView);
        
		dateTextView.setTypeface(font);
		sleepTimeTextView.setTypeface(font);
		deepSleepTextView.setTypeface(font);
		lightSleepTextView.setTypeface(font);
		awakeTimeTextView.setTypeface(font);
		toBedTextView.setTypeface(font);
		asleepTextView.setTypeface(font);
		wokeUpTextView.setTypeface(font);
		wakeUpTextView.setTypeface(font);
		sleepStartTimeTextView = (TextView) findViewById(R.id.sleepStartTime);
		sleepEndTimeTextView = (TextView) findViewById(R.id.sleepEndTime);
	}

	/**
	 * The adapter holds a single page. updateUpPop and the arrow listener refresh it through
	 * notifyDataSetChanged.
	 */
	private void setUpBottomPager() {
		bottomPager = (ViewPager) findViewById(R.id.bottomPager);
		FragmentActivity activity = (FragmentActivity) getActivity();
		
		bottomAdapter = new DailySleepPagerAdapter(activity.getSupportFragmentManager());
		bottomAdapter.noOfItems = 1;
		bottomPager.setAdapter(bottomAdapter);
        bottomAdapter.notifyDataSetChanged();
        
        bottomPager.setOffscreenPageLimit(2);
	}
	
    
	/**
	 * Caches bleLayout. onCreateView posts connectionRunnable only after this runs, so
	 * updateBleButton never sees it unset.
	 */
	public void setUpButtons(){
		Button selectButton = (Button)findViewById(R.id.selectButton);
        selectButton.setVisibility(View.VISIBLE);
        selectButton.setOnClickListener(selectButtonClickListener);
		
		Button syncButton = (Button)findViewById(R.id.syncButton);
        syncButton.setOnClickListener(syncButtonClickListener);
        
        bleLayout = (RelativeLayout)findViewById(R.id.bleLayout);
    }

    /**
     * INVISIBLE rather than GONE, so the surrounding layout keeps its space whether the device is
     * connected or not.
     */
    public void updateBleButton() {
        if (ConnectionManager.getInstance().isCurrentDeivceConnected()) {
            bleLayout.setVisibility(View.VISIBLE);
        } else {
            bleLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Starts a sync. It needs Bluetooth on and no workout run in START or STOP mode. An already
     * connected device gets a data link at once; otherwise every device is discovered and
     * onDeviceDiscover picks up the chain.
     */
    private View.OnClickListener syncButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
         		
     		
     		Calendar calendar = Calendar.getInstance();
         	calendar.get(Calendar.MINUTE);
         	calendar.get(Calendar.HOUR_OF_DAY);

     		calendar.setTimeZone(timeZone);
         	calendar.get(Calendar.MINUTE);
         	calendar.get(Calendar.HOUR_OF_DAY);
         	
            if (DeviceManager.getInstance().isBluetoothEnabled()) {
            	DLog.e(TAG, "syncButtonClickListener(A) ");
        		boolean connected = false;
                // Resets the per-sync state, so a pair error or timeouts from an earlier attempt
                // do not block this one.
                hasPairError = false;
                performSync = true;
                retry = 0;
                if(WorkoutManager.getInstance().runMode == WorkoutManager.RunMode.RUN_MODE_START || WorkoutManager.getInstance().runMode == WorkoutManager.RunMode.RUN_MODE_STOP)
            	{
                	UIUtils.showAlert(R.string.c1_reminder, R.string.c1_no_sync, context);
            	}
                else{

                	// Already connected: takes the listener first, so the link callbacks come to
                	// this fragment. isFirst makes the chain run on to syncData.
                	if(DeviceManager.getInstance().isConnected() && ConnectionManager.getInstance().isCurrentDeivceConnected())
            		{
                    		DLog.e(TAG, "syncButtonClickListener(B)");
                    		connected = true;
                    		performActionBeforeSync(Session.ConnectionHost.HOME, deviceManagerListener);
                    		
                    		isFirst = true;
                    		DeviceManager.getInstance().makeDataLink();
            		}
            	
                // Not connected: both branches discover every device. isFirst is forced true only
                // when both managers report the device as disconnected.
                if (!connected)
                {
						{
                    	DLog.e(TAG, "syncButtonClickListener(D)");
                		performActionBeforeSync(Session.ConnectionHost.HOME, deviceManagerListener);
                		
                		if (!DeviceManager.getInstance().isConnected() && !ConnectionManager.getInstance().isCurrentDeivceConnected()){

                    		DLog.e(TAG, "syncButtonClickListener(E)");
                    		isFirst = true;
                    		DeviceManager.getInstance().discoverAll(false);
                        	UIUtils.showDialog(context, R.string.discovering);
                		}else{
                    		DeviceManager.getInstance().discoverAll(false);
                        	UIUtils.showDialog(context, R.string.discovering);
                		}

	
							
						}
                }else
            	{
                	// Reached when a link was just requested on a connected device.
                	UIUtils.showDialog(context, R.string.connecting);
            	}
                }
                
            } else {
                UIUtils.showAlert(R.string.error, R.string.turn_on_bluetooth_alert, context);
            }
        }
    };	

	/**
	 * Each callback starts the next sync step on the shared DeviceManager. Failures end the chain
	 * through performActionAfterSync, which hands the listener back to the call monitor service.
	 */
	private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {

		@Override
		public void onDeviceDiscover(boolean success, BluetoothDevice device) {
         	DLog.e(TAG, "onDeviceDiscover" + success);

        	// On a successful discovery the device is connected only if it matches the current
        	// user and no pair error has been seen.
        	if (success) {
                if (!hasPairError) {
                	boolean connect = ConnectionManager.getInstance().connectIfMatchCurrentUser();
                	if(connect) DLog.e(TAG, "onDeviceDiscover(B)");
                }
            }
            else
            {
            	// Discovery failed, but some devices were found: the user may pick one from
            	// DeviceListDialogFragment, and choosing No releases the listener.
            	if(DeviceManager.getInstance().getDeviceList().size() > 0)
            	{
            		UIUtils.hideDialog();
            		AlertDialog.Builder builder = new AlertDialog.Builder(context);
            		builder.setTitle(R.string.c2_new_device_found);
    				builder.setMessage(R.string.c2_connect_new_device);
    				builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						DeviceListDialogFragment deviceListDialog = new DeviceListDialogFragment();
    						deviceListDialog.addListener(deviceListDialogListener);
    						deviceListDialog.show(getFragmentManager(),"");
    					 }
    				});
    				builder.setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						DLog.e("", "no");
    						performActionAfterSync();
    					}
    				});
    				AlertDialog dialog = builder.create();
    				dialog.show();
            	}
            	else
            	{
            		// Nothing was found: shows an error and releases the listener.
            		DLog.e(TAG, "onDeviceDiscover(C)");
                	UIUtils.hideDialog();
                	UIUtils.showAlert(R.string.error, R.string.device_not_found, context);
                	performActionAfterSync();
            	}
            }
            DLog.e(TAG, "onDeviceDiscover(D)");
		}

		@Override
		public void onDeviceConnect(boolean success, BluetoothDevice device) {
			DLog.e(TAG, "onDeviceConnect(A)");
            // A failed connect only hides the dialog and shows an error. The listener is not
            // released here.
            if (!success) {
            	UIUtils.hideDialog();
            	UIUtils.showAlert(R.string.error, R.string.connect_failed, context);
            }
		}

		@Override
		public void onServiceDiscover(boolean success) {
			DLog.e(TAG, "onServiceDiscover(A)");
        	UIUtils.hideDialog();
        	
            // Opens the data link only for a sync that is still pending, has no pair error, and
            // runs while no workout is active.
            if (success) {
                if (!hasPairError && performSync && WorkoutManager.getInstance().runMode == WorkoutManager.RunMode.RUN_MODE_IDLE) {
                	DLog.e(TAG, "onServiceDiscover(B)");
                	UIUtils.showDialog(context, R.string.s4_linking);
                    
                	DeviceManager.getInstance().makeDataLink();
                    performSync = false;
                }

            } else {
                performActionAfterSync();
            }
            
            DLog.e(TAG, "onDeviceConnect success:" + success + " hasPairError:" + hasPairError + " performSync:" + performSync);
		}

		@Override
		public void onDeviceLink(boolean success, BluetoothDevice device) {
			DLog.e(TAG, "onDeviceLink(A)");

            
    		UIUtils.hideDialog();
    		
        	
            // On success, goToSignUp decides between opening sign-up and syncing settings.
            // FLAG_ACTIVITY_NO_HISTORY keeps SignUpActivity out of the back stack once the user
            // leaves it.
            if (success) {
            	if(goToSignUp)
            	{
                	Intent intent = new Intent(context, SignUpActivity.class);
                	intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                	startActivity(intent);
            	}
            	else
            	{
                	UIUtils.showDialog(context, R.string.s4_sync_settings);
                	DLog.e(TAG, "onDeviceLink(B)");
                	DeviceManager.getInstance().syncSettings();
            	}
            	
            }
            
         	DLog.e(TAG, "onDeviceLink" + success);
		}

		// Chooses the next step from what the device supports, in the order calibration, calories,
		// username, then data. The later callbacks run the remaining steps. Without deviceInfo all
		// three flags stay false, so the chain goes straight to syncData.
		@Override
		public void onSettingsSync(boolean success) {
			DLog.e(TAG, "onSettingsSync(A)");

			boolean supportCalibration = false;
			boolean supportUsername = false;
			boolean supportCalories = false;
				
	        DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
	        
	        if(deviceInfo != null)
			{
	            supportCalibration = deviceInfo.supportCalibration();
	            supportUsername = deviceInfo.supportUsername();
	            supportCalories = deviceInfo.supportCalories();
			}
			
            // While a workout run is in START or STOP mode the result is ignored and any dialog
            // stays as it is.
            if(WorkoutManager.getInstance().runMode == WorkoutManager.RunMode.RUN_MODE_START || WorkoutManager.getInstance().runMode == WorkoutManager.RunMode.RUN_MODE_STOP)
            {
            }
            else
        	{
	            if (success) {
	            	UIUtils.hideDialog();
	            	
                	if(isFirst)
                	{
    	            	UIUtils.showDialog(context, R.string.s4_sync_data);
                	}
	            	if(supportCalibration)
					{
	                	DeviceManager.getInstance().syncCalibration();
	                	DLog.e(TAG, "supportCalibrationsupportCalibration" + success);
					}
	            	else if(supportCalories)
					{
	                	DeviceManager.getInstance().syncCalories();
					}
	            	else if(supportUsername)
	    			{
	                	DeviceManager.getInstance().syncUsername();
	    			}
	            	else
	            	{

	                	DeviceManager.getInstance().syncData();
	                	DLog.e(TAG, "supportCalibrationsyncData" + success);

	            	}
	            } else {
	            	UIUtils.hideDialog();
	            	UIUtils.showAlert(R.string.error, R.string.sync_settings_failed, context);
	            }
        	}
         	DLog.e(TAG, "onSettingsSync" + success);
		}

		@Override
		public void onCalibrationSync(boolean success) {
			DLog.e(TAG, "onCalibrationSync(A)");
			UIUtils.hideDialog();
			if (success) {
            	DLog.e(TAG, "onCalibrationSync(A)");
	        	DLog.e(TAG, "isFirst(A)" + isFirst);

	        	if(isFirst) UIUtils.showDialog(context, R.string.s4_sync_data);
	            DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
				if (deviceInfo != null && deviceInfo.supportCalories()) {
	            	DLog.e(TAG, "onCalibrationSync(B)");
    				DeviceManager.getInstance().syncCalories();
				}
				else if(deviceInfo != null && deviceInfo.supportUsername())
				{
	            	DLog.e(TAG, "onCalibrationSync(C)");
					DeviceManager.getInstance().syncUsername();
				}
				else{
	            	DLog.e(TAG, "onCalibrationSync(D)");
	            	
	            	if(isFirst) 
						DeviceManager.getInstance().syncData();
        	}
            } else {
            	// The dialog was already hidden above; this also hides any earlier alert, so only
            	// the failure alert shows.
            	UIUtils.hideAlert();
            	UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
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
				if(DeviceManager.getInstance().hasDeviceInfoService())
				{
					DeviceManager.getInstance().getDeviceInfo();
				}
				else
				{
					DeviceManager.getInstance().getBatteryLevel();
				}
            } else {
            	UIUtils.hideDialog();
            	UIUtils.hideAlert();
            	UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
                performActionAfterSync();
            }
           	DLog.e(TAG, "onSettingsData" + success);
		}

		@Override
		public void onDeviceTimeout() {
			DLog.e(TAG, "onDeviceTimeout(A)");
			UIUtils.hideDialog();
			
            if (retry < 2) {
            	if(WorkoutManager.getInstance().runMode == WorkoutManager.RunMode.RUN_MODE_IDLE)
                {
	                UIUtils.showDialog(context, R.string.s4_linking);
	            	DLog.e(TAG, "onDeviceTimeout(B)");
	            	DeviceManager.getInstance().makeDataLink();
	                retry++;
                }

            } else {
            	UIUtils.hideAlert();
            	UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);

                performActionAfterSync();
            }
		}
		
		@Override
		public void onDeviceDisconected() {
            DLog.e(TAG, "onDeviceDisconected(A)");
			if (needConnect) {
            	performActionBeforeSync(Session.ConnectionHost.HOME, deviceManagerListener);
            	DeviceManager.getInstance().discoverAll(false);
            	UIUtils.showDialog(context, R.string.discovering);
			} else {
				performActionAfterSync();
				// Both inner branches only hide the dialog.
				if (!hasPairError)
				{
					if (!DeviceManager.getInstance().isBluetoothEnabled())
					{
						UIUtils.hideDialog();
					}
					else
					{
						UIUtils.hideDialog();
					}
				}
			}
			needConnect = false;
		}

		@Override
		public void onBatteryLevelUpdate(int batteryLevel) {
            DLog.e(TAG, "onBatteryLevelUpdate(A)");
            DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
            User user = Session.getInstance().user;

            if (deviceInfo != null) {
            	DLog.e(TAG, "onBatteryLevelUpdate(B)" + batteryLevel);
                deviceInfo.batteryLevel = batteryLevel;
                DeviceInfoManager.getInstance().updateDeviceInfo(deviceInfo, user);
                Settings settings = Session.getInstance().settings;
            }
            DeviceManager.getInstance().closeDataLinkIfNeeded();
            UIUtils.hideDialog();

            // Track records use their own manager and listener. trackRecordManagerListener hides
            // this dialog when they finish.
            if(deviceInfo != null && deviceInfo.supportTrackRecord())
            {
            	UIUtils.hideDialog();
            	UIUtils.showDialog(context, R.string.s4_sync_track_data);
		        TrackRecordManager.getInstance().setListener(trackRecordManagerListener);
		        TrackRecordManager.getInstance().syncTrackRecord();
            	
            	DLog.e(TAG, "TrackRecordManagerTrackRecordManagerTrackRecordManagerTrackRecordManager");
            }
            
	        updateRound(new Date());
	        updateTextViews();
	        updateUpPop();
	        bottomAdapter.notifyDataSetChanged();

            Session.getInstance().isFirst = false;
		}

		@Override
		public void onDevicePairError() {
            DLog.e(TAG, "onDevicePairError(A)");
            if (!hasPairError)
			{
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
				DeviceInfoManager.getInstance().updateDeviceInfo(deviceInfo, user);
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
                if(WorkoutManager.getInstance().runMode == WorkoutManager.RunMode.RUN_MODE_IDLE)
                {
                    DLog.e(TAG, "onSetWeather(B)");
		        	isFirst = Session.getInstance().isFirst;
		        	DLog.e(TAG, "isFirst(B)" + isFirst);
	               	DeviceManager.getInstance().makeDataLink();
                }
               
            } else {
            	UIUtils.hideAlert();
            	UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
            }
		}
	
	};

	/**
	 * Remembers which device was picked, so the alert chain below connects to the same one. A
	 * device bound to a known user switches the session to that user and connects. Otherwise a
	 * logged-in user gets the new-device alerts, and with no user the sign-up path starts at once.
	 */
	public DeviceListDialogFragment.DeviceListDialogFragmentListener deviceListDialogListener = new DeviceListDialogFragment.DeviceListDialogFragmentListener() {
		@Override
		public void onDeviceSelected(int which) {
			
			selectedIndex = which;
			
			List<BluetoothDevice> deviceList = DeviceManager.getInstance().getDeviceList();
			// An index past the current list is ignored.
			if(which < deviceList.size())
			{
				BluetoothDevice device = deviceList.get(which);
				if(device != null)
				{
					User user = DeviceInfoManager.getInstance().getUserByDeviceID(device.getAddress());
					
					if(user != null)
					{
						Session.getInstance().setPreferenceUserID(user.userID);
						Session.getInstance().loadUser();
						DeviceManager.getInstance().connectDevice(device);
						UIUtils.showDialog(context, R.string.connecting);
					}
					else
					{
						User currentUser = Session.getInstance().user;
						if(currentUser != null)
						{
							showUserNotFoundAlert();
						}
						else
						{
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
	 * The list index picked in the device dialog. connectAtSelectedIndex reads it after the
	 * alerts.
	 */
	private int selectedIndex = 0;

	/**
	 * Yes clears the session user and settings and sets goToSignUp, so a successful link opens
	 * sign-up. No moves on to the upgrade question.
	 */
	public void showUserNotFoundAlert()
	{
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
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Yes goes to the clear-data question. No closes the dialog and leaves the listener as it is.
	 */
	public void showUpgradeAlert()
	{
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
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Connects to the selected device whichever button is pressed. Yes first clears the current
	 * user's sleep, run and activity data, and only when a user is in the session.
	 */
	public void showClearBeforeUpgradeAlert()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.c2_new_device_found);
		builder.setMessage(R.string.c2_clear_data_before_upgrade);
		builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
            	User user = Session.getInstance().user;
            	if(user != null)
            	{
	            	SleepManager.getInstance().clearSleepData(user);
	            	RunManager.getInstance().clearRunData(user);
	            	ActivityManager.getInstance().clearActivityData(user);
            	}
				connectAtSelectedIndex();
			 }
		});
		builder.setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				connectAtSelectedIndex();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * The device list may have changed since the pick, so the index is checked again. An index out
	 * of range does nothing.
	 */
	public void connectAtSelectedIndex()
	{
		List<BluetoothDevice> deviceList = DeviceManager.getInstance().getDeviceList();

		if(selectedIndex < deviceList.size())
		{
			BluetoothDevice device = deviceList.get(selectedIndex);

			UIUtils.showDialog(context, R.string.connecting);
			DeviceManager.getInstance().connectDevice(device);
		}
	}
	
    
	/**
	 * Must run before any DeviceManager call whose callbacks this fragment needs. Otherwise they
	 * go to whichever listener was set last.
	 */
	public void performActionBeforeSync(Session.ConnectionHost connectionHost, DeviceManagerListener listener) {
		Session.getInstance().connectionHost = connectionHost;
		DeviceManager.getInstance().setListener(listener);
    }

    /**
     * Hands the device callbacks back to CallMonitorService's listener and resets the connection
     * host. Sync failures and onStop use it.
     */
    public void performActionAfterSync() {
    	DeviceManager.getInstance().setListener(null);
    	DeviceManager.getInstance().setListener(CallMonitorService.getInstance().getDeviceManagerListener());
        Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
    }

	/**
	 * Sets the arrows for the current slot. For example, 3 slots (two records plus the combined
	 * one) at index 1 enables both. Index 0 with one record on today leaves Right visible but not
	 * clickable. If no case matches, the buttons keep their earlier state; they start invisible
	 * from setUpPopUpGraphButtons.
	 */
	protected void updatePopUpGraphButtons() {
		if (popUpGraphLeftButton == null || popUpGraphRightButton == null)
			return;

		if (state == State.CURRENT_DAY) {
			if( currentDayIndex > 0 && currentDayIndex +1 < noOfCurrentDayRecords )
			{
				popUpGraphLeftButton.setVisibility(View.VISIBLE);
				popUpGraphRightButton.setVisibility(View.VISIBLE);
				popUpGraphLeftButton.setClickable(true);
				popUpGraphRightButton.setClickable(true);
			}
			else if(currentDayIndex == 0)
			{
					if (noOfCurrentDayRecords == 1 && (compareToToday(oneDayDate) == 0))
					{
						popUpGraphLeftButton.setVisibility(View.VISIBLE);
						popUpGraphRightButton.setVisibility(View.VISIBLE);
						popUpGraphLeftButton.setClickable(true);
						popUpGraphRightButton.setClickable(false);
					}
					else if ((new Date()).compareTo(oneDayDate) > 0)
					{
						popUpGraphLeftButton.setVisibility(View.VISIBLE);
						popUpGraphRightButton.setVisibility(View.VISIBLE);
						popUpGraphLeftButton.setClickable(true);
						popUpGraphRightButton.setClickable(true);
					}
			}
			else if( currentDayIndex+1 == noOfCurrentDayRecords )
			{
						if (compareToToday(oneDayDate) == 0)
						{
							popUpGraphLeftButton.setVisibility(View.VISIBLE);
							popUpGraphLeftButton.setClickable(true);
							popUpGraphRightButton.setVisibility(View.VISIBLE);
							popUpGraphRightButton.setClickable(false);
						}
						else if ((new Date()).compareTo(oneDayDate) > 0)
						{
							popUpGraphRightButton.setVisibility(View.VISIBLE);
							popUpGraphRightButton.setClickable(true);
							popUpGraphLeftButton.setVisibility(View.VISIBLE);
							popUpGraphLeftButton.setClickable(true);
						}
			}
		} 
	}

	/**
	 * The four series renderers must stay in the same order as the dataset series: no data, deep,
	 * light, awake. updatePopUpRenderer adds gradients to indices 1 to 3 by position.
	 */
	protected void setUpPopUpRenderer() {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		
		float left = AndUtils.convertDpToPixels(30, context);
		float right = AndUtils.convertDpToPixels(30, context);
		float bottom = AndUtils.convertDpToPixels(AndUtils.dirtyAChartEngineFixBottom(context, 15), context);
		DLog.e("", "left:"+ left + " bottom:" + bottom);
		float top = AndUtils.convertDpToPixels(15, context);
		// AChartEngine reads margins as top, left, bottom, right.
		renderer.setMargins(new int[] { (int) top, (int) left, (int) bottom, (int) right });

		// XYSeriesRenderer
		XYSeriesRenderer noDataSleepRenderer = new XYSeriesRenderer();
		noDataSleepRenderer.setColor(Color.parseColor("#0396ff"));
		renderer.addSeriesRenderer(noDataSleepRenderer);
		
		// XYSeriesRenderer
		XYSeriesRenderer deepSleepRenderer = new XYSeriesRenderer();
		deepSleepRenderer.setColor(Color.parseColor("#0396ff"));
		renderer.addSeriesRenderer(deepSleepRenderer);
		
		// XYSeriesRenderer
		XYSeriesRenderer lightSleepRenderer = new XYSeriesRenderer();
		lightSleepRenderer.setColor(Color.parseColor("#0396ff"));
		renderer.addSeriesRenderer(lightSleepRenderer);
		
		// XYSeriesRenderer
		XYSeriesRenderer wakeUpRenderer = new XYSeriesRenderer();
		wakeUpRenderer.setColor(Color.parseColor("#0396ff"));
		renderer.addSeriesRenderer(wakeUpRenderer);


		renderer.setChartTitle("");
		renderer.setBackgroundColor(Color.TRANSPARENT);

		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.addXTextLabel(0, "00:00");
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// 14sp converted to pixels for this display, so the labels scale with the user's font
		// size.
		float val = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, metrics);
		renderer.setLabelsTextSize(val);		
		renderer.setBarSpacing(0);

		renderer.setXTitle("");
		renderer.setYTitle("");
		
		renderer.setShowGrid(false);
		renderer.setGridColor(Color.GRAY);

		// With zero automatic labels, only the text labels added with addXTextLabel show on the x
		// axis.
		renderer.setXLabels(0);
		renderer.setYLabels(0);

		renderer.setYLabelsColor(0, Color.parseColor("#0c4977"));
		renderer.addYTextLabel(0, ""); 

		renderer.setYAxisColor(Color.TRANSPARENT);
		// An initial range only. updatePopUpRenderer sets x to the labeled hours and y to 0
		// through 3.
		renderer.setRange(new double[] {0, 100, 0, 100});
		renderer.setZoomEnabled(false, false);
		renderer.setPanEnabled(false, false);
		
		renderer.setShowLegend(false);
		renderer.setXLabelsColor(Color.parseColor("#0b4877"));
		
		renderer.setMarginsColor(Color.argb(0, 1, 1, 1));

		popUpRenderer = renderer;
	}


	/**
	 * Builds one all-zero slot in each of the four series, so the chart can be created before any
	 * record is loaded. updatePopUpDataset clears it and refills it in the same order.
	 */
	protected void setUpPopUpDataset() {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		for (int nr = 0; nr < SERIES_NR; nr++) {
			CategorySeries noDataSleepSeries = new CategorySeries("");
			CategorySeries deepSleepSeries = new CategorySeries("");
			CategorySeries lightSleepSeries = new CategorySeries("");
			CategorySeries wakeUpSeries = new CategorySeries("");
			for (int i = 0; i < 1; i++) {
				noDataSleepSeries.add(0);
				deepSleepSeries.add(0);
				lightSleepSeries.add(0);
				wakeUpSeries.add(0);
			}
			dataset.addSeries(noDataSleepSeries.toXYSeries());
			dataset.addSeries(deepSleepSeries.toXYSeries());
			dataset.addSeries(lightSleepSeries.toXYSeries());
			dataset.addSeries(wakeUpSeries.toXYSeries());
			
		}
		popUpDataset = dataset;
	}



	/**
	 * The view from ChartFactory is replaced right away by one over CustomBarChart, built on the
	 * same dataset and renderer. The stacked type lets four series share each bar. The time
	 * indicator is inflated here but only added to the layout while a finger is down.
	 */
	protected void setUpPopUpGraphView() {
		popUpGraphContentLayout = (RelativeLayout) findViewById(R.id.relative_yout21);
		popUpGraphView = ChartFactory.getBarChartView(context, popUpDataset, popUpRenderer, BarChart.Type.STACKED);
	    customPopUpBarChart = new CustomBarChart(popUpDataset, popUpRenderer, BarChart.Type.STACKED);
		popUpGraphView = new GraphicalView(context, customPopUpBarChart);

	    indicator = View.inflate(context, R.layout.graph_indicator, null);	
        indicatorTextView = (TextView)indicator.findViewById(R.id.indicatorTextView);

		
		popUpGraphContentLayout.addView(popUpGraphView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Loads the record for the current slot and expands it into four series of per-minute bars,
	 * offset by the start minute so that slot 0 is the top of the start hour.
	 */
	protected void updatePopUpDataset() {
		if (state == State.CURRENT_DAY) {
			popUpDataset.clear();
			
			DLog.e(TAG, new StringBuilder("on updatePopUpDataset, current:").append(currentDayIndex).append(", total:").append(noOfCurrentDayRecords).append(", bool is ").append((noOfCurrentDayRecords > 1 && (currentDayIndex == noOfCurrentDayRecords-1))).toString());
			// The extra last slot from updateDate1 shows the whole day's record. Every other index
			// loads just that record.
			if (noOfCurrentDayRecords > 1 && (currentDayIndex == noOfCurrentDayRecords-1)) {
				// get total
				sleepRecord = SleepManager.getInstance().getCurrentDaySleepRecord(oneDayDate);
			}
			else {
				// get partial
				sleepRecord = SleepManager.getInstance().getCurrentDaySleepRecord(oneDayDate, currentDayIndex);
				
			}
			popUpValues = sleepRecord.values;
			// The minute within the start hour. This many empty slots come first, so the hour
			// labels at multiples of 60 line up.
			startMin = sleepRecord.startTime.getMinutes();
				CategorySeries noDataSleepSeries = new CategorySeries("");
				CategorySeries deepSleepSeries = new CategorySeries("");
				CategorySeries lightSleepSeries = new CategorySeries("");
				CategorySeries wakeUpSeries = new CategorySeries("");
				// Slot count = 60 + ceil(n/60)*60. The extra 60 covers the start offset, which is
				// under 60. Example: n=130 and startMin=15 give 60+180 = 240 slots. Slots 0 to 14
				// are empty, 15 to 144 hold data, and 145 to 239 are empty.
				for (int i = 0; i < 60 + (Math.ceil((popUpValues.size() + 0) / 60.0) * 60.0); i++) {
					if(i < startMin)
					{
						noDataSleepSeries.add(0);
						deepSleepSeries.add(0);
						lightSleepSeries.add(0);
						wakeUpSeries.add(0);
					}
					else if(i >= popUpValues.size() + startMin)
					{
						noDataSleepSeries.add(0);
						deepSleepSeries.add(0);
						lightSleepSeries.add(0);
						wakeUpSeries.add(0);
					}
					else if(popUpValues.get(i - startMin) == 3)
					{
						deepSleepSeries.add(3);
						noDataSleepSeries.add(0);
						lightSleepSeries.add(0);
						wakeUpSeries.add(0);
					}
					else if(popUpValues.get(i - startMin) == 2)
					{
						lightSleepSeries.add(2);
						noDataSleepSeries.add(0);
						deepSleepSeries.add(0);
						wakeUpSeries.add(0);
					}
					else if(popUpValues.get(i - startMin) == 1)
					{
						wakeUpSeries.add(1);
						noDataSleepSeries.add(0);
						deepSleepSeries.add(0);
						lightSleepSeries.add(0);
					}
					else
					{
						noDataSleepSeries.add(0);
						deepSleepSeries.add(0);
						lightSleepSeries.add(0);
						wakeUpSeries.add(0);
					}
				}

				popUpDataset.addSeries(noDataSleepSeries.toXYSeries());
				popUpDataset.addSeries(deepSleepSeries.toXYSeries());
				popUpDataset.addSeries(lightSleepSeries.toXYSeries());
				popUpDataset.addSeries(wakeUpSeries.toXYSeries());
			}
		
		// Runs even when state is not CURRENT_DAY, so the unchanged chart is animated again.
		graphStartAnimation(popUpGraphView);
	}
	
    /**
     * Scales only the height, from 0 to full, pivoting at the right edge and at 80% of the height,
     * over 800 ms. fillAfter keeps the final frame. Hiding and then showing the view makes the new
     * animation play on the next draw.
     */
    protected void graphStartAnimation(GraphicalView gv) {
        gv.setVisibility(View.INVISIBLE);
        AnimationSet s = new AnimationSet(true);
        ScaleAnimation sa = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.8f);
        sa.setFillAfter(true);
        s.addAnimation(sa);
        s.setDuration(800);
        gv.setAnimation(s);
        gv.setVisibility(View.VISIBLE);
    }

    /**
     * Set by updatePopUpDataset, and 0 until a record has been loaded.
     */
    int startMin = 0;
	
	/**
	 * Labels the x axis every 60 slots. The first and last labels show am/pm; those in between
	 * show only the hour. The loop stops at the hour after the end time, and that slot becomes the
	 * x maximum. Trace: start 23:15, 130 minutes, end 01:25, endHour 2. Labels are 0 "11PM", 60
	 * "12", 120 "1", then 180 "2AM", so the range is 0 to 180. If the loop ends without reaching
	 * endHour, index stays 0.
	 */
	protected void updatePopUpRenderer() {
		if(popUpValues.size() > 0)
		{
			if (sleepRecord != null) {
				int noOfMinutes = popUpValues.size();
				popUpRenderer.clearXTextLabels();
				SimpleDateFormat formatShort = new SimpleDateFormat("ha", Locale.US);
				SimpleDateFormat formatShort1 = new SimpleDateFormat("h", Locale.US);
				formatShort.setTimeZone(timeZone);
				
				if (Session.getInstance().settings != null && Session.getInstance().settings.timeFormat == Settings.TimeFormat.FORMAT_24)
				{ // 24 hour format
					formatShort = new SimpleDateFormat("H");
					formatShort1 = new SimpleDateFormat("H");
					formatShort.setTimeZone(timeZone);
				}

				Date endTime = AndUtils.getDateOffsetMinute(sleepRecord.startTime, noOfMinutes, timeZone);
				Date startTime = sleepRecord.startTime;
				int endHour = (endTime.getHours() + 1) % 24;
				int index = 0;
				
				DLog.e("DashSleepFragment", new StringBuilder("start time: ").append(startTime).toString());
				DLog.e("DashSleepFragment", new StringBuilder("end time: ").append(endTime).toString());
				DLog.e("DashSleepFragment", new StringBuilder("number of data: ").append(noOfMinutes).toString());

				
				popUpRenderer.addXTextLabel(0, formatShort.format(startTime));
				startTime = AndUtils.getDateOffsetHour(startTime, 1, timeZone);
				for (int i = 60; i <= 60 + 60 + (Math.ceil(noOfMinutes / 60) * 60); i = i + 60) {

		            popUpRenderer.addXTextLabel(i,formatShort1.format(startTime));
					startTime = AndUtils.getDateOffsetHour(startTime, 1, timeZone);
		            // An end exactly on the hour: with start 23:00 and 120 minutes (end 01:00),
		            // the label at 120 becomes "1AM" and the axis ends at 120, not one hour later.
		            if(startTime.getHours() == endHour && endTime.getMinutes() == 0)
		            {
		            	popUpRenderer.removeXTextLabel(i);
		            	popUpRenderer.addXTextLabel(i,formatShort.format(AndUtils.getDateOffsetHour(startTime, -1, timeZone)));
		            	index = i;
		            	break;
		            }
		            else if(startTime.getHours() == endHour)
		            {
		            	popUpRenderer.addXTextLabel(i+60,formatShort.format(startTime));
		            	index = i + 60;
		            	break;
		            }
				}


				// 3 is the highest state code (deep sleep), so the tallest bars fill the chart
				// height.
				double stretchY = 3;
				popUpRenderer.setRange(new double[] { 0, index, 0, stretchY });

				SimpleDateFormat format = new SimpleDateFormat("h:mma", new Locale(Locale.getDefault().toString()));
				format.setTimeZone(timeZone);
				
				if (Session.getInstance().settings != null && Session.getInstance().settings.timeFormat == Settings.TimeFormat.FORMAT_24){
					format = new SimpleDateFormat("H:mm", new Locale(Locale.getDefault().toString()));
					format.setTimeZone(timeZone);
				}
				
				
				//set deep sleep color
				SimpleSeriesRenderer deepSeriesRenderer = popUpRenderer.getSeriesRendererAt(1);
				deepSeriesRenderer.setGradientEnabled(true);
				deepSeriesRenderer.setGradientStart(0, Color.parseColor("#065DFF"));
				deepSeriesRenderer.setGradientStop(3, Color.parseColor("#00CBFF"));
				
				//set light sleep color
				SimpleSeriesRenderer lightSeriesRenderer = popUpRenderer.getSeriesRendererAt(2);
				lightSeriesRenderer.setGradientEnabled(true);
				lightSeriesRenderer.setGradientStart(0, Color.parseColor("#00ADEE"));
				lightSeriesRenderer.setGradientStop(2, Color.parseColor("#64CDF5"));
				
				//set wake up color
				SimpleSeriesRenderer wakeUpSeriesRenderer = popUpRenderer.getSeriesRendererAt(3);
				wakeUpSeriesRenderer.setGradientEnabled(true);
				wakeUpSeriesRenderer.setGradientStart(0, Color.parseColor("#ED1C24"));
				wakeUpSeriesRenderer.setGradientStop(1, Color.parseColor("#ED1C24"));

				
				sleepStartTimeTextView.setText(format.format(sleepRecord.startTime));
				sleepEndTimeTextView.setText(format.format(endTime));
				
				sleepStartTimeTextView.setVisibility(View.VISIBLE);
				sleepEndTimeTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// With no values, labels and start and end times are cleared, but the zeroed series
			// are still drawn.
			popUpRenderer.clearXTextLabels();
			sleepStartTimeTextView.setVisibility(View.INVISIBLE);
			sleepEndTimeTextView.setVisibility(View.INVISIBLE);
		}
	
	}

	/**
	 * Precondition: every value must be a valid SleepRecord.State ordinal, or values()[value]
	 * throws. Pads with one black entry for each minute before the start, like the graph offset.
	 */
	private List<Integer> makeColorList() {
		List<Integer> colors = new ArrayList<Integer>();
		for (int i = 0; i < sleepRecord.startTime.getMinutes(); i++) {
			colors.add(Color.parseColor("#000000"));
		}
		for (int value : popUpValues) {
			SleepRecord.State sleepState = SleepRecord.State.values()[value];
			switch (sleepState) {
			case WAKE_UP:
				colors.add(Integer.valueOf(getResources().getColor(R.color.smart_life_wake_up)));
				break;
			case LIGHT_SLEEP:
				colors.add(Integer.valueOf(getResources().getColor(R.color.smart_life_light_sleep)));
				break;
			case DEEP_SLEEP:
				colors.add(Integer.valueOf(getResources().getColor(R.color.smart_life_deep_sleep)));
				break;
			default:
				colors.add(Color.parseColor("#000000"));
		
				break;
			}
		}
		return colors;
	}

	protected void updatePopUpGraphView() {
		if (state == State.CURRENT_DAY) {
			popUpGraphView.repaint();
		}
	}

	/**
	 * Outside CURRENT_DAY the window covers seven periods ending at the last selected one: the day
	 * minus 6 days, the normalized week minus 42 days, or the normalized month minus 6 months. A
	 * null lastSelectedDate gives a null start.
	 */
	protected void updateDate() {
		switch (state) {
		case CURRENT_DAY:
			beginSelectedDate = oneDayDate;
			break;
		case DAILY:
			if (lastSelectedDate != null) {
				Date lastDate = AndUtils.getNormalizedDate(lastSelectedDate, timeZone);
				beginSelectedDate = AndUtils.getDateOffsetDay(lastDate, -6, timeZone);
			}
			else
				beginSelectedDate = lastSelectedDate;
			break;
		case WEEKLY:
			if (lastSelectedDate != null) {
				Date lastDate = AndUtils.getNormalizedWeek(lastSelectedDate, timeZone);
				beginSelectedDate = AndUtils.getDateOffsetDay(lastDate, -6 * 7, timeZone);
			}
			else
				beginSelectedDate = lastSelectedDate;
			break;
		case MONTHLY:
			if (lastSelectedDate != null) {
				Date lastDate = AndUtils.getNormalizedMonth(lastSelectedDate, timeZone);
				beginSelectedDate = AndUtils.getDateOffsetMonth(lastDate, -6, timeZone);
			}
			else
				beginSelectedDate = lastSelectedDate;
			break;
		}
	}

	/**
	 * Fills the day's totals from sleepInfo, but the asleep time and the wake count come from
	 * record 0 only.
	 */
	private void updateTextViews() {
	    SimpleDateFormat format = new SimpleDateFormat("", getAPPLocale());
        format.setTimeZone(Session.getInstance().appTimeZone);
        
        SimpleDateFormat dateFormat;
        
        // FORMAT_DDMM gives "dd MMM yyyy"; every other setting gives "MM dd yyyy".
        if (localSettings.dateFormat == Settings.DateFormat.FORMAT_DDMM)
			dateFormat = new SimpleDateFormat("dd MMM yyyy", getAPPLocale());
        else
			dateFormat = new SimpleDateFormat("MM dd yyyy", getAPPLocale());
        
		dateTextView.setText(dateFormat.format(oneDayDate));
		
		SleepInfo sleepInfo = SleepManager.getInstance().getDailySleepInfo(oneDayDate, 1);
		if (sleepInfo != null) {
			SleepRecord sleepRecord = SleepManager.getInstance().getCurrentDaySleepRecord(oneDayDate, 0);
			Date asleepTime = sleepInfo.startTime;
            int wokeUp = 0;

            
            boolean awake = true;
            
            
            boolean isAsleep = false;
            
			// Asleep time = to-bed time plus one minute for each value before the first 3. For
			// example, [1,1,2,2,3,...] gives start + 4 minutes, and a record with no 3 gives start
			// + its length. A wake-up is a 1 that follows a non-1. awake starts true, so leading
			// awake minutes are not counted: [1,2,2,1,1,2,1] gives 2.
			if (sleepRecord != null) {
				for (int val : sleepRecord.values)
				{
					// 3 = deep sleep
					if(val == 3)
					{
	                    isAsleep = true;
					}
					
					// 1 = awake
					if(val == 1)
					{
	                    if(awake == false)
	                    {
	                    	wokeUp =  wokeUp + 1;
	                    }
	                    
	                    awake = true;
					}
					else
					{
	                    awake = false;
					}

					if (isAsleep == false) {
						if (asleepTime != null)
							asleepTime = AndUtils.getDateOffsetMinute(asleepTime, 1, timeZone);
					}
				}
			}
			
			sleepTimeTextView.setText(UIUtils.makeAttributedString(sleepInfo.sleepTime, context));
			deepSleepTextView.setText(UIUtils.makeAttributedString(sleepInfo.deepSleepTime, context));
			lightSleepTextView.setText(UIUtils.makeAttributedString(sleepInfo.lightSleepTime, context));
			awakeTimeTextView.setText(UIUtils.makeAttributedString(sleepInfo.wakeUpTime, context));
			
			toBedTextView.setText(AppUtils.spannableStringFromDate(sleepInfo.startTime, timeZone));
			asleepTextView.setText(AppUtils.spannableStringFromDate(asleepTime, timeZone));
			wakeUpTextView.setText(AppUtils.spannableStringFromDate(sleepInfo.endTime, timeZone));
	        
			// The touch indicator counts minutes from this time.
			this.startTimeForIndicator = sleepInfo.startTime;
			wokeUpTextView.setText(UIUtils.makeAttributedString(wokeUp + "", "X"));

			updateRound(oneDayDate);
		}
		// setUpVariables runs last, so localSettings is reloaded for the next refresh, not this
		// one.
		updateTitle();
		setUpVariables();
	}

	/**
	 * Sets both dates to the normalized day. The one-week begin date is only kept until updateDate
	 * runs; in CURRENT_DAY that replaces it with oneDayDate.
	 */
	protected void setUpDate(Date date) {
		if (date != null) {
			oneDayDate = AndUtils.getNormalizedDate(date, timeZone);
		
			lastSelectedDate = AndUtils.getNormalizedDate(date, timeZone);

			beginSelectedDate = AndUtils.getDateOffsetDay(lastSelectedDate, -1 * 7, timeZone);
		}
	}

    /**
     * Converts the system time to the app's date before normalizing, so "today" follows the app
     * time zone.
     */
    protected void setUpDate() {
        Date today = AndUtils.getAppDateFromSystemDate(new Date(), timeZone);
        Date date = AndUtils.getNormalizedDate(today, timeZone);
        setUpDate(date);
    }

	/**
	 * The tags -1 and 1 are the direction read by popUpGraphButtonClickListener. Both arrows start
	 * invisible until updatePopUpGraphButtons runs.
	 */
	protected void setUpPopUpGraphButtons() {
		popUpGraphLeftButton = (ImageView) findViewById(R.id.imageViewLeft);
		popUpGraphRightButton = (ImageView) findViewById(R.id.imageViewRight);
		popUpGraphLeftButton.setTag(-1);
		popUpGraphRightButton.setTag(1);
		popUpGraphLeftButton.setOnClickListener(popUpGraphButtonClickListener);
		popUpGraphRightButton.setOnClickListener(popUpGraphButtonClickListener);
		popUpGraphLeftButton.setVisibility(View.INVISIBLE);
		popUpGraphRightButton.setVisibility(View.INVISIBLE);

	}

	/**
	 * Normalizes both sides, so the result is negative for earlier days, 0 for today and positive
	 * for later days.
	 */
	private int compareToToday(Date day) {
		Date today = AndUtils.getNormalizedDate(AndUtils.getAppDateFromSystemDate(new Date(), timeZone), timeZone);
		return AndUtils.getNormalizedDate(day, timeZone).compareTo(today);
	}

	/**
	 * Left steps to the previous record, or from index 0 to the previous day's first slot. Right
	 * steps forward inside the day, and otherwise moves to the next day unless oneDayDate is
	 * today. updateUpPop then counts the new day's records and redraws everything.
	 */
	private View.OnClickListener popUpGraphButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int offset = (Integer) view.getTag();
			DLog.e(TAG, new StringBuilder(String.valueOf(offset)).toString());

			if(offset == -1)
			{
				if (currentDayIndex > 0) {
					currentDayIndex--;
				}
				else
				{
					oneDayDate = AndUtils.getDateOffsetDay(oneDayDate, -1, timeZone);
					currentDayIndex = 0;
				}
			} 
			else 
			{
				if(currentDayIndex == 0)
				{
					// Index 0 cases: an earlier empty day moves on a day, today when empty stays
					// put, and a day with one record moves on.
					if ((compareToToday(oneDayDate) < 0) && noOfCurrentDayRecords == 0){
						oneDayDate = AndUtils.getDateOffsetDay(oneDayDate, 1, timeZone);
						currentDayIndex = 0;
					}
					
					else if (compareToToday(oneDayDate) == 0 && noOfCurrentDayRecords == 0){
						currentDayIndex = 0;
					}
					else if (compareToToday(oneDayDate) < 0 && noOfCurrentDayRecords == 1){
						oneDayDate = AndUtils.getDateOffsetDay(oneDayDate, 1, timeZone);
						currentDayIndex = 0;
					}
					else if((new Date()).compareTo(oneDayDate) > 0 && noOfCurrentDayRecords == 1){
						oneDayDate = AndUtils.getDateOffsetDay(oneDayDate, 1, timeZone);
						currentDayIndex = 0;
					}
					else{
						currentDayIndex++;
					}
					
				}
				else if(currentDayIndex + 1 < noOfCurrentDayRecords)
					currentDayIndex++;
				else if (compareToToday(oneDayDate) == 0)
					currentDayIndex = noOfCurrentDayRecords - 1;
				else if (compareToToday(oneDayDate) != 0){
					currentDayIndex = 0;
					oneDayDate = AndUtils.getDateOffsetDay(oneDayDate, 1, timeZone);
				}

			}
			DLog.e("currentDayIndex>>>>>>>>>>>>>>>>>>>>>>>>>>>>", String.valueOf(currentDayIndex));
			// The bottom pager gets the new date before the refresh.
			bottomAdapter.setDate(oneDayDate);
			bottomAdapter.notifyDataSetChanged();
			updateUpPop();
		}
	};

	/**
	 * Adds the touched point's index as minutes to startTimeForIndicator, or to today's midnight
	 * when that is unset. Index 30 with a start of 23:15 shows 23:45. The indicator is added on
	 * DOWN, centered under the finger on MOVE, and removed on UP or CANCEL. Returning true keeps
	 * the rest of the gesture coming here.
	 */
	private View.OnTouchListener graphTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			Point point = new Point(x, y);
            
		    // 24-hour "HH:mm" is the default. Only an explicit 12-hour setting switches to
		    // "hh:mma".
		    SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
            Settings settings = Session.getInstance().settings;
            if(settings != null && settings.timeFormat == Settings.TimeFormat.FORMAT_12)
            {
            	format = new SimpleDateFormat("hh:mma", Locale.US);
            }
            
            format.setTimeZone(timeZone);
            
            
            
            Date date = startTimeForIndicator;
            Calendar cal = Calendar.getInstance();
            
			SeriesSelection seriesSelection = popUpGraphView.getCurrentSeriesAndPoint(point);
			if(seriesSelection !=null)
			{
				if(date == null) 
				{
					date = AndUtils.getAppDateFromSystemDate(new Date(), timeZone);
					date = AndUtils.getNormalizedDate(date, timeZone);
				}
				
				int count = seriesSelection.getPointIndex();
				long msInMinute = 60000;
				long nowDayBeginInMs = date.getTime();
				long msNow = nowDayBeginInMs + count * msInMinute;
				cal.setTimeInMillis(msNow);
				date = cal.getTime();
				indicatorTextView.setText(format.format(date));
			}
			

			
			if (event.getAction() == MotionEvent.ACTION_CANCEL)
			{				
				popUpGraphContentLayout.removeView(indicator);
			}
			else if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if(seriesSelection !=null)
				{
					
			        popUpGraphContentLayout.addView(indicator);
			        int width = indicator.getWidth();
			        indicator.setX(x - width / 2.0f);
				}
			}
			else if(event.getAction() == MotionEvent.ACTION_MOVE)
			{
				if(seriesSelection !=null)
				{
			        int width = indicator.getWidth();
			        indicator.setX(x - width / 2.0f);
				}
				
			}
			else if(event.getAction() == MotionEvent.ACTION_UP)
			{
				popUpGraphContentLayout.removeView(indicator);
		        
			}
			return true;
		}
	};

	/**
	 * Adds one combined slot when a day has several records. Two records give 3 slots: indices 0
	 * and 1 are single records and 2 is the whole day. Counts of 0 or 1 stay as they are.
	 */
	protected void updateDate1() {
		updateDate();
		noOfCurrentDayRecords = SleepManager.getInstance().getNoOfSleepRecords(beginSelectedDate);
		if(noOfCurrentDayRecords > 1)
			noOfCurrentDayRecords = noOfCurrentDayRecords + 1; 
		
	}

	/**
	 * The order matters. setUpNew must build the views, dataset and renderer before updateUpPop
	 * draws into them. setUpButtons must run before connectionRunnable first reads bleLayout. The
	 * receiver registered here is unregistered in onDetach.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		DLog.e("", "onCreateView");
		this.view = inflater.inflate(R.layout.sc_dash_sleep,
				container, false);
     
        setUpVariables();
        setUpTitle();
        setUpShare();
        setUpBottomPager();
        setUpButtons();
        
        popUpGraphLayout = findViewById(R.id.popUpGraphLayout);
        setUpNew();
        updateUpPop();
        

        performActionBeforeSync(Session.ConnectionHost.HOME, deviceManagerListener);
        getActivity().registerReceiver(syncDataBroadcastReceiver, makeIntentFilter());

        handler.post(connectionRunnable);
		return view;
	}
	
	/**
	 * Releases the device listener. Nothing in onResume takes it back; it is taken again in
	 * onCreateView, on a sync press, by the make-link broadcast or after track records.
	 */
	@Override
	public void onStop() {

		DLog.e(TAG, "onStop(A)");
		super.onStop();
		performActionAfterSync();

	};

	/**
	 * setUpDate needs the time zone from setUpVariables. The dataset and renderer must exist
	 * before setUpPopUpGraphView wraps them in the chart.
	 */
	private void setUpNew() {
        setUpDate();
        setUpTextViews();
        setUpPopUpGraphButtons();
        setUpPopUpDataset();
        setUpPopUpRenderer();
        setUpPopUpGraphView();
    }
	
	/**
	 * The record count must come before the buttons and dataset. The dataset must come before the
	 * renderer, which reads popUpValues and sleepRecord. The repaint comes last.
	 */
	private void updateUpPop(){
		updateDate1();
		updateTextViews();
		updatePopUpGraphButtons();
		updatePopUpDataset();
		updatePopUpRenderer();
		updatePopUpGraphView();
	}
	
	
	@Override
	public void onResume() {
		DLog.e("", "onResume");
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// Clears the adapter before the fragment's view is destroyed.
		bottomPager.setAdapter(null);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		DLog.e(TAG, "onDestroy");
		super.onDestroy();
		// Stops the one-second poll, which would otherwise keep reposting itself and touching
		// bleLayout.
		handler.removeCallbacks(connectionRunnable);
	};

	@Override
	public void onDetach() {
            DLog.e(TAG, "onDetach");
            super.onDetach();
            getActivity().unregisterReceiver(syncDataBroadcastReceiver);
        };
        
        
        /**
         * A hide-alert broadcast closes the current alert. A make-link broadcast takes the device
         * listener and opens a data link with isFirst set, so the chain runs through to syncData.
         */
        public BroadcastReceiver syncDataBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                DLog.e(TAG,"syncDataBroadcastReceiver(A)");
                if(BROADCAST_HIDE_SHOWALERT.equals(action))
   		    	{
   		    		DLog.e(TAG,"syncDataBroadcastReceiver(B)");
   		    		UIUtils.hideAlert();
   				}
                
                if(BROADCAST_MAKE_DATA_LINK.equals(action))
   		    	{
   		    		DLog.e(TAG,"syncDataBroadcastReceiver(F)");
	                isFirst = true;
            		performActionBeforeSync(Session.ConnectionHost.HOME, deviceManagerListener);
            		DeviceManager.getInstance().makeDataLink();
   				}
                
           	 	
            }
        };

        private static IntentFilter makeIntentFilter() {
        		final IntentFilter intentFilter = new IntentFilter();
        		
        		intentFilter.addAction(BROADCAST_SYNC_DATA);
        		intentFilter.addAction(BROADCAST_HIDE_SHOWALERT);
        		intentFilter.addAction(BROADCAST_MAKE_DATA_LINK);
        		return intentFilter;
        }
        
        /**
         * Track-record callbacks. When the sync finishes, the device listener goes back to this
         * fragment.
         */
        private TrackRecordManagerListener trackRecordManagerListener = new TrackRecordManagerListener(){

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

            // record is zero-based and shown one-based: record 0 of 5 displays "1/5".
            @Override
            public void onProgressUpdate(int record, int totalRecord){
            	String str = String.format("%d/%d", record + 1, totalRecord);
                UIUtils.updateDialog(str);
            }

            // Does nothing while Bluetooth is off. Otherwise it restarts discovery when
            // needConnect is set, or shows a sync failure.
            @Override
            public void onDeviceDisconnected() {
                DLog.e(TAG, "Track record listener onDeviceDisconnected");

				if (DeviceManager.getInstance().isBluetoothEnabled())
				{
					if (needConnect)
					{
		            	performActionBeforeSync(Session.ConnectionHost.HOME, deviceManagerListener);
		            	DeviceManager.getInstance().discoverAll(false);
		            	UIUtils.showDialog(context, R.string.discovering);
					}
					else
					{
		            	
		               	UIUtils.hideAlert();
		            	UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
		            	UIUtils.hideDialog();
					}
					needConnect = false;
				}
            }
            
        };
        
        
	 /**
	  * Only logs the page index.
	  */
	 private ViewPager.OnPageChangeListener pagerPageChangeListener = new ViewPager.OnPageChangeListener() {
	        @Override
	        public void onPageScrollStateChanged(int arg0) {
	        }
	
	        @Override
	        public void onPageScrolled(int arg0, float arg1, int arg2) {
	        }
	
	        @Override
	        public void onPageSelected(int arg0) {
	         	DLog.e(TAG, "onPageSelected:" + arg0);
	        }
		};
}
