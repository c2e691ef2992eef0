/*
 * Entry screen for calibration. Start pushes CalibrateFragment onto the back stack. Reset goes
 * through ConnectionFragment's connection check, tagged CALIBRATION_HOME. Once connected, it
 * computes default walk and run strides from the user's height, stores them in Session, asks
 * DeviceManager to sync, and shows a progress dialog. The device listener ends the exchange: it
 * hides the dialog, reports the result, resets connectionHost to UNKNOWN and detaches itself.
 */
package com.cynerix.goup.fragment;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cynerix.goup.R;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.Calibration;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.UIUtils;

public class CalibrateHomeFragment extends ConnectionFragment {

    public static final String TAG = "CalibrateHomeFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        view = inflater.inflate(R.layout.sc_calibrate_home, container, false);
        Button selectButton = (Button)findViewById(R.id.selectButton);
        selectButton.setOnClickListener(selectButtonClickListener);
        if(listener != null) {
            listener.setTabBarVisibility(View.GONE);
        }

        setUpButtons();
        updateTitle();
        return view;
    }

    private void setUpButtons() {
        Button startCalibrationButton = (Button)findViewById(R.id.startCalibrationButton);
        Button resetCalibrationButton = (Button)findViewById(R.id.resetCalibrationButton);
        startCalibrationButton.setOnClickListener(startCalibrationOnClickListener);
        resetCalibrationButton.setOnClickListener(resetCalibrationOnClickListener);

    }

    private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(listener != null) {
                listener.onShowMenu();
            }
        }
    };

    private View.OnClickListener startCalibrationOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CalibrateFragment fragment = new CalibrateFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.contentFragment, fragment, "TAG");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    };

    private View.OnClickListener resetCalibrationOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The stride work waits until the connection succeeds, in
            // performActionWhenConnectionSuccess below.
            checkAndMakeConnection(Session.ConnectionHost.CALIBRATION_HOME);
        }
    };

    @Override
    public void performActionWhenConnectionSuccess(){
        super.performActionWhenConnectionSuccess();
        // The sync request is issued inside calculateStrideAndSync; a false result means no user,
        // no device info, or a device without calibration support.
        boolean success = calculateStrideAndSync();
        if(success){
            // Marks this screen as the owner of the connection and routes device callbacks to the
            // listener below until a result or timeout clears them.
            Session.getInstance().connectionHost = Session.ConnectionHost.CALIBRATION_HOME;
            DeviceManager.getInstance().setListener(deviceManagerListener);
            UIUtils.showDialog(context, R.string.s4_sync_calibration);
        }else{
            UIUtils.showAlert(R.string.error, R.string.error, context);
        }
    }

    private boolean calculateStrideAndSync(){
        boolean success = false;
        User user = Session.getInstance().user;
        DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
        if (user != null && deviceInfo != null && deviceInfo.supportCalibration()) {
            // The height in centimetres is cut to an int before the stride formulas; for example,
            // 172.8 becomes 172.
            int walkStride = AndUtils.calculateWalkStride((int) UserManager.getInstance().getHeightInCM(user));
            int runStride = AndUtils.calculateRunStride((int) UserManager.getInstance().getHeightInCM(user));
            Calibration calibration = new Calibration(walkStride, runStride);
            // Stored in Session so DeviceManager.syncCalibration can send the new values.
            Session.getInstance().calibration = calibration;

            DeviceManager.getInstance().syncCalibration();
            success = true;
        }
        return success;
    }

    private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {

        // On timeout the data link is not closed; only the dialog, connection owner and listener
        // are cleared.
        @Override
        public void onDeviceTimeout() {
            UIUtils.hideDialog();
            UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
            Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
            DeviceManager.getInstance().setListener(null);
        }

        @Override
        public void onCalibrationSync(boolean success){
            UIUtils.hideDialog();
            if (success) {
                UIUtils.showAlert(R.string.info, R.string.sync_calibration_success, context);
            } else {
                UIUtils.showAlert(R.string.error, R.string.sync_calibration_failed, context);
            }
            // The data link is closed only after a sync result, whether or not it succeeded, and
            // before the owner and listener are cleared.
            DeviceManager.getInstance().closeDataLinkIfNeeded();
            Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
            DeviceManager.getInstance().setListener(null);
        }
    };


}
