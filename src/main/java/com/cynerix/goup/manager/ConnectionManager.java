/*
 * Manages the link between the logged-in user's registered device and the Bluetooth devices that
 * DeviceManager sees. It can connect that device, check whether it is connected, or start a
 * firmware update on a derived address. Session provides the current user and device info,
 * DeviceInfoManager maps a user to a device record, and DeviceManager scans, holds and connects
 * devices. setUp must run once with a Context before startDfuService can launch anything; the DFU
 * path also depends on an earlier discovery having filled DeviceManager's device list.
 */
package com.cynerix.goup.manager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.service.DfuService;
import com.cynerix.goup.util.DLog;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ConnectionManager {
    /**
     * Connection states reported by getLastConnection; only LINKED and UNLINKED are ever returned
     * by this class.
     */
    public enum LastConnection {
        LAST_CONNECTION_LINKED,
        LAST_CONNECTION_LINKED_BACKGROUND,
        LAST_CONNECTION_UNLINKED;
    }

    /**
     * Lazily created process-wide singleton, guarded by the synchronized getInstance.
     */
    private static ConnectionManager instance = null;
    /**
     * Context kept from the first setUp call and used only to start the DFU service.
     */
    private Context context = null;
    public static final String TAG = "ConnectionManager";

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    /**
     * Only the first non-null context is stored; later calls leave it unchanged, so the context
     * stays the one passed first.
     */
    public void setUp(Context context) {
        DLog.e(TAG, "set Up context(AAAAA)");
        if (this.context == null) {
            DLog.e(TAG, "set Up context(BBBBB)");
            this.context = context;
        }
    }

    /**
     * Looks the user's registered device up by exact, case-sensitive address in the scanned list,
     * and returns true only if DeviceManager reports the connect call succeeded. Discovery is
     * stopped only on success, so a failed connect leaves scanning running for a later retry.
     * Returns false when there is no user, no device record, no device ID or no match.
     */
    public boolean connectIfMatchCurrentUser() {
        boolean result = false;

        User currentUser = Session.getInstance().user;

        if (currentUser != null) {
            DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(currentUser);
            if (deviceInfo != null && deviceInfo.deviceID != null) {
                // check available devices
                List<BluetoothDevice> deviceList = DeviceManager.getInstance().getDeviceList();
                BluetoothDevice findDevice = null;
                for (BluetoothDevice d : deviceList) {
                    if (d.getAddress().equals(deviceInfo.deviceID)) {
                        findDevice = d;
                        break;
                    }
                }
                if (findDevice != null) {
                    result = DeviceManager.getInstance().connectDevice(findDevice);
                    if (result) {
                        // my device id found, stop device discovery
                        DeviceManager.getInstance().stopDiscover();
                    }
                }
            }
        }
        return result;
    }

    // connect the bonded device that matches my device
    public boolean connectRetrievedConnectedDevice() {
        // Unlike connectIfMatchCurrentUser, this searches bonded devices and uses Session's
        // deviceInfo rather than the user's record; true means a match was found, whatever
        // connectDevice returned.
        boolean result = false;
        DeviceInfo myDeviceInfo = Session.getInstance().deviceInfo;

        if (myDeviceInfo != null) {
            DLog.e(TAG, "connectRetrievedConnectedDevice(A) my device:" + myDeviceInfo.deviceID);
            Set<BluetoothDevice> bDevices = DeviceManager.getInstance().getBondedDevices();
            DLog.e(TAG, "connectRetrievedConnectedDevice(B) device count:" + bDevices.size());

            for (BluetoothDevice d : bDevices) {
                DLog.e(TAG, "connectRetrievedConnectedDevice(C) device:" + d.getAddress());
                if (d.getAddress().equals(myDeviceInfo.deviceID)) {
                    DLog.e(TAG, "connectRetrievedConnectedDevice(D) match");
                    DeviceManager.getInstance().connectDevice(d);
                    result = true;
                    break;
                }
            }

        }
        return result;
    }

    /**
     * True only when Session's device ID matches DeviceManager's connected device, ignoring case,
     * and DeviceManager also confirms that device is still connected, so a stale connectedDevice
     * reference yields false.
     */
    public boolean isCurrentDeivceConnected() {
        boolean result = false;
        DeviceInfo myDeviceInfo = Session.getInstance().deviceInfo;
        BluetoothDevice connectedDevice = DeviceManager.getInstance().connectedDevice;
        if (myDeviceInfo != null && myDeviceInfo.deviceID != null && connectedDevice != null) {
            if (myDeviceInfo.deviceID.equalsIgnoreCase(connectedDevice.getAddress())) {
                if (DeviceManager.getInstance().isDeviceConnected(connectedDevice)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Starts as UNLINKED and becomes LINKED only when DeviceManager reports a connection and its
     * connected device's address equals the given device ID exactly.
     */
    public LastConnection getLastConnection(DeviceInfo deviceInfo) {
        // get my device id
        LastConnection connection = LastConnection.LAST_CONNECTION_UNLINKED;
        String myDeviceID = deviceInfo.deviceID;
        if (myDeviceID != null) {
            // check current connection of device
            boolean deviceConnected = DeviceManager.getInstance().isConnected();
            if (deviceConnected) {
                // check if connection device match
                BluetoothDevice bDevice = DeviceManager.getInstance().connectedDevice;
                if (bDevice.getAddress().equals(myDeviceID)) {
                    connection = LastConnection.LAST_CONNECTION_LINKED;
                }
            }
        }

        // Logs the chosen state only; the switch does not change the value returned.
        switch (connection) {
            case LAST_CONNECTION_LINKED:
                DLog.e(TAG, "getLastConnection LAST_CONNECTION_LINKED");
                break;
            case LAST_CONNECTION_LINKED_BACKGROUND:
                DLog.e(TAG, "getLastConnection LAST_CONNECTION_LINKED_BACKGROUND");
                break;
            case LAST_CONNECTION_UNLINKED:
                DLog.e(TAG, "getLastConnection LAST_CONNECTION_UNLINKED");
                break;
        }
        return connection;
    }

    /**
     * Matches the scanned list against the derived DFU address, not the normal device address, and
     * starts the update on that address. True means the service was asked to start, not that the
     * update finished; without a context set by setUp nothing starts, yet true is still returned.
     */
    public boolean connectDfuIfMatchCurrentUser(File dfuFileFullPath) {
        boolean dfuScheduled = false;
        DLog.e(TAG, "connectDfuIfMatchCurrentUser(A)");
        User currentUser = Session.getInstance().user;

        if (currentUser != null) {
            DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(currentUser);
            DLog.e(TAG, "connectDfuIfMatchCurrentUser(B) current userID:" + currentUser.userID);
            if (deviceInfo != null && deviceInfo.deviceID != null) {
                DLog.e(TAG, "connectDfuIfMatchCurrentUser(C) user's deviceID:" + deviceInfo.name + " userID:" + deviceInfo.name);
                // check available devices

                List<BluetoothDevice> deviceList = DeviceManager.getInstance().getDeviceList();
                // Derived before the loop so each scanned address is compared against the same
                // converted string.
                String dfuDeviceID = dfuDeviceIDFromDeviceID(deviceInfo.deviceID);
                BluetoothDevice findDevice = null;
                for (BluetoothDevice d : deviceList) {
                    DLog.e(TAG, "connectDfuIfMatchCurrentUser(D) found device:" + d.getName());
                    if (d.getAddress().equals(dfuDeviceID)) {
                        DLog.e(TAG, "connectDfuIfMatchCurrentUser(E) match found" + d.getAddress());
                        findDevice = d;
                        break;
                    }
                }
                if (findDevice != null) {
                    // start DFU on the device's DFU address
                    startDfuService(dfuDeviceID, dfuFileFullPath);
                    dfuScheduled = true;
                    DLog.e(TAG, "connectDfuIfMatchCurrentUser(F) start dfu service");

                    DLog.e(TAG, "connectDfuIfMatchCurrentUser(G) stop discover");
                    DeviceManager.getInstance().stopDiscover();
                }
            }
        }
        return dfuScheduled;
    }

    /**
     * Parses a colon-separated hex address of at least 17 characters into six bytes, flips bits
     * with XOR masks and formats it back as upper-case hex. Inputs that are too short or have
     * fewer than six parts give an empty string; a part that is not hex makes parseInt throw
     * NumberFormatException.
     */
    private String dfuDeviceIDFromDeviceID(String deviceID) {
        String dfuDeviceID = "";
        DLog.e(TAG, "dfuDeviceIDFromDeviceID(AAAA)");
        if (deviceID.length() >= 17) {
            DLog.e(TAG, "dfuDeviceIDFromDeviceID(BBBB)");
            String[] deviceIDComponents = deviceID.split(":");
            if (deviceIDComponents.length >= 6) {
                DLog.e(TAG, "dfuDeviceIDFromDeviceID(CCCC)");
                Byte[] macBytes = new Byte[6];
                for (int i = 0; i < 6; i++) {
                    DLog.e(TAG, "dfuDeviceIDFromDeviceID(DDDD)");
                    // Only the first six components are read; any extra ones are ignored.
                    Integer v = Integer.parseInt(deviceIDComponents[i], 16);
                    macBytes[i] = v.byteValue();
                }

                // now change the mac address
                macBytes[0] = (byte) (macBytes[0].byteValue() ^ 0x3F);
                // The first byte is masked with 0x3F above, and the remaining five are fully
                // inverted with 0xFF.
                macBytes[1] = (byte) (macBytes[1].byteValue() ^ 0xFF);
                macBytes[2] = (byte) (macBytes[2].byteValue() ^ 0xFF);
                macBytes[3] = (byte) (macBytes[3].byteValue() ^ 0xFF);
                macBytes[4] = (byte) (macBytes[4].byteValue() ^ 0xFF);
                macBytes[5] = (byte) (macBytes[5].byteValue() ^ 0xFF);

                // Example: "00:11:22:33:44:55" becomes 3F, EE, DD, CC, BB, AA, giving
                // "3F:EE:DD:CC:BB:AA". Formatter prints negative Byte values as unsigned, so each
                // octet stays two hex digits.
                dfuDeviceID = String.format("%02X:%02X:%02X:%02X:%02X:%02X", macBytes[0], macBytes[1], macBytes[2], macBytes[3], macBytes[4], macBytes[5]);

            }
        }
        DLog.e(TAG, "dfuDeviceIDFromDeviceID(DDDDD)");
        DLog.e(TAG, dfuDeviceID);
        return dfuDeviceID;
    }

    /**
     * Builds an explicit Intent for DfuService carrying the address, a fixed name, the MIME type,
     * a file type and the file's absolute path under the DFU library's extra keys.
     */
    public void startDfuService(String deviceID, File targetFile) {
        DLog.e(TAG, "startDfuService(A)");
        // Silently does nothing if setUp has not been called, because an Intent needs a Context.
        if(context != null) {
            DLog.e(TAG, "startDfuService(B)");
            Intent service = new Intent(context, DfuService.class);
            service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", deviceID);
            service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", "DFU");
            service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE", "application/octet-stream");
            service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", 0x00);
            service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", targetFile.getAbsolutePath());
            context.startService(service);

            DLog.e(TAG, "startDfuService(C) ");
        }
    }

}
