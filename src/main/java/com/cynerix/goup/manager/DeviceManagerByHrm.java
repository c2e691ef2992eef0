/*
 * Manages the connection between the app and a Bluetooth LE wearable, and turns app requests into
 * 20-byte command packets. Scanning fills an address-keyed device list. connectDevice then starts
 * and binds a client service, and that service reports connection, discovery, battery and data
 * events through local broadcasts caught by mCommonBroadcastReceiver. Outgoing commands pass
 * through sendCommand, which records currentCommand and arms a packet-timeout monitor. Each
 * incoming packet is offered first to the notification handlers and then to the handler registered
 * for currentCommand. Finished commands are reported to DeviceManagerListener, and some finished
 * commands chain into the next request, such as the daily, sleep and run data sync. Nearly all
 * timers and callbacks run through the one `handler`, so state is shared on that handler's thread.
 */
package com.cynerix.goup.manager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.ble.BLEService.Command;
import com.cynerix.goup.ble.commandhandler.CommandHandler;
import com.cynerix.goup.ble.commandhandler.DeleteDataHandler;
import com.cynerix.goup.ble.commandhandler.EndUpgradeHandler;
import com.cynerix.goup.ble.commandhandler.FindMeHandler;
import com.cynerix.goup.ble.commandhandler.GPSExeControlHandler;
import com.cynerix.goup.ble.commandhandler.GPSGetBasicHandler;
import com.cynerix.goup.ble.commandhandler.GPSGetFileHandler;
import com.cynerix.goup.ble.commandhandler.GPSGetSettingsHandler;
import com.cynerix.goup.ble.commandhandler.GPSLinkHandler;
import com.cynerix.goup.ble.commandhandler.GPSRealTimeHandler;
import com.cynerix.goup.ble.commandhandler.GPSSetSettingsHandler;
import com.cynerix.goup.ble.commandhandler.GetActivityDataHandler;
import com.cynerix.goup.ble.commandhandler.GetAllDayHandler;
import com.cynerix.goup.ble.commandhandler.GetAllSettingsHandler;
import com.cynerix.goup.ble.commandhandler.GetRunHandler;
import com.cynerix.goup.ble.commandhandler.GetSettingsHandler;
import com.cynerix.goup.ble.commandhandler.GetSleepHandler;
import com.cynerix.goup.ble.commandhandler.GetTrackRecordHandler;
import com.cynerix.goup.ble.commandhandler.GetWeatherHandler;
import com.cynerix.goup.ble.commandhandler.LinkHandler;
import com.cynerix.goup.ble.commandhandler.RequestUpgradeHandler;
import com.cynerix.goup.ble.commandhandler.SaveExerciseHandler;
import com.cynerix.goup.ble.commandhandler.SendUpgradeHandler;
import com.cynerix.goup.ble.commandhandler.SendVibrationHandler;
import com.cynerix.goup.ble.commandhandler.SetEventHandler;
import com.cynerix.goup.ble.commandhandler.SetHeartRateZoneHandler;
import com.cynerix.goup.ble.commandhandler.SetReminderHandler;
import com.cynerix.goup.ble.commandhandler.SetSettingsHandler;
import com.cynerix.goup.ble.commandhandler.SetStrideHandler;
import com.cynerix.goup.ble.commandhandler.SetUsernameHandler;
import com.cynerix.goup.ble.commandhandler.StartExerciseHandler;
import com.cynerix.goup.ble.commandhandler.StartHeartRateMonitorHandler;
import com.cynerix.goup.ble.commandhandler.StopExerciseHandler;
import com.cynerix.goup.ble.commandhandler.StopHeartRateMonitorHandler;
import com.cynerix.goup.ble.commandhandler.UnlinkDataHandler;
import com.cynerix.goup.ble.commandhandler.WatchControlHandler;
import com.cynerix.goup.bluetooth.ScannerServiceParser;
import com.cynerix.goup.bluetooth.byhrm.BluetoothClientServiceByHrm;
import com.cynerix.goup.listener.WorkoutManagerListener;
import com.cynerix.goup.model.Calibration;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.DeviceInfo.DeviceType;
import com.cynerix.goup.model.HeartRateSettings;
import com.cynerix.goup.model.NotificationInfo;
import com.cynerix.goup.model.NotificationInfo.NotificationMode;
import com.cynerix.goup.model.NotificationInfo.NotificationType;
import com.cynerix.goup.model.Reminder;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.newco.core.R;
import com.radiusnetworks.bluetooth.BluetoothCrashResolverByHrm;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Singleton that owns the client service binding, the scan results and the request/response state
 * for one device. It can be subclassed through getClientServiceClass and getActionPrefix to drive
 * a different client service.
 */
@TargetApi(18)
public class DeviceManagerByHrm {
	
	public static final int VERSION = 159; 
	
	public static final String TAG = "DeviceManagerByHrm";
	
	/**
	 * Creates the shared instance on first use. The method is synchronized, so callers racing on
	 * that first use get the same object. The no-argument Handler fields bind to the looper of the
	 * thread making this first call, so that thread needs a looper and later receives all posted
	 * work.
	 */
	public static synchronized DeviceManagerByHrm getInstance(){
		if (instance==null){
			instance = new DeviceManagerByHrm();
		}
		return instance;	
	}
	
	public DeviceManagerListener getListener(){
		return this.listener;
	}
	
	// the GATT client service of this manager's device, and the prefix of its broadcast actions
	protected Class<?> getClientServiceClass() {
		return BluetoothClientServiceByHrm.class;
	}
	
	/**
	 * The empty prefix leaves the broadcast actions exactly as the client service sends them. A
	 * subclass that returns its own prefix gets a filter that accepts only actions carrying that
	 * prefix, and onReceive removes exactly that many leading characters before comparing.
	 */
	protected String getActionPrefix() {
		return "";
	}
	
	private static final long SCAN_DURATION = 5000;
	private static final String PARAM_UUID = "param_uuid";
	private static final String CUSTOM_UUID = "custom_uuid";
	private static final int BLE_PROFILE_CONNECTED = 20;
	private static final int BLE_PROFILE_DISCONNECTED = 21;
	private static final boolean DEVICE_IS_BONDED = true;
	private static final boolean DEVICE_NOT_BONDED = false;
	static final int NEAREST_RSSI = 0;
	static final int NO_RSSI = -1000;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_SELECT_DEVICE = 1;
	
	private static final int STATE_OFF = 10;
	private static final int STATE_READY = 10;
	/**
	 * Builds the filter for mCommonBroadcastReceiver. Each action here needs a matching branch in
	 * onReceive, or the broadcast is received and then dropped.
	 */
	private IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(getActionPrefix() + "no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_CONNECTION_STATES");
		intentFilter.addAction(getActionPrefix() + "no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_SERVICES_DISCOVERED");
		intentFilter.addAction(getActionPrefix() + "no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_BOND_STATE");
		intentFilter.addAction(getActionPrefix() + "no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_BATTERY_LEVEL");
		intentFilter.addAction(getActionPrefix() + "com.cynerix.BROADCAST_NORMAL_COMM_READ");
		intentFilter.addAction(getActionPrefix() + "no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_ERROR");
		intentFilter.addAction(getActionPrefix() + "com.cynerix.proximity.BROADCAST_ALERT_LEVEL");
		intentFilter.addAction(getActionPrefix() + "com.cynerix.BROADCAST_HRM_COMM_READS");
		intentFilter.addAction(getActionPrefix() + "com.cynerix.BROADCAST_BIKE_COMM_READ");
		intentFilter.addAction(getActionPrefix() + "com.cynerix.BROADCAST_SHOES_COMM_READ");
		intentFilter.addAction(getActionPrefix() + "com.cynerix.BROADCAST_MODEL_NO_READ");
		intentFilter.addAction(getActionPrefix() + "com.cynerix.BROADCAST_ACTIVITY_DATA_READ");
		return intentFilter;
	}

	/**
	 * Retry limit and resend delay, in milliseconds, for gpsSyncDataTimeoutRunnable. The delay
	 * actually used comes from the field gps_time_out_count, which holds the same 1200.
	 */
	private static final int  GPS_RETRY_COUNT = 4;
	private static final long GPS_TIME_OUT    = 1200;
	
	public  static final String PACKET_TAG = "DeviceManagerByHrmPacket";
	private static DeviceManagerByHrm instance;
	protected Context context = null;
	/**
	 * Response parsers keyed by Command.ordinal(). handleData looks up the one matching
	 * currentCommand, so a command with no entry here gets its replies ignored.
	 */
	private SparseArray<CommandHandler> commandHandlers;
	/**
	 * Parsers for packets the device may send unprompted. handleData tries each of them before any
	 * command handler.
	 */
	private List<CommandHandler> notificationCommandHandlers;
	int retry_count = 0;
	int retry_times = 0;

	/**
	 * Latest non-zero heart rate from the strap. It is static so other code can read it without
	 * the manager, and only the singleton instance writes it.
	 */
	public static int heartRate =0;
	public WorkoutManagerListener hrListener;
	public DeviceManagerListener listener;
	/**
	 * Address of the device being connected. onDeviceDisconnected clears it only after a
	 * successful unbind.
	 */
	public String deviceToConnect = null;
	/**
	 * Device whose connection the service last reported. isConnected does not check it, but
	 * connectDevice reads its address whenever isConnected is true.
	 */
	public BluetoothDevice connectedDevice = null;
	public BluetoothAdapter bluetoothAdapter = null;
	public DeviceInfo deviceInfo = null;
	
	private BluetoothCrashResolverByHrm bluetoothCrashResolverByHrm;
	//for bluetooth
	public List<BluetoothDevice> deviceList;
	/**
	 * Scan results keyed by device address: the advertised name here and the latest RSSI in
	 * devRssiValues. discoverAll replaces both maps together with deviceList.
	 */
	public Map<String, String> deviceNameValues;
	Map<String, Integer> devRssiValues;
	
	/**
	 * Command whose reply is awaited. sendCommand sets it, and handleData resets it to NO_COMMAND
	 * once the matching handler finishes.
	 */
	private BLEService.Command currentCommand = BLEService.Command.NO_COMMAND;
	/**
	 * Holds the last packet handed to handleData by message code 4. It is replaced on each such
	 * message, not filled in place.
	 */
	byte[] comm_data = new byte[20];
	  
	private Handler mHandler = new Handler();
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mIsScanning = false;
    private UUID mUuid;
    private boolean mIsCustomUUID;
    /**
     * Set by the connection broadcast and cleared on disconnect, link loss or error. isConnected
     * also needs mBinder, so a connected flag with no bound service still reads as not connected.
     */
    protected boolean mDeviceConnected = false;
    /**
     * Set by closeDataLink so that the disconnect broadcast which follows is reported as an
     * unlink. The disconnect branch clears it in every case.
     */
    private boolean closedByUser = false;
    private Button mConnectButton;
    private Button mScanButton;
	private TextView mBatteryLevelView;
	private TextView mDeviceNameView;
    
    private Handler notificationHandler = new Handler();
    /**
     * Number of resends done by gpsSyncDataTimeoutRunnable. Setting it to GPS_RETRY_COUNT or
     * higher makes the next timeout give up without resending.
     */
    private int gpsRetry = 0;
    private byte[] currentBleCommand = null;
    /**
     * Time of the last command reply, set by startSyncDataMonitor and by handleData.
     * checkSyncDataTimeoutRunnable compares against it.
     */
    private Date lastPacketTime;
    private Date lastGpsCountTime = null;
    /**
     * Delay in milliseconds used by the GPS sync and get-file monitors.
     */
    private int gps_time_out_count = 1200;
    private int index = 0;
    
	private Handler sync_handler = new Handler();

	/**
	 * Repeats once a second and counts ticks in rounds of 33. A round ends when retry_count passes
	 * 32, and each round end increments retry_times. On the third round end (the 99th run of a
	 * fresh pair of counters) it returns without reposting. retry_times is never reset here, so a
	 * later start stops again after the next round.
	 */
	Runnable run_ic_sync = new Runnable() {
		@Override
		public void run() {
			retry_count++;
			if (retry_count > 32) {
				retry_count = 0;
				retry_times++;
				if (retry_times > 2) {
					return;
				}
			}
			sync_handler.postDelayed(run_ic_sync, 1000);
		}
	};
	
	/**
	 * Fires gps_time_out_count ms after startGetFileMonitor when nothing cancelled it. It cancels
	 * its own posting and reports onGpsGetFile(true) to the listener.
	 */
	public Runnable gpsGetFileTimeoutRunnable = new Runnable() {		
		@Override
		public void run() {
			DeviceManagerByHrm.this.stopGetFileMonitor();
			if (listener != null){
				listener.onGpsGetFile(true);
	        }
		}
	};
	
	/**
	 * Resends the pending GPS command until the retry budget runs out. lastGpsCountTime is
	 * dereferenced here, so startGpsSyncDataMonitor must have run first.
	 */
	public Runnable gpsSyncDataTimeoutRunnable = new Runnable(){

		@Override
		public void run() {
			Date date = new Date();
	    	long timePassed = date.getTime() - lastGpsCountTime.getTime();
	    	DLog.e(TAG,"gpsSyncDataTimeoutRunnable "+ timePassed);
			// The resend needs retries left, saved command bytes and a pending command. Starting
			// from gpsRetry 0, the runnable resends four times, each 1200 ms apart; on the fifth
			// firing it clears the pending state and reports a timeout.
			if ((gpsRetry <GPS_RETRY_COUNT) && (currentBleCommand!=null) &&  (currentCommand!=BLEService.Command.NO_COMMAND) ){
				gpsRetry++;
				sendCommand(currentBleCommand, currentCommand);
				// sendCommand has already re-armed the generic sync monitor; this line re-arms the
				// GPS resend timer.
				handler.postDelayed(this, gps_time_out_count);
			}else{
				DLog.e(TAG,"stop retry");
				currentBleCommand = null;
				currentCommand = BLEService.Command.NO_COMMAND;
				stopGpsSyncDataMonitor();
				gpsRetry=0;
				if (listener != null){
					listener.onDeviceTimeout();
		        }
			}
		}	
	};
	
	/**
	 * Closes the data link once the user has been idle for two minutes. It acts only when the
	 * device this manager knows is the same device the Session holds.
	 */
	public Runnable closeDataLinkRunnable = new Runnable(){

		public DeviceInfo deleteDeviceInfo;

		@Override
		public void run() {
		 	Date date = new Date(); 
		 	// Idle time is measured from Session.lastTouchTime. A running scan postpones the
		 	// close, because an active discovery means the user is still choosing a device.
		 	if ((date.getTime()-Session.getInstance().lastTouchTime.getTime() > 2*60*1000) && !mIsScanning){
		 		deleteDeviceInfo = DeviceManagerByHrm.this.deviceInfo;
		 		DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
		 		// Matching deviceID values confirm that the session still refers to this manager's
		 		// device. When the IDs differ or either info is null, nothing is closed and no
		 		// recheck is posted.
		 		if (deleteDeviceInfo!=null && deviceInfo!=null && deleteDeviceInfo.deviceID.equals(deviceInfo.deviceID)){
		 			DLog.e(TAG,"closeDataLinkIfNeeded close now");
		 			closeDataLink();
		 		}
		 	}else{
		 		DLog.e(TAG,"closeDataLinkIfNeeded fail check again in 10 secs "+Session.getInstance().lastTouchTime);
		 		DLog.e(TAG,"closeDataLinkIfNeeded isScanning"+mIsScanning);
		 		// Not idle yet, or still scanning, so the check runs again in 10 seconds. The
		 		// connection and services-discovered broadcasts remove this posting.
		 		handler.postDelayed(this,10*1000);
		 	}
		}
		
	};
    
    /**
     * Watches for a stalled reply. Example: the timer fires 10 s after the send; if the last
     * packet came 6000 ms ago it rechecks 10 s later, and a gap of 16000 ms then exceeds the 9000
     * ms limit.
     */
    public Runnable checkSyncDataTimeoutRunnable = new Runnable(){

		@Override
		public void run() {
			Date date = new Date();
	    	long timePassed = date.getTime() - lastPacketTime.getTime();
	    	DLog.e(TAG,"checkSyncDataTimeoutRunnable "+ timePassed);
	    	// On a timeout the runnable reports onDeviceTimeout and does not repost itself, so a
	    	// new sendCommand is needed to watch again.
	    	if (timePassed > 9000){
	    		if (listener != null){
					listener.onDeviceTimeout();
		        }
	    	}else{
	    		handler.postDelayed(this, 10000);
	    	}
		
		}
    	
    };
	
    /**
     * Ends a discovery 15 s after discoverAll and reports that no device was found. When devices
     * were found they were already reported one by one from addDevice.
     */
    public Runnable discoverTimeoutRunnable = new Runnable() {
		
		@Override
		public void run() {
			stopScan();
			DLog.e(TAG, "discoverTimeoutRunnable(AAAAA)");
			if (listener != null){
				DLog.e(TAG, "discoverTimeoutRunnable(BBBB)");
				listener.onDeviceDiscover(false, null);
			}
		}
	};
	
	/**
	 * Reports a failed connection 30 s after connectDevice. Only the services-discovered broadcast
	 * or a disconnect cancels it; the plain connected state does not.
	 */
	public Runnable connectTimeoutRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (listener != null){
				DLog.e(TAG, "connectTimeout");
				listener.onDeviceConnect(false, null);
			}
		}
	};
	
	public Handler deviceListHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 6:
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

	/**
	 * Handles messages by numeric code: 2 disconnects, 7 reports a pairing error, and 4 carries a
	 * characteristic value identified by its UUID string. The other codes are only logged.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			DLog.e(TAG, "massage received :@@@@@@@@@@@@@@@@@@@@@@@@" + msg.what);
			switch (msg.what) {
			case 1:
				DLog.e(TAG, "BLE_CONNECT_MSG");
				break;
			// Drops the GATT link through the service, then tells the listener about the
			// disconnect.
			case 2:
				DLog.e(TAG, "BLE_DISCONNECT_MSG(A)");
				disconnectCurrentDevice();
				if (listener!=null){
					DLog.e(TAG, "BLE_DISCONNECT_MSG(B)");
					listener.onDeviceDisconected();
				}
				break;
			// Case 7 has no break, so after the pairing error it also runs the code-3 logging and
			// extra lookup.
			case 7:
				DLog.e(TAG, "BLE_PAIR_ERROR(A)");
				if (listener!=null){
					listener.onDevicePairError();
				}
				// falls through
			case 3:
				DLog.e(TAG, "BLE_READY_MSG");
				Bundle msgData = msg.getData();
				BluetoothDevice device = msgData.getParcelable(BluetoothDevice.EXTRA_DEVICE);
				break;
			case 5:
				DLog.e(TAG, "BLE_WRITE_MSG");
				break;
			case 6:
				DLog.e(TAG, "GATT_DEVICE_FOUND_MSG isMainThread"+AndUtils.isMainThread());
				DLog.e(TAG, "GATT_DEVICE_FOUND_MSG");
				
				break;
			// The Bundle carries the characteristic UUID as text. It is compared ignoring case
			// against the battery, alert-level and normal-read UUIDs to choose the action.
			case 4:
				DLog.e(TAG, "BLE_VALUE_MSG(A)");
                Bundle data = msg.getData();
                String uuidval = data.getString("com.cynerix.ble.BLEService.uuidval");
                if ( uuidval != null ){
                	if ( uuidval.equalsIgnoreCase(BLEService.BATT_CHAR_UUID.toString()) ){
                		byte[] batt = data.getByteArray("com.cynerix.ble.BLEService.battval");
                		// Only the first byte is used as the battery level. An empty array sends
                		// no update.
                		if (batt.length > 0 ){
                			if (listener!=null){
                				listener.onBatteryLevelUpdate(batt[0]);
                			}
                			
                		}
                		
                	}else if (uuidval.equalsIgnoreCase(BLEService.ALERT_LEVEL_CHAR_UUID.toString())){
                		
                	}else if (uuidval.equalsIgnoreCase(BLEService.NORMAL_READ_CHAR_UUID.toString())){
                		// Normal-read values take the same path as the broadcast data, into the
                		// command and notification parsers.
                		comm_data = data.getByteArray("com.cynerix.ble.BLEService.normcomm");
                		handleData(comm_data);
                	}else {
                		DLog.e(TAG, "BLE_VALUE_MSG(H)");
                	}
            			
                }             
				break;
			default:
				DLog.e(TAG, "default");
				super.handleMessage(msg);
			}
		}
	};
	
	/**
	 * Keeps mBinder in step with the client service. mBinder being non-null is the condition most
	 * send methods check before writing.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			DLog.e(TAG,"onServiceConnected");
			mBinder = (BluetoothClientServiceByHrm.BluetoothBinder) service;
			// Passes the localized find-me text to the service as soon as the binder exists.
			mBinder.setFindMeString(context.getString(R.string.find_me));
			//service connected
			onServiceBinded();
			DLog.e(TAG,"onServiceConnected(A)");
			if (mBinder.isConnected()){
				DLog.e(TAG,"mServiceConnection(B)");	
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			DLog.e(TAG,"onServiceDisconnected(A)");
			// Android calls onServiceDisconnected only when the service is lost unexpectedly, not
			// on unbindService, so this is the one place here that clears mBinder.
			mBinder = null;
			onServiceUnbinded();
		}
	};

	// handles the broadcasts sent by the bluetooth client service
	private BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The prefix is removed by character count. This works because the filter from
			// makeIntentFilter only admits actions that start with the prefix.
			String action = intent.getAction().substring(getActionPrefix().length());
			DLog.e(TAG, "actionactionactionactionactionaction" + action);
			if ("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_CONNECTION_STATES".equals(action)) {
				DLog.e(TAG, "onReceive(B)");
				int state = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.proximity.EXTRA_CONNECTION_STATE", 0);
				DLog.e(TAG, "mCommonBroadcastReceiver(A)" + state);
				// State 0 is a disconnect and state 1 a connect; any other value is ignored.
				switch (state) {
				case 0:
					// On disconnect, pending connect-timeout and idle-close checks are cancelled
					// so they cannot fire against a dead link. The manager then unbinds before the
					// listener is told.
					handler.removeCallbacks(connectTimeoutRunnable);
					handler.removeCallbacks(closeDataLinkRunnable);
					onDeviceDisconnected();
					if (listener != null) {
						listener.onDeviceDisconected();
					}
					// A disconnect that follows closeDataLink is reported as a successful unlink,
					// and the packet watchdog is stopped.
					if (closedByUser) {
						stopSyncDataMonitor();
						if (listener != null) {
							listener.onDeviceUnlink(true);
						}
					}
					closedByUser = false;
					break;
				case 1: {
					String address = intent.getStringExtra("no.nordicsemi.android.nrftoolbox.proximity.EXTRA_DEVICE_ADDRESS");
					DLog.e(TAG, "mCommonBroadcastReceiver(B)" + address);
					// A malformed address gives null from getBluetoothDevice, and the device is
					// then treated as not supported.
					connectedDevice = getBluetoothDevice(address);
					if (connectedDevice != null) {
						onDeviceConnected();
					} else {
						onDeviceNotSupported();
					}
					break;
				}
				default:
					break;
				}
			} else if ("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_SERVICES_DISCOVERED".equals(action)) {
				DLog.e(TAG, "onServiceDiscovered");
				intent.getBooleanExtra("no.nordicsemi.android.nrftoolbox.proximity.EXTRA_SERVICE_PRIMARY", false);
				intent.getBooleanExtra("no.nordicsemi.android.nrftoolbox.proximity.EXTRA_SERVICE_SECONDARY", false);
				// Service discovery counts as the end of connecting, so both timers are cancelled
				// here.
				handler.removeCallbacks(connectTimeoutRunnable);
				handler.removeCallbacks(closeDataLinkRunnable);
				// onServiceDiscovered, which notifies the listener and may rebind, runs one second
				// after the broadcast.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						onServiceDiscovered();
					}
				}, 1000);
			} else if ("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_BOND_STATE".equals(action)) {
				DLog.e(TAG, "onReceive(C)");
				// The values follow Android's bond states: 11 while bonding and 12 once bonded.
				// The default of 10, not bonded, is ignored.
				int state = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.proximity.EXTRA_BOND_STATE", 10);
				switch (state) {
				case 11:
					onBondingRequired();
					break;
				case 12:
					onBonded();
					break;
				default:
					break;
				}
			} else if ("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_BATTERY_LEVEL".equals(action)) {
				int value = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.proximity.EXTRA_BATTERY_LEVEL", -1);
				// A missing extra yields -1 and is dropped; a level of 0 is dropped as well.
				if (value > 0) {
					onBatteryValueReceived(value);
				}
			} else if ("com.cynerix.proximity.BROADCAST_ALERT_LEVEL".equals(action)) {
				// The alert level goes to onAlertValueReceived whatever its value, including -1
				// when the extra is absent.
				int value = intent.getIntExtra("no.national.proximity.EXTRA_ALERT_LEVEL", -1);
				onAlertValueReceived(value);
			} else if ("com.cynerix.BROADCAST_NORMAL_COMM_READ".equals(action)) {
				final byte[] data = intent.getByteArrayExtra("com.cynerix.EXTRA_NORMAL_COMM_READ");
				// Each data broadcast is moved onto `handler`, so every parser and listener call
				// runs on the thread that owns it, in arrival order.
				handler.post(new Runnable() {
					@Override
					public void run() {
						handleData(data);
					}
				});
			} else if ("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_ERROR".equals(action)) {
				DLog.e(TAG, "onReceive(G)");
				String message = intent.getStringExtra("no.nordicsemi.android.nrftoolbox.proximity.EXTRA_ERROR_MESSAGE");
				int errorCode = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.proximity.EXTRA_ERROR_CODE", 0);
				onError(message, errorCode);
			} else if ("com.cynerix.BROADCAST_HRM_COMM_READS".equals(action)) {
				final byte[] data = intent.getByteArrayExtra("com.cynerix.EXTRA_HRM_COMM_READ");
				handler.post(new Runnable() {
					@Override
					public void run() {
						DLog.e(TAG, "onReceive(HRM)@@@@@@@@@@");
						handleHRMData(data);
						// Byte 1 is read as the unsigned heart rate. A zero reading keeps the last
						// stored value, and a subclass instance never writes the static field.
						if ((data[1] & 0xff) > 0 && DeviceManagerByHrm.this == instance) { // the static heart rate is the strap's
							heartRate = data[1] & 0xff;
						} else if (heartRate > 0) {
							heartRate = heartRate;
						}
					}
				});
			} else if ("com.cynerix.BROADCAST_BIKE_COMM_READ".equals(action)) {
				final byte[] data = intent.getByteArrayExtra("com.cynerix.EXTRA_BIKE_COMM_READ");
				handler.post(new Runnable() {
					@Override
					public void run() {
						handleBIKEData(data);
					}
				});
			} else if ("com.cynerix.BROADCAST_SHOES_COMM_READ".equals(action)) {
				DLog.e(TAG, "SHOES");
				final byte[] data = intent.getByteArrayExtra("com.cynerix.EXTRA_SHOES_COMM_READ");
				handler.post(new Runnable() {
					@Override
					public void run() {
						DLog.e(TAG, "onReceive(SHOES)");
						handleSHOESData(data);
					}
				});
			} else if ("com.cynerix.BROADCAST_MODEL_NO_READ".equals(action)) {
				DLog.e(TAG, "BROADCAST_MODEL_NO_READ");
				final String bleVersion = intent.getStringExtra("com.cynerix.EXTRA_MODEL_NO_READ");
				handler.post(new Runnable() {
					@Override
					public void run() {
						DLog.e(TAG, "onReceiveBLEVersion");
						handleBleVersionData(bleVersion);
					}
				});
			} else if ("com.cynerix.BROADCAST_ACTIVITY_DATA_READ".equals(action)) {
				DLog.e(TAG, "BROADCAST_ACTIVITY_DATA_READ");
				final byte[] data = intent.getByteArrayExtra("com.cynerix.EXTRA_ACTIVITY_DATA_READ");
				handler.post(new Runnable() {
					@Override
					public void run() {
						DLog.e(TAG, "activity data:" + AndUtils.stringFromBytes(data));
						// Packet layout: byte 5 is speed in tenths, bytes 6-7 distance big-endian,
						// 8-9 calories, 10-11 steps, 12 and 13 maximum and average speed in
						// tenths, 14 average heart rate, 15-17 in-zone hours, minutes and seconds.
						// For example, bytes 0x04 0xD2 at 6-7 give 1234, stored as 1.234.
						double speed = data[5] & 0xff;
						double distance = (data[6] & 0xff) << 8 | data[7] & 0xff;
						double cal = (data[8] & 0xff) << 8 | data[9] & 0xff;
						double step = (data[10] & 0xff) << 8 | data[11] & 0xff;
						double maxSpeed = data[12] & 0xff;
						double avgSpeed = data[13] & 0xff;
						double avgHrm = data[14] & 0xff;
						int inZoneHour = data[15] & 0xff;
						int inZoneMinute = data[16] & 0xff;
						int inZoneSecond = data[17] & 0xff;
						// The in-zone time is converted to seconds; 1 h 2 min 3 s gives 3723.
						long inZonetime = inZoneHour * 3600;
						inZonetime += inZoneMinute * 60;
						inZonetime += inZoneSecond;
						WorkoutManager.getInstance().setSpeed(speed / 10.0);
						WorkoutManager.getInstance().setDistance(distance / 1000.0);
						WorkoutManager.getInstance().setCalories(cal);
						WorkoutManager.getInstance().setSteps((int) step);
						WorkoutManager.getInstance().setMaxSpeed(maxSpeed / 10.0);
						WorkoutManager.getInstance().setAvgSpeed(avgSpeed / 10.0);
						WorkoutManager.getInstance().setAvgHeartRate((int) avgHrm);
						WorkoutManager.getInstance().setInZoneTime(inZonetime);
						DLog.e(TAG, "GetActivityDataHandler<<<<<<<<<<<<<<<<<" + speed + "-" + distance + "-" + cal + "-"
								+ step + maxSpeed + avgSpeed + avgHrm + " " + inZonetime + "=====" + inZoneHour + "  "
								+ inZoneMinute + " " + inZoneSecond);
					}
				});
			}
		}
	};
	
	/**
	 * Maps each Command ordinal to a fresh parser. The three GPS_SET_SETTINGS entries use the same
	 * class but separate instances, so their state never mixes.
	 */
	private void setUpCommandHandlers() {
		commandHandlers = new SparseArray<CommandHandler>();
		commandHandlers.put(Command.LINK.ordinal(), new LinkHandler());
		commandHandlers.put(Command.GET_ALL_SETTINGS.ordinal(), new GetAllSettingsHandler());
		commandHandlers.put(Command.GET_SETTINGS.ordinal(), new GetSettingsHandler());
		commandHandlers.put(Command.SET_SETTINGS.ordinal(), new SetSettingsHandler());
		commandHandlers.put(Command.GET_ALL_DAY.ordinal(), new GetAllDayHandler());
		commandHandlers.put(Command.GET_ALL_SLEEP.ordinal(), new GetSleepHandler());
		commandHandlers.put(Command.GET_ALL_RUN.ordinal(), new GetRunHandler());
		commandHandlers.put(Command.SET_STRIDE.ordinal(), new SetStrideHandler());
		commandHandlers.put(Command.DELETE_DATA.ordinal(), new DeleteDataHandler());
		commandHandlers.put(Command.UNLINK.ordinal(), new UnlinkDataHandler());
		commandHandlers.put(Command.SET_USERNAME.ordinal(), new SetUsernameHandler());
		commandHandlers.put(Command.SEND_VIBRATION.ordinal(), new SendVibrationHandler());
		commandHandlers.put(Command.SET_REMINDER.ordinal(), new SetReminderHandler());
		commandHandlers.put(Command.SET_EVENT.ordinal(), new SetEventHandler());
		commandHandlers.put(Command.REQUEST_UPGRADE.ordinal(), new RequestUpgradeHandler());
		commandHandlers.put(Command.SEND_UPGRADE.ordinal(), new SendUpgradeHandler());
		commandHandlers.put(Command.END_UPGRADE.ordinal(), new EndUpgradeHandler());
		commandHandlers.put(Command.START_HEART_RATE_MONITOR.ordinal(), new StartHeartRateMonitorHandler());
		commandHandlers.put(Command.STOP_HEART_RATE_MONITOR.ordinal(), new StopHeartRateMonitorHandler());
		commandHandlers.put(Command.SET_HEART_RATE_ZONE.ordinal(),new SetHeartRateZoneHandler());
		commandHandlers.put(Command.START_EXERCISE.ordinal(), new StartExerciseHandler());
        commandHandlers.put(Command.STOP_EXERCISE.ordinal(), new StopExerciseHandler());
        commandHandlers.put(Command.SAVE_EXERCISE.ordinal(), new SaveExerciseHandler());
        commandHandlers.put(Command.GPS_LINK.ordinal(), new GPSLinkHandler());
        commandHandlers.put(Command.GPS_GET_SETTINGS_0.ordinal(), new GPSGetSettingsHandler());
        // The constructor argument picks which of the three settings pages the handler parses; the
        // first entry uses the default constructor.
        commandHandlers.put(Command.GPS_GET_SETTINGS_1.ordinal(), new GPSGetSettingsHandler(1));
        commandHandlers.put(Command.GPS_GET_SETTINGS_2.ordinal(), new GPSGetSettingsHandler(2));
        commandHandlers.put(Command.GPS_STOP_EXE.ordinal(), new GPSExeControlHandler());
        commandHandlers.put(Command.GPS_START_EXE.ordinal(), new GPSExeControlHandler(1));
        commandHandlers.put(Command.GPS_SAVE_EXE.ordinal(), new GPSExeControlHandler(2));
        // GET_ACTIVITY_DATA has no entry here, so its replies reach this manager through
        // GetActivityDataHandler in the notification list or the activity-data broadcast.
        commandHandlers.put(Command.GPS_SET_SETTINGS_0.ordinal(), new GPSSetSettingsHandler());
        commandHandlers.put(Command.GPS_SET_SETTINGS_1.ordinal(), new GPSSetSettingsHandler());
        commandHandlers.put(Command.GPS_SET_SETTINGS_2.ordinal(), new GPSSetSettingsHandler());
        commandHandlers.put(Command.GPS_GET_BASIC.ordinal(), new GPSGetBasicHandler());
        commandHandlers.put(Command.GPS_GET_FILE.ordinal(), new GPSGetFileHandler());
        commandHandlers.put(Command.GET_TRACK_RECORD.ordinal(), new GetTrackRecordHandler());
	}
	
	/**
	 * Every incoming packet is offered to these handlers in this order, and the first one that
	 * finishes consumes it.
	 */
	private void setUpNotificationCommandHandlers() {		
		notificationCommandHandlers = new ArrayList<CommandHandler>();
		notificationCommandHandlers.add(new FindMeHandler());
		notificationCommandHandlers.add(new GetWeatherHandler());
		notificationCommandHandlers.add(new WatchControlHandler());
		notificationCommandHandlers.add(new GPSRealTimeHandler());
		notificationCommandHandlers.add(new GetActivityDataHandler());
	}

	/**
	 * Only the first call, while no context is stored, does anything. Handlers, adapter, lists and
	 * the broadcast registration are set up once, and later contexts are ignored. Call this before
	 * scanning, connecting or sending.
	 */
	public void setUp(final Context context) {
		if (this.context == null) {
			this.context = context;
			
			setUpCommandHandlers();
			setUpNotificationCommandHandlers();
			BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	        mBluetoothAdapter = bluetoothManager.getAdapter();
	        mUuid = BLEService.NORMAL_COMM_SERVICE_UUID;
	        
			deviceList = new ArrayList<BluetoothDevice>();
			devRssiValues = new HashMap<String, Integer>();
			deviceNameValues = new HashMap<String, String>();
			
			// The receiver is registered with LocalBroadcastManager, so only broadcasts sent
			// inside this app reach it.
			LocalBroadcastManager.getInstance(context).registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
		}
	}
	
	public void setListener(DeviceManagerListener deviceManagerListener ){
		this.listener = deviceManagerListener;
	}
	public void setHrListenter(WorkoutManagerListener listener){
		this.hrListener = listener;
	}
		
	public void listBondedDevices(){
		DLog.e(TAG, "listBondedDevices(A)");
		Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
		int i = 0;
		for(BluetoothDevice btd: devices){
			DLog.e(TAG,"listBondedDevices:"+" i:"+i+":"+btd.getName()+" "+btd.getAddress());
			i++;
		}
	}

    /**
     * Both the connected flag from the service broadcast and a live binder are required.
     */
    public boolean isConnected() {
    	if ((mDeviceConnected == true) && (mBinder!=null)){
    		return true;
    	}
        return false;
    }
	
	@SuppressLint("NewApi")
	public Set<BluetoothDevice> getBondedDevices(){
		// Returns an empty set when the system has no BluetoothManager. Otherwise it also stores
		// the adapter in the public bluetoothAdapter field.
		Set<BluetoothDevice> devices = new HashSet<BluetoothDevice>();
		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager!=null){
			bluetoothAdapter = bluetoothManager.getAdapter();
			devices = bluetoothAdapter.getBondedDevices();
		}
		return devices;
	}
	
	public List<BluetoothDevice> getDeviceList(){
		return deviceList;
	}
	
	/**
	 * Each discovery restarts the 15-second timeout before scanning starts.
	 */
	public void discoverAll(){
		handler.removeCallbacks(discoverTimeoutRunnable);
		handler.postDelayed(discoverTimeoutRunnable, 15*1000);
		DLog.e(TAG, "discoverAll(A) ");
		// The collections are replaced, not cleared, so a list obtained earlier from getDeviceList
		// keeps the old results.
		devRssiValues  = new HashMap<String, Integer>();
		deviceNameValues = new HashMap<String, String>();
		deviceList = new ArrayList<BluetoothDevice>();
		startScan();
	}
	
	public void stopDiscover(){
		handler.removeCallbacks(discoverTimeoutRunnable);
		stopScan();
	}
	
	/**
	 * Schedules the discovery timeout another 15 s ahead without removing the current posting, so
	 * both postings can fire.
	 */
	public void noDeviceFound(){
		handler.postDelayed(discoverTimeoutRunnable, 15*1000);
		DLog.e(TAG, "no device found !!!!!");
	}
	
	/**
	 * Binder of the bound client service, or null before binding and after an unexpected service
	 * loss.
	 */
	protected BluetoothClientServiceByHrm.BluetoothBinder mBinder;
	/**
	 * Returns false only when another device is connected. That device is then told to disconnect,
	 * and the caller has to try again after the disconnect broadcast. In the other two paths it
	 * returns true: an already-connected matching address is reported at once, and otherwise the
	 * connection is started.
	 */
	public boolean connectDevice(BluetoothDevice device){
		boolean result = true;
		DLog.e(TAG, "connectDevice(A)");
		if  (this.isConnected()) {
			DLog.e(TAG,"connectDevice(B)");
			// Devices are compared by address string, not by object identity.
			if (connectedDevice.getAddress().equals(device.getAddress())){
				DLog.e(TAG,"connectDevice(C)");
				if (listener != null){
					listener.onDeviceConnect(true, device);
				}
			}else{
				DLog.e(TAG,"connectDevice(D)");
				// No new connection is started here. The disconnect broadcast clears the state
				// first.
				disconnectCurrentDevice();
				result = false;
			}
		}else{
			deviceToConnect = device.getAddress();
			connectedDevice = null;
			handler.removeCallbacks(discoverTimeoutRunnable);
			handler.removeCallbacks(connectTimeoutRunnable);
			// The connect timeout is restarted, and a pending discovery timeout is cancelled so it
			// cannot report a failed scan in the middle of connecting.
			handler.postDelayed( connectTimeoutRunnable, 30*1000);
			DLog.e(TAG, "device to connect (AAAAAAAA)"+deviceToConnect );
			bindService(deviceToConnect);			
		}
		return result;		
	}
	
	/////////////disconnect current device///////////////////
	public void disconnectCurrentDevice(){
		if (mBinder!=null){
			mBinder.disconnect();
		}
	}
	
	public void startBleService(){
	}

	/**
	 * Starts the client service with the target address as an extra, then binds to it.
	 */
	public void bindService(String address) {
		Intent bindIntent = new Intent(context, getClientServiceClass());
		bindIntent.putExtra("no.nordicsemi.android.nrftoolbox.proximity.EXTRA_DEVICE_ADDRESS", address);
		context.startService(bindIntent);
		// The flags are 0, without BIND_AUTO_CREATE, so the bind depends on the startService call
		// just before it having created the service.
		context.bindService(bindIntent, mServiceConnection, 0);
	}

	/**
	 * Unbinds only while a binder is held.
	 */
	private void unbindService() {
		if (mBinder != null) {
			context.unbindService(mServiceConnection);
		}
	}

	public void stopBleService() {
	}

	/**
	 * Sends the LINK command. When LinkHandler finishes, handleData calls listener.onDeviceLink.
	 */
	public void makeDataLink() {
		sendCommand(BLECommand.Link_Command_Write, Command.LINK);
		DLog.e(TAG, "makeDataLink(B)");
	}
	
	/**
	 * Called for every advertiser in range. Results are passed to addDevice, which posts the work
	 * to `handler` before touching the lists.
	 */
	private BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback() {
		
		@Override
		public void onLeScan(BluetoothDevice device, int rssi,byte[] scanRecord) {
			if (bluetoothCrashResolverByHrm!=null)
			     bluetoothCrashResolverByHrm.notifyScannedDevice(device, mLEScanCallback);
			if (device != null) {
				String name = device.getName();
				// When the system has no cached name, the name is parsed from the advertisement
				// bytes. Devices still without a name are not listed.
				if (name == null)
					name = ScannerServiceParser.decodeDeviceName(scanRecord);
				if (name != null) {
					addDevice(device, rssi, new String(name));
				}
			}
		}
	};
	
	/**
	 * Logs bond and adapter state changes and nothing else.
	 */
	public BroadcastReceiver  deviceStateListener = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)){
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				int bond_state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
				DLog.e(TAG, "BluetoothDevice.ACTION_BOND_STATE_CHANGED");
			}
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				DLog.e(TAG, "BluetoothAdapter.ACTION_STATE_CHANGEDstate is"+state);
			}
		}
	}; 

	/**
	 * Sends UNLINK and marks the coming disconnect as user-initiated, so the disconnect broadcast
	 * reports onDeviceUnlink(true).
	 */
	public void closeDataLink(){
		DLog.e(TAG, "closeDataLink(A)");
		sendCommand(BLECommand.End_Connect_BLE_Write, Command.UNLINK);
		DLog.e(TAG, "closeDataLink(B)");
		closedByUser = true;
	}

	/**
	 * Arms the idle-close check only for a logged-in user whose session device type is CRACKER.
	 * Each call posts another check without removing earlier ones.
	 */
	public void closeDataLinkIfNeeded(){
		 User user  = Session.getInstance().user;
		 DLog.e(TAG,"closeDataLinkIfNeeded(A)");
		 if (user!=null){
			 DLog.e(TAG,"closeDataLinkIfNeeded(B)");
			 DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
			 if (deviceInfo!=null && deviceInfo.getDeviceType() == DeviceType.CRACKER) {
				 DLog.e(TAG,"closeDataLinkIfNeeded(C)");
				 //check 2 minute later
				 handler.postDelayed(closeDataLinkRunnable, 2*60*1000);
			 }
		}
	}
	
	/**
	 * Cancels both packet monitors and forgets the pending command, so late replies no longer
	 * match a handler.
	 */
	public void stopCommand(){
		stopGpsSyncDataMonitor();
		stopSyncDataMonitor();
		currentBleCommand = null;
		currentCommand = BLEService.Command.NO_COMMAND;
	}
	
	/**
	 * Frame layout: 16 zero bytes, the file number, then three fixed trailer bytes. Only the low 8
	 * bits of fileNo fit, so 300 is sent as 44.
	 */
	public void getGpsFile(int fileNo){
		List<Byte> byteArray = new ArrayList<Byte>();
		for (int i=0;i<16;i++){
			byteArray.add((byte) 0);
		}
		byteArray.add((byte) fileNo);
		byteArray.add((byte) 0xfd);
		byteArray.add((byte) 0xaa);
		byteArray.add((byte) 0xaa);
		byte[] comm = AndUtils.toByteArray(byteArray);
		DLog.e(TAG,"no:"+fileNo);
		DLog.e(TAG,""+AndUtils.stringFromBytes(comm));
		
		sendCommand(comm, Command.GPS_GET_FILE);
	}
	
	public void getGpsRecordBasic(){
		DLog.e(TAG,"getGpsRecordBasic()");
		sendCommand(BLECommand.GPS_Get_Basic_Write, Command.GPS_GET_BASIC);
	}
	
	/**
	 * Elements 5 down to 0 of the time array go into bytes 0 to 5. Byte 17 is set to 1 here; the
	 * stop variant leaves it 0 and the save variant sets 2. Bytes 18-19 are the fixed trailer.
	 */
	public void wristbandStartExerciseWithDate(Date date){
		byte[] comm = new byte[20];
		comm[17] = (byte) 0x01;
		comm[18] = (byte) 0xb0;
		comm[19] = (byte) 0xbb;
		
		int tArray [] = AndUtils.timeArrayByDate(date,Session.getInstance().appTimeZone);
		comm[0] = (byte)(tArray[5] & 0xff);
		comm[1] = (byte)(tArray[4] & 0xff);
		comm[2] = (byte)(tArray[3] & 0xff);
		comm[3] = (byte)(tArray[2] & 0xff);
		comm[4] = (byte)(tArray[1] & 0xff);
		comm[5] = (byte)(tArray[0] & 0xff);
		
		final byte[] finalC  = comm;
		// The same frame is written twice back to back; each write restarts the sync monitor.
		for (int i=0;i<2;i++)
			sendCommand(finalC, Command.GPS_START_EXE);
	}
	
	/**
	 * Same frame as the start variant, with byte 17 left at 0.
	 */
	public void wristbandStopExerciseWithDate(Date date){
		byte[] comm = new byte[20];
		comm[18] = (byte) 0xb0;
		comm[19] = (byte) 0xbb;
		
		int tArray [] = AndUtils.timeArrayByDate(date,Session.getInstance().appTimeZone);
		comm[0] = (byte)(tArray[5] & 0xff);
		comm[1] = (byte)(tArray[4] & 0xff);
		comm[2] = (byte)(tArray[3] & 0xff);
		comm[3] = (byte)(tArray[2] & 0xff);
		comm[4] = (byte)(tArray[1] & 0xff);
		comm[5] = (byte)(tArray[0] & 0xff);
		
		for (int i=0;i<2;i++)
			sendCommand(comm, Command.GPS_STOP_EXE);
	}
	
	/**
	 * Same frame as the start variant, with byte 17 set to 2.
	 */
	public void wristbandSaveExerciseWithDate(Date date){
		byte[] comm = new byte[20];
		comm[17] = (byte) 0x02;
		comm[18] = (byte) 0xb0;
		comm[19] = (byte) 0xbb;
		
		int tArray [] = AndUtils.timeArrayByDate(date,Session.getInstance().appTimeZone);
		comm[0] = (byte)(tArray[5] & 0xff);
		comm[1] = (byte)(tArray[4] & 0xff);
		comm[2] = (byte)(tArray[3] & 0xff);
		comm[3] = (byte)(tArray[2] & 0xff);
		comm[4] = (byte)(tArray[1] & 0xff);
		comm[5] = (byte)(tArray[0] & 0xff);
		
		for (int i=0;i<2;i++)
			sendCommand(comm, Command.GPS_SAVE_EXE);
	}
	
	public void getSettings0() {
		DLog.e(TAG,"send command get 0");
		sendCommand(BLECommand.GPS_Get_Settings_0_Write, Command.GPS_GET_SETTINGS_0);
	}

	public void getSettings1() {
		DLog.e(TAG,"send command get 1");
		sendCommand(BLECommand.GPS_Get_Settings_1_Write, Command.GPS_GET_SETTINGS_1);
	}

	public void getSettings2() {
		DLog.e(TAG,"send command get 2");
		sendCommand(BLECommand.GPS_Get_Settings_2_Write, Command.GPS_GET_SETTINGS_2);
	}
	
	public void syncSettings() {
		sendCommand(BLECommand.Get_Setting_Write, Command.GET_SETTINGS);
	}
	
	/**
	 * The Session has to produce exactly 20 bytes. Any other length is reported as a failed sync
	 * and nothing is sent.
	 */
	public void syncGpsSettings0() {
		
		byte[] dataValue = Session.getInstance().toSettings0();
		DLog.e(TAG,"setSettings0:" + AndUtils.stringFromBytes(dataValue));
		if (dataValue.length == 20) {
			sendCommand(dataValue, Command.GPS_SET_SETTINGS_0);
		}
		else {
			if (listener != null) {
				listener.onSetSettings0(false);
			}
		}
	}

	public void syncGpsSettings1() {
		byte[] dataValue = Session.getInstance().toSettings1();
		DLog.e(TAG,"setSettings1:" + AndUtils.stringFromBytes(dataValue));

		if (dataValue.length == 20) {
			// Setting the retry count to its limit means a GPS resend timeout for this command
			// ends without resending.
			gpsRetry = 4;
			sendCommand(dataValue, Command.GPS_SET_SETTINGS_1);
		}
		else {
			if (listener != null) {
				listener.onSetSettings1(false);
			}
		}
	}

	/**
	 * A wrong length here is reported through onSetSettings1, the same callback that
	 * syncGpsSettings1 uses.
	 */
	public void syncGpsSettings2() {

		byte[] dataValue = Session.getInstance().toSettings2();
		DLog.e(TAG,"setSettings2:" + AndUtils.stringFromBytes(dataValue));

		if (dataValue.length == 20) {
			sendCommand(dataValue, Command.GPS_SET_SETTINGS_2);
		} 
		else {
			if (listener != null) {
				listener.onSetSettings1(false);
			}
		}
	}
	
	/**
	 * Frame: a 4-byte ASCII tag, the walk stride in byte 4 and the run stride in byte 5. Each
	 * stride keeps only its low 8 bits, so 300 becomes 44. Without a calibration the stride bytes
	 * stay 0 and the frame is still sent.
	 */
	public void syncCalibration() {

		byte[] calibrationCommandBytes = new byte[20];

		calibrationCommandBytes[0] = (byte) 'R';
		calibrationCommandBytes[1] = (byte) 'E';
		calibrationCommandBytes[2] = (byte) 'G';
		calibrationCommandBytes[3] = (byte) 'U';

		Calibration calibration = Session.getInstance().calibration;
		if (calibration!=null) {
			DLog.e(TAG,"calibration walk stride:" + Session.getInstance().calibration.walkStride+ ", run stride:"+Session.getInstance().calibration.runStride);
			int walkStride = calibration.walkStride;
			int runStride  = calibration.runStride;

			calibrationCommandBytes[4] = (byte) (walkStride & 0xFF);
			calibrationCommandBytes[5] = (byte) (runStride & 0xFF);
			DLog.e(TAG,"b4 : "+calibrationCommandBytes[4] + ", b5 : " + calibrationCommandBytes[5]);
		}
		sendCommand(calibrationCommandBytes, Command.SET_STRIDE);
	}
	
	public void syncCalories() {

	}
	
	
	/**
	 * Frame: a 4-byte tag, up to 15 name bytes in bytes 4-18, and the copied length in byte 19.
	 * With no user, the listener receives onUsernameSync(false).
	 */
	public void syncUsername() {
		User user = Session.getInstance().user;
		if (user != null) {

			byte[] commandBytes = new byte[20];
			commandBytes[0] = (byte) 'N';
			commandBytes[1] = (byte) 'A';
			commandBytes[2] = (byte) 'M';
			commandBytes[3] = (byte) 'E';
			
			String name = user.firstName;
			int length = name.length();
			// The name is cut to 15 characters first. The encoded bytes are limited again to 15
			// because one character can encode to several bytes.
			length = Math.min(length, 15);
			byte[] nameBytes = AndUtils.bytesFromString(name.substring(0,
					length), 32);
			length = nameBytes.length;
			length = Math.min(length, 15);
			System.arraycopy(nameBytes, 0, commandBytes, 4, length);

			// Byte 19 holds the number of bytes copied, not the character count. A 20-character
			// first name gives at most 15.
			commandBytes[19] = (byte) length;
			sendCommand(commandBytes, Command.SET_USERNAME);
			DLog.e(TAG, AndUtils.stringFromBytes(commandBytes));
		} else {
			if (listener != null) {
				listener.onUsernameSync(false);
			}
		}
	}
	
	/**
	 * Starts the three-step sync: the finished GET_ALL_DAY reply calls getSleep, the finished
	 * sleep reply calls getRun, and the finished run reply saves the sync date and reports
	 * onDataSync.
	 */
	public void syncData(){
		DLog.e(TAG,"syncData(>>>>>>>>>>>>>>>>>>>>>>>>>>");
		// The bytes are written into the array that BLECommand holds, so they persist between
		// calls. Both branches below rewrite bytes 5-7 every time.
		byte[] syncDataCommand = BLECommand.Get_All_Daily_Data_Write; 
		Date lastSyncDate = null;
		Settings settings = Session.getInstance().settings;
		if (settings!=null){
			lastSyncDate = settings.lastSyncDate;
		}	
		DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
		// Syncing from a date needs a stored last-sync date and a device that supports it. Zeros
		// in bytes 5-7 ask for all data instead.
		if (lastSyncDate!=null && deviceInfo!=null && deviceInfo.supportSyncByDate()){
			lastSyncDate = AndUtils.getNormalizedDate(lastSyncDate,Session.getInstance().appTimeZone);
			int dateArray[] = AndUtils.timeArrayByDate(lastSyncDate, Session.getInstance().appTimeZone);
			syncDataCommand[5] = (byte) (dateArray[0]&0xff );
			syncDataCommand[6] = (byte) (dateArray[1] & 0xff);
			syncDataCommand[7] = (byte) (dateArray[2] & 0xff);
		}else{
			syncDataCommand[5] = 0;
			syncDataCommand[6] = 0;
			syncDataCommand[7] = 0;
		}
		sendCommand( syncDataCommand , Command.GET_ALL_DAY );
	}
	
	/**
	 * Same frame handling as syncData, but the start date is one day before the last sync.
	 */
	public void getSleep(){
		byte[] syncDataCommand = BLECommand.Get_All_Sleep_Data_Write; 
		Date lastSyncDate = null;
		Settings settings = Session.getInstance().settings;
		if (settings!=null){
			lastSyncDate = settings.lastSyncDate;
		}	
		DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
		if (lastSyncDate!=null && deviceInfo!=null && deviceInfo.supportSyncByDate()){
			// The day is moved back before normalizing, so the start is the normalized previous
			// day.
			lastSyncDate = AndUtils.getDateOffsetDay(lastSyncDate, -1, Session.getInstance().appTimeZone);
			lastSyncDate = AndUtils.getNormalizedDate(lastSyncDate,Session.getInstance().appTimeZone);
			int dateArray[] = AndUtils.timeArrayByDate(lastSyncDate, Session.getInstance().appTimeZone);
			syncDataCommand[5] = (byte) (dateArray[0]&0xff );
			syncDataCommand[6] = (byte) (dateArray[1] & 0xff);
			syncDataCommand[7] = (byte) (dateArray[2] & 0xff);
		}else{
			syncDataCommand[5] = 0;
			syncDataCommand[6] = 0;
			syncDataCommand[7] = 0;
		}
		sendCommand( syncDataCommand , Command.GET_ALL_SLEEP );
	}
	
	/**
	 * Same scheme as syncData, except that the date goes into bytes 3-5 of the run-data frame.
	 */
	public void getRun(){
		byte[] syncDataCommand = BLECommand.Get_All_Run_Data_Write; 
		Date lastSyncDate = null;
		Settings settings = Session.getInstance().settings;
		if (settings!=null){
			lastSyncDate = settings.lastSyncDate;
		}	
		DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
		if (lastSyncDate!=null && deviceInfo!=null && deviceInfo.supportSyncByDate()){
			lastSyncDate = AndUtils.getNormalizedDate(lastSyncDate,Session.getInstance().appTimeZone);
			int dateArray[] = AndUtils.timeArrayByDate(lastSyncDate, Session.getInstance().appTimeZone);
			syncDataCommand[3] = (byte) (dateArray[0]&0xff );
			syncDataCommand[4] = (byte) (dateArray[1] & 0xff);
			syncDataCommand[5] = (byte) (dateArray[2] & 0xff);
		}else{
			syncDataCommand[3] = 0;
			syncDataCommand[4] = 0;
			syncDataCommand[5] = 0;
		}
		
	
		sendCommand( syncDataCommand , Command.GET_ALL_RUN );
	}


	/**
	 * Reads the battery characteristic through the service. It needs a bound service, because
	 * mBinder is used without a null check. The value comes back through a broadcast or a message.
	 */
	public void getBatteryLevel() {
		
		DLog.e(TAG,"getBatteryLevel(A)");
		mBinder.readBatteryLevel();
		DLog.e(TAG,"getBatteryLevel(B)");
	}

	/**
	 * Sends the heart-rate zones first, then the settings frame. Since sendCommand overwrites
	 * currentCommand, replies are matched against SET_SETTINGS once both writes are out. A frame
	 * shorter than 20 bytes is reported as a failed sync.
	 */
	public void setSettings(int command) {
		byte[] dataValue = Session.getInstance().toBle(command);
		if (dataValue.length >= 20) {
			DLog.e(TAG,"setSettings:" + AndUtils.stringFromBytes(dataValue));
			syncHeartRateSettings();
			sendCommand(dataValue, Command.SET_SETTINGS);
		}
		else {
			if (listener != null) {
				listener.onSettingsSync(false);
			}
		}
	}
	
	/**
	 * With no heart-rate settings in the Session, the failure is reported and nothing is sent.
	 */
	public void syncHeartRateSettings() {
		HeartRateSettings heartRateSettings = Session.getInstance().heartRateSettings;
		if (heartRateSettings != null) {
			byte[] dataValue = heartRateSettings.toBle();
			DLog.e(TAG,"syncHeartRateSettings:" + AndUtils.stringFromBytes(dataValue));
			sendCommand(dataValue, Command.SET_HEART_RATE_ZONE);
		}
		else {
			if (listener != null) {
				listener.onHeartRateSettingsSync(false);
			}
		}
	}
	
	/**
	 * Splits the UTF-8 bytes of a caller name into 20-byte packets written in sequence. The first
	 * packet starts with 0xB5 and the payload length (low 8 bits). Payload bytes follow across
	 * packets; once they run out, bytes are zero-padded and the packet ends with 0xB4 in byte 19.
	 */
	public void sendTelephoneUTF8(String name){
		DLog.e(TAG,"sendTelephoneUTF8(A)");
		if (mBinder != null && name!=null){
			byte[] data = AndUtils.bytesFromString(name, 32, "UTF-8");
			DLog.e(TAG,"sendTelephoneUTF8(B)");
			// Packet count is ceil((length + 3) / 20), counting the marker, the length byte and
			// the end marker. A 30-byte payload needs 2 packets: 18 bytes in the first, 12 in the
			// second, then zeros and 0xB4.
			int totalLength = data.length+3;
			int length = totalLength/20;
			if (totalLength%20!=0){
				length = length+1;
			}
			int index = 0;
			for ( int i =0; i < length; i++ ){
				byte[] subData = new byte[20];
				for ( int k =0; k<20;k++){
					// Both header bytes are written in one step by advancing k, so the first
					// packet holds 18 payload bytes. With an 18-byte payload the first packet is
					// all data, and a second packet carries only zeros and the end marker.
					if ( i == 0 && k ==0 ){
						subData[k] = (byte) 0xB5;
						k =k+1;
						subData[k] = (byte) (0xff & data.length);
					}else if ( index < data.length ){
						byte by = data[index];
						subData[k] =by;
						index++;
					}else{
						// The end marker goes only into the last slot of a packet that has run out
						// of payload.
						if ( k < 19) subData[k] = 0;
						else subData[k] =(byte) 0xB4;
					}
				}
				DLog.e(TAG,"data:"+i+":"+AndUtils.stringFromBytes(subData)); 
				mBinder.sendTelephone(subData);
			}
		}
	}
	
	/**
	 * Same packet framing as sendTelephoneUTF8, with the name encoded as GB2312.
	 */
	public void sendTelephoneGB2312(String name){
		DLog.e(TAG,"sendTelephone(A)");
		if (mBinder != null && name!=null){
			DLog.e(TAG,"sendTelephone(B)");
			byte[] data = null;
				try {
					data = name.getBytes("gb2312");
				} catch (UnsupportedEncodingException e) {
					// If GB2312 is unavailable the payload is empty, and a single packet is still
					// sent: marker, length 0, zeros, end marker.
					data = new byte[0];
				}
			int totalLength = data.length+3;
			int length = totalLength/20;
			if (totalLength%20!=0){
				length = length+1;
			}
			int index = 0;
			for ( int i =0; i < length; i++ ){
				byte[] subData = new byte[20];
				for ( int k =0; k<20;k++){
					if ( i == 0 && k ==0 ){
						subData[k] = (byte) 0xB5;
						k =k+1;
						subData[k] = (byte) (0xff & data.length);
					}else if ( index < data.length ){
						byte by = data[index];
						subData[k] =by;
						index++;
					}else{
						if ( k < 19) subData[k] = 0;
						else subData[k] =(byte) 0xB4;
					}
				}
				DLog.e(TAG,"data:"+i+":"+AndUtils.stringFromBytes(subData)); 
				mBinder.sendTelephone(subData);
			}
		}
	}
	
	/**
	 * Same packet framing as sendTelephoneUTF8, with bytes from AndUtils.bytesFromString and its
	 * default encoding.
	 */
	public void sendTelephone(String name){
		DLog.e(TAG,"sendTelephone(A)");
		if (mBinder != null && name!=null){
			DLog.e(TAG,"sendTelephone(B)");
			byte[] data = AndUtils.bytesFromString(name, 32);
			int totalLength = data.length+3;
			int length = totalLength/20;
			if (totalLength%20!=0){
				length = length+1;
			}
			int index = 0;
			for ( int i =0; i < length; i++ ){
				byte[] subData = new byte[20];
				for ( int k =0; k<20;k++){
					if ( i == 0 && k ==0 ){
						subData[k] = (byte) 0xB5;
						k =k+1;
						subData[k] = (byte) (0xff & data.length);
					}else if ( index < data.length ){
						byte by = data[index];
						subData[k] =by;
						index++;
					}else{
						if ( k < 19) subData[k] = 0;
						else subData[k] =(byte) 0xB4;
					}
				}
				DLog.e(TAG,"data:"+i+":"+AndUtils.stringFromBytes(subData)); 
				mBinder.sendTelephone(subData);
			}
		}
	}
	
	/**
	 * Same packet framing as the telephone variants, with 0xA5 as start marker and 0xA4 as end
	 * marker.
	 */
	public void sendMessageUTF8(String message){
		DLog.e(TAG,"sendMessageUTF8(A)");
		if (mBinder != null && message!=null){
			DLog.e(TAG,"sendMessageUTF8(B)");
			byte[] data = AndUtils.bytesFromString(message, 32, "UTF-8");
			int totalLength = data.length+3;
			int length = totalLength/20;
			if (totalLength%20!=0){
				length = length+1;
			}
			int index = 0;
			for ( int i =0; i < length; i++ ){
				byte[] subData = new byte[20];
				for ( int k =0; k<20;k++){
					if ( i == 0 && k ==0 ){
						subData[k] = (byte) 0xA5;
						k =k+1;
						subData[k] = (byte) (0xff & data.length);
					}else if ( index < data.length ){
						byte by = data[index];
						subData[k] =by;
						index++;
					}else{
						if ( k < 19) subData[k] = 0;
						else subData[k] =(byte) 0xA4;
					}
				}
				DLog.e(TAG,"data:"+i+":"+AndUtils.stringFromBytes(subData)); 
				mBinder.sendTelephone(subData);
			}
		}
	}
	
	/**
	 * Message framing with GB2312 text. An unsupported charset gives an empty payload.
	 */
	public void sendMessageGB2312(String message){
		DLog.e(TAG,"sendMessageGB2312(A)");
		if (mBinder != null && message!=null){
			DLog.e(TAG,"sendMessageGB2312(B)");
			byte[] data = null;
				try {
					data = message.getBytes("gb2312");
				} catch (UnsupportedEncodingException e) {
					data = new byte[0];
				}
			int totalLength = data.length+3;
			int length = totalLength/20;
			if (totalLength%20!=0){
				length = length+1;
			}
			int index = 0;
			for ( int i =0; i < length; i++ ){
				byte[] subData = new byte[20];
				for ( int k =0; k<20;k++){
					if ( i == 0 && k ==0 ){
						subData[k] = (byte) 0xA5;
						k =k+1;
						subData[k] = (byte) (0xff & data.length);
					}else if ( index < data.length ){
						byte by = data[index];
						subData[k] =by;
						index++;
					}else{
						if ( k < 19) subData[k] = 0;
						else subData[k] =(byte) 0xA4;
					}
				}
				DLog.e(TAG,"data:"+i+":"+AndUtils.stringFromBytes(subData)); 
				mBinder.sendTelephone(subData);
			}
		}
	}
	
	/**
	 * The payload is the address bytes, a ':' byte, then the message bytes, framed like the other
	 * messages. The address is not null-checked, only the message.
	 */
	public void sendMessageGB2312(String address,String message){
		if (mBinder != null && message!=null){
			byte[] mData = null;
				try {
					mData = address.getBytes("gb2312");
				} catch (UnsupportedEncodingException e) {
					mData = new byte[0];
				}
			byte[] mMessage = null;
				try {
					mMessage = message.getBytes("gb2312");
				} catch (UnsupportedEncodingException e) {
					mMessage = new byte[0];
				}
			// Payload size is both parts plus one separator byte; a 5-byte address and a 10-byte
			// message give 16 bytes and one packet.
			byte[] data = new byte[mData.length+mMessage.length+1];
			System.arraycopy(mData, 0, data, 0, mData.length);
			data[mData.length] = ':';
			System.arraycopy(mMessage, 0, data, mData.length+1, mMessage.length);
			int totalLength = data.length+3;
			int length = totalLength/20;
			if (totalLength%20!=0){
				length = length+1;
			}
			int index = 0;
			for ( int i =0; i < length; i++ ){
				byte[] subData = new byte[20];
				for ( int k =0; k<20;k++){
					if ( i == 0 && k ==0 ){
						subData[k] = (byte) 0xA5;
						k =k+1;
						subData[k] = (byte) (0xff & data.length);
					}else if ( index < data.length ){
						byte by = data[index];
						subData[k] =by;
						index++;
					}else{
						if ( k < 19) subData[k] = 0;
						else subData[k] =(byte) 0xA4;
					}
				}
				DLog.e(TAG,"data:"+i+":"+AndUtils.stringFromBytes(subData)); 
				mBinder.sendTelephone(subData);
			}
		}
	}
	
	/**
	 * Same address-colon-message payload as the GB2312 version, encoded with
	 * AndUtils.bytesFromString.
	 */
	public void sendMessage(String address,String message){
		if (mBinder != null && message!=null){
			byte[] mData = AndUtils.bytesFromString(address, 32);
			byte[] mMessage = AndUtils.bytesFromString(message, 32);
			byte[] data = new byte[mData.length+mMessage.length+1];
			System.arraycopy(mData, 0, data, 0, mData.length);
			data[mData.length] = ':';
			System.arraycopy(mMessage, 0, data, mData.length+1, mMessage.length);
			int totalLength = data.length+3;
			int length = totalLength/20;
			if (totalLength%20!=0){
				length = length+1;
			}
			int index = 0;
			for ( int i =0; i < length; i++ ){
				byte[] subData = new byte[20];
				for ( int k =0; k<20;k++){
					if ( i == 0 && k ==0 ){
						subData[k] = (byte) 0xA5;
						k =k+1;
						subData[k] = (byte) (0xff & data.length);
					}else if ( index < data.length ){
						byte by = data[index];
						subData[k] =by;
						index++;
					}else{
						if ( k < 19) subData[k] = 0;
						else subData[k] =(byte) 0xA4;
					}
				}
				DLog.e(TAG,"data:"+i+":"+AndUtils.stringFromBytes(subData)); 
				mBinder.sendTelephone(subData);
			}
		}
	}
	
	/**
	 * A single 20-byte frame: start marker, type, temperature, 16 zero bytes, end marker. It is
	 * written directly, so no reply is tracked and no monitor is armed.
	 */
	public void sendWeather(int type,int temperature){
		if (mBinder != null){
			List<Byte> arrayByte = new ArrayList<Byte>();
			arrayByte.add((byte) 0xD5);
			arrayByte.add((byte) type);
			// The temperature is cast to a signed byte, so -5 is sent as 0xFB and values outside
			// -128..127 wrap.
			arrayByte.add((byte) temperature);
			for (int i=0;i<16;i++){
				arrayByte.add((byte) 0);
			}
			arrayByte.add((byte) 0xD4);
			byte[] data = AndUtils.toByteArray(arrayByte);
			mBinder.sendTelephone(data);
		}
	}
	
	
	/**
	 * Sends the same request bytes as syncSettings. Only the Command differs, and that decides
	 * which callback fires when the reply finishes.
	 */
	public void getAllSettings() {
		sendCommand(BLECommand.Get_Setting_Write, Command.GET_ALL_SETTINGS);
	}


	public void clearDeviceData() {
		sendCommand(BLECommand.Delete_All_Data_Write, Command.DELETE_DATA);
	}
	
	
	/**
	 * Frame: a 4-byte tag, byte 4 set to 1, and the vibration mode of each notification type in
	 * its own byte. Bytes 5-10 start at 1 and bytes 11-19 at 0 until overridden.
	 */
	public void sendVibrationControl() {

		byte[] dataValue = new byte[20];
		dataValue[0] = (byte) 'S';
		dataValue[1] = (byte) 'D';
		dataValue[2] = (byte) 'V';
		dataValue[3] = (byte) 'C';
		dataValue[4] = (byte) 0x01;

		// These defaults stay for any type missing from the Session's notification map.
		dataValue[5] = (byte) 0x01;     
		dataValue[6] = (byte) 0x01;
		dataValue[7] = (byte) 0x01;
		dataValue[8] = (byte) 0x01;
		dataValue[9] = (byte) 0x01;
		dataValue[10] = (byte) 0x01;

		NotificationInfo notificationInfo = Session.getInstance().notificationInfo;
		Set<NotificationType> notificationTypes = notificationInfo.notifications.keySet();
		// Each configured type writes its mode byte into its fixed slot. Types without a case, and
		// types absent from the map, leave their slot unchanged.
		for (NotificationInfo.NotificationType type : notificationTypes) {
			NotificationMode mode = notificationInfo.getDBWithType(type);
			byte value = NotificationInfo.byteFromMode(mode);
			switch (type) {
			case CALLER_ID: dataValue[5] = value; break;
			case SMS: dataValue[6] = value; break;
			case WHATS_APP: dataValue[12] = value; break;
			case WE_CHAT: dataValue[15] = value; break;
			case LINE: dataValue[13] = value; break;
			case QQ: dataValue[14] = value; break;
			case EMAIL: dataValue[11] = value; break;
			case FACEBOOK: dataValue[16] = value; break;
			case TWITTER: dataValue[17] = value; break;
			case SKYPE: dataValue[18] = value; break;
			case OTHERS: dataValue[19]= value; break;
			default: break;
			}
		}
		
		DLog.e(TAG,"sendVibrationControl:"+AndUtils.stringFromBytes(dataValue));
		sendCommand(dataValue, Command.SEND_VIBRATION);
	}

	/**
	 * A reminder that encodes to fewer than 20 bytes is skipped without notifying the listener.
	 */
	public void setReminder(Reminder reminder) {
		byte[] dataValue =  reminder.toBle();
		if (dataValue.length >= 20) {
			DLog.e(TAG,"setReminder:" + AndUtils.stringFromBytes(dataValue));
			sendCommand(dataValue, Command.SET_REMINDER);
		}
	}

	/**
	 * Same rule as setReminder, using the event encoding.
	 */
	public void setEvent(Reminder event) {
		byte[] dataValue =  event.toEventBle();
		if (dataValue.length >= 20) {
			DLog.e(TAG,"setEvent:" + AndUtils.stringFromBytes(dataValue));
			sendCommand(dataValue, Command.SET_EVENT);
		}

	}
	
	
	public void requestUpgrade() {
		sendCommand(BLECommand.Request_Upgrade, Command.REQUEST_UPGRADE);
	}
	
	/**
	 * Written directly to the device. currentCommand and the sync monitor are left unchanged, so
	 * the reply is not tracked as a command.
	 */
	public void requestBleUpgrade() {
		DLog.e(TAG,"requestBleUpgrade(AAAAAA)");
		byte[] dataValue =   BLECommand.Request_Ble_Upgrade;
		if (mBinder!=null){
			DLog.e(TAG,"requestBleUpgrade(BBBBB)");
			mBinder.sendTelephone(dataValue);
		}
		DLog.e(PACKET_TAG,AndUtils.stringFromBytes(dataValue));
	}
	
	
	/**
	 * Writes an upgrade chunk directly and marks SEND_UPGRADE as current. The sync monitor is not
	 * restarted, so upgrade chunks have no packet watchdog from here.
	 */
	public void sendUpgrade(byte[] command) {
		DLog.e(TAG,AndUtils.stringFromBytes(command));
		if (mBinder!=null){
			DLog.e(TAG,"sendUpgrade(B)");
			mBinder.sendCommand(command);
			DLog.e(TAG,"sendCommand(C)");
			currentCommand = Command.SEND_UPGRADE;
		}
	}
	
	public void endUpgrade() {
		sendCommand(BLECommand.End_Upgrade, Command.END_UPGRADE);
	}

	/**
	 * The start request is written three times back to back. The handler reports once, when its
	 * reply finishes.
	 */
	public void startHeartRateMonitor() {
		for (int i=0;i<3;i++){
			sendCommand(BLECommand.Start_Heart_Rate_Monitor, Command.START_HEART_RATE_MONITOR);
		}
		
	}

	public void stopHeartRateMonitor() {
		for (int i=0;i<3;i++){
			DLog.e(TAG,"stopHeartRateMonitor");
			sendCommand(BLECommand.Stop_Heart_Rate_Monitor, Command.STOP_HEART_RATE_MONITOR);
		}
		
	}
	
	/**
	 * Fills the first six bytes of the shared BLECommand.Start_Exercise array with the time,
	 * elements 5 down to 0, then sends it now and again 300 ms later.
	 */
	public void wristbandStartExercise(Date date) {
		index = 1;
		// This is a reference to the shared array, so the date bytes written here remain for the
		// next caller and for the delayed resend.
		byte[] command = BLECommand.Start_Exercise;
		
		int tArray [] = AndUtils.timeArrayByDate(date,Session.getInstance().appTimeZone);
		if (date!=null){
			command[0] = (byte)(tArray[5] & 0xff);
			command[1] = (byte)(tArray[4] & 0xff);
			command[2] = (byte)(tArray[3] & 0xff);
			command[3] = (byte)(tArray[2] & 0xff);
			command[4] = (byte)(tArray[1] & 0xff);
			command[5] = (byte)(tArray[0] & 0xff);
		}
		final byte[] finalC  = command;
		sendCommand(finalC, Command.START_EXERCISE);
		// The resend reads the same array when it runs, so any change made to it within those 300
		// ms is what gets sent.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sendCommand(finalC, Command.START_EXERCISE);
			}
		}, 300);
	}

	
	/**
	 * Same timing and byte layout as wristbandStartExercise, using the Stop_Exercise array.
	 */
	public void wristbandStopExercise(Date date) {
		index = 1;
		byte[] command = BLECommand.Stop_Exercise;
		
		int tArray [] = AndUtils.timeArrayByDate(date,Session.getInstance().appTimeZone);
		if (date!=null){
			command[0] = (byte)(tArray[5] & 0xff);
			command[1] = (byte)(tArray[4] & 0xff);
			command[2] = (byte)(tArray[3] & 0xff);
			command[3] = (byte)(tArray[2] & 0xff);
			command[4] = (byte)(tArray[1] & 0xff);
			command[5] = (byte)(tArray[0] & 0xff);
		}
		final byte[] finalC  = command;
		sendCommand(finalC, Command.STOP_EXERCISE);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sendCommand(finalC, Command.STOP_EXERCISE);
			}
		}, 300);
		
	}
	
	/**
	 * Same layout as the start variant, using the Save_Exercise array. When the save reply
	 * finishes, WorkoutManager is notified if it is in stop mode.
	 */
	public void wristbandSaveExercise(Date date) {
		index = 0;
		byte[] command = BLECommand.Save_Exercise;
		
		int tArray [] = AndUtils.timeArrayByDate(date,Session.getInstance().appTimeZone);
		if (date!=null){
			command[0] = (byte)(tArray[5] & 0xff);
			command[1] = (byte)(tArray[4] & 0xff);
			command[2] = (byte)(tArray[3] & 0xff);
			command[3] = (byte)(tArray[2] & 0xff);
			command[4] = (byte)(tArray[1] & 0xff);
			command[5] = (byte)(tArray[0] & 0xff);
		}
		final byte[] finalC  = command;
		sendCommand(finalC, Command.SAVE_EXERCISE);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sendCommand(finalC, Command.SAVE_EXERCISE);
			}
		}, 300);
	}
	
	public void getTrackRecord(byte[] command) {
		sendCommand(command, Command.GET_TRACK_RECORD);
	}
	
	
	
	/**
	 * The request is written twice. Replies reach the activity handler in the notification list or
	 * the activity-data broadcast.
	 */
	public void getActivityData() {
		for (int i=0;i<2;i++)
			sendCommand(BLECommand.Get_Activity_Data, Command.GET_ACTIVITY_DATA);
	}

	/**
	 * The previous posting is removed first so only one watchdog runs, and the silence clock
	 * starts now.
	 */
	public void startSyncDataMonitor() {
		stopSyncDataMonitor();
		lastPacketTime = new Date();
		handler.postDelayed(checkSyncDataTimeoutRunnable, 10 * 1000);
	}

	public void stopSyncDataMonitor() {
		handler.removeCallbacks(checkSyncDataTimeoutRunnable);
	}
	
	/**
	 * Restarts the GPS resend timer and records when it began, which gpsSyncDataTimeoutRunnable
	 * reads.
	 */
	public void startGpsSyncDataMonitor() {
		stopGpsSyncDataMonitor();
		lastGpsCountTime = new Date();
		handler.postDelayed(gpsSyncDataTimeoutRunnable, gps_time_out_count);
	}

	public void stopGpsSyncDataMonitor() {
		handler.removeCallbacks(gpsSyncDataTimeoutRunnable);
	}
	
	/**
	 * Unlike the other monitors, this posts without removing an earlier posting, so repeated calls
	 * can queue several timeouts.
	 */
	public void startGetFileMonitor() {
		handler.postDelayed(gpsGetFileTimeoutRunnable, gps_time_out_count);
	}

	public void stopGetFileMonitor() {
		handler.removeCallbacks(gpsGetFileTimeoutRunnable);
	}
	
	/**
	 * Queries the adapter fresh on each call instead of using the cached one. A missing adapter
	 * counts as disabled.
	 */
	public boolean isBluetoothEnabled() {
		BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		if ((bluetoothAdapter == null) || (!bluetoothAdapter.isEnabled())) {
			return false;
		}
		return true;
	}

	/**
	 * False when no service is bound; otherwise the bound service answers for the given device.
	 */
	public boolean isDeviceConnected(BluetoothDevice device) {
		boolean result = false;
		if (mBinder != null) {
			result = mBinder.isConnected(device);
		}
		return result;
	}

	/**
	 * Routes one incoming packet. Each notification handler is reset and tried in turn, and the
	 * first that finishes consumes the packet. Otherwise the handler for currentCommand parses it
	 * and may report busy, an upgrade timeout or completion.
	 */
	private void handleData(byte[] comm_data) {
		String hexString = AndUtils.stringFromBytes(comm_data);
		DLog.e(PACKET_TAG,"receive:"+hexString);
		for (CommandHandler handler : notificationCommandHandlers) {
			// Notification handlers start fresh on every packet, so each one judges a single
			// packet by itself.
			handler.reset();
			handler.handleData(comm_data, hexString);
			if (handler.finished) {
				DLog.e(TAG, "handle data finished");
				// Packets whose hex text starts with this fixed seven-byte prefix are also
				// reported as a weather request, after the watchdog is stopped.
				if (hexString.matches("57 45 41 54 48 45 52 .*")) {
					DLog.e(TAG, "GET_WEATHER-----------------");
					if (listener != null) {
						stopSyncDataMonitor();
						Session.getInstance().isFirst = true;
						listener.onSetWeather(true);
						DLog.e(TAG, "GET_WEATHER+++++++++++++++++");
					}
				}
				return;
			}
		}

		// A reply to a command refreshes the silence clock used by checkSyncDataTimeoutRunnable.
		if (currentCommand != null) {
			lastPacketTime = new Date();
			DLog.e(TAG, "handleData(B)"+currentCommand);
			// NO_COMMAND has no registered handler, so stray packets end here without effect.
			CommandHandler commandHandler = commandHandlers.get(currentCommand.ordinal());
			if (commandHandler != null) {
				commandHandler.handleData(comm_data, hexString);
				DLog.e(TAG, "handleData(C)"+commandHandler.command+" finished:"+commandHandler.finished);
				// The command handler is not reset before parsing, so it builds state across
				// packets until it reports busy, a timeout or completion. A busy reply resets it,
				// and the current command stays set.
				if (commandHandler.busy){
					DLog.e(TAG, "handleData(C1)");
					commandHandler.reset();
					listener.onDeviceBusy(); 
				}else if (commandHandler.deviceTimeout && (currentCommand == BLEService.Command.SEND_UPGRADE)){
					DLog.e(TAG, "handleData(C2)");
					commandHandler.reset();
					listener.onUpgradeTimeout();
				}else if (commandHandler.finished) {
					DLog.e(TAG, "handleData(D)");
					// The command and the success flag are taken before reset, because reset
					// clears the handler's result.
					Command finishedCommand = currentCommand;
					boolean success = commandHandler.success;
					commandHandler.reset();
					// currentCommand is cleared before the switch because some cases send the next
					// command, such as getSleep, getRun and setSettings(0). Clearing it afterwards
					// would erase the command those calls just set.
					currentCommand = BLEService.Command.NO_COMMAND;
					switch (finishedCommand) {
					case LINK:
						if (listener != null) {
							stopSyncDataMonitor();
							listener.onDeviceLink(true,connectedDevice); 
						}
						break;
					case UNLINK:
						DLog.e(TAG, "Not possible on android cause the command cause link loss");
						break;
					// The run step ends the three-step sync. The sync date is saved only with both
					// a user and settings, and the completion broadcast is sent either way.
					case GET_ALL_RUN:
						Settings settings = Session.getInstance().settings;
						User user = Session.getInstance().user;
						if (user!=null && settings!=null){
							settings.lastSyncDate = new Date();
							SettingsManager.getInstance().save(settings, user);
						}
						LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.cynerix.goup.manager.devicemanager.DATA_SYNC_COMPLETED"));
						if (listener != null) {
							stopSyncDataMonitor();
							listener.onDataSync(true);
						}
						break;
					// Moves the sync chain on to the sleep data.
					case GET_ALL_DAY:
						DLog.e(TAG, "GET_ALL_DAY");
						getSleep();
						break;
					case GET_ALL_SLEEP:
						DLog.e(TAG, "GET_ALL_SLEEP");
						getRun();
						break;
					case SET_SETTINGS:
						DLog.e(TAG,"SET_SETTINGSSET_SETTINGSSET_SETTINGSSET_SETTINGS");
						if (listener != null) {
							stopSyncDataMonitor();
							listener.onSettingsSync(true);
						}
						break;
					// A finished settings read is followed by writing the settings back, as
					// setSettings(0).
					case GET_SETTINGS:
						DLog.e(TAG,"GET_SETTINGSGET_SETTINGSGET_SETTINGSGET_SETTINGS");
						setSettings(0);
						break;
					case SET_STRIDE:
						if (listener != null) {
							stopSyncDataMonitor();
							listener.onCalibrationSync(true);
						}						
						break;
					case GET_ALL_SETTINGS:
						if (listener != null) {
							stopSyncDataMonitor();
							listener.onAllSettingsGet(true);
						}
						break;
					case DELETE_DATA:
						if (listener != null) {
							listener.onDataDelete(true);
						}
						break;
					case SET_USERNAME:
						if (listener != null) {
							listener.onUsernameSync(true);
						}
						break;
					case SEND_VIBRATION:
						if (listener != null) {
							stopSyncDataMonitor();
							listener.onSendVibration(true);
						}
						break;
					case SET_REMINDER:
						if (listener != null) {
							stopSyncDataMonitor();
							listener.onSetReminder(true);
						}
						break;
					case SET_EVENT:
						if (listener != null) {
							stopSyncDataMonitor();
							listener.onSetEvent(true);
						}
						break;
					case REQUEST_UPGRADE:
						DLog.e(TAG, "REQUEST_UPGRADE(A)");
						if (listener != null) {
							DLog.e(TAG, "REQUEST_UPGRADE(B)");
							stopSyncDataMonitor();
							listener.onRequestUpgrade(true);
						}
						break;
					case SEND_UPGRADE:
						if (listener != null) {
							listener.onSendUpgrade();
						}
						break;
					case END_UPGRADE:
						if (listener != null) {
							stopSyncDataMonitor();
							listener.onEndUpgrade(success);
						}
						break;
					case START_HEART_RATE_MONITOR:
						if (listener != null) {
							stopSyncDataMonitor();
							listener.onStartHeartRateMonitor(success);
						}
						break;
					case STOP_HEART_RATE_MONITOR:
						if (listener != null) {
							stopSyncDataMonitor();
							listener.onStopHeartRateMonitor(true);
						}
						break;
					case SET_HEART_RATE_ZONE:
						if (listener != null) {
							stopSyncDataMonitor();
							listener.onHeartRateSettingsSync(true);
						}
						break;
					case GPS_GET_BASIC:
						DLog.e(TAG,"handleData(E)");
						if (listener != null) {
							DLog.e(TAG,"handleData(F)");
							stopSyncDataMonitor();
							DLog.e(TAG,"handleData(G)");
							listener.onGpsGetBasic(true);
						}
						break;
					// WorkoutManager's listener is notified only when it is in stop mode;
					// otherwise the save reply is consumed silently.
					case SAVE_EXERCISE:
						if (WorkoutManager.getInstance().runMode == WorkoutManager.RunMode.RUN_MODE_STOP){
							WorkoutManager.getInstance().listener.onSavedData(true);	
						}
						break;	
					case GET_TRACK_RECORD:
						if (listener != null) {
							stopSyncDataMonitor();
							listener.onGetTrackRecord(true);
							DLog.e(TAG,"GET_TRACK_RECORD>>>>>>>>>>>>>>>");
						}
						break;
					default:
						break;
					}	
				} 
			}
		}
	}

	/**
	 * Heart-rate packets go to both the device listener and the workout listener, each when set.
	 */
	private void handleHRMData(byte[] data) {
		if (listener!=null){
			listener.onUpdateHRM(true,connectedDevice,data);
		}
		if (hrListener!=null){
			hrListener.onUpdateHRM(true, connectedDevice, data);
		}

	}
	
	private void handleBIKEData(byte[] data) {
		if (listener!=null){
			listener.onUpdateBIKE(true,connectedDevice,data);
		}
	}
	
	private void handleSHOESData(byte[] data) {
		if (listener!=null){
			listener.onUpdateSHOES(true,connectedDevice,data);
		}
	}
	
	private void handleBleVersionData(String bleVersion){
		DLog.e(TAG, "handleBleVersionData");
		if (listener!=null){
			listener.onBleVersionUpdate(bleVersion);
		}
	}

	public void showAlert(){
		if (mBinder!=null){
			mBinder.showAlert();
		}
	}
	
	public void stopAlert(){
		if (mBinder!=null){
			mBinder.stopAlert();
		}
	}
	
	/**
	 * The crash resolver is created and started once per scan session and dropped in stopScan.
	 */
	private void startScan() {
    	mIsCustomUUID  = true;
    	if (bluetoothCrashResolverByHrm == null){
    		bluetoothCrashResolverByHrm = new BluetoothCrashResolverByHrm(context);
    		bluetoothCrashResolverByHrm.start();	
    	}
    	// mIsCustomUUID was just set to true, so the scan is unfiltered and every advertiser
    	// reaches mLEScanCallback.
    	if (mIsCustomUUID)
    		mBluetoothAdapter.startLeScan(mLEScanCallback);
    	else
    		mBluetoothAdapter.startLeScan(new UUID[] { mUuid }, mLEScanCallback);
        mIsScanning = true;
    }
	
	/**
	 * Does nothing when no scan is running, so the scan and resolver state stay paired.
	 */
	private void stopScan() {
		if (mIsScanning) {
	        mBluetoothAdapter.stopLeScan(mLEScanCallback);
	        mIsScanning = false;
            if (bluetoothCrashResolverByHrm != null) {
                bluetoothCrashResolverByHrm.stop();
                bluetoothCrashResolverByHrm = null;
            }
        }
	}

	/**
	 * Accepts names by fixed prefix; a null name is rejected.
	 */
	public boolean deviceNameIsValid(String name){
		if (name!=null && (name.startsWith("Smart Gear") || name.startsWith("Timex") || name.startsWith("Smart HRM") || name.startsWith("Smartband")) ){
			return true;
		}
		return false;
	}
	/**
	 * Adds bonded devices that pass the name check. Addresses already in deviceList are not
	 * checked, so a repeated call can add duplicates.
	 */
	protected void addBondedDevices() {
		Set<BluetoothDevice> devices =  mBluetoothAdapter.getBondedDevices();
	    for (BluetoothDevice device: devices){
	    	DLog.e(TAG,"addBondedDevices:"+device.getName());
			if ( deviceNameIsValid(device.getName()) ){
				deviceList.add(device);  
				deviceNameValues.put(device.getAddress(), device.getName());
			}	
	    }
	}

	private void addScannedDevice(final BluetoothDevice device,
			final int newRssi, final boolean isConnected) {
		handler.post(new Runnable() {

			@Override
			public void run() {
			}
		});
	}

	private void updateScannedDevice(final BluetoothDevice device, final int newRssi) {
		handler.post(new Runnable() {

			@Override
			public void run() {
			}
		});
	}
	/**
	 * Runs on `handler` to keep list updates on one thread. The RSSI is updated for every
	 * sighting, but the device is appended and reported only the first time its address appears.
	 * No name filter is applied here.
	 */
	private void addDevice(final BluetoothDevice device, final int rssi,
			final String name) {
		handler.post(new Runnable() {
			@Override
			public void run() {
			   	boolean deviceFound = false;
				for (BluetoothDevice listDev : deviceList) {
					if (listDev.getAddress().equals(device.getAddress())) {
						deviceFound = true;
						break;
					}
				}
				// The RSSI is stored before the position loop below, which reads the stored
				// values.
				devRssiValues.put(new String(device.getAddress()), rssi);
				if (deviceFound!=true){
					int index = 0 ;
					for (BluetoothDevice listDev : deviceList) {
						Integer arssi = devRssiValues.get(listDev.getAddress());
						if (arssi!=null && rssi>arssi){
							break;
						}
						index++;
					}
					// New devices go to the end of the list, whatever their signal strength.
					deviceList.add(device);
					deviceNameValues.put(new String(device.getAddress()), name);
					if (listener != null){
						listener.onDeviceDiscover(true,device);
					}
				}
				
			}
		});
    }
	
	
	/**
	 * Marks the link as up at once. The address is saved to preferences later on the handler
	 * thread, and only while connectedDevice is non-null.
	 */
	public void onDeviceConnected() {
		mDeviceConnected = true;
		DLog.e(TAG,"onDeviceConnected");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (connectedDevice!=null) {
					setDeviceAddress(connectedDevice.getAddress());
					DLog.e(TAG, "connected device address !!!!:"+connectedDevice.getAddress());
				}
				DLog.e(TAG,"onDeviceConnected");
			}
		});
	}

	/**
	 * Clears the connected flag at once, posts a GATT close through the binder, then unbinds. The
	 * binder is usually still held when the posted close runs, because unbinding does not clear
	 * it.
	 */
	public void onDeviceDisconnected() {
		DLog.e(TAG,"onDeviceDisconnected");
	    
	    mDeviceConnected = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				DLog.e(TAG,"onDeviceDisconnected");
				if (mBinder!=null){
					mBinder.closeBluetoothGatt();
				}
			}
		});
		
		// unbindService throws IllegalArgumentException when the manager is not bound. The
		// exception is swallowed, and then the target and connected device are not cleared.
		try {
			context.unbindService(mServiceConnection);
			//service disconnected
			onServiceUnbinded();
			deviceToConnect = null;
			connectedDevice = null;
		}catch(IllegalArgumentException e){
			
		}
	}
	/**
	 * Only the connected flag changes; the service stays bound.
	 */
	public void onLinklossOccur() {
		mDeviceConnected = false;
		DLog.e(TAG,"onLinklossOccur");
		handler.post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}
	public void onBondingRequired() {
		DLog.e(TAG,"onBondingRequired");
	}
	public void onBonded() {
		DLog.e(TAG,"onBonded");
	}
	public void onDeviceNotSupported() {
		DLog.e(TAG,"onDeviceNotSupported");
	}
	/**
	 * Called one second after services are discovered. It notifies the listener and rebinds when
	 * the binder was lost.
	 */
	public void onServiceDiscovered() {
		DLog.e(TAG,"onServiceDiscovered(A)");
		if (listener!=null){
			listener.onServiceDiscover(true);
			DLog.e(TAG,"onServiceDiscovered(B)");
		}
		// The bind uses flags 0, so it succeeds only if the service is still running from the
		// earlier startService.
		if (mBinder==null){
			DLog.e(TAG,"onServiceDiscovered(C)");
			Intent bindIntent = new Intent(context, getClientServiceClass());
			context.bindService(bindIntent, mServiceConnection, 0);
		}
   }
	
	/**
	 * Forwards on `handler` so the listener is always called on the same thread.
	 */
	public void onBatteryValueReceived(final int value) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				DLog.e(TAG,"onBatteryValueReceived(A):"+value);
				if (listener != null) {
					DLog.e(TAG,"onBatteryValueReceived(A):"+value);
					listener.onBatteryLevelUpdate(value);
				}
			}
		});
		
	}
	
	public void onAlertValueReceived(final int value) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				DLog.e(TAG,"onAlertValueReceived:"+value);
				
				// Level 2 starts the repeating find-me dialog; any other level, including -1 for a
				// missing value, stops it.
				if (value == 2) {
					startNotification();
				} else {
					stopNotification();
				}
			}
		});
	}
	/**
	 * Marks the link as down and logs the error. The listener is not called.
	 */
	public void onError(String message, int errorCode) {
		mDeviceConnected = false;
		DLog.e(TAG,"onError");
		DLog.e(TAG,"Error occured: " + message + ",  error code: " + errorCode);
		if (listener!=null){
			
		}
		
	}
	public void onPairError(){
	}
	
	public void onServiceBinded(){
		DLog.e(TAG,"onServiceBinded");
	}
	
	public void onServiceUnbinded(){
		DLog.e(TAG,"onServiceUnbinded");
	}
	
	/**
	 * Writes a command and records it as awaited. Without a bound service the command is dropped
	 * silently, with no callback and no watchdog.
	 */
	private void sendCommand(byte[] command, Command mCommand) {
		DLog.e(TAG,"command:"+mCommand);
		DLog.e(PACKET_TAG,"send:   "+AndUtils.stringFromBytes(command));
		
		if (mBinder!=null){
			// The watchdog starts before the write, so even a reply that arrives at once is
			// measured against a fresh clock.
			startSyncDataMonitor();
			mBinder.sendCommand(command);
			// Each call overwrites the awaited command, so when commands go out back to back only
			// the last one is matched against replies.
			currentCommand = mCommand;
		}
		
	}
	
	AlertDialog mDialog;
	public void performNotification() {
		DLog.e(TAG,"performNotification");
		showDialog("Find Me");
	}

	/**
	 * Shows at most one dialog. While one is open, repeated calls every 5 seconds do nothing. The
	 * OK button dismisses it, stops the repeats and clears mDialog so a later alert can show
	 * again.
	 */
	private void showDialog(CharSequence messageId) {
		if (mDialog==null){
			mDialog = new AlertDialog.Builder(context)
				.setMessage(messageId)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mDialog.dismiss();
						stopNotification();
					    mDialog = null;
					}
				})
				.create();
			// The system window type lets the dialog show from a non-activity context. Android
			// allows this only with overlay permission.
			mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
			mDialog.show();
		}
	}

	/**
	 * Removing first keeps a single repeating chain, however often the alert starts.
	 */
	public void startNotification() {
		notificationHandler.removeCallbacks(notificationRunnable);
		notificationHandler.post(notificationRunnable);
	}
	public void stopNotification() {
		notificationHandler.removeCallbacks(notificationRunnable);
	}
	/**
	 * Shows the dialog and posts itself again every 5 seconds until stopNotification removes it.
	 */
	public Runnable notificationRunnable = new Runnable() {
		
		@Override
		public void run() {
			performNotification();
			notificationHandler.postDelayed(this,5000);
		}
	};

	/**
	 * commit() writes synchronously, so the address is stored before this method returns.
	 */
	private void setDeviceAddress(String address){
		SharedPreferences preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("deviceAddress", address);
		editor.commit();
	}
	
	/**
	 * getRemoteDevice throws for a malformed address. That exception is caught and null is
	 * returned, which the connect branch treats as an unsupported device.
	 */
	private BluetoothDevice getBluetoothDevice(String address) {
		BluetoothDevice device = null;
		try {
			device = mBluetoothAdapter.getRemoteDevice(address);
		} catch (Exception ex){
			ex.getStackTrace();
		}
		return device;
	}

	public boolean hasDeviceInfoService() {
		boolean result = false;
		if (mBinder!=null) {
			result = mBinder.hasDeviceInfoService();
		}
		return result;
	}

	/**
	 * Needs a bound service, because mBinder is used without a null check.
	 */
	public void getDeviceInfo() {
		mBinder.getDeviceInfo();
	}

	/**
	 * A fixed 20-character text frame written directly, without command tracking.
	 */
	public void sendEndCall() {
		byte[] data = new byte[]{'I','N','C','O','M', 'I', 'N', 'G',' ', 'C', 'A', 'L', 'L',' ','E', 'N', 'D', ' ', ' ', ' '};
		DLog.e(TAG,"data:" + AndUtils.stringFromBytes(data));
		if (mBinder != null) {
			mBinder.sendTelephone(data);
		}
	}

	/**
	 * The same frame shape as a message packet: -91 and -92 are 0xA5 and 0xA4, with length 3 and
	 * three text bytes in between.
	 */
	public void sendAnalogSms() {
		byte[] data = new byte[20];
		data[0] = -91;
		data[1] = 3;
		data[2] = 'S';
		data[3] = 'M';
		data[4] = 'S';
		data[19] = -92;
		
		DLog.e(TAG,"data:"+AndUtils.stringFromBytes(data));
		if (mBinder != null) {
			mBinder.sendTelephone(data);
		}
	}

	/**
	 * Both ends of the frame hold the same marker byte, and the rest is zero.
	 */
	public void sendEmail() {
		byte[] data = new byte[20];
		data[0] = -78;
		data[19] = data[0];
		DLog.e(TAG,"data:"+AndUtils.stringFromBytes(data));
		if (mBinder!=null){
			mBinder.sendTelephone(data);
		}
	}

	/**
	 * Message-marked frame (0xA5 start, 0xA4 end) carrying a short label for the notification
	 * type. Types without a label send only the markers and zeros.
	 */
	public void sendSocial(NotificationType type) {
		byte[] data = new byte[20];
		data[0] = (byte) -91;
		data[19] = (byte) -92;
		// The first element of each array is the count of bytes after it. Copying the array to
		// index 1 therefore puts the length in byte 1 and the label from byte 2 on, the same
		// layout as sendMessage's first packet.
		byte[] whatsApp = new byte[]{8, 87, 72, 65, 84, 83, 65, 80, 80};
		byte[] line = new byte[]{4, 76, 73, 78, 69};
		byte[] qq = new byte[]{2, 81, 81};
		byte[] weChat = new byte[]{6, 87, 69, 67, 72, 65, 84};
		byte[] facebook = new byte[]{8, 70, 65, 67, 69, 66, 79, 79, 75};
		byte[] twitter = new byte[]{7, 84, 87, 73, 84, 84, 69, 82};
		byte[] skype = new byte[]{5, 83, 75, 89, 80, 69};
		byte[] others = new byte[]{6, 79, 84, 72, 69, 82, 83};
		// The array is copied whole, so each label must stay under 18 bytes to leave byte 19 for
		// the end marker.
		switch (type) {
		case WHATS_APP:
			System.arraycopy(whatsApp, 0, data, 1, whatsApp.length);
			break;
		case WE_CHAT:
			System.arraycopy(weChat, 0, data, 1, weChat.length);
			break;
		case LINE:
			System.arraycopy(line, 0, data, 1, line.length);
			break;
		case QQ:
			System.arraycopy(qq, 0, data, 1, qq.length);
			break;
		case FACEBOOK:
			System.arraycopy(facebook, 0, data, 1, facebook.length);
			break;
		case TWITTER:
			System.arraycopy(twitter, 0, data, 1, twitter.length);
			break;
		case SKYPE:
			System.arraycopy(skype, 0, data, 1, skype.length);
			break;
		case OTHERS:
			System.arraycopy(others, 0, data, 1, others.length);
			break;
		default:
			break;
		}
		if (mBinder!=null){
			DLog.e(TAG, "send telephone :"+AndUtils.stringFromBytes(data));
			DLog.e(TAG, "send telephone :"+new String(data));
			mBinder.sendTelephone(data);
		}
	}
}
