/*
 * Gathers a GPS file reply. Each frame ending in fd is appended to tempData and published to
 * Session.tempData, and frames ending in fa are only logged. A frame ending in seven ff bytes
 * finishes the command. Nothing is discarded on fa, and the collected list stays in place after
 * finishing.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;

public class GPSGetFileHandler extends CommandHandler
{

    public static final String TAG = "GPSGetFileHandler";

    public GPSGetFileHandler ()
    {
        super ();
        command = BLEService.Command.GPS_GET_FILE;
    }

    @Override
    public void handleData (byte[] data, String formatData)
    {
        DLog.e (TAG, "s:" + formatData);
        if (formatData.matches (".*fd ")) {
            DLog.e (TAG, "fd");
            if (tempData == null) {
                DLog.e (TAG, "new temp data");
                tempData = new ArrayList<> ();
            }
            tempData = AndUtils.appendBytes (tempData, data);
            Session.getInstance ().tempData = tempData;
        } else if (formatData.matches (".*fa ")) {
            DLog.e (TAG, "fa");
        } else if (formatData.matches (".*ff ff ff ff ff ff ff ")) {
            finished = true;
        }
    }
}
