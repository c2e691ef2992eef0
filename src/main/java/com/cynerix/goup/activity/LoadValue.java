/*
 * Downloads run, daily and sleep records from a Bluetooth LE device through BLEService, collects
 * them in MainData and serializes them to a file in the public Downloads folder. onResume starts
 * and binds the service and registers a Bluetooth state receiver; once bound, the service reports
 * events to mHandler. A data message runs handleAfterReadComm, which checks each reply against the
 * command in progress and issues the next one: link (1), run data (3), daily data (5), sleep data
 * (7). The end of the sleep data calls sync_ok, which disconnects and saves. The static device,
 * service and record fields are shared by the receiver, the handlers and the once-a-second
 * watchdog run_ic_sync.
 */
package com.cynerix.goup.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.cynerix.goup.R;
import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEData_Daily;
import com.cynerix.goup.ble.BLEData_Run;
import com.cynerix.goup.ble.BLEData_Sleep;
import com.cynerix.goup.ble.BLEService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class LoadValue extends Activity {
	// BLE
	private GestureDetector mGestureDetector;
	private ViewFlipper mViewFlipper;
	public final static String TAG = "MainActivity";
	private static final int REQUEST_SELECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int STATE_OFF = 10;
	private static final int STATE_READY = 10;
	/**
	 * Record currently being filled from incoming packets; after a completed record is pushed to
	 * MainData, a fresh instance replaces it so the pushed object is not overwritten by later
	 * packets.
	 */
	private static BLEData_Run ble_run_data=new BLEData_Run();
	private static BLEData_Sleep ble_sleep_data=new BLEData_Sleep();
	private static BLEData_Daily ble_daily_data=new BLEData_Daily();
	private static final int BLE_PROFILE_CONNECTED = 20;
	private static final int BLE_PROFILE_DISCONNECTED = 21;
	private static Context mContext = null;
	/**
	 * Connection state set from the service messages and the adapter receiver; it is only written,
	 * never read, here.
	 */
	public static int mState = BLE_PROFILE_DISCONNECTED;
	/* BLE declaration */
	private static BLEService mService = null;
	private static BluetoothDevice mDevice = null;
	private static BluetoothAdapter mBtAdapter = null;
	public ProgressBar pb;
	public TextView tv;
	private int screen_sequence = 1;
	private float scale_width = 1;
	private float scale_height = 1;
	private int top_bar_height = 0;
	private Matrix bg_matrix = new Matrix();
	private int night_cen_percent = 0;
	private int sleep_goal = 0;
	private int fell_asleep = 0;
	private int awake_for = 0;
	private int wake_up = 0;
	private int day_cen_percent = 0;
	private byte motion_time_hour = 0;
	private byte motion_time_minute = 0;
	private byte longest_motion_hour = 0;
	private byte longest_motion_minute = 0;
	private byte longest_rest_hour = 0;
	private byte longest_rest_minute = 0;
	private int total_burn = 0;
	private int motion_burn = 0;
	private int resting_burn = 0;
	public int pv=0;
	/* BLE Service configuration */
	byte[] comm_data = new byte[20];
	/**
	 * Watchdog tick counter, reset to 0 by every reply; retry_times counts how many times it
	 * overran.
	 */
	private byte retry_count = 0;
	private byte retry_times = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blank);
		// The progress bar has a maximum of 20; each collected record advances it by one, and
		// sync_ok sets it to full.
		pb = new ProgressBar(this, null,
				android.R.attr.progressBarStyleHorizontal);
		pb.setMax(20);
		pb.setMinimumHeight(200);
		tv = new TextView(this);
		tv.setText("synconizing......");
		tv.setTextColor(Color.TRANSPARENT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The application context is stored in a static field so it does not hold a reference to
		// this activity.
		mContext = getApplicationContext();
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter the activity finishes before binding or registering anything, which
		// is why onDestroy checks mBtAdapter before unbinding.
		if (mBtAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG)
					.show();
			finish();
			return;
		} else {
			BT_init();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBtAdapter != null) {
			unbindService(mServiceConnection);
			unregisterReceiver(deviceStateListener);
		}
	}

	private void BT_init() {
		Log.d(TAG, "init() mService= " + mService);
		// startService plus bindService keeps the service running beyond this binding, while the
		// binding supplies the LocalBinder used in onServiceConnected.
		Intent bindIntent = new Intent(this, BLEService.class);
		startService(bindIntent);
		bindService(bindIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(deviceStateListener, filter);
	}

	private BroadcastReceiver deviceStateListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				final BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				final int devState = intent.getIntExtra(
						BluetoothDevice.EXTRA_BOND_STATE, -1);
				Log.d(TAG, "BluetoothDevice.ACTION_BOND_STATE_CHANGED");
				// STATE_OFF is 10, the same value as BluetoothDevice.BOND_NONE, so losing the bond
				// with the selected device clears mDevice.
				if (device.equals(mDevice) && (devState == STATE_OFF)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mDevice = null;
						}
					});
				}
			}
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				Log.d(TAG, "BluetoothAdapter.ACTION_STATE_CHANGED" + "state is"
						+ state);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Here 10 matches BluetoothAdapter.STATE_OFF: turning the adapter off
						// drops the device and marks the profile disconnected.
						if (state == STATE_OFF) {
							mDevice = null;
							mState = BLE_PROFILE_DISCONNECTED;
						}
					}
				});
			}
		}
	};
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			mService = ((BLEService.LocalBinder) rawBinder).getService();
			Log.d(TAG, "onServiceConnected mService= " + mService);
			// Giving the service this handler is what routes its connect, ready and data events
			// into mHandler.
			mService.setActivityHandler(mHandler);
		}

		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message codes come from BLEService: 1 connected, 2 disconnected, 3 ready, 4 data
			// received, 5 handled only while the current command is 0xc.
			switch (msg.what) {
			case 1: {
				Log.d(TAG, "mHandler.HRP_CONNECT_MSG");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mState = BLE_PROFILE_CONNECTED;
					}
				});
			}
				break;
			case 2: {
				Log.d(TAG, "mHandler.HRP_DISCONNECT_MSG");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mState = BLE_PROFILE_DISCONNECTED;
					}
				});
			}
				break;
			case 3: {
				Log.d(TAG, "mHandler.HRP_READY_MSG");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mState = STATE_READY;
						// The one-second delay before turning on notifications on the read
						// characteristic gives the connection time to settle after the ready
						// event.
						Handler handler = new Handler();
						// enable notifications on the read characteristic after a short delay
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mService.setBLENotification(mDevice,
										BLEService.NORMAL_COMM_SERVICE_UUID,
										BLEService.NORMAL_READ_CHAR_UUID, true);
							}
						}, 1000);
					}
				});
			}
				break;
			case 4: {
				Bundle data = msg.getData();
				String uuidval = data
						.getString("com.cynerix.ble.BLEService.uuidval");
				final byte[] battval = data
						.getByteArray("com.cynerix.ble.BLEService.battval");
				// Each data message replaces the shared reply buffer before the UI-thread runnable
				// parses it, so parsing always sees the latest reply.
				comm_data = data.getByteArray("com.cynerix.ble.BLEService.normcomm");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (comm_data != null) {
							handleAfterReadComm();
						} else {
						}
						if (battval != null) {
						}
					}
				});
			}
				break;
			case 5: {
				// When the service is at command 0xc, its ready step is done, so the link command
				// (sequence 1) starts the sync and the watchdog count is reset.
				if (mService.Get_sendCommand() == 0xc) {
					mService.sendData_Normal_Comm(mDevice,
							BLECommand.Link_Command_Write, 1);
					retry_count = 0;
				}
			}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};
	private Handler sync_handler = new Handler();
	/**
	 * Runs every second from startBLE until closeBLE removes it. A reply resets retry_count, so
	 * only silence counts: after 33 silent ticks (about 33 s) the current command is resent; the
	 * second overrun resends again at about 66 s; the third, at about 99 s, ends in sync_fail
	 * without rescheduling.
	 */
	Runnable run_ic_sync = new Runnable() {
		@Override
		public void run() {
			retry_count++;
			if (retry_count > 32) {
				retry_count = 0;
				retry_times++;
				if (retry_times > 2) {
					sync_fail();
					return;
				} else {
					// The resend is chosen from the service's current command number, so the step
					// that stalled is repeated rather than the whole sync.
					if (mService.Get_sendCommand() == 0xc) {
						mService.setBLENotification(mDevice,
								BLEService.NORMAL_COMM_SERVICE_UUID,
								BLEService.NORMAL_READ_CHAR_UUID, true);
					} else if (mService.Get_sendCommand() == 1) {
						mService.sendData_Normal_Comm(mDevice,
								BLECommand.Link_Command_Write, 1);
					} else if (mService.Get_sendCommand() == 3) {
						mService.sendData_Normal_Comm(mDevice,
								BLECommand.Get_All_Run_Data_Write, 3);
					} else if (mService.Get_sendCommand() == 5) {
						mService.sendData_Normal_Comm(mDevice,
								BLECommand.Get_All_Daily_Data_Write, 5);
					} else if (mService.Get_sendCommand() == 7) {
						mService.sendData_Normal_Comm(mDevice,
								BLECommand.Get_All_Sleep_Data_Write, 7);
					} else if (mService.Get_sendCommand() == 10) {
						mService.sendData_Normal_Comm(mDevice,
								BLECommand.End_Connect_BLE_Write, 10);
					}
				}
			}
			// The watchdog reschedules itself here; only the failure branch above and closeBLE
			// stop the loop.
			sync_handler.postDelayed(run_ic_sync, 1000);
		};
	};

	/**
	 * Dispatches on the command last sent. Every reply resets the watchdog, and a reply of the
	 * expected kind either stores a packet and bumps the service sequence or issues the next
	 * command.
	 */
	private void handleAfterReadComm() {
		retry_count = 0;
		boolean TEST_EQUAL_FLAG = true;
		switch (mService.Get_sendCommand()) {
		case 1:
			for (int i = 0; i < 2; i++) {
				// Only the first two bytes must match the expected link reply; on a match the
				// run-data request (sequence 3) follows.
				if (comm_data[i] != BLECommand.Link_Command_Read[i]) {
					TEST_EQUAL_FLAG = false;
				}
			}
			if (TEST_EQUAL_FLAG) {
				mService.sendData_Normal_Comm(mDevice,
						BLECommand.Get_All_Run_Data_Write, 3);
			} else {
				Toast.makeText(getApplicationContext(), "Link Command Fail",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case 2:
			if (comm_data[18] == 238) {
				byte read_run_data_pos = comm_data[19];
			}
			break;
		case 3:
			// Byte 19 tags the reply: 0xfb is a run-data packet, while 0xff means no more run
			// records and triggers the daily-data request.
			if (comm_data[19] == (byte) 0xfb) {
				// The first tagged packet is compared with the device's no-data reply. The loop
				// calls Set_sendCheckNoneData on the first differing byte; if
				// Get_sendCheckNoneData still reports false afterwards, all 20 bytes matched,
				// there is nothing to sync, and the sync fails. Later packets skip this check.
				if (mService.Get_sendCheckNoneData() == false) {
					for (int i = 0; i < 20; i++) {
						if (comm_data[i] != BLECommand.Get_None_Run_Data_Read[i]) {
							mService.Set_sendCheckNoneData();
							break;
						}
					}
					if (mService.Get_sendCheckNoneData() == false) {
						sync_fail();
						break;
					}
				}
				// Byte 18 is the packet index within one run record: 0, 1 and 2 fill its three
				// parts, and the record is pushed after part 2.
				if (comm_data[18] == 0x00) {
					mService.Inc_sendSequence();
					ble_run_data.Set_Data_1st_Packet(comm_data);
				}else if (comm_data[18] == 0x01) {
					mService.Inc_sendSequence();
					ble_run_data.Set_Data_2nd_Packet(comm_data);
					Log.d("HEY!!!!!!"," Exercise got "+ble_run_data.Get_start_date_day()+"_"+ble_run_data.Get_calories());
					pb.setProgress(pv++);
					tv.setText("Collecting Exercise Data......");
				} else if (comm_data[18] == 0x02) {
					mService.Inc_sendSequence();
					ble_run_data.Set_Data_3rd_Packet(comm_data);
					MainData.pushRun(ble_run_data);
					ble_run_data=new BLEData_Run();
				}
			} else if (comm_data[19] == (byte) 0xff) {
				mService.sendData_Normal_Comm(mDevice,
						BLECommand.Get_All_Daily_Data_Write, 5);
			}
			break;
		case 5:
			// Daily data uses tag 0xfa, and each record fits in one packet, so every packet is
			// pushed at once; 0xff moves on to sleep data.
			if (comm_data[19] == (byte) 0xfa) {
				if (mService.Get_sendCheckNoneData() == false) {
					for (int i = 0; i < 20; i++) {
						// Bytes 5 to 7 are left out of the comparison with the no-data reply, so
						// those bytes may differ and the reply still counts as empty.
						if (i != 5 && i != 6 && i != 7) {
							if (comm_data[i] != BLECommand.Get_None_Date_Data_Read[i]) {
								mService.Set_sendCheckNoneData();
								break;
							}
						}
					}
					if (mService.Get_sendCheckNoneData() == false) {
						sync_fail();
						break;
					}
				}
				mService.Inc_sendSequence();
				ble_daily_data.Set_Data_1st_Packet(comm_data);
				Log.d("HEY!!!!!!","Daily got "+ble_daily_data.Get_start_date_day()+"_"+ble_daily_data.Get_step());
				pb.setProgress(pv++);
				tv.setText("Collecting Daily Data......");
				MainData.pushDaily(ble_daily_data);
				ble_daily_data=new BLEData_Daily();
			}else if (comm_data[19] == (byte) 0xff) {
				mService.sendData_Normal_Comm(mDevice,
						BLECommand.Get_All_Sleep_Data_Write, 7);
			}
			break;
		case 7:
			if (comm_data[19] == (byte) 0xfc) {
				if (mService.Get_sendCheckNoneData() == false) {
					for (int i = 0; i < 20; i++) {
						if (i != 5 && i != 6 && i != 7) {
							if (comm_data[i] != BLECommand.Get_None_Sleep_Data_Read[i]) {
								mService.Set_sendCheckNoneData();
								break;
							}
						}
					}
					if (mService.Get_sendCheckNoneData() == false) {
						sync_fail();
						break;
					}
				}
				// Bytes 17 and 18 together index the sleep packet. Only 00/00 and 00/01 are
				// stored, the record being pushed after 00/01; every other index only advances the
				// sequence so the device keeps sending.
				if (comm_data[17] == 0x00 && comm_data[18] == 0x00) {
					mService.Inc_sendSequence();
					ble_sleep_data.Set_Data_1st_Packet(comm_data);
					pb.setProgress(pv++);
				} else if (comm_data[17] == 0x00 && comm_data[18] == 0x01) {
					mService.Inc_sendSequence();
					ble_sleep_data.Set_Data_2nd_Packet(comm_data);
					Log.d("HEY!!!!!!","slept got"+ble_sleep_data.Get_start_date_day()+"_"+ble_sleep_data.Get_you_slept_time_hour());
					pb.setProgress(pv++);
					MainData.pushSleep(ble_sleep_data);
					ble_sleep_data=new BLEData_Sleep();
					tv.setText("Calulating Data......");
				} else if (comm_data[17] == 0x00 && comm_data[18] == 0x02) {
					mService.Inc_sendSequence();

				} else if (comm_data[17] == 0x01 && comm_data[18] == 0x00) {
					mService.Inc_sendSequence();
				} else if (comm_data[17] == 0x01 && comm_data[18] == 0x01) {
					mService.Inc_sendSequence();
				} else if (comm_data[17] == 0x01 && comm_data[18] == 0x02) {
					mService.Inc_sendSequence();
				} else if (comm_data[17] == 0x01 && comm_data[18] == 0x03) {
					mService.Inc_sendSequence();
				} else {
					mService.Inc_sendSequence();
				}
			}else if (comm_data[19] == (byte) 0xff) {
				// 0xff after sleep data is the last step of the sequence, so the sync is complete
				// here.
				sync_ok();
			}
			break;
		case 10:
			TEST_EQUAL_FLAG = true;
			// The end-connect reply is accepted if its first three bytes match; anything else
			// fails the sync.
			for (int i = 0; i < 3; i++) {
				if (comm_data[i] != BLECommand.End_Connect_BLE_Read[i]) {
					TEST_EQUAL_FLAG = false;
				}
			}
			if (TEST_EQUAL_FLAG) {
				sync_ok();
			} else {
				sync_fail();
			}
			break;
		}
	}
	/**
	 * Disconnects and stops the watchdog before saving, so no resend fires during the file write;
	 * a failed save is only logged.
	 */
	private void sync_ok(){
		Toast toast=Toast.makeText(getApplicationContext(), "Sync Finish", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL,0,top_bar_height);
		toast.show();
		tv.setText("Sync OK");
		tv.setVisibility(View.VISIBLE);
		pb.setVisibility(View.VISIBLE);
		pb.setProgress(20);
		closeBLE();
		try {
			goSave();
		} catch (IOException e) {            
			e.printStackTrace();
		}
		
	}
	public void saveSth(View v){
		try {
			goSave();
		} catch (IOException e) {            
			e.printStackTrace();
		}
	}
	public void loadSth(View v){
		Log.d("fick","fu");
		try {
			goLoad();
		} catch (Exception e) {            
			e.printStackTrace();
		}
	}
	/**
	 * Writes the three MainData collections into one SaveObject, replacing any earlier data.txt;
	 * closing the object stream also closes the file stream.
	 */
	public void goSave() throws IOException{
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File file = new File(path,"data.txt");
		FileOutputStream fos=new FileOutputStream(file);
		ObjectOutputStream os=new ObjectOutputStream(fos);
		SaveObject so=new SaveObject();
		so.SLEEP=MainData.SLEEP;
		so.DAILY=MainData.DAILY;
		so.RUN=MainData.RUN;
		os.writeObject(so);
		Log.d("OK","Got it");
		os.close();
	}
	public void goLoad() throws IOException, ClassNotFoundException{
	File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	File file = new File(path,"data.txt");
	FileInputStream fis=new FileInputStream(file);
	// any app may write the downloads folder: read back only the classes goSave writes
	ObjectInputStream is=new ObjectInputStream(fis){
		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			if (!Arrays.asList(SaveObject.class.getName(), HashMap.class.getName(), BLEData_Sleep.class.getName(),
					BLEData_Daily.class.getName(), BLEData_Run.class.getName(), byte[].class.getName()).contains(desc.getName())) {
				throw new InvalidClassException(desc.getName(), "not saved by goSave");
			}
			return super.resolveClass(desc);
		}
	};
	SaveObject bls = (SaveObject) is.readObject();
	is.close();
	// The loaded data is only logged, record by record; MainData is not changed by loading.
	for(Map.Entry<String, BLEData_Sleep> entry:bls.SLEEP.entrySet()){
		Log.d("OKOKOKOKOKOKOKOKOKOOKOK","THIS IS got "+entry.getValue().id);
		Log.d("OKOKOKOKOKOKOKOKOKOOKOK","THIS IS got "+entry.getValue().Get_start_date_day());
	}
	}
	public void startCon(View v){
		// Resets the progress counter so a new sync starts its bar at 0.
		pv=0;
		tv.setVisibility(100);
		pb.setVisibility(100);
		// If Bluetooth is off, the user is asked to enable it, and the answer arrives in
		// onActivityResult under REQUEST_ENABLE_BT.
		if (!mBtAdapter.isEnabled()) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG)
					.show();
			// ask the user to turn Bluetooth on
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	private void sync_fail() {
		Toast toast = Toast.makeText(getApplicationContext(),
				"Sync Fail. Please retry", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
				top_bar_height);
		toast.show();
		closeBLE();
	}

	/**
	 * Turning notifications off before disconnecting stops further replies from reaching mHandler;
	 * removing the callback ends the watchdog loop.
	 */
	private void closeBLE() {
		if (mService != null) {
			mService.setBLENotification(mDevice,
					BLEService.NORMAL_COMM_SERVICE_UUID,
					BLEService.NORMAL_READ_CHAR_UUID, false);
			mService.disconnect(mDevice);
		}
		sync_handler.removeCallbacks(run_ic_sync);
	}

	private void startBLE() {
		retry_count = 0;
		retry_times = 0;
		// mService must already be bound here. The watchdog starts one second after the connect
		// request, with both retry counters reset.
		mService.connect(mDevice, false);
		sync_handler.postDelayed(run_ic_sync, 1000);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {

		case REQUEST_SELECT_DEVICE:
			if (resultCode == Activity.RESULT_OK && data != null) {
				String deviceAddress = data
						.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
				mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
						deviceAddress);

				Log.d(TAG, "... onActivityResultdevice.address==" + mDevice
						+ "mserviceValue" + mService);
				startBLE();
			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(this, "Bluetooth has turned on ",
						Toast.LENGTH_SHORT).show();

			} else {
				// Bluetooth is not enabled
				Log.d(TAG, "BT not enabled");
				Toast.makeText(this, "Problem in BT Turning ON ",
						Toast.LENGTH_SHORT).show();
				// Refusing to enable Bluetooth closes the activity, since nothing can be synced
				// without it.
				finish();
			}
			break;
		case 100:
			
			break;
		default:
			Log.e(TAG, "wrong requst Code");
		}

	}
}
