/*
 * Runs the first-run screen, where the user either links a Bluetooth device or skips straight to
 * the home tab. Tapping the "have" button sets the session's connection host to FIRST_TIME and
 * registers deviceManagerListener with the device manager. Depending on the state it finds, it
 * links at once, drops another connected device and waits, or starts discovery with a 3-second
 * poll. The listener callbacks then move the sequence on through discovery, connection, service
 * discovery and data link, ending in performNext, which opens the home tab for a known user or
 * falls back to the login fragment. The hasPairError, needConnect and retry fields carry state
 * between callbacks, and onPause cancels the poll and hides any progress dialog.
 */
package com.cynerix.goup.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.cynerix.goup.R;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.dialogfragment.DeviceListDialogFragment;
import com.cynerix.goup.fragment.BaseFragmentListener;
import com.cynerix.goup.login.BackHandledFragment;
import com.cynerix.goup.login.BackHandledInterface;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.signup.LoginMainFragment;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

import java.util.Date;
import java.util.List;

public class FirstTimeActivity extends Activity implements BaseFragmentListener,BackHandledInterface {
	public static final String TAG = "FirstTimeActivity";
	
	private static final int REQUEST_SELECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;

	private static final int BLE_PROFILE_CONNECTED = 20;
	private static final int BLE_PROFILE_DISCONNECTED = 21;

	private static final int STATE_OFF = 10;

	private static BLEService service = null;
	private static BluetoothDevice device = null;
	private static BluetoothAdapter btAdapter = null;
	private static final int STATE_READY = 10;

	protected Context context;

	
	/**
	 * Every delayed post of deviceDetectRunnable goes through this handler, so removeCallbacks on
	 * it is what stops the polling loop.
	 */
	private Handler handler = new Handler();
	/**
	 * Set only when the button finds another device connected; onDeviceDisconected reads it once
	 * and clears it, so discovery restarts only after a disconnect that this screen asked for.
	 */
	private boolean needConnect = false;
	/**
	 * Once set by a pair error or a link loss, it blocks auto-connect in onDeviceDiscover and
	 * linking in onServiceDiscover until the next button press resets it.
	 */
	private boolean hasPairError = false;  
	/**
	 * Counts relink attempts after timeouts and is reset to 0 on each button press.
	 */
	private int retry = 0;
	
	// Polls every 3 seconds until discovery has found at least one device
	public Runnable deviceDetectRunnable = new Runnable()
	{
			@Override
			public void run()
			{
				// With an empty list the runnable reposts itself, so it keeps polling until
				// removeCallbacks cancels it, for example in onPause or a listener callback.
				if(DeviceManager.getInstance().getDeviceList().size()>0)
				{
					UIUtils.hideDialog();
					DeviceManager.getInstance().stopDiscover();
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.c2_new_device_found);
					builder.setMessage(R.string.c2_connect_new_device);
					builder.setPositiveButton(R.string.popup_yes,new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{	
							 // The dialog reports a position in DeviceManager's device list, and
							 // onDeviceSelected maps that position back to a device.
							 DeviceListDialogFragment dialogFragment = new DeviceListDialogFragment();
	                         dialogFragment.addListener(deviceListDialogFragmentListener);
	                         dialogFragment.show(getFragmentManager(), "");
						}
					});
					builder.setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				else
				{
					DLog.e(TAG,"device not found, postDelay 3000");
					handler.postDelayed(this, 3000);
				}
				
			}
	};
	
	private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {

		@Override
		public void onDeviceDiscover(boolean success, BluetoothDevice device) {
			DLog.e(TAG,"onDeviceDiscover"+success);
			
			if(success)
			{
				if(!hasPairError)
				{
					// If the discovered device matches the current user and a connection starts,
					// the poll is cancelled so the "new device found" prompt does not also appear.
					boolean connect = com.cynerix.goup.manager.ConnectionManager.getInstance().connectIfMatchCurrentUser();
					if(connect)
					{
							handler.removeCallbacks(deviceDetectRunnable);
					}
				}
			}
			else
			{
				handler.removeCallbacks(deviceDetectRunnable);
				UIUtils.hideDialog();
				// A failed discovery ends the attempt: the poll stops and the progress dialog is
				// replaced by an error alert.
				UIUtils.showAlert(R.string.error,R.string.device_not_found,context);
			}
				
			
		}

		@Override
		public void onDeviceConnect(boolean success,BluetoothDevice bleDevice) 
		{
			if(!success)
			{
				handler.removeCallbacks(deviceDetectRunnable);
				UIUtils.hideDialog();
				UIUtils.showAlert(R.string.error,R.string.connect_failed,context);
			}
			DLog.e(TAG,"onDeviceConnect"+success);
		}

		@Override
		public void onServiceDiscover(boolean success) 
		{
			handler.removeCallbacks(deviceDetectRunnable);
			UIUtils.hideDialog();
			if(success)
			{
				// Linking happens only for an attempt started by this screen's button and only
				// while no pair error has been seen.
				if(!hasPairError && Session.getInstance().connectionHost == Session.ConnectionHost.FIRST_TIME)
				{
					UIUtils.showDialog(context, R.string.s4_linking);
					DeviceManager.getInstance().makeDataLink();
				}
			}
			else
			{
				UIUtils.showAlert(R.string.error,R.string.connect_failed,context);
			}
			DLog.e(TAG,"onDeviceConnect"+success);
			
		}

		@Override
		public void onDeviceLink(boolean success,BluetoothDevice bleDevice) 
		{
			UIUtils.hideDialog();
			if(success)
			{
				// The FIRST_TIME check means a link started elsewhere does not trigger navigation
				// from this screen.
				if(Session.getInstance().connectionHost == Session.ConnectionHost.FIRST_TIME)
				{
					performNext();
				}
			}
			else
				UIUtils.showAlert(R.string.error,R.string.link_failed,context);
			DLog.e(TAG,"onDeviceLink"+success);
			// Resetting the host after every link result, success or failure, stops later service
			// or link callbacks from relinking or navigating until the button is pressed again.
			Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
		}

		@Override
		public void onAllSettingsGet(boolean success) 
		{
			DLog.e(TAG,"onAllSettingsGet"+success);
		}

		@Override
		public void onDeviceDisconected() 
		{
			if(needConnect)
			{
				// This is the same discovery start the button uses when nothing is connected, but
				// here it is deferred until the old device has disconnected.
				handler.postDelayed(deviceDetectRunnable, 3000);
				DeviceManager.getInstance().discoverAll(false);
				UIUtils.showDialog(context, R.string.discovering);
			}
			needConnect = false;
		}

		@Override
		public void onDevicePairError() 
		{
			if(!hasPairError)
			{
				// The alert is shown once per attempt, because the flag is only cleared by the
				// next button press.
				UIUtils.showAlert(R.string.error,R.string.pair_error,context);
				UIUtils.hideDialog();
				hasPairError = true;
			}
			
		}

		@Override
		public void onLinklossOccur()
		{
			hasPairError = true;
			
		}

		@Override
		public void onDeviceTimeout() 
		{
			UIUtils.hideDialog();
			 
			// Trace: the first timeout (retry 0) relinks and sets retry to 1, the second relinks
			// and sets it to 2, and the third shows the sync failure alert.
			if(retry< 2)
			{
				UIUtils.showDialog(context, R.string.s4_linking);
				DeviceManager.getInstance().makeDataLink();
				retry ++;
			}
			else
			{
				UIUtils.showAlert(R.string.error,R.string.sync_data_failed,context);
			}
		}
		
	};
	
	private DeviceListDialogFragment.DeviceListDialogFragmentListener deviceListDialogFragmentListener = new DeviceListDialogFragment.DeviceListDialogFragmentListener() 
	{
			
			@Override
			public void onDeviceSelected(int which) 
			{
				List<BluetoothDevice> devices = DeviceManager.getInstance().getDeviceList();
				// The bounds check ignores a position that no longer exists if the device list has
				// shrunk since the dialog was filled.
				if(which<devices.size())
				{
					// The user session is cleared before connecting to a chosen device, so
					// performNext later picks the user from that device's stored info.
					Session.getInstance().clearUserSession();
					BluetoothDevice device = devices.get(which);
					DeviceManager.getInstance().connectDevice(device);
					UIUtils.showDialog(context, R.string.connecting);
				}
			}
	};
	
	private BackHandledFragment mBackHandedFragment;
	
	private LoginMainFragment loginMainActivity;

	private void setUpButtons() {
		android.widget.Button enterButton = (android.widget.Button) findViewById(R.id.iHaveButton);
		android.widget.Button button_test = (android.widget.Button) findViewById(R.id.button_test);
		enterButton.setOnClickListener(new android.view.View.OnClickListener() 
		{
			@Override
			public void onClick(android.view.View v) 
			{
				if(DeviceManager.getInstance().isBluetoothEnabled())
				{
					retry = 0;
					Session.getInstance().connectionHost = Session.ConnectionHost.FIRST_TIME;
					DeviceManager.getInstance().setListener(deviceManagerListener);
					// This checks whether the current device is already connected; a true result
					// skips discovery entirely.
					boolean success = com.cynerix.goup.manager.ConnectionManager.getInstance().isCurrentDeivceConnected();
					// Clearing the pair error here makes each press a fresh attempt.
					hasPairError = false;
					 DLog.e(TAG,"isConnected:"+DeviceManager.getInstance().isConnected());
					 DLog.e(TAG,"isCurrentDeivceConnected:"+com.cynerix.goup.manager.ConnectionManager.getInstance().isCurrentDeivceConnected());
				     if(!success)
				     {
				    	// Another device is connected: drop it and rediscover once it is disconnected
				    	if(DeviceManager.getInstance().isConnected())
				    	{
				    		// The listener's onDeviceDisconected sees needConnect and starts
				    		// discovery, so the order of these two lines does not matter within
				    		// this click.
				    		DeviceManager.getInstance().disconnectCurrentDevice();
				    		needConnect = true;
				    	}
				    	else
				    	{
				    		handler.postDelayed(deviceDetectRunnable, 3000);
							DeviceManager.getInstance().discoverAll(false);
							UIUtils.showDialog(context, R.string.discovering);
				    	}
				     }
					 else
					 {
						// The device is already connected, so only the data link step remains;
						// onDeviceLink then calls performNext.
						DeviceManager.getInstance().makeDataLink();
						UIUtils.showDialog(context, R.string.connecting);
					 }
				}
				else
				{
					UIUtils.showAlert(R.string.error, R.string.turn_on_bluetooth_alert, context);
				}
			}
		});
		android.widget.Button button2 = (android.widget.Button) findViewById(R.id.iDontHaveButton);
		button2.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) 
			{
				Intent intent = new Intent(context, TabActivity.class);
				intent.putExtra("startFragment", TabActivity.StartFragment.HOME.ordinal());
				startActivity(intent);
			}
		});


		
		// This button shows the login fragment directly, the same way performNext does when no
		// user matches.
		button_test.setOnClickListener(new android.view.View.OnClickListener() 
		{
			@Override
			public void onClick(android.view.View v) 
			{
				LoginMainFragment fragment = new LoginMainFragment();
				FragmentTransaction fragmentTransaction = getFragmentManager()
						.beginTransaction();
				
				fragmentTransaction.replace(R.id.contentFragment, fragment,
						"mainTAG");
				fragmentTransaction.addToBackStack("mainTAG");
				fragmentTransaction.commit();
			}
		});
	}

	private void setUpTextViews() {
		// This local application context hides the activity field only within this method.
		Context context = getApplicationContext();
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		String versionName = "not available";
		try {
			PackageInfo packageInfo;
			packageInfo = pm.getPackageInfo(packageName, 0);
			versionName = packageInfo.versionName;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView infoTextView = (TextView) findViewById(R.id.versionTextView);
		// The localized "version" label is followed by ": %s"; if the package lookup fails, the
		// label shows "not available".
		String text = String.format(getResources().getText(R.string.version)+ ": %s", versionName);
		infoTextView.setText(text);
	}
	
	public void performNext()
	{
		DLog.e(TAG, "performNext(A)");
		boolean success = false;
		// A chain of lookups, from connected device address to DeviceInfo to stored user, decides
		// the outcome; a null at any step leaves success false.
		BluetoothDevice device = DeviceManager.getInstance().connectedDevice;
		if(device!=null)
		{
			DLog.e(TAG, "performNext(B)"+device.getAddress());
			
			String deviceID = device.getAddress();
			DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(deviceID);
			if(deviceInfo!=null)
			{
				DLog.e(TAG, "performNext(C)"+deviceInfo.userID);
				User user = UserManager.getInstance().loadUser(deviceInfo.userID);
				if(user!=null)
				{
					DLog.e(TAG, "performNext(D)");
					// The preferred user ID is stored before loadUser, and shouldSync asks the
					// next screen to synchronize data.
					Session.getInstance().setPreferenceUserID(user.userID);
					Session.getInstance().loadUser();
					Session.getInstance().shouldSync = true;
					success = true;
					Intent intent = new Intent(context, TabActivity.class);
					intent.putExtra("startFragment", TabActivity.StartFragment.HOME.ordinal());
					startActivity(intent);
				}
			}
		}
		
		
		DLog.e(TAG, "performNext(E)");
		
		
		// No known user for the linked device: show the login screen
		if(!success)
		{
			DLog.e(TAG, "performNext(F)");
			
			// Replacing the content and adding it to the back stack lets onBackPressed pop the
			// login screen back to the buttons.
			LoginMainFragment fragment = new LoginMainFragment();
			FragmentTransaction fragmentTransaction = getFragmentManager()
					.beginTransaction();
			
			fragmentTransaction.replace(R.id.contentFragment, fragment,
					"mainTAG");
			fragmentTransaction.addToBackStack("mainTAG");
			fragmentTransaction.commit();
		}
	}


	// /////////////////////////////////////////////
	// Methods
	// /////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The field is set before the buttons are wired, because their listeners and the device
		// callbacks build dialogs and intents from it.
		context = this;
		setContentView(R.layout.sc_first_time);
		setUpButtons();
		setUpTextViews();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		DLog.e(TAG, "onPause(A)");
		// Cancelling the poll on pause keeps deviceDetectRunnable from reposting or opening
		// dialogs while the activity is not in front.
		UIUtils.hideDialog();
		handler.removeCallbacks(deviceDetectRunnable);
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_SELECT_DEVICE:
			// when the device is chosen
			if (resultCode == Activity.RESULT_OK && data != null) {
				data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
			}
			break;
		case REQUEST_ENABLE_BT:
			// when the Bluetooth is enabled
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(context, "Bluetooth has turned on ",
						Toast.LENGTH_SHORT).show();

			} else {
				// user did not enable Bluetooth or an error occurred
				Log.d("FirstTimeActivity", "BT not enabled");
				Toast.makeText(context, "Problem in BT Turning ON ",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case 100:

			break;
		case 103:
			DLog.e(TAG, "REQUEST_CODE_SIGN_UP");
			break;
		default:
			Log.e("FirstTimeActivity", "wrong requst Code");
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
		// The event is passed to the views first, then the session's last touch time is stamped on
		// every touch.
		super.dispatchTouchEvent(ev);
		Session.getInstance().lastTouchTime = new Date();
		return false;
	}

	@Override
	public void onShowMenu() {
		
	}

	@Override
	public void setTabBarVisibility(int visibility) {
		
	}

	@Override
	public void setSelectedFragment(BackHandledFragment selectedFragment) {
		// The active fragment registers itself here so onBackPressed can offer the back key to it
		// first.
		this.mBackHandedFragment = selectedFragment;
	}
	
	  @Override
	    public void onBackPressed() {
	        // The back key goes first to the registered fragment, then pops the fragment back
	        // stack, and closes the activity only when the stack is empty.
	        if (mBackHandedFragment == null || !mBackHandedFragment.onBackPressed()) {
	            if(getFragmentManager().getBackStackEntryCount() == 0) {
	                super.onBackPressed();
	            } else {
	            	getFragmentManager().popBackStack();
	            }
	        }
	    }

	
}
