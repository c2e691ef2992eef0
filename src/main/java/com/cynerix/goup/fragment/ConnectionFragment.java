/*
 * Base fragment that readies the current Bluetooth device and then runs a subclass hook.
 * checkAndMakeConnection records the requesting host in Session and in a field, and installs the
 * listener. If the device is already connected it runs the hook at once; otherwise it starts
 * discovery. The listener then walks discovery, connect, service discovery and data link before
 * calling performActionWhenConnectionSuccess. It proceeds past service discovery and link only
 * while the session's host still equals this fragment's, so a screen that has since taken over the
 * session is not acted on.
 */
package com.cynerix.goup.fragment;

import android.bluetooth.BluetoothDevice;

import com.cynerix.goup.R;
import com.cynerix.goup.manager.ConnectionManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

public class ConnectionFragment extends BaseFragment {
	public static final String TAG = "ConnectionFragment";	
	
	/**
	 * The host this fragment last requested, compared against Session's current host at each step.
	 */
	protected Session.ConnectionHost connectionHost;
	
	/**
	 * Copied from the session when the fragment is constructed; later session changes are not
	 * reflected.
	 */
	public boolean isFirst = Session.getInstance().isFirst;
		
	private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {
		@Override
		public void onDeviceDiscover(boolean success, BluetoothDevice bluetoothDevice) {
			DLog.e(TAG, "onDeviceDiscover" + success);
			if (success) {
				// When the device doesn't match the current user, nothing is shown or hidden here.
				boolean connect = ConnectionManager.getInstance().connectIfMatchCurrentUser();
				if (connect) {
					UIUtils.hideDialog();
					UIUtils.showDialog(context, R.string.connecting);
				}
			} else {
				UIUtils.hideDialog();
				UIUtils.showAlert(R.string.error, R.string.device_not_found, context);
			}
		}
		@Override
		public void onDeviceConnect(boolean success, BluetoothDevice bluetoothDevice) {
			// A successful connect needs no action; the flow resumes in onServiceDiscover.
			if (!success) {
				UIUtils.hideDialog();
				UIUtils.showAlert(R.string.error, R.string.connect_failed, context);
			}
		}
		@Override
		public void onServiceDiscover(boolean success) {
			UIUtils.hideDialog();
			if (success) {
				if (Session.getInstance().connectionHost == connectionHost) {
					UIUtils.showDialog(context, R.string.s4_linking);		
					DeviceManager.getInstance().makeDataLink();
				}
			} else {
				UIUtils.showAlert(R.string.error, R.string.connect_failed, context);
			}
		}
		@Override
		public void onDeviceLink(boolean success,
				BluetoothDevice bluetoothDevice) {
			UIUtils.hideDialog();
			if (success) {
				if (Session.getInstance().connectionHost == connectionHost) {
					performActionWhenConnectionSuccess();
				}
			} else {
				UIUtils.showAlert(R.string.error, R.string.link_failed, context);
			}
		}
		@Override
		public void onDeviceDisconected() {
			UIUtils.showAlert(R.string.error, R.string.device_disconnected, context);
			UIUtils.hideDialog();
		}
		@Override
		public void onDeviceTimeout() {
			UIUtils.hideDialog();
	    	UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
		}
	};
	
	/**
	 * Subclasses override this and call super first; the default only detaches the listener and
	 * resets the host.
	 */
	protected void performActionWhenConnectionSuccess() {
		DeviceManager.getInstance().setListener(null);
		Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
	}
	
	protected void checkAndMakeConnection(Session.ConnectionHost connectionHost) {
		Session.getInstance().connectionHost = connectionHost;
		this.connectionHost = connectionHost;
		
		DeviceManager.getInstance().setListener(deviceManagerListener);
		
		// An existing connection skips discovery and runs the hook synchronously within this call.
		if (ConnectionManager.getInstance().isCurrentDeivceConnected()) {
			performActionWhenConnectionSuccess();
		} else {
			UIUtils.showDialog(context, R.string.discovering);
			DeviceManager.getInstance().discoverAll(false);
		}
	}
}
