/*
 * Rebuilds a sleep summary from two 20-byte packets tagged 00 00 fc and 00 01 fc, and passes the
 * 40 bytes to SleepManager. Later fc packets go to SleepManager as detail of that record, until an
 * all-ff packet finishes the command.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.SleepManager;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class GetSleepHandler extends CommandHandler {
	public static final String TAG = "GetActivityHandler";

	public GetSleepHandler() {
		this.command = BLEService.Command.GET_ALL_DAY;
		this.sendData = BLECommand.Get_All_Daily_Data_Write;
	}

	@Override
	public void handleData(byte[] data, String txt) {
		 if (txt.matches(".*00 00 fc ")) {
			tempData = new ArrayList<Byte>();
			for (int k = 0; k < 20; k++) {
				tempData.add(data[k]);
			}
		} else if (txt.matches(".*00 01 fc ")) {
			for (int k = 0; k < 20; k++) {
				tempData.add(data[k]);
			}

			Byte[] bytesArray = tempData.toArray(new Byte[tempData.size()]);
			byte[] tempBytes = ArrayUtils.toPrimitive(bytesArray);
			tempID = SleepManager.getInstance().parseData(tempBytes);
		} else if (txt.matches("ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ")) {
			finished = true;
		} else if (txt.matches(".*fc ")) {
			if(tempID != -1)
			{
				DLog.e(TAG, "parseDetailData----" + data[0] + "  "+data[1] + " "+data[2]);
				SleepManager.getInstance().parseDetailData(data, tempID);
			}
		}
	}
}
