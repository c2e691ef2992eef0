/*
 * Shows a settings screen whose text views all use one rounded font, with previous and next
 * buttons that close the screen or open UserActivity. On create it starts and binds BLEService and
 * registers a receiver for bond-state and adapter-state broadcasts. onDestroy undoes the handler
 * hookup, the binding and the receiver, so those steps must stay paired. Messages from the
 * service, broadcasts and activity results are only logged or toasted, except a selected device,
 * which is looked up from its address and kept.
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
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cynerix.goup.R;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

public class SettingsActivity extends Activity{





	private static final int STATE_READY = 0x0a;

	private static final int BLE_PROFILE_CONNECTED = 0x14;
	private static final int STATE_OFF = BluetoothAdapter.STATE_OFF;
	private static final int BLE_PROFILE_DISCONNECTED = 0x15;


	private static final int REQUEST_SELECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;




	/**
	 * Static, so a service bound by one instance stays visible to any later instance until
	 * onServiceDisconnected clears it.
	 */
	private static BLEService service = null;
	private static BluetoothDevice device = null;
	private static BluetoothAdapter btAdapter = null;


	Typeface roundedFont;
	Context context;
	Button nextButton, previousButton, selectButton;

	TextView distanceUnitTextView, syncDateTextView,
	syncTimeTextView, genderTextView, ageTextView,
	weightTextView, heightTextView, stepsTextView,
	timeToBedTextView, wakeUpTextView, windowTextView, sleepHourTextView;



	/**
	 * Dispatches on the Integer tag set in setUpButtons: -1 finishes this screen, 1 starts
	 * UserActivity, and any other value is ignored. Every view given this listener needs an
	 * Integer tag, because a null tag would throw when unboxed.
	 */
	private View.OnClickListener navigationButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch ((Integer) v.getTag()) {
			case -1:
				finish();
				break;
			case 1:
				Intent intent = new Intent(context, UserActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {

		// Runs after bindService in setUpBleService, and hands the handler to the service so the
		// service can post messages to this screen.
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			service = ((BLEService.LocalBinder) rawBinder).getService();
			DLog.e("", "onServiceConnected mService= " + service);
			service.setActivityHandler(handler);
		}

		public void onServiceDisconnected(ComponentName classname) {
			service = null;
		}
	};




	/**
	 * Each known code is only logged under its label: 1 connect, 2 disconnect, 3 ready, 4 value, 5
	 * write. Any other code goes to the base Handler.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3: {
				DLog.e("","BLE_READY_MSG");
				break;
			}

			case 1: {
				DLog.e("","BLE_CONNECT_MSG");
				break;
			}

			case 2: {
				DLog.e("","BLE_DISCONNECT_MSG");
				break;
			}

			case 5: {
				DLog.e("","BLE_WRITE_MSG");
				break;
			}

			case 4: {
				DLog.e("","BLE_VALUE_MSG");
				break;
			}


			default:
				super.handleMessage(msg);
			}
		}
	};

	private BroadcastReceiver deviceStateListener = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final Intent mIntent = intent;

			// The device and bond state are read out, but only the event name is logged and no
			// field changes.
			if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {

				BluetoothDevice device = mIntent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				final int bondState = intent.getIntExtra(
						BluetoothDevice.EXTRA_BOND_STATE, -1);

				DLog.e("", "BluetoothDevice.ACTION_BOND_STATE_CHANGED");
			}


			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// The state is BluetoothAdapter.ERROR when the broadcast carries no state extra.
				final int state = mIntent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

				DLog.e("","BluetoothAdapter.ACTION_STATE_CHANGED" + "state is" +state);

			}
		}
	};



	private void setUpTextViews(){

		// The font is loaded once and applied to each view, so the layout must contain every id
		// looked up here or the setTypeface call that follows would hit null.
		roundedFont = Typeface.createFromAsset(getAssets(),"fonts/ARLRDBD_0.TTF");
		distanceUnitTextView =(TextView)findViewById(R.id.distanceUnitTextView);
		distanceUnitTextView.setTypeface(roundedFont);
		syncDateTextView = (TextView)findViewById(R.id.syncDateTextView);
		syncDateTextView.setTypeface(roundedFont);
		syncTimeTextView = (TextView)findViewById(R.id.syncTimeTextView);
		syncTimeTextView.setTypeface(roundedFont);
		genderTextView = (TextView)findViewById(R.id.genderTextView);
		genderTextView.setTypeface(roundedFont);
		ageTextView = (TextView)findViewById(R.id.ageTextView);
		ageTextView.setTypeface(roundedFont);
		weightTextView = (TextView)findViewById(R.id.weightTextView);
		weightTextView.setTypeface(roundedFont);
		heightTextView = (TextView)findViewById(R.id.heightTextView);
		heightTextView.setTypeface(roundedFont);
		timeToBedTextView = (TextView)findViewById(R.id.timeToBedTextView);
		timeToBedTextView.setTypeface(roundedFont);
		wakeUpTextView = (TextView)findViewById(R.id.wakeUpTextView);
		wakeUpTextView.setTypeface(roundedFont);
		windowTextView = (TextView)findViewById(R.id.windowTextView);
		windowTextView.setTypeface(roundedFont);
		sleepHourTextView=(TextView)findViewById(R.id.sleepHourTextView);
		sleepHourTextView.setTypeface(roundedFont);
		stepsTextView =(TextView)findViewById(R.id.stepsTextView);
		stepsTextView.setTypeface(roundedFont);

	}

	private void setUpButtons(){
		selectButton = (Button)findViewById(R.id.selectButton);
		selectButton.setVisibility(View.INVISIBLE);

		previousButton = (Button)findViewById(R.id.previousButton);
		previousButton.setVisibility(View.VISIBLE);

		nextButton= (Button)findViewById(R.id.nextButton);
		nextButton.setVisibility(View.VISIBLE);

		// These tags are the values the navigation listener switches on.
		previousButton.setTag(-1);
		nextButton.setTag(1);

		previousButton.setOnClickListener(navigationButtonClickListener);
		nextButton.setOnClickListener(navigationButtonClickListener);
	}

	private void setUpBleService(){

		Intent bindIntent = new Intent(context, BLEService.class);
		// The service is started as well as bound, so it keeps running after onDestroy removes the
		// binding.
		startService(bindIntent);
		bindService(bindIntent, serviceConnection,
				Context.BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// ACTION_STATE_CHANGED is a static constant, so reading it through btAdapter works even
		// while that field is null.
		filter.addAction(btAdapter.ACTION_STATE_CHANGED);
		context.registerReceiver(deviceStateListener, filter);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.sc_settings);
		setUpTextViews();
		setUpButtons();
		setUpBleService();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The synchronizing dialog is shown on every resume, including the first one after
		// onCreate.
		UIUtils.showDialog(context, R.string.synchronizing);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The handler is detached before unbinding so the service stops posting to a screen that
		// is going away.
		if (service != null) {
			service.setActivityHandler(null);
		}
		unbindService(serviceConnection);
		context.unregisterReceiver(deviceStateListener);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_SELECT_DEVICE:
			// A device was selected; the result carries its address
			if (resultCode == Activity.RESULT_OK && data != null) {

				// The extra is read as an address string and resolved through the default adapter;
				// the resulting device is stored in the static field and logged.
				String deviceAddress = data
						.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
				device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
						deviceAddress);


				DLog.e("", "... onActivityResultdevice.address==" + device
						+ "mserviceValue" + service);

			}

			break;





		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(context, "Bluetooth has turned on ",
						Toast.LENGTH_SHORT).show();

			} else {
				// User did not enable Bluetooth or an error occurred
				DLog.e("", "BT not enabled");
				Toast.makeText(context, "Problem in BT Turning ON ",
						Toast.LENGTH_SHORT).show();

			}
			break;

		// Request code 100 is accepted with no action, so it does not reach the wrong-code log
		// below.
		case 100:

			break;

		default:
			DLog.e("", "wrong requst Code");
			break;
		}
	}

}
