/*
 * Requests one of three GPS settings blocks and stores the reply in the Session. The constructor
 * picks the command and the outgoing bytes. handleData routes a frame by its last two bytes (e0,
 * e1 or e2 followed by ee) to the matching Session update, then finishes.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.util.DLog;

public class GPSGetSettingsHandler extends CommandHandler
{

    public static final String TAG = "GPSGetSettingsHandler";

    public GPSGetSettingsHandler (int command_id)
    {
        super ();
        // command_id 1 and 2 select blocks 1 and 2; any other value, such as 0 or 7, falls back to
        // block 0.
        switch (command_id) {
            case 1:
                command = BLEService.Command.GPS_GET_SETTINGS_1;
                sendData = BLECommand.GPS_Get_Settings_1_Write;
                break;
            case 2:
                command = BLEService.Command.GPS_GET_SETTINGS_2;
                sendData = BLECommand.GPS_Get_Settings_2_Write;
                break;
            default:
                command = BLEService.Command.GPS_GET_SETTINGS_0;
                sendData = BLECommand.GPS_Get_Settings_0_Write;
                break;
        }
    }

    public GPSGetSettingsHandler ()
    {
        command = BLEService.Command.GPS_GET_SETTINGS_0;
        sendData = BLECommand.GPS_Get_Settings_0_Write;
    }

    @Override
    public void handleData (byte[] data, String formatData)
    {
        DLog.e (TAG, "s:" + formatData);
        // The suffix is checked on the reply rather than on command, so a block-1 reply is stored
        // even if this handler asked for block 0.
        if (formatData.matches (".*e0 ee ")) {
            DLog.e (TAG, "settings 0");
            Session.getInstance ().updateSettings0 (data);
            finished = true;
        } else if (formatData.matches (".*e1 ee ")) {
            DLog.e (TAG, "settings 1");
            Session.getInstance ().updateSettings1 (data);
            finished = true;
        } else if (formatData.matches (".*e2 ee ")) {
            Session.getInstance ().handleSettings2 (data);
            finished = true;
        }

    }
}
