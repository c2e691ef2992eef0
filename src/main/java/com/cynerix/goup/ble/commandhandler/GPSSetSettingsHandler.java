/*
 * Waits for the device's acknowledgement of a settings write. A frame ending in c0, c1 or c2
 * followed by cc finishes the command. The block number is only logged, so any of the three
 * acknowledges any write.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.util.DLog;

public class GPSSetSettingsHandler extends CommandHandler
{

    public static final String TAG = "GPSSetSettingsHandler";

    @Override
    public void handleData (byte[] data, String formatData)
    {
        DLog.e (TAG, "s:" + formatData);
        if (formatData.matches (".*c0 cc ")) {
            DLog.e (TAG, "set 0");

            finished = true;
        } else if (formatData.matches (".*c1 cc ")) {
            DLog.e (TAG, "set 1");
            finished = true;
        } else if (formatData.matches (".*c2 cc ")) {
            DLog.e (TAG, "set 2");
            finished = true;
        }
    }

}
