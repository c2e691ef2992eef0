/*
 * Presents a screen of maintenance actions for the linked device and stored data: unlink, unlink
 * from account, clear device data, clear the user's data, clear all app data and reset the device.
 * Each of these six buttons first shows a Yes/No dialog and acts only on Yes. The device
 * operations store the pending operation in action, set the session connection host to RECORD and
 * register deviceManagerListener with DeviceManager. Clearing device data first goes through
 * checkAndMakeConnection, and performActionWhenConnectionSuccess then issues the clear. The
 * listener callbacks and onResume return action to UNDEFINED.
 */
package com.cynerix.goup.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.cynerix.goup.R;
import com.cynerix.goup.activity.NewFirstTimeActivity;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.manager.ActivityManager;
import com.cynerix.goup.manager.ConnectionManager;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerByHrm;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SleepManager;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

public class RecordFragment extends ConnectionFragment {

	/**
	 * Names the device operation waiting on a connection or device callback, with UNDEFINED
	 * meaning none is pending.
	 */
	public enum Action { UNDEFINED, CLEAR_DEVICE_DATA, UNLINK_DEVICE, UNLINK_DEVICE_TO_ACCOUNT }

	/**
	 * Set just before a connection or disconnect is started and read in
	 * performActionWhenConnectionSuccess, where only CLEAR_DEVICE_DATA leads to further work. It
	 * is reset by both listener callbacks and by onResume.
	 */
	private Action action = Action.UNDEFINED;
	
	public RecordFragment(){
	}
	
	//// Setup views and events
	private void setUp(){
		// The dialog handlers below read this inherited context at click time, so it is set here,
		// once onCreateView has inflated the view.
		context = getActivity();
		this.setUpTitle();
		this.setUpButtons();
		this.updateTitle();
	}
	
	private void setUpButtons(){
		// These lookups depend on view being assigned in onCreateView before setUp runs.
		Button unlinkDeviceButton = (Button) findViewById(R.id.unlinkDeviceButton);
		Button unlinkDeviceToAccountButton = (Button) findViewById(R.id.unlinkDeviceToAccountButton);
		Button clearDeviceDataButton = (Button) findViewById(R.id.clearAllDeviceDatautton);
		Button clearMyDataButton = (Button) findViewById(R.id.clearAllMyDataDatautton);
		Button clearAppDataButton = (Button) findViewById(R.id.clearAllAppDataDatautton);
		Button resetDeviceButton = (Button) findViewById(R.id.resetDeviceButton);
		
		unlinkDeviceButton.setOnClickListener(unlinkDeviceButtonClickListener);
		unlinkDeviceToAccountButton.setOnClickListener(unlinkDeviceToAccountButtonClickListener);
		clearDeviceDataButton.setOnClickListener(clearDeviceButtonClickListener);
		clearMyDataButton.setOnClickListener(clearMyDataButtonClickListener);
		clearAppDataButton.setOnClickListener(clearAppDataButtonClickListener);
		resetDeviceButton.setOnClickListener(resetDeviceButtonClickListener);
	}
	
	/**
	 * Asks the host listener to open the menu, and does nothing when no listener is attached.
	 */
	private OnClickListener selectButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (listener != null){
				listener.onShowMenu();
			}
		}
		
	};
	
	
	
	private OnClickListener clearDeviceButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Context context = RecordFragment.this.getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.confirm);
			builder.setMessage(R.string.r1_do_you_confirm_to_clear_all_data_on_device);
			
			// Popup Yes
			builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Yes only starts the flow. The device is cleared later, after a connection
					// succeeds. No passes a null listener, so the dialog just dismisses.
					RecordFragment.this.performClearDeviceData();
				}
			});
			
			// Popup No
			builder.setNegativeButton(R.string.popup_no, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	};
	
	private OnClickListener clearMyDataButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.confirm);
			builder.setMessage(R.string.r1_do_you_confirm_to_clear_all_your_data);
			
			// Popup Yes
			builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Only the current session user's sleep, run and activity data are cleared.
					// With no user nothing is cleared and no alert appears. The success alert
					// follows the three calls directly.
					User user = Session.getInstance().user;
					if (user != null){
						SleepManager.getInstance().clearSleepData(user);
						RunManager.getInstance().clearRunData(user);
						ActivityManager.getInstance().clearActivityData(user);
						
						UIUtils.showAlert(R.string.success, R.string.r1_data_was_cleared_successfully, context);
					}
				}
			});
			
			// Popup No
			builder.setNegativeButton(R.string.popup_no, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	};
	
	private OnClickListener unlinkDeviceButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.confirm);
			builder.setMessage(R.string.r1_do_you_confirm_to_unlink_the_device);
			
			// Popup Yes
			builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					
					DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
					// If device is connected => disconnect
					if (ConnectionManager.getInstance().isCurrentDeivceConnected()){
						// Runs only while the current device is connected; otherwise Yes does
						// nothing. The listener is registered before closeDataLink so that
						// onDeviceUnlink or onDataDelete reaches this fragment.
						RecordFragment.this.action = Action.UNLINK_DEVICE;
						Session.getInstance().connectionHost = Session.ConnectionHost.RECORD;
						
						DeviceManager.getInstance().setListener(deviceManagerListener);
						DeviceManager.getInstance().closeDataLink();
					} 
				}
			});
			
			// Popup No
			builder.setNegativeButton(R.string.popup_no, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	};
	
	
	private OnClickListener unlinkDeviceToAccountButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.confirm);
			builder.setMessage(R.string.r1_unlink_device_to_my_accout);
			
			// Popup Yes
			builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					
					// Captured before the session's deviceInfo is set to null below.
					DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
					// If device is connected => disconnect
					if (ConnectionManager.getInstance().isCurrentDeivceConnected()){
						// Same disconnect path as plain unlink, but the account-side unlink below
						// runs whether or not the device was connected.
						RecordFragment.this.action = Action.UNLINK_DEVICE_TO_ACCOUNT;
						Session.getInstance().connectionHost = Session.ConnectionHost.RECORD;
						
						DeviceManager.getInstance().setListener(deviceManagerListener);
						DeviceManager.getInstance().closeDataLink();
					} 
					
					// Runs right after closeDataLink is started, without waiting for
					// onDeviceUnlink. DeviceInfoManager unlinks the record, the session forgets it
					// and the user is reloaded.
					if (deviceInfo != null){
						DeviceInfoManager.getInstance().unlinkDevice(deviceInfo);
						Session.getInstance().deviceInfo = null;
						Session.getInstance().loadUser();
					}
				}
			});
			
			// Popup No
			builder.setNegativeButton(R.string.popup_no, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	};
	
	

	private OnClickListener clearAppDataButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.confirm);
			builder.setMessage(R.string.r1_do_you_confirm_to_clear_all_app_data);
			
			// Popup Yes
			builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					
					// Clear data
					GoUpDB.getInstance(context).clearDatabase();
					// After the database is wiped, the stored user id becomes 0 so that loadUser
					// runs against the reset id rather than the removed user.
					Session.getInstance().setPreferenceUserID(0);
					Session.getInstance().loadUser();
					
					RecordFragment.this.updateTitle();
					
					// Drops any live device connection before this screen is replaced.
					DeviceManager.getInstance().disconnectCurrentDevice();
					
					// The cast requires the host to be a TabActivity. The first-time activity is
					// launched, then the current activity is finished.
					TabActivity activity = (TabActivity)getActivity();
					Intent intent = new Intent(activity, NewFirstTimeActivity.class);
					RecordFragment.this.startActivityForResult(intent, 1);
					RecordFragment.this.getActivity().finish();
				}
			});
			
			// Popup No
			builder.setNegativeButton(R.string.popup_no, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	};
	
	private OnClickListener resetDeviceButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.confirm);
			builder.setMessage(R.string.r1_do_you_confirm_reset_device);
			
			// Popup Yes
			builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Reset is sent only to a connected device; otherwise Yes does nothing and
					// shows no message.
					if (DeviceManager.getInstance().isConnected()){
						DeviceManager.getInstance().resetDevice();
					}
				}
			});
			
			// Popup No
			builder.setNegativeButton(R.string.popup_no, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	};
	
	
	


	
	/**
	 * 
	 * RUN ACTION
	 *
	 * 		CLEAR DEVICE DATA
	 */
	private void performClearDeviceData(){
		// Register
		DeviceManager.getInstance().setListener(deviceManagerListener);
		
		// Process
		DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
		// The listener is registered above even when no device is linked. With a device,
		// CLEAR_DEVICE_DATA is stored before checkAndMakeConnection so the success callback knows
		// what to do.
		if (deviceInfo != null){
			this.action = Action.CLEAR_DEVICE_DATA;
			this.checkAndMakeConnection(Session.ConnectionHost.RECORD);
		} else {
			UIUtils.showAlert(R.string.error, R.string.no_device_linked_your_account, this.context);
		}
	}
	
	
	
	
	/**
	 * After success connection
	 */
	@Override
	public void performActionWhenConnectionSuccess() {
		DLog.e("ConnectionFragment", "peroformActionWhenConnectionSuccess(A)");	
		super.performActionWhenConnectionSuccess();
		DLog.e("ConnectionFragment", "peroformActionWhenConnectionSuccess(B)");

		// Only CLEAR_DEVICE_DATA does work here. The host and listener are set again right before
		// clearDeviceData so its result comes back through onDataDelete.
		switch (this.action) {
		case CLEAR_DEVICE_DATA:
			DLog.e("ConnectionFragment", "peroformActionWhenConnectionSuccess(C)");	
			Session.getInstance().connectionHost = Session.ConnectionHost.RECORD;
			DeviceManager.getInstance().setListener(deviceManagerListener);
			DeviceManager.getInstance().clearDeviceData();
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * 
	 * DEVICE MANAGER LISTENER
	 * 
	 */
	private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {

		// Both callbacks run the same cleanup whatever the success value: host UNKNOWN, listeners
		// detached from both DeviceManager and DeviceManagerByHrm, and action UNDEFINED.
		@Override
		public void onDataDelete(boolean success) {
			Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
			DeviceManager.getInstance().setListener(null);
			DeviceManagerByHrm.getInstance().setListener(null);
			
			RecordFragment.this.action = Action.UNDEFINED;
		}
		
		@Override
		public void onDeviceUnlink(boolean success) {
			// The success value is only logged and does not change the cleanup.
			DLog.e("ConnectionFragment", "onDeviceUnlink:" + success);
			Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
			DeviceManager.getInstance().setListener(null);
			DeviceManagerByHrm.getInstance().setListener(null);
			
			RecordFragment.this.action = Action.UNDEFINED;
		}

	};

	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// create view
		view = inflater.inflate(R.layout.sc_record, container,false);
		
		// Setup buttons event
		Button selectButton = (Button)this.findViewById(R.id.selectButton);
		// The menu button is wired here, outside setUpButtons, and needs the inflated view.
		selectButton.setOnClickListener(this.selectButtonClickListener);
				
		// Tab bar hidden?
		if (listener != null){
			// Hides the host's tab bar while this screen is shown.
			listener.setTabBarVisibility(View.GONE);
		}
		
		// Setup fragment
		this.setUp();
		
		return view;
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Clears any operation left pending before a pause, so a later connection success cannot
		// trigger it.
		this.action = Action.UNDEFINED;

	}


	@Override
	public void onPause() {
		// Dismisses any UIUtils dialog before pausing.
		UIUtils.hideDialog();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		DLog.e("ConnectionFragment", "onDestroy");	
		super.onDestroy();
	}

}
