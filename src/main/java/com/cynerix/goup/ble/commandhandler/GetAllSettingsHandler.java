/*
 * Reassembles the device settings reply into one byte array for SettingsManager. The reply spans
 * numbered frames ending in 00 through 04, each followed by ee ee. Frame 00 starts a fresh buffer
 * and later frames are appended to it. The device's packet count decides which frame calls
 * processFinish, which parses the whole buffer and finishes.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class GetAllSettingsHandler extends CommandHandler {
    private int noOfPackets = 3;
    public final String TAG = "GetAllSettingsHandler";
    public GetAllSettingsHandler(){
        super();
        command = BLEService.Command.GET_ALL_SETTINGS;
        sendData = BLECommand.Get_Setting_Write;
    }

    @Override
    public void handleData(byte[] data, String formatData) {
        DeviceInfo deviceInfo = DeviceManager.getInstance().deviceInfo;
        DLog.e(TAG, "parse all Settings data 11111111");
        // The packet count defaults to 3 and is refreshed from DeviceInfo on every frame whenever
        // DeviceInfo is known.
        if(deviceInfo != null) {
            noOfPackets = deviceInfo.getNoOfSettingsPackets();
        }
        if(formatData.matches(".*00 ee ee ")){
            tempData = new ArrayList<Byte>();
            tempData = AndUtils.appendBytes(tempData, data);
        }else if(tempData != null){
            DLog.e(TAG, "parse all Settings data 3333333");
            if(formatData.matches(".*01 ee ee ")){
                DLog.e(TAG, "packet 01");
                // Without DeviceInfo, or when it lacks three settings packets, the reply ends at
                // frame 01.
                if(deviceInfo != null && deviceInfo.hasThreeSettingsPackets()){
                    tempData = AndUtils.appendBytes(tempData, data);
                    DLog.e(TAG, "has three setting packets :" + deviceInfo.hasThreeSettingsPackets());
                }else{
                    for (int i = 0; i < data.length; i++) {
                        tempData.add(data[i]);
                    }
                    processFinish();
                }

            }else if(formatData.matches(".*02 ee ee ")){
                DLog.e(TAG, "02 packet");
                for (int i = 0; i < data.length; i++) {
                    tempData.add(data[i]);
                }
                // A count of 3 or less ends at frame 02, a count of 4 ends at frame 03, and frame
                // 04 always ends the reply; for example, a count of 5 collects frames 00 to 04.
                if (noOfPackets <= 3) {
                    processFinish();
                }
            }else if(formatData.matches(".*03 ee ee ")){
                DLog.e(TAG, "03 packet");
                for (int i = 0; i < data.length; i++) {
                    tempData.add(data[i]);
                }
                if (noOfPackets <= 4) {
                    processFinish();
                }
                DLog.e(TAG, "process finish 222222");
            }else if(formatData.matches(".*04 ee ee ")){
                DLog.e(TAG, "04 packet");
                for (int i = 0; i < data.length; i++) {
                    tempData.add(data[i]);
                }
                processFinish();
                DLog.e(TAG, "process finish 222222");
            }
        }
    }


    /**
     * Unboxes the gathered bytes into a primitive array and passes them to SettingsManager before
     * marking the command finished.
     */
    private void processFinish(){
        Byte[] bytesArray = tempData.toArray(new Byte[tempData.size()]);
        byte[] bytes = ArrayUtils.toPrimitive(bytesArray);
        SettingsManager.getInstance().parseAllSettingsData(bytes);
        finished = true;
    }
}
