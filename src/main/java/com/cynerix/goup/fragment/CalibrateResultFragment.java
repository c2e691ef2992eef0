/*
 * Shows a measured walk or run stride and, on request, sends it to the connected device as
 * calibration data. Pressing sync hands control to the inherited connection logic with host
 * CALIBRATION_RESULT. Once the link is ready, performActionWhenConnectionSuccess writes the stride
 * into the session's Calibration and starts the device sync. It then installs its own listener,
 * which reports the outcome and tears the link down. The Session singleton supplies user, device,
 * calibration and settings, and holds the active connection host. Callers must set stride and
 * isRun before the view is created, because setUpTextViews reads them.
 */
package com.cynerix.goup.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.Calibration;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.UIUtils;

public class CalibrateResultFragment extends ConnectionFragment {
	public static final String TAG = "CalibrateHomeFragment";
	
	/**
	 * Centimetres, as the "cm" suffix and the cm-to-feet conversion show. It is truncated to int
	 * when shown and when stored, so 72.9 displays "72cm" and saves 72.
	 */
	public float stride;
	/**
	 * Chooses both the info text and which Calibration field, runStride or walkStride, receives
	 * the stride.
	 */
	public boolean isRun;
	
	private void setUpButtons() {	
		Button syncButton = (Button) findViewById(R.id.syncButton);
		syncButton.setOnClickListener(syncButtonOnClickListener);
	}

	private void setUpTextViews() {	
		TextView infoTextView = (TextView) findViewById(R.id.strideInfoTextView);
		
		if (isRun) {
			infoTextView.setText(context.getText(R.string.run_stride_info));
		} else {
			infoTextView.setText(context.getText(R.string.walk_stride_info));
		}		
		
		// Falls back to KM when the session holds no settings.
		Settings.DistanceUnit distanceUnit = Settings.DistanceUnit.KM;
		Settings settings = Session.getInstance().settings;
		if (settings != null) {
			distanceUnit = settings.distanceUnit;
		}
		
		TextView strideTextView = (TextView) findViewById(R.id.strideTextView);		
        if (distanceUnit == Settings.DistanceUnit.KM) {
            strideTextView.setText(new StringBuilder().append((int)stride).append("cm").toString());
	    } else {
	    	// Any unit other than KM is shown in feet, converted from the centimetre value.
	    	strideTextView.setText(AndUtils.cmCovertToFeet(stride));
	    }		
	}
	
	/**
	 * Returns true only when user, device info that supports calibration, and calibration all
	 * exist. Otherwise nothing is changed and no sync is sent.
	 */
	private boolean performCalibration() {
		boolean performed = false;
		
		User user = Session.getInstance().user;
		DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
		Calibration calibration = Session.getInstance().calibration;
		if (user != null && deviceInfo != null && deviceInfo.supportCalibration() && calibration != null) {			
			if (isRun) {
				calibration.runStride = (int) stride;				
			} else {
				calibration.walkStride = (int) stride;				
			}
			
			// The result comes back through onCalibrationSync on whichever listener DeviceManager
			// holds; the caller installs this fragment's listener right after this returns.
			DeviceManager.getInstance().syncCalibration();
			
			performed = true;
		}		
		
		return performed;
	}
	
	private View.OnClickListener syncButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The connection must be established first; the host tag lets the base listener
			// confirm this screen still owns the session.
			checkAndMakeConnection(Session.ConnectionHost.CALIBRATION_RESULT);
		}
	};
	
	/**
	 * Both outcomes end with the same cleanup: close the data link, reset the host to UNKNOWN and
	 * detach, so later device events don't reach this screen.
	 */
	private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {
		@Override
		public void onCalibrationSync(boolean success) {
			UIUtils.hideDialog();
			
			if (success) {
	    		UIUtils.showAlert(R.string.info, R.string.sync_calibration_success, context);
	    	} else {
	    		UIUtils.showAlert(R.string.error, R.string.sync_calibration_failed, context);
	    	}
			
			DeviceManager.getInstance().closeDataLinkIfNeeded();
			Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
			DeviceManager.getInstance().setListener(null);
		}
		@Override
		public void onDeviceTimeout() {
			UIUtils.hideDialog();
	    	UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
	    	
	    	DeviceManager.getInstance().closeDataLinkIfNeeded();
			Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
			DeviceManager.getInstance().setListener(null);
		}
	};
	
	@Override
	public void performActionWhenConnectionSuccess() {
		// The super call clears the listener and resets the host, so the success branch below must
		// restore both.
		super.performActionWhenConnectionSuccess();
		
		boolean performed = performCalibration();
		if (performed) {
			Session.getInstance().connectionHost = Session.ConnectionHost.CALIBRATION_RESULT;
			DeviceManager.getInstance().setListener(deviceManagerListener);
			UIUtils.showDialog(context, R.string.s4_sync_calibration);			
		} else {
			// When the calibration prerequisites are missing, the error string serves as both
			// title and message.
			UIUtils.showAlert(R.string.error, R.string.error, context);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// context and view must be set before the setUp calls, since findViewById looks inside
		// this inflated view.
		context = getActivity();
		view = inflater.inflate(R.layout.sc_calibrate_result, container, false);
		
		Button selectButton = (Button)findViewById(R.id.selectButton);
		selectButton.setOnClickListener(selectButtonClickListener);

		if(listener != null) {
			listener.setTabBarVisibility(View.GONE);
		}
		
		setUpButtons();	
		setUpTextViews();
		updateTitle();

		return view;
	}

	/**
	 * Opens the menu through the host listener; does nothing when no listener is attached.
	 */
	private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(listener != null) {
				listener.onShowMenu();
			}
		}
	};

}
