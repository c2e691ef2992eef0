/*
 * Collects the multi-frame basic GPS data reply. Frames ending in fd are appended to tempData and
 * published to Session.tempData, a frame ending in fa discards what was gathered, and five all-ff
 * frames end the command. Session keeps its reference to the collected list after finishing,
 * because only the handler's own field is cleared.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;

public class GPSGetBasicHandler extends CommandHandler
{

    public static final String TAG = "GPSGetBasicHandler";

    public GPSGetBasicHandler ()
    {
        super ();
        command = BLEService.Command.GPS_GET_BASIC;
        sendData = BLECommand.GPS_Get_Basic_Write;
    }

    @Override
    public void handleData (byte[] data, String formatData)
    {
        DLog.e (TAG, "s:" + formatData);
        if (formatData.matches (".*fd ")) {
            // tempData is null before any reset or after an fa frame, so a list is created before
            // appending.
            if (tempData == null) {
                DLog.e (TAG, "new temp data");
                tempData = new ArrayList<> ();
            }
            tempData = AndUtils.appendBytes (tempData, data);
            Session.getInstance ().tempData = tempData;
            DLog.e (TAG, "GPSGetBasicHandler if");
        } else if (formatData.matches (".*fa ")) {
            DLog.e (TAG, "fa");
            tempData = null;
            count = 0;
            DLog.e (TAG, "GPSGetBasicHandler fa  else if");
        } else if (formatData.matches ("ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ")) {
            // fd frames do not reset count, so the fifth all-ff frame since the last fa frame or
            // reset finishes the command, for example when count reaches 5.
            count++;
            if (count >= 5) {
                tempData = null;
                finished = true;
            }
            DLog.e (TAG, "GPSGetBasicHandler fffff  else if");
        }
    }
}
