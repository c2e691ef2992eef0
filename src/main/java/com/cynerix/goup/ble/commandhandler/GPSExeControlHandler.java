/*
 * Builds a BLE command handler for one of three GPS exercise actions (start, save or stop) by
 * choosing the command and payload from a numeric id. handleData accepts only replies whose
 * formatted text ends in "b0 bb". It then decodes a timestamp, a seven-byte ASCII name and three
 * status bytes, logs them, and sets finished.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.util.DLog;

import java.io.UnsupportedEncodingException;

public class GPSExeControlHandler extends CommandHandler
{

    public static final String TAG = "GPSExeControlHandler";

    public GPSExeControlHandler (int command_id)
    {
        super ();
        // Id 1 selects start and 2 selects save; any other value, including 0 or a negative, falls
        // back to stop, the same as the no-argument constructor.
        switch (command_id) {
            case 1:
                command = BLEService.Command.GPS_START_EXE;
                sendData = BLECommand.GPS_Start_Exe_Write;
                break;
            case 2:
                command = BLEService.Command.GPS_SAVE_EXE;
                sendData = BLECommand.GPS_Save_Exe_Write;
                break;
            default:
                command = BLEService.Command.GPS_STOP_EXE;
                sendData = BLECommand.GPS_Stop_Exe_Write;
                break;
        }

    }

    public GPSExeControlHandler ()
    {
        command = BLEService.Command.GPS_STOP_EXE;
        sendData = BLECommand.GPS_Stop_Exe_Write;
    }


    @Override
    public void handleData (byte[] data, String formatData)
    {
        DLog.e (TAG, "s:" + formatData);
        String checkPattern = ".*b0 bb\\s*";
        // matches must cover the whole string, so ".*" allows any prefix and "\\s*" allows
        // trailing whitespace after the end marker.
        if (formatData.matches (checkPattern)) {
            // Each byte is masked with 0xff so values above 127 read as 0 to 255 instead of
            // negative.
            int second = data[0] & 0xff;
            int minute = data[1] & 0xff;
            int hour = data[2] & 0xff;
            int day = data[3] & 0xff;
            int month = data[4] & 0xff;
            int year = data[5] & 0xff;
            byte[] fileNameByte = new byte[7];
            // Copies bytes 6 through 12 inclusive.
            for (int i = 6; i < 13; i++) {
                fileNameByte[i - 6] = data[i];
            }
            String fileNameString = "";
            try {
                fileNameString = new String (fileNameByte, "ASCII");
                // Trimming removes padding spaces and control characters such as NUL from both
                // ends of the name.
                fileNameString = fileNameString.trim ();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace ();
            }
            int pause = data[14] & 0xff;
            int hasExtract = data[15] & 0xff;
            int eventType = data[17] & 0xff;
            DLog.e (TAG, year + "/" + month + "/" + day + "/" + " " + hour + ":" + minute + ":" + second);
            DLog.e (TAG, "fileName:" + fileNameString);
            DLog.e (TAG, "before:" + pause);
            DLog.e (TAG, "after" + hasExtract);
            DLog.e (TAG, "command:" + eventType);
            finished = true;
        }
    }
}
