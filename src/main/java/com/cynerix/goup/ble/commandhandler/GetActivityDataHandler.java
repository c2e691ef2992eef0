/*
 * Issues the get-activity-data command and finishes when a reply frame starts with seven fixed
 * bytes; the frame's contents are not parsed here.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;

public class GetActivityDataHandler extends CommandHandler{

    public GetActivityDataHandler(){
        super();
        command = BLEService.Command.GET_ACTIVITY_DATA;
        sendData = BLECommand.Get_Activity_Data;
    }

    @Override
    public void handleData(byte[] data, String formatData) {
        if (formatData.matches("47 45 54 41 43 54 49 .*")){
            finished = true;
        }
    }

}
