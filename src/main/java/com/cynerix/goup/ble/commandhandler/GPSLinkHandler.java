/*
 * Decodes the link reply from a GPS watch into a DeviceInfo record. Version strings, heart-rate
 * and height capability codes, and motion and sleep flags are read from fixed byte positions. The
 * record gets the connected device's address and name and is stored on DeviceManager. When the
 * Session has a user, the record is also saved through DeviceInfoManager, and then the Session
 * reloads it.
 */
package com.cynerix.goup.ble.commandhandler;

import android.bluetooth.BluetoothDevice;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.DLog;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public class GPSLinkHandler extends CommandHandler
{

    public static final String TAG = "GPSLinkHandler";

    public GPSLinkHandler ()
    {
        super ();
        command = BLEService.Command.GPS_LINK;
        sendData = BLECommand.GPS_Link_Command_Write;
    }

    @Override
    public void handleData (byte[] data, String formatData)
    {
        String checkPattern = ".*ee ee ";
        // Only a frame ending in two ee bytes is the link reply; other frames are ignored and
        // leave the handler unfinished.
        if (formatData.matches (checkPattern)) {
            DLog.e (TAG, "CommandHandler(HRM)");
            byte[] firwareByte = new byte[7];
            byte[] hardwareByte = new byte[6];
            // Bytes 0–6 hold the firmware text and bytes 7–12 the hardware text; reads continue up
            // to data[15], so the frame needs at least 16 bytes.
            for (int i = 0; i < 7; i++) {
                firwareByte[i] = data[i];
            }
            for (int i = 7; i < 13; i++) {
                hardwareByte[i - 7] = data[i];
            }
            String firmwareVersion = "";
            String hardwareVersion = "";
            try {
                firmwareVersion = new String (firwareByte, "ASCII");
                firmwareVersion = firmwareVersion.trim ();
                hardwareVersion = new String (hardwareByte, "ASCII");
                hardwareVersion = hardwareVersion.trim ();
                // Non-digits are stripped so the hardware text can be parsed as an integer below;
                // for example "V12" becomes "12".
                hardwareVersion = hardwareVersion.replaceAll ("[^\\d]", "");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace ();
            }
            // Byte 13 packs flags: bits 4, 1 and 0 form the heart-rate code in that order. For
            // example, 0x11 sets bits 4 and 0, giving "101" and HR_Ble, while 0x12 gives "110",
            // which matches no case and stays No_HR_Fuc.
            int l_b0 = (data[13] & 1);
            int l_b1 = (data[13] >> 1) & 1;
            int l_b2 = (data[13] >> 4) & 1;
            String hrmProfileString = "" + l_b2 + l_b1 + l_b0;
            int h_b0 = (data[13] >> 2) & 1;
            int heightProfile_b0 = (data[13] >> 5) & 1;
            int hl_b0 = (data[13] >> 6) & 1;
            int hl_b1 = (data[13] >> 7) & 1;
            // The height code puts bit 6 before bit 7, so bit 6 alone gives "10" (pressure) and
            // bit 7 alone gives "01" (GPS); bit 5 is a separate height flag.
            String heightProfileString = "" + hl_b0 + hl_b1;
            int sleepProfile_b0 = data[14] & 1;
            int gminMotionProfile_b0 = (data[14] >> 1) & 1;
            int pminMotionProfile_b0 = (data[14] >> 2) & 1;
            int b15 = data[15] & 0xff;
            int tempFw = 0;
            // An empty hardware string leaves tempFw at 0; otherwise the digits are parsed, so
            // "12" gives 12.
            if (hardwareVersion.length () > 0)
                tempFw = Integer.valueOf (hardwareVersion);
            int hrFunction = DeviceInfo.HrFunction.No_HR_Fuc.ordinal ();
            if (hrmProfileString.equals ("001")) {
                hrFunction = DeviceInfo.HrFunction.HR_2_4_G.ordinal ();
            } else if (hrmProfileString.equals ("010")) {
                hrFunction = DeviceInfo.HrFunction.HR_5_3_K.ordinal ();
            } else if (hrmProfileString.equals ("011")) {
                hrFunction = DeviceInfo.HrFunction.HR_ANT.ordinal ();
            } else if (hrmProfileString.equals ("100")) {
                hrFunction = DeviceInfo.HrFunction.HR_skin.ordinal ();
            } else if (hrmProfileString.equals ("101")) {
                hrFunction = DeviceInfo.HrFunction.HR_Ble.ordinal ();
            }
            int heightFunction = DeviceInfo.HeightFunction.No_Height_Fuc.ordinal ();
            if (heightProfileString.equals ("01")) {
                heightFunction = DeviceInfo.HeightFunction.Height_Gps.ordinal ();
            } else if (heightProfileString.equals ("10")) {
                heightFunction = DeviceInfo.HeightFunction.Height_Pressure.ordinal ();
            }
            String address = "";
            String deviceName = "";
            String serialNumber = "";
            // Without a connected device, the address and name stay empty strings; the serial
            // number is always empty here.
            BluetoothDevice device = DeviceManager.getInstance ().connectedDevice;
            if (device != null) {
                address = device.getAddress ();
                deviceName = device.getName ();
            }
            DeviceInfo deviceInfo = new DeviceInfo (
                    address,
                    deviceName,
                    firmwareVersion,
                    tempFw,
                    new Date (),
                    serialNumber,
                    "");
            deviceInfo.updateGpsWatchValues (hrFunction,
                    heightFunction,
                    gminMotionProfile_b0,
                    heightProfile_b0,
                    sleepProfile_b0,
                    pminMotionProfile_b0);
            DeviceManager.getInstance ().deviceInfo = deviceInfo;
            User user = Session.getInstance ().user;

            DLog.e (TAG, "CommandHandler(A)");
            DLog.e (TAG, "check deviceInfo:" + (DeviceManager.getInstance ().deviceInfo == null));
            DLog.e (TAG, "" + deviceInfo.toString ());

            if (deviceInfo != null && user != null) {
                DLog.e (TAG, "CommandHandler(B)");
                DeviceInfoManager.getInstance ().updateDeviceInfo (deviceInfo, user);
                Session.getInstance ().loadDeviceInfo ();
            }
            // finished is set even when the Session has no user, so the link completes without the
            // record being saved.
            finished = true;

        }

    }
}
