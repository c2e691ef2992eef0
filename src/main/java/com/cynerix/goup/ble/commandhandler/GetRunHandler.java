/*
 * Reassembles a run summary from three 20-byte header packets tagged 00 fb, 01 fb and 02 fb, and
 * hands the 60 bytes to RunManager. Each later fb packet is then passed on as detail for that run,
 * until an all-ff packet finishes the command.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class GetRunHandler extends CommandHandler {
	public static final String TAG = "GetActivityHandler";
	public GetRunHandler() {
		this.command = BLEService.Command.GET_ALL_DAY;
		this.sendData = BLECommand.Get_All_Daily_Data_Write;
	}
	
	@Override
	public void handleData(byte[] data, String txt) {
			// The header tests must come before the generic fb test below, which would otherwise
			// catch them. 00 fb starts a fresh buffer. Every packet is copied as exactly 20 bytes,
			// so shorter data throws.
			if (txt.matches(".*00 fb ")) {
				tempData = new ArrayList<Byte>();
				for (int k = 0; k < 20; k++) {
					tempData.add(data[k]);
				}
	
			} else if (txt.matches(".*01 fb ")) {
				for (int k = 0; k < 20; k++) {
					tempData.add(data[k]);
				}
			} else if (txt.matches(".*02 fb ")) {
				for (int k = 0; k < 20; k++) {
					tempData.add(data[k]);
				}
	
				Byte[] bytesArray = tempData.toArray(new Byte[tempData.size()]);
				byte[] tempBytes = ArrayUtils.toPrimitive(bytesArray);
				// The tempID returned here ties every following detail packet to this summary.
				tempID = RunManager.getInstance().parseData(tempBytes);
				DLog.e(TAG, "parseData");
			} else if (txt.matches(".* fb ")) {
	
				RunManager.getInstance().parseDetailData104(data, tempID);
	
				DLog.e(TAG, "parseDetailData104");
			} else if (txt.matches("ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ")) {
				finished = true;
			}
	}
}
