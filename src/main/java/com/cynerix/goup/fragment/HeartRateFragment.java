/*
 * Runs on-demand heart-rate readings and a manual sync with a Bluetooth device for the home
 * screen. onCreateView binds the views, builds a pager of heart-rate graph pages and installs
 * deviceManagerListener on the DeviceManager singleton. onStop hands that listener back to
 * CallMonitorService. Tapping the heart button enters DETECT_STATE, starts the device monitor and
 * starts a once-a-second countdown in updateScreenRunnable; detection ends at the first nonzero
 * reading or when the countdown reaches zero. The sync button starts a chain of callbacks in which
 * each deviceManagerListener step issues the next DeviceManager request. State shared across these
 * callbacks lives in the flags hasPairError, performSync, isFirst and goToSignUp, and in the
 * Session singleton.
 */
package com.cynerix.goup.fragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.activity.SignUpActivity;
import com.cynerix.goup.dialogfragment.DeviceListDialogFragment;
import com.cynerix.goup.drawrect.RoundProgressBarHeartRate;
import com.cynerix.goup.fragment.graph.HeartRateGraphFragment;
import com.cynerix.goup.gps.TrackRecordManager;
import com.cynerix.goup.gps.TrackRecordManagerListener;
import com.cynerix.goup.manager.ActivityManager;
import com.cynerix.goup.manager.ConnectionManager;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.HeartRateManager;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SleepManager;
import com.cynerix.goup.manager.WorkoutManager;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.service.CallMonitorService;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HeartRateFragment extends ConnectionFragment {
    /**
     * IDLE_STATE shows the tap prompt and the bpm label. DETECT_STATE shows the countdown and
     * accepts one reading in onUpdateHRM.
     */
    private enum State {IDLE_STATE, DETECT_STATE}
    private static final String BROADCAST_HIDE_SHOWALERT = "android.hide.showalert";
    private static final String BROADCAST_MAKE_DATA_LINK = "android.make.data.link";
    private static final String BROADCAST_SYNC_DATA = "android.sync.DATA";

    private TextView heartRateTextView;
    private TextView statusTextView;
    private TextView bpmTextView;

    private RelativeLayout bleLayout;
    private Typeface font;
    private ImageView heartRateButton;

    /**
     * Seconds left in a detection window; updateScreenRunnable subtracts one per tick. It starts
     * at 30 on creation and is reset to 50 on each heart-button tap.
     */
    private int countDown;
    private State state;

    private PagerAdapter pagerAdapter;
    private ViewPager pager;

    /**
     * Today's date, normalized in the app time zone; setUpVariables also copies it into
     * Session.lastDate.
     */
    private Date date;

    // For Sync
    private boolean hasPairError = false;
    /**
     * performSync lets onServiceDiscover open a data link once per sync-button press.
     * hasPairError, once set by a pair error or link loss, blocks auto-connect in onDeviceDiscover
     * and linking in onServiceDiscover until the sync button clears it.
     */
    private boolean performSync = false;
    private int retry = 0;
    /**
     * Copied from Session when the fragment is built, so it can drift from Session.isFirst.
     * onSetWeather refreshes it, manual syncs force it true, and onCalibrationSync uses it to
     * decide whether to show the data dialog and whether to call syncData.
     */
    public boolean isFirst = Session.getInstance().isFirst;

    /**
     * When true, a disconnect restarts discovery instead of ending the sync. Both disconnect
     * handlers reset it to false afterwards.
     */
    private boolean needConnect = false;
    /**
     * Index into DeviceManager's device list, chosen in the device list dialog and reused by
     * connectAtSelectedIndex.
     */
    private int selectedIndex = 0;
    /**
     * When true, a successful link opens SignUpActivity instead of syncing settings.
     */
    private boolean goToSignUp = false;

    // Message 123 releases the screen lock and stops the screen updates
    private Handler handler = new Handler() {
        // Message 123 is sent when a reading arrives and when the countdown runs out. Because it
        // is queued behind any updateScreenRunnable posted just before it, that runnable repaints
        // once before this handler cancels its next tick.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 123) {
                unlockScreen();
                handler.removeCallbacks(updateScreenRunnable);
            }
        }
    };

    private void setUpVariables() {
        // The 30 only matters for idle ticks; a measurement always starts from 50.
        countDown = 30;
        state = State.IDLE_STATE;
        date = AndUtils.getNormalizedDateForActivity(new Date(), Session.getInstance().appTimeZone);
        Session.getInstance().lastDate = date;
    }

    private void setUpTextViews() {
        heartRateTextView = (TextView) findViewById(R.id.heartRateTextView);
        bpmTextView = (TextView) findViewById(R.id.bpmTextView);
        statusTextView = (TextView) findViewById(R.id.statusTextView);
        heartRateButton = (ImageView) findViewById(R.id.heartRateButton);
        // Starts with the "off" artwork; nothing in this file swaps it.
        heartRateButton.setBackground(AndUtils.getBitmapDrawable(context, R.drawable.btn_big_heart_rate_off));

        font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Light.otf");
        heartRateTextView.setTypeface(font);
        bpmTextView.setTypeface(font);
        statusTextView.setTypeface(font);
    }

    private void setUpButtons() {
        Button selectButton = (Button) findViewById(R.id.selectButton);
        selectButton.setOnClickListener(selectButtonClickListener);

        ImageView heartRateButton = (ImageView) findViewById(R.id.heartRateButton);
        heartRateButton.setOnClickListener(heartRateButtonClickListener);


        Button syncButton = (Button) findViewById(R.id.syncButton);
        syncButton.setOnClickListener(syncButtonClickListener);

        bleLayout = (RelativeLayout) findViewById(R.id.bleLayout);

    }

    private void setUpRoundProgressBar() {
        RoundProgressBarHeartRate roundProgressBar1 = (RoundProgressBarHeartRate) findViewById(R.id.roundProgressBar1);
        roundProgressBar1.setProgress(100);
    }

    private void setUpPager() {
        FragmentActivity activity = (FragmentActivity) getActivity();

        // Uses the activity's fragment manager, so the graph pages are owned by the activity
        // rather than by this fragment.
        pagerAdapter = new PagerAdapter(activity.getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
    }

    private void updatePager() {
        DLog.e("ConnectionFragment", "updatePager(A) count:" + pagerAdapter.getCount());
        // getItemPosition returns POSITION_NONE, so this call rebuilds every page and each graph
        // picks up new records.
        pagerAdapter.notifyDataSetChanged();
        DLog.e("ConnectionFragment", "updatePager(B) count:" + pagerAdapter.getCount());
        // Jumps to the last page, which getItem assigns pageIndex 0. For example, with 3 pages the
        // last position is 2, and 3 - 2 - 1 = 0.
        pager.setCurrentItem(pagerAdapter.getCount()-1);
    }

    private void updateTextViews() {
        // Stats
        User user = Session.getInstance().user;
        Settings settings = Session.getInstance().settings;

        // Only the idle branch leaves heartRateTextView alone, so a finished reading stays
        // visible. The detecting branch overwrites it with the countdown.
        if (state == State.IDLE_STATE) {
            statusTextView.setText(getResources().getString(R.string.n1_tap_to_detect));
            bpmTextView.setText(getResources().getString(R.string.n1_bpm));
        }
        else {
            statusTextView.setText(getResources().getString(R.string.n1_detecting));
            heartRateTextView.setText("" + countDown);
            bpmTextView.setText(getResources().getString(R.string.n1_sec));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // view and context are fields of ConnectionFragment; findViewById and the setup calls
        // below depend on both being set first.
        view = inflater.inflate(R.layout.sc_heart_rate, container, false);
        context = getActivity();

        setUpVariables();

        setUpTitle();
        setUpShare();
        setUpTextViews();
        setUpButtons();
        setUpPager();
        // Selects the newest graph page as soon as the pager exists.
        updatePager();

        if (listener != null) { listener.setTabBarVisibility(View.VISIBLE); }

        // Connection host
        performActionBeforeSync(Session.ConnectionHost.HOME, deviceManagerListener);

        // Paired with the unregisterReceiver in onDetach. Registering here means broadcasts are
        // handled even while the fragment is stopped.
        getActivity().registerReceiver(syncDataBroadcastReceiver, makeIntentFilter());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts three self-rescheduling loops: a one-second BLE indicator poll, a 500 ms no-op
        // tick and the one-second countdown. onPause cancels all three.
        handler.post(connectionRunnable);
        handler.post(updateRunnable);
        handler.post(updateScreenRunnable);
        // Clears any earlier reading on every return to the screen.
        heartRateTextView.setText("0");
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(updateRunnable);
        handler.removeCallbacks(updateScreenRunnable);
        handler.removeCallbacks(connectionRunnable);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Gives the device listener back to the call monitor service once the screen is no longer
        // visible, so device events stop reaching this fragment's views.
        performActionAfterSync();
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter so the pager lets go of its state pages before the view hierarchy
        // is torn down.
        pager.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        DLog.e("ConnectionFragment", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        DLog.e("ConnectionFragment", "onDetach");
        super.onDetach();
        getActivity().unregisterReceiver(syncDataBroadcastReceiver);
    }

    private void lockScreen() {
        // The window flag and setKeepScreenOn both hold the screen on during a measurement.
        // unlockScreen clears both.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        View root = findViewById(R.id.contentLayout);
        if (root != null) {
            root.setKeepScreenOn(true);
        }
    }

    private void unlockScreen() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        View root = findViewById(R.id.contentLayout);
        if (root != null) {
            root.setKeepScreenOn(false);
        }
    }

    /**
     * Shows heart-rate records in graph pages of five. Page positions run oldest to newest, left
     * to right.
     */
    public static class PagerAdapter extends FragmentStatePagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object){
            // POSITION_NONE tells the pager that every page is stale, so notifyDataSetChanged
            // recreates them all.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int arg0) {
            int noOfItems = 5;
            Fragment fragment = new HeartRateGraphFragment();
            Bundle args = new Bundle();

            // Update index
            int pageIndex = getCount() - arg0 - 1;
            DLog.e("ConnectionFragment", "getItem" + pageIndex);
            args.putInt("pageIndex", pageIndex);
            args.putInt("noOfItems", noOfItems);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            int count = 0;
            User user = Session.getInstance().user;
            if (user != null) {
                int noOfItems = HeartRateManager.getInstance().getTotalCount(user.userID);
                // Page count is the ceiling of records divided by 5. For example, 12 records give
                // 12 / 5 = 2 with a remainder, so 3 pages; 10 records give exactly 2 pages.
                if (noOfItems % 5 == 0) { count = noOfItems / 5; }
                else { count = (noOfItems / 5) + 1; }
            }

            // Caps the pager at 10 pages, so 60 records give 12 but show 10. A null user gives 0
            // pages.
            count = Math.min(count, 10);
            return count;
        }
    }

    // Syncing
    public void performActionBeforeSync(Session.ConnectionHost connectionHost, DeviceManagerListener deviceManagerListener) {
        // Set connection host
        Session.getInstance().connectionHost = connectionHost;
        // Replaces whatever listener DeviceManager held. All later device callbacks come to the
        // given listener until performActionAfterSync restores the service's listener.
        DeviceManager.getInstance().setListener(deviceManagerListener);
    }

    /**
     * Reverses performActionBeforeSync and marks the host as UNKNOWN. Called on every terminal
     * failure path of the sync chain and on onStop.
     */
    public void performActionAfterSync() {
        DeviceManager.getInstance().setListener(CallMonitorService.getInstance().getDeviceManagerListener());
        Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
    }

    /**
     * Drives both heart-rate detection and the sync chain. A successful sync flows link → settings
     * → calibration → calories → username → data → device info or battery → battery update → track
     * records; each step is skipped when DeviceInfo does not report support for it.
     */
    private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {
        @Override
        public void onDeviceTimeout() {
            // Dismiss dialog
            UIUtils.hideDialog();
            UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
        }

        @Override
        public void onUpdateHRM(boolean success, BluetoothDevice bluetoothDevice, byte[] d) {
            // Byte 1 carries the rate. Frames shorter than two bytes show an error instead.
            if (d.length >= 2) {
                DLog.e("ConnectionFragment", "rate:"  + d[1]);
                // Masks the signed byte to 0–255, so a raw byte of -96 reads as 160 bpm instead of
                // a negative value.
                int heartRate = d[1] & 0xFF;
                if (heartRate > 0) {
                    User user = Session.getInstance().user;
                    // Switching to IDLE before saving means a second notification from the same
                    // session is not stored again.
                    if (user != null && state == State.DETECT_STATE) {
                        state = State.IDLE_STATE;
                        HeartRateManager.getInstance().addHrRecord(new Date(), heartRate, user.userID);
                        heartRateTextView.setText(heartRate + "");
                        DeviceManager.getInstance().stopHeartRateMonitor();
                        // Update the info
                        updatePager();
                        // Repaints the idle labels once; message 123 then unlocks the screen and
                        // cancels the tick this repaint re-posts.
                        handler.post(updateScreenRunnable);
                        handler.obtainMessage(123).sendToTarget();
                    }
                }
            } else {
                heartRateTextView.setText(context.getString(R.string.error));
            }
        }

        @Override
        public void onDeviceDiscover(boolean success, BluetoothDevice bluetoothDevice) {
            DLog.e("ConnectionFragment", "onDeviceDiscover" + success);
            if (success == true) {
                if (hasPairError == false) {
                    // Automatic connect happens only while no pair error is recorded.
                    // ConnectionManager decides whether the found device belongs to the current
                    // user.
                    boolean connect = ConnectionManager.getInstance().connectIfMatchCurrentUser();
                    if (connect == true) {
                        DLog.e("ConnectionFragment", "onDeviceDiscover(B)");
                    }
                }
            }
            else if (DeviceManager.getInstance().getDeviceList().size() > 0) {
                UIUtils.hideDialog();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.c2_new_device_found);
                builder.setMessage(R.string.c2_connect_new_device);
                builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        DeviceListDialogFragment deviceListDialog = new DeviceListDialogFragment();
                        deviceListDialog.addListener(deviceListDialogListener);
                        deviceListDialog.show(getFragmentManager(), "");
                    }
                });
                builder.setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DLog.e("", "no");
                        // Declining ends the sync and returns the listener to the service.
                        performActionAfterSync();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            else {
                DLog.e("ConnectionFragment", "onDeviceDiscover(C)");
                // Hide alert
                UIUtils.hideDialog();
                UIUtils.showAlert(R.string.error, R.string.device_not_found, context);
                // Set connection host
                performActionAfterSync();
            }
            DLog.e("ConnectionFragment", "onDeviceDiscover(D)");
        }

        @Override
        public void onDeviceConnect(boolean success, BluetoothDevice bluetoothDevice) {
            DLog.e("ConnectionFragment", "onDeviceConnect(A)");
            if (success == false) {
                // Hide alert
                UIUtils.hideDialog();
                UIUtils.showAlert(R.string.error, R.string.connect_failed, context);
            }
        }

        @Override
        public void onServiceDiscover(boolean success) {
            DLog.e("ConnectionFragment", "onServiceDiscover(A)");
            UIUtils.hideDialog();
            if (success == true)
            {
                if (hasPairError == false) {
                    // Opens the data link only for a sync the user started and only while no
                    // workout is running. Clearing performSync afterwards keeps later service
                    // discoveries from linking again.
                    if (performSync == true && WorkoutManager.getInstance().runMode == WorkoutManager.RunMode.RUN_MODE_IDLE) {
                        DLog.e("ConnectionFragment", "onServiceDiscover(B)");
                        UIUtils.showDialog(context, R.string.s4_linking);
                        DeviceManager.getInstance().makeDataLink();
                        // Set this flag
                        performSync = false;
                    }
                }
            }
            else {
                // Set connection host
                performActionAfterSync();
            }
            DLog.e("ConnectionFragment", "onDeviceConnect success:" + success + " hasPairError:" + hasPairError + " performSync:" + performSync);
        }

        @Override
        public void onDeviceLink(boolean success, BluetoothDevice bluetoothDevice) {
            DLog.e("ConnectionFragment", "onDeviceLink(A)");
            UIUtils.hideDialog();
            if (success) {
                // goToSignUp is set when the selected device has no local user. NO_HISTORY keeps
                // SignUpActivity off the back stack.
                if (goToSignUp == true) {
                    Intent intent = new Intent(context, SignUpActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                }
                else {
                    UIUtils.showDialog(context, R.string.s4_sync_settings);
                    DLog.e("ConnectionFragment", "onDeviceLink(B)");
                    DeviceManager.getInstance().syncSettings();
                }
            }
            DLog.e("ConnectionFragment", "onDeviceLink" + success);
        }

        @Override
        public void onSettingsSync(boolean success) {
            DLog.e("ConnectionFragment", "onSettingsSync(A)" + success);

            // Check device info
            boolean supportCalibration = false;
            boolean supportUsername = false;
            boolean supportCalories = false;
            DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
            if (deviceInfo != null) {
                supportCalibration = deviceInfo.supportCalibration();
                supportUsername = deviceInfo.supportUsername();
                supportCalories = deviceInfo.supportCalories();
            }
             // Skips the rest of the chain while a run is started or stopping. In that case the
             // settings dialog is neither hidden nor replaced here.
             if(WorkoutManager.getInstance().runMode != WorkoutManager.RunMode.RUN_MODE_START
             && WorkoutManager.getInstance().runMode != WorkoutManager.RunMode.RUN_MODE_STOP) {
                if (success) {
                    UIUtils.hideDialog();
                    if (isFirst == true)
                        UIUtils.showDialog(context, R.string.s4_sync_data);
                    // Next step priority: calibration, then calories, then username, then data.
                    // Devices without DeviceInfo have every flag false, so they go straight to
                    // syncData.
                    if (supportCalibration){
                        DeviceManager.getInstance().syncCalibration();
                        DLog.e("ConnectionFragment", "supportCalibrationsupportCalibration" + success);
                    }
                    else {
                        if (supportCalories)
                            DeviceManager.getInstance().syncCalories();
                        else if (supportUsername)
                            DeviceManager.getInstance().syncUsername();
                        else {
                            DeviceManager.getInstance().syncData();
                            DLog.e("ConnectionFragment", "supportCalibrationsyncData" + success);
                        }
                    }

                } else {
                    UIUtils.hideDialog();
                    UIUtils.showAlert(R.string.error, R.string.sync_settings_failed, context);
                }
            }
            DLog.e("ConnectionFragment", "onSettingsSync" + success);
        }

        @Override
        public void onCalibrationSync(boolean success) {
            DLog.e("ConnectionFragment", "onCalibrationSync(A)");
            // Hide
            UIUtils.hideDialog();
            if (success) {
                DLog.e("ConnectionFragment", "onCalibrationSync(A)");
                DLog.e("ConnectionFragment", "isFirst(A)" + isFirst);
                if (isFirst)
                    UIUtils.showDialog(context, R.string.s4_sync_data);
                // Sync data
                DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
                if (deviceInfo != null && deviceInfo.supportCalories()) {
                    DLog.e("ConnectionFragment", "onCalibrationSync(B)");
                    DeviceManager.getInstance().syncCalories();
                }
                else if (deviceInfo != null && deviceInfo.supportUsername()) {
                    DLog.e("ConnectionFragment", "onCalibrationSync(C)");
                    DeviceManager.getInstance().syncUsername();
                }
                else {
                    DLog.e("ConnectionFragment", "onCalibrationSync(D)");
                    // In this last branch, data is pulled only when isFirst is true. Without
                    // isFirst the chain stops after calibration.
                    if(isFirst == true)
                        DeviceManager.getInstance().syncData();
                }
            } else {
                UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
            }
            DLog.e("ConnectionFragment", "onCalibrationSync" + success);
        }

        @Override
        public void onCaloriesSync(boolean success) {
            DLog.e("ConnectionFragment", "onCaloriesSync(A)");
            DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
            // Same ordering as onSettingsSync: username if supported, otherwise data.
            if (deviceInfo != null && deviceInfo.supportUsername()) {
                DeviceManager.getInstance().syncUsername();
            }
            else {
                DeviceManager.getInstance().syncData();
            }
        }

        @Override
        public void onUsernameSync(boolean b) {
            DLog.e("ConnectionFragment", "onUsernameSync");
            // Runs whether or not the username step succeeded.
            DeviceManager.getInstance().syncData();
        }

        @Override
        public void onHeartRateSettingsSync(boolean b) {
            DLog.e("ConnectionFragment", "onHeartRateSettingsSync");
        }

        @Override
        public void onDataSync(boolean success) {
            DLog.e("ConnectionFragment", "onDataSync(A)");
            if (success)
            {
                // Devices that expose a device-info service report it before the battery level;
                // onBleVersionUpdate then asks for the battery. Others go straight to the battery
                // level.
                if (DeviceManager.getInstance().hasDeviceInfoService()) {
                    DeviceManager.getInstance().getDeviceInfo();
                }
                else {
                    DeviceManager.getInstance().getBatteryLevel();
                }
            }
            else {
                UIUtils.hideDialog();
                UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
                // Connection host
                performActionAfterSync();
            }
            DLog.e("ConnectionFragment", "onSettingsData" + success);
        }

        @Override
        public void onDeviceDisconected() {
            DLog.e("ConnectionFragment", "onDeviceDisconected(A)");
            // A requested reconnect restarts discovery with this listener; otherwise the sync ends
            // and the service's listener is restored.
            if (needConnect == true)
            {
                performActionBeforeSync(Session.ConnectionHost.HOME, this);
                DeviceManager.getInstance().discoverAll(false);
                UIUtils.showDialog(context, R.string.discovering);
            }
            else {
                performActionAfterSync();
                if (hasPairError == false) {
                    if (!DeviceManager.getInstance().isBluetoothEnabled()) {
                        UIUtils.hideDialog();
                    } else {
                        UIUtils.hideDialog();
                    }
                }
            }
            needConnect = false;
        }

        @Override
        public void onBatteryLevelUpdate(int level) {
            DLog.e("ConnectionFragment", "onBatteryLevelUpdate(A)");
            // Update battery level
            DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
            User user = Session.getInstance().user;
            Settings settings = null;
            if (deviceInfo != null) {
                DLog.e("ConnectionFragment", "onBatteryLevelUpdate(B)" + level);
                deviceInfo.batteryLevel = level;
                // Persists the new battery level against the current user; the record is only
                // touched when deviceInfo exists.
                DeviceInfoManager.getInstance().updateDeviceInfo(deviceInfo, user);
                settings = Session.getInstance().settings;
            }
            // Battery level is the last device step of a sync, so the data link is closed here
            // before any track-record transfer starts.
            DeviceManager.getInstance().closeDataLinkIfNeeded();
            UIUtils.hideDialog();

            if (deviceInfo != null && deviceInfo.supportTrackRecord()) {
                UIUtils.hideDialog();
                UIUtils.showDialog(context, R.string.s4_sync_track_data);
                TrackRecordManager.getInstance().setListener(trackRecordManagerListener);
                TrackRecordManager.getInstance().syncTrackRecord();
                DLog.e("ConnectionFragment", "TrackRecordManagerTrackRecordManagerTrackRecordManagerTrackRecordManager");
            }
            // Update text views
            updateTextViews();
            // Clears the first-sync marker in Session; the local isFirst copy keeps its value
            // until onSetWeather or a manual sync sets it again.
            Session.getInstance().isFirst=false;
        }

        @Override
        public void onDevicePairError() {
            DLog.e("ConnectionFragment", "onDevicePairError(A)");
            // The alert appears only for the first pair error. Repeated errors just keep the flag
            // set and restore the service listener.
            if (hasPairError == false) {
                UIUtils.showAlert(R.string.error, R.string.pair_error, context);
                // Dismiss
                UIUtils.hideDialog();
            }
            // Set flag
            hasPairError = true;
            // Set cancel listener
            performActionAfterSync();
        }

        @Override
        public void onLinklossOccur() {
            DLog.e("ConnectionFragment", "onLinklossOccur(A)");
            // A link loss blocks auto-connect and linking like a pair error, but without an alert.
            hasPairError = true;
            performActionAfterSync();
        }

        @Override
        public void onBleVersionUpdate(String bleVersion) {
            DLog.e("ConnectionFragment", "onBatteryLevelUpdate(A)");

            User user = Session.getInstance().user;
            DeviceInfo deviceInfo = Session.getInstance().deviceInfo;

            if (user != null && deviceInfo != null) {
                DLog.e("ConnectionFragment", "onBleVersionUpdate" + bleVersion);
                // Stores the reported BLE version only when both a user and device info are
                // loaded; the battery request below runs regardless.
                deviceInfo.bleVersion = bleVersion;
                DeviceInfoManager.getInstance().updateDeviceInfo(deviceInfo, user);
            }

            DeviceManager.getInstance().getBatteryLevel();
        }

        @Override
        public void onDeviceBusy() {
            DLog.e("ConnectionFragment", "onDeviceBusy(A)");
            // Hide
            UIUtils.hideDialog();
        }

        @Override
        public void onSetWeather(boolean success) {
            DLog.e("ConnectionFragment", "onSetWeather(A)");
            if (success == true) {
                // Starts the data link only when no workout is running, after refreshing isFirst
                // from Session.
                if(WorkoutManager.getInstance().runMode == WorkoutManager.RunMode.RUN_MODE_IDLE) {
                    DLog.e("ConnectionFragment", "onSetWeather(B)");
                    isFirst = Session.getInstance().isFirst;
                    DLog.e("ConnectionFragment", "isFirst(B)" + isFirst);

                    DeviceManager.getInstance().makeDataLink();
                }
            }
            else {
                UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
            }
        }
    };

    private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onShowMenu();
            }
        }
    };

    private View.OnClickListener heartRateButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A reading needs an active link; without one, this shows a device-not-found alert.
            if (DeviceManager.getInstance().isConnected()) {
                // Gives the device 50 countdown ticks, about 50 seconds, to report a nonzero rate
                // before updateScreenRunnable gives up.
                countDown = 50;
                state = State.DETECT_STATE;
                // Re-installs this listener because onStop or a failed sync may have handed
                // DeviceManager to the service.
                DeviceManager.getInstance().setListener(deviceManagerListener);
                DeviceManager.getInstance().startHeartRateMonitor();
                lockScreen();
                handler.post(updateScreenRunnable);
            } else {
                UIUtils.showAlert(R.string.error, R.string.device_not_found, context);
            }
        }
    };

    private View.OnClickListener syncButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar calendar = Calendar.getInstance();
            int minutes = calendar.get(Calendar.MINUTE); // gets minutes
            int hours = calendar.get(Calendar.HOUR_OF_DAY); // gets hours

            calendar.setTimeZone(timeZone);
            int minutesA = calendar.get(Calendar.MINUTE); // gets minutes
            int hoursA = calendar.get(Calendar.HOUR_OF_DAY); // gets hours

            // Bluetooth must be on, and no workout may be started or stopping. Each press clears
            // the pair-error flag and sets performSync, so a new attempt is not blocked by an
            // earlier failure.
            if (DeviceManager.getInstance().isBluetoothEnabled() == true){
                DLog.e("ConnectionFragment", "syncButtonClickListener(A) ");
                boolean isConnectingOrDiscovering = false;
                // Initialize
                hasPairError = false;
                performSync = true;
                retry = 0;
                if (WorkoutManager.getInstance().runMode != WorkoutManager.RunMode.RUN_MODE_START
                        && WorkoutManager.getInstance().runMode != WorkoutManager.RunMode.RUN_MODE_STOP) {
                    // If the device is already connected, this goes straight to the data link and
                    // skips discovery; the shared flag then selects the connecting dialog instead
                    // of discovering.
                    if (DeviceManager.getInstance().isConnected() && ConnectionManager.getInstance().isCurrentDeivceConnected()) {
                        DLog.e("ConnectionFragment", "syncButtonClickListener(B)");
                        // Set connection host
                        performActionBeforeSync(Session.ConnectionHost.HOME, deviceManagerListener);
                        isFirst = true;
                        DeviceManager.getInstance().makeDataLink();
                        isConnectingOrDiscovering = true;
                    }

                    if (isConnectingOrDiscovering == false) {
                        DLog.e("ConnectionFragment", "syncButtonClickListener(D)");
                        // Set connection host
                        performActionBeforeSync(Session.ConnectionHost.HOME, deviceManagerListener);
                        // Both branches discover; only when neither DeviceManager nor
                        // ConnectionManager reports a connection is isFirst also forced true.
                        if (!DeviceManager.getInstance().isConnected() &&
                                !ConnectionManager.getInstance().isCurrentDeivceConnected()) {
                            DLog.e("ConnectionFragment", "syncButtonClickListener(E)");
                            isFirst = true;
                            DeviceManager.getInstance().discoverAll(false);
                            UIUtils.showDialog(context, R.string.discovering);
                        }
                        else {
                            DeviceManager.getInstance().discoverAll(false);
                            UIUtils.showDialog(context, R.string.discovering);
                        }
                    } else {
                        UIUtils.showDialog(context, R.string.connecting);
                    }
                }
                else {
                    UIUtils.showAlert(R.string.c1_reminder, R.string.c1_no_sync, context);
                }
            }
            else {
                UIUtils.showAlert(R.string.error, R.string.turn_on_bluetooth_alert, context);
            }
        }
    };

    /**
     * Only reschedules itself every 500 ms while the fragment is resumed.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, 500);
        }
    };

    private Runnable updateScreenRunnable = new Runnable() {
        @Override
        public void run() {

            // With no current device connected, the loop drops to idle, refreshes the views and
            // stops rescheduling. onResume or a heart-button tap starts it again.
            if (ConnectionManager.getInstance().isCurrentDeivceConnected() == false)
            {
                state = State.IDLE_STATE;
                updateTextViews();
                updateTitle();
            }
            else{
                countDown--;
                // Timeout: the monitor is stopped and message 123 unlocks the screen only if a
                // measurement was in progress. Once the count is at or below zero, each later tick
                // rewrites "0".
                if (countDown <= 0)
                {
                    heartRateTextView.setText("0");
                    if (state == State.DETECT_STATE) {
                        DeviceManager.getInstance().stopHeartRateMonitor();
                        handler.obtainMessage(123).sendToTarget();
                    }
                    state = State.IDLE_STATE;
                }

                // Drops any pending copy before re-posting, so extra posts from onResume, the
                // button or onUpdateHRM still leave one one-second tick queued.
                handler.removeCallbacks(updateScreenRunnable);
                // Update the info
                updateTextViews();
                updateTitle();
                handler.postDelayed(this, 1000);
            }
            DLog.e("ConnectionFragment", "" + DeviceManager.getInstance().getListener());
        }
    };

    /**
     * Built once per registration in onCreateView; the receiver below acts on the hide-alert and
     * make-data-link actions.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_SYNC_DATA);
        intentFilter.addAction(BROADCAST_HIDE_SHOWALERT);
        intentFilter.addAction(BROADCAST_MAKE_DATA_LINK);
        return intentFilter;
    }

    public BroadcastReceiver syncDataBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            DLog.e("ConnectionFragment", "syncDataBroadcastReceiver(A)");
            // Dismiss alert
            if (BROADCAST_HIDE_SHOWALERT.equals(action)) {
                DLog.e("ConnectionFragment", "syncDataBroadcastReceiver(B)");
                UIUtils.hideAlert();
            }
            // For Sync
            if (BROADCAST_MAKE_DATA_LINK.equals(action)) {
                DLog.e("ConnectionFragment", "syncDataBroadcastReceiver(F)");
                // An external request for a data link is treated as a first sync and takes the
                // listener back before linking.
                isFirst = true;
                // Set connection host
                performActionBeforeSync(Session.ConnectionHost.HOME, deviceManagerListener);
                DeviceManager.getInstance().makeDataLink();
            }
        }
    };

    Runnable connectionRunnable = new Runnable() {
        @Override
        public void run() {
            checkBleButton();
            handler.postDelayed(this, 1000);
        }
    };

    protected void checkBleButton() {
        boolean bleOn = false;

        if (ConnectionManager.getInstance().isCurrentDeivceConnected()) {
            bleOn = true;
        }

        // INVISIBLE keeps the BLE indicator's space in the layout, so nothing shifts when the
        // connection changes.
        if (bleOn) { bleLayout.setVisibility(View.VISIBLE); }
        else { bleLayout.setVisibility(View.INVISIBLE); }
    }


    // Select device
    public DeviceListDialogFragment.DeviceListDialogFragmentListener deviceListDialogListener = new DeviceListDialogFragment.DeviceListDialogFragmentListener() {
        @Override
        public void onDeviceSelected(int which) {
            // Saved first so the sign-up and upgrade dialogs can reconnect to the same entry
            // through connectAtSelectedIndex.
            selectedIndex = which;
            List<BluetoothDevice> list = DeviceManager.getInstance().getDeviceList();
            if (which < list.size())
            {
                final BluetoothDevice bd = list.get(which);
                if (bd != null) {
                    // Load user by device id
                    final User user = DeviceInfoManager.getInstance().getUserByDeviceID(bd.getAddress());
                    if (user != null) {
                        Session.getInstance().setPreferenceUserID(user.userID);
                        Session.getInstance().loadUser();
                        DeviceManager.getInstance().connectDevice(bd);
                        UIUtils.showDialog(context, R.string.connecting);
                    }
                    else {
                        final User currentUser = Session.getInstance().user;
                        if (currentUser != null) {
                            showUserNotFoundAlert();
                        }
                        else {
                            // Go to sign up with user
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
     * Yes follows the same sign-up path as a device with no user at all; No moves on to the
     * upgrade question.
     */
    public void showUserNotFoundAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.c2_new_device_found);
        builder.setMessage(R.string.c2_new_device_found);
        builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Go to sign up with user
                goToSignUp = true;
                Session.getInstance().user = null;
                Session.getInstance().settings = null;
                connectAtSelectedIndex();
            }
        });
        builder.setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                showUpgradeAlert();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void connectAtSelectedIndex() {
        List<BluetoothDevice> list = DeviceManager.getInstance().getDeviceList();
        // Does nothing when the list has shrunk below the saved index.
        if (selectedIndex < list.size())
        {
            BluetoothDevice bd = list.get(selectedIndex);
            // Connect device
            UIUtils.showDialog(context, R.string.connecting);
            DeviceManager.getInstance().connectDevice(bd);
        }
    }

    /**
     * Yes leads to the clear-data question; No ends the flow without connecting.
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
                // User cancelled the dialog
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showClearBeforeUpgradeAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.c2_new_device_found);
        builder.setMessage(R.string.c2_clear_data_before_upgrade);
        builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Clear the data and upgrade
                User user = Session.getInstance().user;
                if (user != null) {
                    SleepManager.getInstance().clearSleepData(user);
                    RunManager.getInstance().clearRunData(user);
                    ActivityManager.getInstance().clearActivityData(user);
                }
                connectAtSelectedIndex();
            }
        });
        builder.setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                connectAtSelectedIndex();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // Track record
    private TrackRecordManagerListener trackRecordManagerListener = new TrackRecordManagerListener() {
        @Override
        public void onTrackDataSync(boolean success) {
            DLog.e("ConnectionFragment", "onTrackDataSync");
            UIUtils.hideDialog();
            DLog.e("ConnectionFragment", "onTrackDataSynchhahahahahahhahahhahah");
            // Track sync is the end of the chain, so this re-installs deviceManagerListener as the
            // device listener with host HOME.
            performActionBeforeSync(Session.ConnectionHost.HOME, deviceManagerListener);
        }

        @Override
        public void onGpsGetBasicDataSync(boolean success) {
            DLog.e("ConnectionFragment", "onGpsGetBasicDataSync");
            UIUtils.hideDialog();
            UIUtils.showDialog(context, R.string.s4_sync_data);
            DLog.e("ConnectionFragment", "onGpsGetBasicDataSynchhahahahahahhahahhahah");
        }

        @Override
        public void onProgressUpdate(int currentRecord, int noOfRecords) {
            // currentRecord is zero-based, so record 0 of 4 shows as "1/4".
            String recordString = String.format("%d/%d", currentRecord + 1, noOfRecords);
            UIUtils.updateDialog(recordString);
        }

        @Override
        public void onDeviceDisconnected() {
            DLog.e("ConnectionFragment", "Track record listener onDeviceDisconnected");
            // Disconnects while Bluetooth is off are ignored here, and needConnect then stays as
            // it was.
            if (DeviceManager.getInstance().isBluetoothEnabled()) {
                if (needConnect == true) {
                    performActionBeforeSync(Session.ConnectionHost.HOME, deviceManagerListener);
                    DeviceManager.getInstance().discoverAll(false);
                    UIUtils.showDialog(context, R.string.discovering);
                } else {
                    UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
                    UIUtils.hideDialog();
                }

                needConnect = false;
            }
        }
    };
}
