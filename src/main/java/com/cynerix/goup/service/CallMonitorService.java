/*
 * Runs as a sticky foreground service that keeps a paired Bluetooth device connected and synced,
 * and relays call, SMS and notification events through listener objects. onCreate calls
 * setUpTelephonyManager, which stores the application context, registers those receivers and
 * starts two self-reposting handler loops: a 5-second reconnection check and a 30-second check for
 * midnight sync slots. DeviceManager results flow into deviceManagerListener and
 * connectionListener, which chain into TrackRecordManager and report progress as global broadcasts
 * through setBroadcast. Local "DeviceManager.Intent" messages trigger the find-me alarm dialog,
 * silence it, or start a manual sync.
 */
package com.cynerix.goup.service;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.cynerix.goup.bluetooth.BluetoothServerService;
import com.cynerix.goup.gps.TrackRecordManager;
import com.cynerix.goup.gps.TrackRecordManagerListener;
import com.cynerix.goup.listener.NotificationListener;
import com.cynerix.goup.listener.PhoneListener;
import com.cynerix.goup.listener.SMSContentObserver;
import com.cynerix.goup.listener.SMSListener;
import com.cynerix.goup.manager.ConnectionManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerConnectionListener;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.WorkoutManager;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.util.DLog;
import com.cynerix.newco.core.R;

import java.util.Calendar;
import java.util.Date;

@SuppressLint("NewApi")
public class CallMonitorService extends Service {
	public static final String TAG = "CallMonitorService";

	public static final String BROADCAST_HIDE_SHOWALERT = "android.hide.showalert";
	private static final String BROADCAST_SYNC_DATA = "android.sync.DATA";
	private static final String BROADCAST_DISCONNECT = "android.disconnect";
	private static final String BROADCAST_DISCONNECT_TIME_OUT = "android.disconnect.timeout";
	private static final String BROADCAST_MAKE_DATA_LINK = "android.make.data.link";

	private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";

	/**
	 * Set to the running service in onCreate so other code can reach it through getInstance.
	 */
	private static CallMonitorService instance;

	protected TelephonyManager telephonyManager;
	protected PhoneListener phoneListener = new PhoneListener();
	protected SMSListener smsListener = new SMSListener();
	private SMSContentObserver smsContentObserver;
	private Handler handler = new Handler();

	protected NotificationListener notificationListener = new NotificationListener();

	Context context;
	NotificationManager notificationManager;

	private AlertDialog dialog;

	private Ringtone ringtoneAlarm;
	private static int connectNum = 0;

	private int index = 1;

	/**
	 * Polls every 30 seconds and requests a data link only when the device is connected, no
	 * workout is running and Session.isFirst is false.
	 */
	public Runnable checkConnectionRunnable = new Runnable() {

		@Override
		public void run() {
			boolean madeLink = false;
			Session.ConnectionHost connectionHost = Session.getInstance().connectionHost;

			Calendar c = Calendar.getInstance();
			int minute, hour;
			minute = c.get(Calendar.MINUTE);
			hour = c.get(Calendar.HOUR_OF_DAY);

			boolean shouldSync = false;

			int[] validMinutes = {5, 15, 30, 45};

			for (int i = 0; i < validMinutes.length; i++) {
				// hour == 0 limits syncing to 00:05, 00:15, 00:30 and 00:45 local time.
				if (minute == validMinutes[i] && hour == 0) {
					shouldSync = true;
				}
			}
			if (shouldSync) {
				DLog.e(TAG, "checkConnectionRunnable(AAAA)");
				if (ConnectionManager.getInstance().isCurrentDeivceConnected()
						&& WorkoutManager.getInstance().runMode == WorkoutManager.RunMode.RUN_MODE_IDLE
						&& !Session.getInstance().isFirst) {
					DeviceManager.getInstance().makeDataLink();
					DLog.e(TAG, "performSync");
					madeLink = true;
				}
			}
			// After a link is requested, the wait doubles to 60 seconds so the same minute is not
			// matched twice; e.g. a run at 00:15:10 next runs at 00:16:10 instead of 00:15:40.
			int timeout = 30000;
			if (madeLink) {
				timeout = 60000;
			}
			// Reposting itself keeps the loop alive until onDestroy removes this runnable.
			handler.postDelayed(this, timeout);
		}
	};

	public Runnable checkTestRunnable = new Runnable() {

		@Override
		public void run() {
			// Only logs the listener currently attached to DeviceManager.
			DLog.e(TAG, "DeviceManager.getInstance()."
					+ DeviceManager.getInstance().listener);
		}
	};

	/**
	 * Runs every 5 seconds, but acts only while Bluetooth is enabled and the Session holds a
	 * device that is not a CRACKER.
	 */
	private Runnable checkReconnectionRunnable = new Runnable() {

		@Override
		public void run() {
			DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
			if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()
					&& deviceInfo != null
					&& deviceInfo.getDeviceType() != DeviceInfo.DeviceType.CRACKER) {
				DLog.e(TAG, "checkConnectionRunnable(B)");
				if (DeviceManager.getInstance().isConnected()
						&& ConnectionManager.getInstance()
								.isCurrentDeivceConnected()) {
					DLog.e(TAG, "OK");
				} else if (DeviceManager.getInstance().isConnected()) {
					DLog.e(TAG, "isConnected");
				} else {
					// With a stored address the service binds to it directly; without one it
					// starts discovery, so that onDeviceDiscover can match a device to the current
					// user.
					String deviceAdd = getDeviceAddress();
					if (deviceAdd != null) {
						if (context != null) {
							if (!connectDevice()) {
								DeviceManager.getInstance().setListener(
										deviceManagerListener);
								DeviceManager.getInstance().discoverAll(false);
								DLog.e(TAG, "discover all");
							} else {
								DLog.e(TAG, "try connect device");
							}
						}
						DLog.e(TAG, "perform connect device!!!!!!");
					} else {
						DeviceManager.getInstance().setListener(
								deviceManagerListener);
						DeviceManager.getInstance().discoverAll(false);
						DLog.e(TAG, "get deviceManagerListener!!!!!!");

					}
				}
			}
			int timeout = 5000;
			// Always reposts, even when Bluetooth is off or no device is known, so the check
			// resumes once conditions change.
			handler.postDelayed(checkReconnectionRunnable, timeout);
		}
	};

	/**
	 * Handles DeviceManager callbacks during discovery and sync; it detaches itself by setting the
	 * listener to null once a device matches or sync finishes.
	 */
	private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {

		@Override
		public void onDeviceDiscover(boolean success, BluetoothDevice device) {
			boolean connected = ConnectionManager.getInstance()
					.connectIfMatchCurrentUser();
			if (connected) {
				DeviceManager.getInstance().setListener(null);
			}
			// A failed discovery is reported as a connection-timeout broadcast.
			if (!success) {
				setBroadcast(BROADCAST_DISCONNECT_TIME_OUT);
			}
		}

		@Override
		public void onDataSync(boolean success) {
			DLog.e(TAG, "onDataSync");
			DeviceManager.getInstance().setListener(null);
			DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
			// Devices with track records need a second sync stage; isFirst is cleared and
			// BROADCAST_SYNC_DATA sent only when trackRecordManagerListener reports that stage
			// done.
			if (deviceInfo != null && deviceInfo.supportTrackRecord()) {
				TrackRecordManager.getInstance().setListener(
						trackRecordManagerListener);
				TrackRecordManager.getInstance().syncTrackRecord();
				DLog.e(TAG,
						"TrackRecordManagerTrackRecordManagerTrackRecordManagerTrackRecordManager");
			} else {
				Session.getInstance().isFirst = false;
				setBroadcast(BROADCAST_SYNC_DATA);
			}
		}

		@Override
		public void onSetWeather(boolean success) {
			DLog.e(TAG, "onSetWeather(A)");
			// A weather update leads to a data sync only if it succeeded and no workout is
			// running.
			if (success
					&& WorkoutManager.getInstance().runMode == WorkoutManager.RunMode.RUN_MODE_IDLE) {
				DLog.e(TAG, "onSetWeather(B)");
				DeviceManager.getInstance().syncData();
			}
		}

	};

	private DeviceManagerConnectionListener connectionListener = new DeviceManagerConnectionListener() {
		// Holds the time of the first disconnect since the last connection; onDeviceConnected
		// clears it.
		private Date lastDisconnectTime = null;

		@Override
		public void onDeviceConnected(BluetoothDevice device) {
			lastDisconnectTime = null;
			setBroadcast(BROADCAST_MAKE_DATA_LINK);
		}

		@Override
		public void onDeviceDisconnected() {
			setBroadcast(BROADCAST_DISCONNECT);
			if (lastDisconnectTime == null) {
				lastDisconnectTime = new Date();
			}
			Date now = new Date();
			// The reconnect check restarts at once only within 5 seconds of the first disconnect;
			// e.g. disconnects at t=0 and t=3s both restart it, but one at t=8s waits for the
			// regular 5-second cycle.
			if (now.getTime() - lastDisconnectTime.getTime() < 5000) {
				// Removing the runnable before posting it prevents a second copy of the
				// self-reposting loop.
				handler.removeCallbacks(checkReconnectionRunnable);
				handler.post(checkReconnectionRunnable);
			}

		}
	};

	/**
	 * Final sync stage: clears isFirst and announces completion whatever the success flag.
	 */
	private TrackRecordManagerListener trackRecordManagerListener = new TrackRecordManagerListener() {

		@Override
		public void onTrackDataSync(boolean success) {
			Session.getInstance().isFirst = false;
			setBroadcast(BROADCAST_SYNC_DATA);
		}

		@Override
		public void onGpsGetBasicDataSync(boolean success) {

		}
	};

	/**
	 * Returns the instance recorded by onCreate, and constructs a new object only if none has been
	 * recorded.
	 */
	public static synchronized CallMonitorService getInstance() {
		if (instance == null) {
			instance = new CallMonitorService();
		}
		return instance;
	}

	/**
	 * Loads the default alarm ringtone on the alarm stream for playAlarm to use.
	 */
	private void initializeAlarm(Context context) {
		Uri alarmUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_ALARM);
		ringtoneAlarm = RingtoneManager.getRingtone(context, alarmUri);
		ringtoneAlarm.setStreamType(AudioManager.STREAM_ALARM);
	}

	@Override
	public void onCreate() {
		DLog.e(TAG, "onCreate");
		super.onCreate();
		instance = this;
		// Also assigns context, which the startService call below depends on.
		setUpTelephonyManager(getApplicationContext());

		IntentFilter intentFilter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		getApplicationContext().registerReceiver(mBluetoothAdapterReceiver,
				intentFilter);

		// The ongoing notification keeps the service in the foreground.
		startForeground(1, buildForegroundNotification());
		DLog.e(TAG, "onCreate(A)");
		initializeAlarm(this);

		Intent intent = new Intent(context, BluetoothServerService.class);
		context.startService(intent);

		// Messages on this local action carry an "action" extra that messageReceiver handles.
		LocalBroadcastManager
				.getInstance(this)
				.registerReceiver(messageReceiver,
						new IntentFilter("DeviceManager.Intent"));
	}

	/**
	 * Reads this package's label, which becomes the foreground notification's title.
	 */
	public String getApplicationName() {
		PackageManager packageManager = null;
		ApplicationInfo applicationInfo = null;
		try {
			packageManager = getApplicationContext().getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(getPackageName(),
							0);
		} catch (final PackageManager.NameNotFoundException e) {
			applicationInfo = null;
		}
		final String applicationName = (String) packageManager
				.getApplicationLabel(applicationInfo);
		return applicationName;
	}

	@SuppressWarnings("deprecation")
	private Notification buildForegroundNotification() {
		Notification.Builder b = new Notification.Builder(this);

		b.setOngoing(true);
		b.setContentTitle(getApplicationName());

		return b.build();
	}

	/**
	 * Sends a global broadcast with the given action; does nothing until setUpTelephonyManager has
	 * set context.
	 */
	public void setBroadcast(String action) {
		Intent broadcast = new Intent(action);
		if (context != null) {
			context.sendBroadcast(broadcast);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DLog.e(TAG, "onStartCommand " + intent);
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	@Override
	public void onDestroy() {
		DLog.e(TAG, "onDestroy");
		stopForeground(true);
		DeviceManager.getInstance().setConnectionListener(null);
		DeviceManager.getInstance().disconnectCurrentDevice();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				messageReceiver);
		handler.removeCallbacks(checkConnectionRunnable);
		handler.removeCallbacks(checkReconnectionRunnable);
		getApplicationContext().unregisterReceiver(mBluetoothAdapterReceiver);
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		context.unregisterReceiver(smsListener);
		context.unregisterReceiver(notificationListener);
		Intent intent = new Intent(context, BluetoothServerService.class);
		context.startService(intent);
		// Restart this service so monitoring keeps running
		Intent i = new Intent();
		i.setClass(this, CallMonitorService.class);
		startService(i);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// Register for telephony events:
	protected void setUpTelephonyManager(Context context) {
		// Each listener receives the context before its receiver is registered below.
		phoneListener.setUp(context);
		smsListener.setUp(context);
		notificationListener.setUp(context);

		// setBroadcast, connectDevice, showDialog, playAlarm and onDestroy all read this field.
		this.context = context;
		DLog.e(TAG, "setUpTelephonyManager");
		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneListener,
				PhoneStateListener.LISTEN_CALL_STATE);

		if (smsListener == null) {
			smsListener = new SMSListener();
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION);
		// Priority 1000 puts this receiver early in the ordered delivery of the SMS broadcast.
		intentFilter.setPriority(1000);
		context.registerReceiver(smsListener, intentFilter);

		String simSerial = telephonyManager.getSimSerialNumber();
		String phoneNumber = telephonyManager.getLine1Number();
		// Logs only whether the SIM serial and line number exist, never their values.
		DLog.e(TAG, "simSerial:" + (simSerial != null ? "<present>" : null));
		DLog.e(TAG, "phoneNumber:" + (phoneNumber != null ? "<present>" : null));

		// Notification Listener
		IntentFilter t = new IntentFilter("com.cynerix.notification");
		context.registerReceiver(notificationListener, t);

		DeviceManager.getInstance().setConnectionListener(connectionListener);
		// Both loops start immediately, and each one reschedules itself after that.
		handler.postDelayed(checkConnectionRunnable, 0);
		handler.postDelayed(checkReconnectionRunnable, 0);

	}

	/**
	 * Binds DeviceManager to the stored device address and returns true; returns false only when
	 * no address is stored.
	 */
	private boolean connectDevice() {
		boolean temp = false;
		String oldAddress = getDeviceAddress();
		DLog.e(TAG, "old address !!!!!:" + oldAddress);
		if (oldAddress != null) {
			DLog.e(TAG, "getApplicationContext"
					+ (getApplicationContext() == null));

			final BluetoothManager bluetoothManager = (BluetoothManager) context
					.getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

			mBluetoothAdapter.getBondedDevices();
			DeviceManager.getInstance().bindService(oldAddress);
			DLog.e(TAG, "bind service old device !!!!!!!!");
			temp = true;
		}
		return temp;
	}

	/**
	 * Returns the Session device's deviceID, or null when no device is stored.
	 */
	private String getDeviceAddress() {
		String address = null;
		if (Session.getInstance().deviceInfo != null)
			address = Session.getInstance().deviceInfo.deviceID;
		return address;
	}

	public DeviceManagerListener getDeviceManagerListener() {
		return deviceManagerListener;
	}

	private final BroadcastReceiver mBluetoothAdapterReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the turning-off transition acts: it reports a disconnect through DeviceManager
			// so connectionListener can react, while the other states are only logged.
			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					DLog.e(TAG, "Bluetooth off");
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					DLog.e(TAG, "Turning Bluetooth off...");
					DeviceManager.getInstance().onDeviceDisconnected();
					break;
				case BluetoothAdapter.STATE_ON:
					Log.e(TAG, "Bluetooth on");
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					Log.e(TAG, "Turning Bluetooth on...");
					break;
				}
			}
		}
	};

	/**
	 * Keeps at most one find-me dialog: the field stays set until OK or Back dismisses the dialog,
	 * which also stops the alarm.
	 */
	private void showDialog(CharSequence messageId) {
		if (dialog == null) {
			dialog = new AlertDialog.Builder(context).setMessage(messageId)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface theDialog, int whichButton) {
							theDialog.dismiss();
							stopAlarm();
							dialog = null;
						}
					}).create();

			// A system window type lets the dialog appear from a service, without an activity.
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface theDialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						theDialog.dismiss();
						stopAlarm();
						dialog = null;
					}
					// Returning true consumes every key, so only Back closes the dialog.
					return true;
				}
			});

			dialog.show();
		}
	}

	private void playAlarm() {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Raises the alarm stream to its maximum volume before playing the find-me sound.
		am.setStreamVolume(AudioManager.STREAM_ALARM,
				am.getStreamMaxVolume(AudioManager.STREAM_ALARM),
				AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			if (ringtoneAlarm != null) {
				ringtoneAlarm.play();
			}
	}

	private void stopAlarm() {
		if (ringtoneAlarm != null)
			ringtoneAlarm.stop();
	}

	/**
	 * Attaching deviceManagerListener makes onDataSync drive the track-record stage; the request
	 * is ignored while a workout runs.
	 */
	private void performSync() {
		if (WorkoutManager.getInstance().runMode == WorkoutManager.RunMode.RUN_MODE_IDLE) {
			DeviceManager.getInstance().setListener(
					CallMonitorService.this.deviceManagerListener);
			DeviceManager.getInstance().syncData();
		}
	}

	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// ShowAlert shows the dialog and sounds the alarm, StopAlert silences it, PerformSync
			// starts a sync; any other value does nothing.
			String action = intent.getStringExtra("action");
			if (action.equals("DeviceManager.ShowAlert")) {
				showDialog(context.getString(R.string.find_me));
				playAlarm();
			} else if (action.equals("DeviceManager.StopAlert")) {
				stopAlarm();
			} else if(action.equals("DeviceManager.PerformSync")){
				performSync();
			}
		}
	};
}
