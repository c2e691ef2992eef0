/*
 * Streams all-day activity records into ActivityManager. A frame ending in 00 fa is a record
 * header, and its parse result is kept in tempID. Other frames ending in fa are detail rows parsed
 * against that ID, and a frame of twenty ff bytes ends the command.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.ActivityManager;

public class GetAllDayHandler extends CommandHandler
{
    public static final String TAG = "GetActivityHandler";

    public GetAllDayHandler ()
    {
        super ();
        command = BLEService.Command.GET_ALL_DAY;
        sendData = BLECommand.Get_All_Daily_Data_Write;
    }

    @Override
    public void handleData (byte[] data, String formatData)
    {
        // The header test runs first because the broader fa patterns below would also match header
        // frames.
        if (formatData.matches (".*00 fa ") || formatData.matches (".*00 00 fa ")) {
            tempID = ActivityManager.getInstance ().parse (data);
        } else if (formatData.matches (".* fa ") || formatData.matches (".*fa ")) {
            // An ID of -1 skips detail frames until the next header.
            if (tempID != -1) {
                ActivityManager.getInstance ().parseDetailData (data, tempID);
            }
        } else if (formatData.matches ("ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ")) {
            finished = true;
        }
    }
}
