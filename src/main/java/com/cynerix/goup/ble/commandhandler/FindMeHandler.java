/*
 * Reacts to a find-me frame from the device, recognised by four fixed leading bytes, by asking
 * DeviceManager to show or stop an alert.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.manager.DeviceManager;

public class FindMeHandler extends CommandHandler
{

    public FindMeHandler ()
    {
        super ();
    }

    @Override
    public void handleData (byte[] data, String formatData)
    {
        String checkPattern = "46 49 4e 44 .*";
        if (formatData.matches (checkPattern)) {
            if (data.length > 5) {
                // Byte 4 chooses the action: zero stops the alert and any other value shows it;
                // frames of five bytes or fewer still finish without acting.
                int requestValue = (int) data[4];
                if (requestValue == 0) {
                    DeviceManager.getInstance ().sendStopAlertAction ();
                } else {
                    DeviceManager.getInstance ().sendShowAlertAction ();
                }
            }
            finished = true;
        }
    }

}
