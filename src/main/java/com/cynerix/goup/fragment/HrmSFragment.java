/*
 * Shows live heart rate in one of two modes. In PAIR mode it connects through the
 * DeviceManagerByHrm singleton, which reports back through deviceManagerListener. In SHARE mode it
 * runs a Bluetooth LE scan filtered to one device address and reads the rate from advertised
 * service data. Tapping discover starts discovery and posts deviceDetectRunnable, which polls
 * every 3 seconds until devices appear and then opens the device list dialog; the selection
 * branches on mode. connectedDevice, mode and disconnectedTotal are written by the callbacks and
 * read by updateTextViews, which reruns every second while the fragment is resumed.
 */
package com.cynerix.goup.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.dialogfragment.DeviceListDialogFragmentByHrm;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerByHrm;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressLint("NewApi")
public class HrmSFragment extends BaseFragment {
    /**
     * SHARE reads the rate from advertisements without a connection; PAIR connects through the
     * manager and receives measurement notifications.
     */
    public enum Mode
    {
        SHARE,
        PAIR
    }

    /**
     * Standard 16-bit Heart Rate service 0x180D expanded with the Bluetooth base UUID; the scan
     * callback matches service data keys against it.
     */
    public static final UUID HRM_SERVICE_UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    /**
     * Heart Rate Measurement characteristic 0x2A37 in the same base-UUID form.
     */
    public static final UUID HRM_CHAR_UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private final String TAG = getClass().getSimpleName();

    private TextView deviceName;
    private TextView textView1;
    private TextView textView2;
    private TextView textView5;
    private TextView realHrmTextView;
    private TextView modeTextView;
    private TextView disconnectTimesTextView;
    private TextView stopTextView;
    private TextView discoverTextView;

    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs the
     * fragment. All runnables are posted here, so onPause can cancel them by reference.
     */
    private Handler handler = new Handler();
    /**
     * Non-null means the UI treats a device as connected. It is set when the user picks a device
     * from the list and cleared by stop and by disconnect callbacks.
     */
    private BluetoothDevice connectedDevice = null;

    private Mode mode;

    /**
     * When true, the next disconnect restarts discovery instead of just hiding the dialog;
     * onDeviceDisconected clears it every time.
     */
    private boolean needConnect = false;
    /**
     * Set on a pair error or link loss, and nothing in this class clears it. Once set, it
     * suppresses further pair-error alerts and the refresh in onServiceDiscover.
     */
    private boolean hasPairError = false;  //记录是否有配对错误

    private int retry = 0;
    /**
     * Counts pair errors, link losses and timeouts, and is shown in disconnectTimesTextView.
     */
    private int disconnectedTotal = 0; 
    
    /**
     * Kept in a field so the stop listener can call stopScan with the same callback that
     * connectShare started with.
     */
    private BluetoothLeScanner myScanner;
    
    private void setUpButtons()
    {
        // Must run before updateTextViews, which dereferences mode.
        mode = Mode.SHARE;
    }

    /**
     * Views are looked up in the layout inflated in onCreateView, so this must run after
     * inflation.
     */
    private void setUpTextViews()
    {
        deviceName = (TextView)findViewById(R.id.deviceName);

        realHrmTextView = (TextView)findViewById(R.id.realHrmTextView);


        modeTextView = (TextView)findViewById(R.id.modeTextView);
        modeTextView.setOnClickListener(modeTextViewOnClickListener);
        
        disconnectTimesTextView = (TextView)findViewById(R.id.disconnectTimesTextView);

        stopTextView = (TextView)findViewById(R.id.stopTextView);
        stopTextView.setOnClickListener(stopTextViewOnClickListener);

        discoverTextView = (TextView)findViewById(R.id.discoverTextView);
        discoverTextView.setOnClickListener(discoverTextViewOnClickListener);
    }

    /**
     * The mode toggle is enabled first and then disabled again in the connected branch, so it is
     * only clickable while no device is held. This also undoes the greying done by connectShare
     * and onDeviceConnect once connectedDevice is null again.
     */
    protected void updateTextViews()
    {
        modeTextView.setClickable(true);
        modeTextView.setTextColor(getResources().getColor(R.color.workout_text_color));

        //如果已经连接蓝牙设备
        if (connectedDevice != null)
        {
            String deviceID = connectedDevice.getAddress();  //Get address of the device, here is MAC address

            // In PAIR the name comes from the manager's map keyed by MAC address; in SHARE the
            // system-reported device name is shown.
            if (mode == Mode.PAIR) 
                deviceName.setText(DeviceManagerByHrm.getInstance().deviceNameValues.get(deviceID));
            else
            	deviceName.setText(connectedDevice.getName());   //Get the device name

            discoverTextView.setClickable(false);
            discoverTextView.setTextColor(Color.GRAY);

            stopTextView.setClickable(true);
            stopTextView.setTextColor(getResources().getColor(R.color.workout_text_color));

            modeTextView.setClickable(false);
            modeTextView.setTextColor(Color.GRAY);
        }
        else
        {
            deviceName.setText("--");

            // The rate is reset only when disconnected, so the last reading stays visible while a
            // device is held.
            realHrmTextView.setText("--");

            discoverTextView.setClickable(true);
            discoverTextView.setTextColor(getResources().getColor(R.color.workout_text_color));

            stopTextView.setClickable(false);
            stopTextView.setTextColor(Color.GRAY);
        }

        if (mode.equals(Mode.SHARE))
        {
            modeTextView.setText("Share");
        }
        else
        {
            modeTextView.setText("Pair");
        }

        // Concatenating with "" passes a String. Passing the int directly would select
        // setText(int), which treats the value as a string resource ID.
        disconnectTimesTextView.setText(""+this.disconnectedTotal);

    }

    //OnClick listener for stop textview
    private View.OnClickListener stopTextViewOnClickListener = new View.OnClickListener() {
        // In PAIR mode this drops the manager's connection, resets the host to FIRST_TIME and
        // re-registers this listener. In SHARE mode it stops the scan; Android identifies a scan
        // by its callback object, so the same callback field must be passed.
        @Override
        public void onClick(View v) {  
            //Pair mode : disconnect the current device
            if (mode.equals(Mode.PAIR))
            {
                //Stop pair mode
                DeviceManagerByHrm.getInstance().disconnectCurrentDevice();
                Session.getInstance().connectionHost = Session.ConnectionHost.FIRST_TIME;

                DeviceManagerByHrm.getInstance().setListener(deviceManagerListener);
                connectedDevice = null;
                updateTextViews();
            }
            else
            {
                //Stop share mode
                mode = Mode.SHARE;
                myScanner.stopScan(callback);
                connectedDevice = null;
                updateTextViews();
            }
        }
    };
    
  //OnClick listener for mode textview
    private View.OnClickListener modeTextViewOnClickListener = new View.OnClickListener() {
        // Toggles between the two modes. The toggle only receives taps while nothing is connected,
        // because updateTextViews disables it otherwise.
        @Override
        public void onClick(View v) {
            //turn the mode to SHARE mode
            if (mode.equals(Mode.PAIR))
            {
                mode = Mode.SHARE;
                updateTextViews();
            }
            else
            {
            	//turn to pair mode
                mode = Mode.PAIR;
                updateTextViews();
            }
        }
    };
    
    // OnClick listener for discover textview
    private View.OnClickListener discoverTextViewOnClickListener = new View.OnClickListener() {
        // With Bluetooth on, this shows the progress dialog, drops any existing connection and
        // marks FIRST_TIME so onDeviceLink and onServiceDiscover treat the next connection as new.
        // The listener is registered and the 3-second poll posted before discoverAll starts.
        @Override
        public void onClick(View v) {
            if (DeviceManager.getInstance().isBluetoothEnabled()) //If bluetooth already on
            {
                UIUtils.showDialog(context, R.string.discovering);

                DeviceManagerByHrm.getInstance().disconnectCurrentDevice();
                Session.getInstance().connectionHost = Session.ConnectionHost.FIRST_TIME;

                DeviceManagerByHrm.getInstance().setListener(deviceManagerListener);

                handler.postDelayed(deviceDetectRunnable, 3000);

                //Here, check all nearby devices with the discoverAll() method
                DeviceManagerByHrm.getInstance().discoverAll();
            }
            else
            {
            	//If the bluetooth is not on, show an alert
                UIUtils.showAlert(R.string.error, R.string.turn_on_bluetooth_alert, context);
            }
        }
    };
    
    /**
     * Reposts itself every 3 seconds until the manager's list is non-empty, or until a failure
     * callback or onPause removes it. For example, if the first device appears at 4.5 s, the 3 s
     * check finds nothing and the 6 s check stops discovery and asks the user.
     */
    public Runnable deviceDetectRunnable = new Runnable() {
        @Override
        public void run() {
     
            if (DeviceManagerByHrm.getInstance().getDeviceList().size() > 0)
            {
                UIUtils.hideDialog();

                DeviceManagerByHrm.getInstance().stopDiscover();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle(R.string.c2_new_device_found);
                builder.setMessage(R.string.c2_connect_new_device);

                // Yes opens the list dialog, whose selection arrives in
                // deviceListDialogFragmentListener.
                builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DeviceListDialogFragmentByHrm dialogFragment = new DeviceListDialogFragmentByHrm();

                        dialogFragment.addListener(deviceListDialogFragmentListener);

                        dialogFragment.show(getFragmentManager(), "");
                    }
                });

                // Discovery has already been stopped, so after No the user must tap discover
                // again.
                builder.setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

                AlertDialog dialog = builder.create();

                dialog.show();
            }
            else
            {
                DLog.e(TAG, "device not found, postDelay 3000");

                handler.postDelayed(this, 3000);
            }
        }
    };
    

    // Runnable to refresh the text views every second
    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            updateTextViews();

            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        handler.post(updateProgressRunnable);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Hiding the dialog and removing both runnables means a pending detection poll cannot open
        // a dialog after the fragment is paused.
        UIUtils.hideDialog();

        handler.removeCallbacks(deviceDetectRunnable);
        handler.removeCallbacks(updateProgressRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        DLog.e(TAG, "onDestroy");

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DLog.e(TAG, "onCreateView(A)");
        
        // view and context are inherited fields used by findViewById and the dialog helpers, so
        // both are set before any setup call.
        view = inflater.inflate(R.layout.sc_hrm, container, false);
        context = getActivity();

        Button selectButton = (Button)findViewById(R.id.selectButton);
        selectButton.setOnClickListener(selectButtonClickListener);

        if (listener != null)
        {
            listener.setTabBarVisibility(View.GONE);
        }

        // setUpButtons sets mode and setUpTextViews fills the views before updateTextViews reads
        // either.
        setUpTitle();
        setUpButtons();
        setUpTextViews();
        updateTextViews();
        updateTitle();
        
        return view;
    }

    
    /**
     * Receives manager events once it is registered by the discover or stop listener.
     */
    private DeviceManagerListener deviceManagerListener = new DeviceManagerListener( ) {
    	
        @Override
        public void onUpdateHRM(boolean success, BluetoothDevice device, byte[] data) {
            if (success && mode.equals(Mode.PAIR))
            {
                // The standard Heart Rate Measurement puts a flags byte first and the 8-bit rate
                // second; & 0xff makes it unsigned, so byte -76 becomes 180.
                int heartRate = data[1] & 0xff;
                realHrmTextView.setText(new StringBuilder().append(heartRate).toString());
               
            }
        }

        @Override
        public void onDeviceDiscover(boolean success, BluetoothDevice device) {
            DLog.e(TAG, "onDeviceDiscover"+success);

            // A discovery failure cancels the poll so no list dialog follows the error alert.
            if (success == false)
            {
                handler.removeCallbacks(deviceDetectRunnable);
                
                UIUtils.hideDialog();

                UIUtils.showAlert(R.string.error, R.string.device_not_found, context);
            }
        }

        @Override
        public void onDeviceConnect(boolean success, BluetoothDevice device) {
            if (success == false)
            {
                handler.removeCallbacks(deviceDetectRunnable);
                
                UIUtils.hideDialog();

                UIUtils.showAlert(R.string.error, R.string.connect_failed, context);
            }

            DLog.e(TAG, "onDeviceConnect"+success);

            // The toggle is greyed regardless of success; the next one-second refresh re-enables
            // it if connectedDevice is still null.
            modeTextView.setClickable(false);
            modeTextView.setTextColor(Color.GRAY);
        }

        @Override
        public void onServiceDiscover(boolean success) {
            // Service discovery ends the discovering phase whatever the outcome, so the poll and
            // progress dialog are cleared first.
            handler.removeCallbacks(deviceDetectRunnable);

            UIUtils.hideDialog();

            if (success)
            {
                // Refreshes only on a first-time connection with no earlier pair error.
                if (hasPairError == false && Session.getInstance().connectionHost == Session.ConnectionHost.FIRST_TIME)
                {
                    updateTextViews();
                }
            }
            else
            {
                UIUtils.showAlert(R.string.error, R.string.connect_failed, context);
            }

            DLog.e(TAG, "onDeviceConnect"+success);
        }

        @Override
        public void onDeviceLink(boolean success, BluetoothDevice device) {
            UIUtils.hideDialog();

            if (success)
            {
                // performNext runs only on the link that follows discover or stop, because the
                // host is reset to UNKNOWN below in every case.
                if (Session.getInstance().connectionHost == Session.ConnectionHost.FIRST_TIME)
                {
                    performNext();
                }
            }
            else
            {
                UIUtils.showAlert(R.string.error, R.string.link_failed, context);
            }

            DLog.e(TAG, "onDeviceLink"+success);

            Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
        }

        @Override
        public void onAllSettingsGet(boolean success) {
            DLog.e(TAG, "onAllSettingsGet"+success);
        }

        @Override
        public void onDeviceDisconected() {
            // The disconnected state is drawn before deciding whether to rediscover.
            connectedDevice = null;

            updateTextViews();

            // Rediscovery repeats the discover click's poll and dialog but without dropping a
            // connection or re-registering.
            if (needConnect)
            {
                handler.postDelayed(deviceDetectRunnable, 3000);

                DeviceManagerByHrm.getInstance().discoverAll();

                UIUtils.showDialog(context, R.string.discovering);
            }
            else
            {
                // After a pair error the dialog was already hidden in onDevicePairError, so it is
                // left alone here.
                if (hasPairError == false)
                {
                    UIUtils.hideDialog();
                }
            }

            needConnect = false;
        }

        @Override
        public void onDevicePairError() {
        	// Every error is counted, but only the first one raises an alert because hasPairError
        	// then stays set.
        	disconnectedTotal++;
            if (hasPairError == false) {
                UIUtils.showAlert(R.string.error, R.string.pair_error, context);

                UIUtils.hideDialog();

                hasPairError = true; 
            }
        }

        @Override
        public void onLinklossOccur() {
        	// Counts the loss and sets hasPairError, which also silences a later pair-error alert.
        	disconnectedTotal++;
            hasPairError = true;
        }
        
        @Override
        public void onDeviceTimeout() {
        	// A timeout is counted and clears the progress dialog but leaves connectedDevice as it
        	// is.
        	disconnectedTotal++;
            UIUtils.hideDialog();
        }
    };

    /**
     * which is an index into the manager's current device list, and an out-of-range index is
     * ignored. connectedDevice is set before connecting, so the next refresh already shows the
     * device as held.
     */
    private DeviceListDialogFragmentByHrm.DeviceListDialogFragmentListener deviceListDialogFragmentListener = new DeviceListDialogFragmentByHrm.DeviceListDialogFragmentListener() {
        @Override
        public void onDeviceSelected(int which) {
        	 List<BluetoothDevice> devices = DeviceManagerByHrm.getInstance().getDeviceList();
             if (which < devices.size())
             {
                 BluetoothDevice device = devices.get(which);
                 connectedDevice = device;

                 if (mode == Mode.PAIR) {
                     DeviceManagerByHrm.getInstance().connectDevice(device);
                 } else {
                     connectShare(connectedDevice);
                 }
             }
        }
    };

    /**
     * Looks up stored DeviceInfo by the manager's connected device address and only logs it; no
     * state changes here.
     */
    public void performNext() {  
        DLog.e(TAG, "performNext(A)");
        BluetoothDevice device = DeviceManagerByHrm.getInstance().connectedDevice;
        if (device != null) {
            DLog.e(TAG, "performNext(B)" + device.getAddress());
            String deviceID = device.getAddress();
            DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(deviceID);
            if(deviceInfo != null) {
                DLog.e(TAG, "performNext(C)" + deviceInfo.userID);
            }
        }
    }
    

    /**
     * Starts a low-latency LE scan filtered to one MAC address, so the callback sees only that
     * device's advertisements and no GATT connection is made. The scanner is stored in the field
     * so stop can end the scan.
     */
    @SuppressLint("NewApi")
	public void connectShare(BluetoothDevice device) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        myScanner = mBluetoothAdapter.getBluetoothLeScanner();
        
        UUID[] ourDeviceUUIDs = {HRM_SERVICE_UUID};
        BluetoothLeScanner myScanner = mBluetoothAdapter.getBluetoothLeScanner();
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        
        List<ScanFilter> scanFilters = new ArrayList<>();
        
        // Filtering by address means the service data read below comes only from the device chosen
        // in the list.
        ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(device.getAddress()).build();
        scanFilters.add(scanFilter);
        
        myScanner.startScan(scanFilters, scanSettings, callback);

        modeTextView.setClickable(false);
        modeTextView.setTextColor(Color.GRAY);
    }

    @SuppressLint("NewApi")
    final ScanCallback callback = new ScanCallback() {
    	// Each result's service data entries are checked in turn. For the heart-rate service key,
    	// the first byte is taken as an unsigned rate, so 0x48 is shown as 72 and stored in
    	// DeviceManagerByHrm.heartRate.
    	@Override
        public void onScanResult(int callbackType, ScanResult result) {
            DLog.e(TAG, "in the callback");
            BluetoothDevice device = result.getDevice();
            DLog.e(TAG, "Device name: " + device.getName());
            
                ScanRecord record = result.getScanRecord();
                DLog.e(TAG, "Record service data: " + record.getServiceData());
                Map<ParcelUuid, byte[]> map = record.getServiceData();
               
                for (Map.Entry<ParcelUuid, byte[]> entry : map.entrySet()){
                	DLog.e(TAG, "Record service data: Key = " + entry.getKey() + ", Value = " + (entry.getValue()[0] & 0xff));
                	if (entry.getKey().getUuid().equals(HRM_SERVICE_UUID)) {
                		
                		realHrmTextView.setText(new StringBuilder().append(entry.getValue()[0] & 0xff).toString());
                		DeviceManagerByHrm.getInstance();
                		DeviceManagerByHrm.heartRate = entry.getValue()[0] & 0xff;
                		
                	}
                }
           
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            DLog.e(TAG, "Some error occurred");
        }
    };
}
