/*
 * Handles control packets from the watch, ending c0 bc, whose byte 17 requests start, stop or save
 * of a workout. Each request is acted on only in a matching WorkoutManager run mode: start from
 * idle or stopped, stop from started, save from stopped. A save goes to the WorkoutManager
 * listener if one is set, and otherwise to a background task that saves, resets and re-links the
 * device.
 */
package com.cynerix.goup.ble.commandhandler;

import android.os.AsyncTask;

import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.WorkoutManager;
import com.cynerix.goup.util.DLog;

public class WatchControlHandler extends CommandHandler {

	@Override
	public void handleData(byte[] data, String txt) {
		if (txt.matches(".* c0 bc ")) {
			if (data.length >= 20) {

				int control_code = data[17];
				switch (control_code) {
				case 1:
					// Start exercise
					DLog.e("WatchControlHandler", "StartExerciseHandler>>>>>>>>>>>>>>>>>>>");
					// From stopped, the watch gets the existing start time before the workout
					// restarts. From idle, startExercise runs before the start time is read and
					// sent.
					if (WorkoutManager.getInstance().runMode == WorkoutManager.RunMode.RUN_MODE_STOP) {
						DLog.e("WatchControlHandler", "restartExercise>>>>>>>>>>>>>>>>>>>");
						DeviceManager.getInstance().wristbandStartExercise(WorkoutManager.getInstance().getStartTime());
						WorkoutManager.getInstance().restartExercise();
						DeviceManager.getInstance().getActivityData();
					} else if (WorkoutManager.getInstance().runMode == WorkoutManager.RunMode.RUN_MODE_IDLE) {
						DLog.e("WatchControlHandler", "startExercise>>>>>>>>>>>>>>>>>>>");
						WorkoutManager.getInstance().startExercise();
						DeviceManager.getInstance().getActivityData();
						DeviceManager.getInstance().wristbandStartExercise(WorkoutManager.getInstance().getStartTime());
					}
					break;
				case 0:
					// Stop exercise
					DLog.e("WatchControlHandler", "StopExerciseHandler>>>>>>>>>>>>>>>>>>>");
					if (WorkoutManager.getInstance().runMode == WorkoutManager.RunMode.RUN_MODE_START) {
						WorkoutManager.getInstance().stopExercise();
						DeviceManager.getInstance().wristbandStopExerciseWithDate(WorkoutManager.getInstance().getEndTime());
					}
					break;
				case 2:
					// Save Exercise
					DLog.e("WatchControlHandler", "SaveExerciseHandler>>>>>>>>>>>>>>>>>>>");
					if (WorkoutManager.getInstance().runMode == WorkoutManager.RunMode.RUN_MODE_STOP) {
						if (WorkoutManager.getInstance().listener != null) {
							WorkoutManager.getInstance().listener.onSavedData(true);
						} else {
							MyAsyncTask task = new MyAsyncTask();
							task.execute("");
						}
					}
					break;
				default:
					break;
				}
			}

			// Every c0 bc reply finishes the command, even one shorter than 20 bytes or with an
			// unknown code.
			finished = true;
		}
	}

	/**
	 * doInBackground saves and resets off the main thread. onPostExecute then runs processNext on
	 * the main thread, which sets Session.isFirst and asks DeviceManager to re-link.
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			WorkoutManager.getInstance().callSave();
			WorkoutManager.getInstance().resetValues();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			processNext();
		}
	}

	public void processNext() {
		Session.getInstance().isFirst = true;
		DeviceManager.getInstance().makeDataLink();
	}

}
