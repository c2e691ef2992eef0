/*
 * Reads the exercise start time from a reply ending b0 bb, hands it to WorkoutManager, then
 * finishes the command.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.WorkoutManager;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.Date;

public class StartExerciseHandler extends CommandHandler{
	
	private static final String TAG = StartExerciseHandler.class.getSimpleName();
	@Override
	public void handleData(byte[] data, String txt) {
		DLog.e(TAG, "s:"+txt);
		if (txt.matches(".* b0 bb ")) {
			if (data.length >= 20) {
					// Bytes 0-5 are second, minute, hour, day, month and year offset, read in
					// Session.appTimeZone. For example, a year byte of 7 gives 2007. They are
					// signed bytes, so values above 127 turn negative.
					int second = data[0];
					int minute = data[1];
					int hour = data[2];
					int day = data[3];
					int month = data[4];
					int year = 2000 + data[5];
					Date startTime = AndUtils.getDateByInt(year, month, day, hour, minute, second, Session.getInstance().appTimeZone);
					DLog.e(TAG, "start time:"+startTime);
					WorkoutManager.getInstance().updateStartTime(startTime);
			}
			
			// A reply shorter than 20 bytes still finishes, without updating the start time.
			finished = true;
		}
	}
}
