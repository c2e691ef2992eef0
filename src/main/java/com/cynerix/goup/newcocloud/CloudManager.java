/*
 * Uploads the current user's data to a sync server as a chain of JSON POST requests: user, then
 * profile, then settings, then day-by-day activity, sleep and workout records. uploadInfo starts
 * the chain, each step runs in its own MyAsyncTask, and onPostExecute starts the next step only
 * when the server answered 200, so a failed request stops the chain. For the three daily kinds, a
 * last-sync date read from Cloud (or the first local record date) picks the day to post, and it is
 * moved forward one day per step until the current day is reached, when the next kind begins. The
 * task reads the sync-date, user and time zone fields that the upload methods set before starting
 * it.
 */
package com.cynerix.goup.newcocloud;

import android.content.Context;

import com.cynerix.goup.manager.ActivityManager;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SleepManager;
import com.cynerix.goup.model.ActivityInfo;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.HeartRateSettings;
import com.cynerix.goup.model.RunInfo;
import com.cynerix.goup.model.RunRecord;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.SleepInfo;
import com.cynerix.goup.model.SleepRecord;
import com.cynerix.goup.model.TrackData;
import com.cynerix.goup.model.User;
import com.cynerix.goup.thirdpartycloud.Cloud;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.ServerUrls;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class CloudManager {
	
	private static final String TAG="CloudManager";
	
	private User user;
	
	/**
	 * Created lazily on the first getInstance call.
	 */
	static CloudManager instance;
	private Cloud cloud;
	/**
	 * The day to post next for each daily kind, set by the matching upload method and read by the
	 * task in both doInBackground and onPostExecute.
	 */
	private Date activityLastSyncDate;
	private Date sleepLastSyncDate;
	private Date workoutLastSyncDate;
	
	
	private TimeZone timeZone;
	
	/**
	 * Must be set through setUp before uploadInfo, because uploadInfo builds the Cloud from it.
	 */
	public Context context;
	
	public static CloudManager getInstance() {
		if(instance == null)
			instance = new CloudManager();
		return instance;
	}
	
	
	public void setUp(Context context) {
	    this.context = context;
	}
	
	/**
	 * Re-reads the user and time zone from Session and builds a new Cloud on each call, then
	 * starts the chain with the user step.
	 */
	public void uploadInfo()
	{
		cloud = new Cloud(Cloud.Type.Newco, context);
		user = Session.getInstance().user;
		timeZone = Session.getInstance().appTimeZone;
		uploadUser();
	}
	
	private void uploadPicture() {
		
	}
	
	// Sync date field types: 0 = activities, 1 = sleep, 2 = workout
	private void uploadWorkout() {
		// Falls back to the first local run date when the cloud has no sync date; if that is null
		// too there is nothing to post and the chain ends here.
		workoutLastSyncDate = cloud.getLastSyncDate(user, 2);
		if (workoutLastSyncDate == null) {
			workoutLastSyncDate = RunManager.getInstance().getFirstDate();
		}
		
		DLog.e(TAG, "workoutLastSyncDate: "+workoutLastSyncDate);
		
		if (workoutLastSyncDate != null) {
			MyAsyncTask task = new MyAsyncTask();
			task.execute(UploadType.WORKOUT);
		}
	}
	
	/**
	 * Same date lookup as workouts, but with no sleep data it goes straight on to workouts, so the
	 * chain still continues.
	 */
	private void uploadSleep() {
		sleepLastSyncDate = cloud.getLastSyncDate(user, 1);
		if (sleepLastSyncDate == null) {
			sleepLastSyncDate = SleepManager.getInstance().getFirstDate();
		}
		
		DLog.e(TAG, "sleepLastSyncDate: "+sleepLastSyncDate);
		
		if (sleepLastSyncDate == null) {
			uploadWorkout();
		} else {
			MyAsyncTask task = new MyAsyncTask();
			task.execute(UploadType.SLEEPS);
		}
	}
	
	/**
	 * With no activity data at all the chain skips to sleep instead of starting a task.
	 */
	private void uploadActivities() {
		activityLastSyncDate = cloud.getLastSyncDate(user, 0);
		if (activityLastSyncDate == null) {
			activityLastSyncDate = ActivityManager.getInstance().getFirstDate();
		}
		
		DLog.e(TAG, "activityLastSyncDate: "+activityLastSyncDate);
		
		if (activityLastSyncDate == null) {
			uploadSleep();
		} else {
			MyAsyncTask task = new MyAsyncTask();
			task.execute(UploadType.ACTIVITIES);
		}
	}
	
	private void uploadSettings() {
		MyAsyncTask task = new MyAsyncTask();
		task.execute(UploadType.SETTINGS);
	}
	
	private void uploadProfile() {
		MyAsyncTask task = new MyAsyncTask();
		task.execute(UploadType.PROFILES);
	}
	
	private void uploadUser() {
		MyAsyncTask task = new MyAsyncTask();
		task.execute(UploadType.USERS);
	}	
	
	/**
	 * The step order is fixed by onPostExecute, not by this declaration order.
	 */
	private enum UploadType
	{
		USERS,
		PROFILES,
		SETTINGS,
		ACTIVITIES,
		SLEEPS,
		WORKOUT;
	}
	
	
	/**
	 * Compares year, month and day of month through the deprecated Date getters, which use the
	 * default time zone rather than the timeZone field; a null date throws.
	 */
	private boolean ifIsCurrentDay(Date date) {
		Date now = new Date();
		if (date.getYear()==now.getYear() && date.getMonth()==now.getMonth() && date.getDate()==now.getDate()) {
			return true;
		}
		return false;
		
	}
	
	/**
	 * The cast truncates toward zero, so 3.9f becomes 3 and -1.5f becomes -1; a null element
	 * throws on unboxing.
	 */
	private List<Integer> parseFloatToInteger(List<Float> floats) {
		
		List<Integer> list = new ArrayList<Integer>();
		for (int i=0; i<floats.size(); i++) {
			list.add((int)((float)(Float)floats.get(i)));
		}
		return list;
	}
	
	/**
	 * A new task is created for every step; it keeps its type so onPostExecute knows which step
	 * has just finished.
	 */
	private class MyAsyncTask extends android.os.AsyncTask<UploadType, Integer, Boolean>{
		
		private UploadType type;
		
		@Override
		protected Boolean doInBackground(UploadType... params) {
			// Only the first argument is used.
			type = params[0];
			
			JSONObject object = new JSONObject();
			HttpPost request = null;
			String url = "";
			int respCode = -1;
			
			User u = Session.getInstance().user;
			Settings s = Session.getInstance().settings;
			HeartRateSettings hrs = Session.getInstance().heartRateSettings;
			DeviceInfo device = Session.getInstance().deviceInfo;
			
			// No time zone is set on the formatter, so every time sent is formatted in the device
			// default zone.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			// Any exception inside the block leaves respCode at -1, so the step returns false and
			// the chain stops.
			try {
				switch (type) {
				case USERS:
					url = ServerUrls.sync() + "/users";
					
					object.put("user_id", Session.getInstance().webId);
					object.put("first_name", u.firstName);
					object.put("last_name", u.lastName);
					
					DLog.e(TAG, "user object");
					break;
					
				case PROFILES: 
					url = ServerUrls.sync() + "/profiles";
					
					// Enum ordinals are sent, so reordering the gender, location, format, language
					// or unit enums changes what the server receives.
					object.put("gender", u.gender.ordinal());
					object.put("picture_url", u.picturePath);
					object.put("user_id", Session.getInstance().webId);
					object.put("date_of_birth", simpleDateFormat.format(new Date(u.dateOfBirth.getTime())).toString());
					object.put("weight", u.weight);
					object.put("height", u.height);
					
					DLog.e(TAG, "profile object");
					break;
					
				case SETTINGS:
					url = ServerUrls.sync() + "/settings";
					
					// The zone index is zero-based locally and is sent one-based, so index 0
					// becomes level 1.
					object.put("heart_rate_level", (hrs.selectedZoneIndex+1));
					object.put("phone_alert_start_time", s.phoneAlertStartTime);
					object.put("phone_alert_end_time", s.phoneAlertEndTime);
					object.put("location", s.location.ordinal());
					object.put("time_format", s.timeFormat.ordinal());
					object.put("user_id", Session.getInstance().webId);
					object.put("goal_exercise_time", s.goalExerciseTime);
					object.put("alarm_on", s.alarmOn);
					object.put("move_alert_time", s.idleTime);
					object.put("date_format", s.dateFormat.ordinal());
					object.put("goal_daily_distance", s.goalDailyDistanceM);
					object.put("window", s.window);
					object.put("wake_up_time", s.wakeUpTime);
					object.put("gps_mode", 0);
					object.put("watch_language", s.language.ordinal());
					object.put("time_to_bed", s.timeToBed);
					object.put("goal_sleep", s.goalSleep);
					object.put("goal_steps", s.goalSteps);
					object.put("hourly_alert_on", s.hourlyAlertOn);
					object.put("unit", s.distanceUnit.ordinal());
					object.put("device_serial_no", device.serialNo);
					object.put("move_alert_on", s.idleTimeOn);
					object.put("vibration_on", s.vibrationOn);
					object.put("goal_distance", s.goalDistance);
					object.put("goal_calories", s.goalCalories);
					
					DLog.e(TAG, "settings object");
					break;
					
				case ACTIVITIES:
					url = ServerUrls.sync() + "/activities";					
					// Totals for the single day that starts at activityLastSyncDate.
					ActivityInfo activityInfo = ActivityManager.getInstance().getDailyActivityInfo1(activityLastSyncDate, 1);
					
					// Zero calories counts as an empty day: nothing is posted and false is
					// returned, so onPostExecute does nothing and the chain goes on from here
					// instead. On the current day it moves on to sleep and stamps the sync date
					// with now; for an earlier day it stores the next day first, because
					// uploadActivities reads the date back from the cloud.
					if (activityInfo.calories==0) {
						if (ifIsCurrentDay(activityLastSyncDate)) {
							uploadSleep();
							cloud.setLastSyncDate(new Date(), u, 0);
						} else {
							cloud.setLastSyncDate(AndUtils.getDateOffsetDay(
									activityLastSyncDate, 1, timeZone), u, 0);
							
							uploadActivities();
						}
						return false;
					}else {	
												
						List<Float> hourlyCalories = new ArrayList<Float>();
						// 24 hourly values for the day; the last argument picks the metric as used
						// here: 1 for calories, 0 for steps, 2 for distance.
						hourlyCalories = ActivityManager.getInstance().getCurrentDayActivityValues(activityLastSyncDate, 24, 1);
						
						List<Float> hourlySteps = new ArrayList<Float>();
						hourlySteps = ActivityManager.getInstance().getCurrentDayActivityValues(activityLastSyncDate, 24, 0);
						
						List<Float> hourlyDistance = new ArrayList<Float>();
						hourlyDistance = ActivityManager.getInstance().getCurrentDayActivityValues(activityLastSyncDate, 24, 2);
																
						// List.toString gives "[12, 0, 5]", and removing the brackets sends the
						// string "12, 0, 5".
						object.put("hourly_calories", parseFloatToInteger(hourlyCalories).toString().replaceAll("\\[", "").replaceAll("\\]","").trim());
						object.put("device_serial_no", device.serialNo);
						object.put("steps", activityInfo.steps);
						object.put("distance", activityInfo.distance);
						object.put("start_time", simpleDateFormat.format(new Date(activityInfo.date.getTime())).toString());
						object.put("timezone", timeZone.getID());
						object.put("duration", activityInfo.activeTime);
						object.put("user_id", Session.getInstance().webId);
						object.put("calories", activityInfo.calories);
						object.put("hourly_steps", parseFloatToInteger(hourlySteps).toString().replaceAll("\\[", "").replaceAll("\\]","").trim());
						object.put("hourly_distance", parseFloatToInteger(hourlyDistance).toString().replaceAll("\\[", "").replaceAll("\\]","").trim());
					}
					
					DLog.e(TAG, "activities object");
					break;
					
				case SLEEPS:
					url = ServerUrls.sync() + "/sleeps";					
					SleepInfo sleepInfo = SleepManager.getInstance().getDailySleepInfo(sleepLastSyncDate, 1);
					SleepRecord sleepRecord = SleepManager.getInstance().getCurrentDaySleepRecord(sleepLastSyncDate);
					
					// A null end time means the day has no sleep; it is skipped the same way as an
					// empty activity day, moving on to workouts once the current day is reached.
					if (sleepInfo.endTime==null) {
						if (ifIsCurrentDay(sleepLastSyncDate)) {
							uploadWorkout();
							cloud.setLastSyncDate(new Date(), u, 1);
						} else {
							cloud.setLastSyncDate(AndUtils.getDateOffsetDay(
									sleepLastSyncDate, 1, timeZone), u, 1);
							uploadSleep();
						}
						return false;
						
					} else {
						DLog.e(TAG, "sleeps 11111");
						object.put("end_time", simpleDateFormat.format(new Date(sleepInfo.endTime.getTime())).toString());
						object.put("light_sleep_time", sleepInfo.lightSleepTime);
						object.put("device_serial_no", device.serialNo);
						object.put("sleep_time", sleepInfo.sleepTime);
						
						DLog.e(TAG, "sleeps 22222");
						object.put("wake_up_time", sleepInfo.wakeUpTime);
						object.put("start_time", simpleDateFormat.format(new Date(sleepInfo.startTime.getTime())).toString());
						object.put("timezone", timeZone.getID());
						
						DLog.e(TAG, "sleeps 33333");
						// Sent as a comma-and-space separated string like the hourly values, but
						// without trim.
						object.put("record", sleepRecord.values.toString().replaceAll("\\[", "").replaceAll("\\]",""));
						object.put("user_id", Session.getInstance().webId);
						object.put("record_interval", 1);
						
						DLog.e(TAG, "sleeps 44444");
						object.put("deep_sleep_time", sleepInfo.deepSleepTime);
					}
					
					DLog.e(TAG, "sleeps object");
					break;
					
				case WORKOUT:
					url = ServerUrls.sync() + "/workouts";
						
						DLog.e(TAG, "object: 11111");
						
						RunInfo runInfo = RunManager.getInstance().getDailyRunInfo1(workoutLastSyncDate, 1);
						// A null start time means no run that day; on the current day the sync
						// date becomes now and the chain ends, otherwise the next day is tried.
						if (runInfo.startTime==null) {
							if (ifIsCurrentDay(workoutLastSyncDate)) {
								cloud.setLastSyncDate(
										new Date(), u, 2);
							} else {
								cloud.setLastSyncDate(AndUtils.getDateOffsetDay(
										workoutLastSyncDate, 1, timeZone), u, 2);
								uploadWorkout();
							}
							return false;
							
						} else {
							DLog.e(TAG, "object: 22222" + runInfo.startTime);
							// The track is looked up by the run's start time and may be null,
							// which the track block below handles.
							TrackData trackData = RunManager.getInstance().getTrackData(runInfo.startTime);
							
							DLog.e(TAG, "object: 33333");
							// The run record is fetched for the whole day, not for the single run.
							RunRecord record = RunManager.getInstance().getCurrentDayRunRecord(workoutLastSyncDate);
							DLog.e(TAG, "object: 44444");
														
							
							object.put("end_time", simpleDateFormat.format(new Date(runInfo.endTime.getTime())).toString());
							DLog.e(TAG, "object: 55555");
							object.put("record", record.values.toString().replaceAll("\\[", "").replaceAll("\\]",""));
							object.put("device_serial_no", device.serialNo);
							object.put("exercise_time", runInfo.exerciseTime);
							object.put("distance", runInfo.distance);
							
							DLog.e(TAG, "object: 66666");
							object.put("start_time", simpleDateFormat.format(new Date(runInfo.startTime.getTime())).toString());
							
							object.put("timezone", timeZone.getID());
							object.put("calories", runInfo.calories);
							object.put("average_speed", runInfo.speed);
							object.put("user_id", Session.getInstance().webId);
							object.put("max_speed", runInfo.maxSpeed);
							
							DLog.e(TAG, "object: 77777");
							JSONObject trackObj = new JSONObject();
							JSONArray locationArray = new JSONArray();
							if (trackData != null) {
								// Each location becomes a two-element list [latitude, longitude],
								// which the JSONArray stores as a nested array.
								for(int i=0; i<trackData.locations.size(); i++) {
									List<Object> locs = new ArrayList<Object>();
									locs.add((Object)trackData.locations.get(i).getLatitude());
									locs.add((Object)trackData.locations.get(i).getLongitude());
									locationArray.put(locs);
								}
							} else {
								// Without a track the coordinates array is [""].
								locationArray.put("");
							}
							
							DLog.e(TAG, "object: 88888");
							// The array is stored as its string form, so "coordinates" holds a
							// JSON string such as "[[1.5,2.5]]" rather than a nested array.
							trackObj.put("coordinates", locationArray.toString());
							object.put("track", (Object)trackObj);
						}
					
							
					DLog.e(TAG, "workout object");
					break;

				default:
					break;
				}
				
				request = new HttpPost(url);
				
				DLog.e(TAG, "object: 99999");
				request.addHeader("Content-Type", "application/json");
				request.setEntity(new StringEntity(object.toString(), "UTF-8"));
				
				DLog.e(TAG, "object: 00000");
				// A new DefaultHttpClient is created for every request.
				HttpResponse response = new DefaultHttpClient().execute(request);
				DLog.e(TAG, "object: "+object.toString());
				
				respCode = response.getStatusLine().getStatusCode();
				DLog.e(TAG, "response code: "+respCode);
				
				// The response body is read only to log it, and only when the status is 200.
				if(respCode == 200)
				DLog.e(TAG, "response: "+EntityUtils.toString(response.getEntity()));				
				
			} catch (Exception e) {
				DLog.e(TAG, "object exception!!!");
			}
			// Only 200 counts as success; any other status, including other 2xx codes, stops the
			// chain.
			if (respCode==HttpStatus.SC_OK) {
				return true;
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// A false result is either a failed request or an empty day whose chaining was already
			// done in doInBackground, so nothing more happens here.
			if (result) {
				switch (type) {
				case USERS:
					uploadProfile();
					break;
					
				case PROFILES: 
					uploadSettings();
					break;
					
				case SETTINGS:
					uploadActivities();
					break;
					
				case ACTIVITIES:
					// After a posted past day the sync date moves one day ahead and
					// uploadActivities reads it back to post the next day. A date two days before
					// today therefore posts that day, the next day and today before sleep starts.
					if (ifIsCurrentDay(activityLastSyncDate)) {
						uploadSleep();
						cloud.setLastSyncDate(new Date(), user, 0);
					} else {
						cloud.setLastSyncDate(
								AndUtils.getDateOffsetDay(activityLastSyncDate, 1, timeZone),
								user, 0);

						uploadActivities();
					}	
					break;
					
				// Same day-advancing rule as activities; on the current day it moves on to
				// workouts.
				case SLEEPS:
					if (ifIsCurrentDay(sleepLastSyncDate)) {
						uploadWorkout();
						cloud.setLastSyncDate(new Date(), user, 1);
					} else {
						cloud.setLastSyncDate(AndUtils.getDateOffsetDay(
								sleepLastSyncDate, 1, timeZone), user, 1);
						uploadSleep();
					}
										
					break;
					
				case WORKOUT:
					// Workouts are the last step: on the current day only the sync date is stamped
					// and the chain ends.
					if (ifIsCurrentDay(workoutLastSyncDate)) {
						cloud.setLastSyncDate(new Date(), user, 2);
					} else {
						cloud.setLastSyncDate(AndUtils.getDateOffsetDay(
								workoutLastSyncDate, 1, timeZone), user, 2);
						uploadWorkout();
					}
					
					break;

				default:
					break;
				}
			}
			
		}
	}

}
