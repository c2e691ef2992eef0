/*
 * Exposes activity operations, from recording daily and hourly entries to chart value lists,
 * summaries, byte and JSON conversion and clearing data, by forwarding each call with its
 * arguments unchanged to the ActivityManager singleton. No activity data lives in this class;
 * results, side effects and exceptions are those of ActivityManager, so callers of this object and
 * callers of ActivityManager see the same data. setUp must run first, because it is what hands
 * ActivityManager its Context.
 */
package com.cynerix.goup.manager;

import android.content.Context;

import com.cynerix.goup.model.ActivityHourlyInfo;
import com.cynerix.goup.model.ActivityInfo;
import com.cynerix.goup.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class NCActivityManager {

	private static NCActivityManager instance;
	private Context context;
	private List<HostLocationListener> listeners = new ArrayList<HostLocationListener>();

	/**
	 * The constructor is public, so further instances can be made; each still forwards to the same
	 * ActivityManager instance and behaves identically.
	 */
	public NCActivityManager() {
	}

	/**
	 * Lazy, synchronized creation of the shared instance.
	 */
	public static synchronized NCActivityManager getInstance() {

		if (instance == null) {
			instance = new NCActivityManager();
		}

		return instance;
	}

	/**
	 * Copied from Session when this object is built; none of the forwarded calls receive it.
	 */
	protected TimeZone timeZone = Session.getInstance().appTimeZone;

	/**
	 * Private pass-through; the date substitution rule is ActivityManager's.
	 */
	private Date replaceByTodayIfNeeded(Date date) {

		return ActivityManager.getInstance().replaceByTodayIfNeeded(date);
	}

	/**
	 * Passes the context on instead of storing it, so the context field of this class is not set
	 * here.
	 */
	public void setUp(Context context) {
		ActivityManager.getInstance().setUp(context);
	}

	/**
	 * Returns the int that ActivityManager produces for the new entry; activeTime and noActiveTime
	 * are longs while the other measures are ints.
	 */
	private int addActivityEntry(Date date, int steps, int distance,
			int calories, long activeTime, long noActiveTime, int userID) {

		return ActivityManager.getInstance().addActivityEntry(date, steps,
				distance, calories, activeTime, noActiveTime, userID);
	}

	/**
	 * hour and the measures go to ActivityManager as given; no range check happens here.
	 */
	public void addActivityDetailEntry(int activityID, int steps, int distance,
			int calories, int hour) {

		ActivityManager.getInstance().addActivityDetailEntry(activityID, steps,
				distance, calories, hour);
	}

	public Date getLastDate() {
		return ActivityManager.getInstance().getLastDate();
	}

	public int getAverageSteps(Date startTime, Date endTime) {
		return ActivityManager.getInstance().getAverageSteps(startTime, endTime);
	}

	public ActivityInfo getActivityInfo(Date startTime, Date endTime) {
		return ActivityManager.getInstance().getActivityInfo(startTime, endTime);
	}

	public ActivityInfo getDailyActivityInfo(Date date, int noOfDays) {
		return ActivityManager.getInstance().getDailyActivityInfo(date, noOfDays);
	}

	public ActivityInfo getDailyActivityInfo1(Date date, int noOfDays) {
		return ActivityManager.getInstance().getDailyActivityInfo1(date, noOfDays);
	}

	public ActivityInfo getMonthlyActivityInfo(Date date, int noOfMonths) {
		return ActivityManager.getInstance().getMonthlyActivityInfo(date, noOfMonths);
	}

	/*************** get values for show in activity graph ****************/
	public List<Float> getDailyActivityValues(Date date, int noOfItems) {
		return ActivityManager.getInstance().getDailyActivityValues(date, noOfItems);
	}

	public List<Float> getDailyActivityValues1(Date date, int noOfItems, int type) {
		return ActivityManager.getInstance().getDailyActivityValues1(date, noOfItems, type);
	}

	public List<Float> getDailyActivityValuesSteps(Date date, int noOfItems) {
		return ActivityManager.getInstance().getDailyActivityValuesSteps(date, noOfItems);
	}

	public List<Date> getDateActivityValues1(Date date, int noOfItems) {
		return ActivityManager.getInstance().getDateActivityValues1(date, noOfItems);
	}

	public List<Float> getWeeklyActivityValues(Date date, int noOfItems) {
		return ActivityManager.getInstance().getWeeklyActivityValues(date, noOfItems);
	}

	public List<Float> getWeeklyActivityValues(Date date, int noOfItems, int type) {
		return ActivityManager.getInstance().getWeeklyActivityValues(date, noOfItems, type);
	}

	public List<Float> getMonthlyActivityValues(Date date, int noOfItems) {
		return ActivityManager.getInstance().getMonthlyActivityValues(date, noOfItems);
	}

	public List<Float> getMonthlyActivityValues(Date date, int noOfItems, int type) {
		return ActivityManager.getInstance().getMonthlyActivityValues(date, noOfItems, type);
	}

	public List<Float> getCurrentDayActivityValues(Date date, int noOfItems) {
		return ActivityManager.getInstance().getCurrentDayActivityValues(date, noOfItems);
	}

	public List<Float> getCurrentDayActivityValues(Date date, int noOfItems, int type) {
		return ActivityManager.getInstance().getCurrentDayActivityValues(date, noOfItems, type);
	}

	/**
	 * Takes an int array in place of an item count and passes the same array reference on.
	 */
	public List<Float> getCurrentDayActivityValues(Date date, int[] hrs) {
		return ActivityManager.getInstance().getCurrentDayActivityValues(date, hrs);
	}

	public List<ActivityHourlyInfo> getActivityHourlyValues(Date date) {

		return ActivityManager.getInstance().getActivityHourlyValues(date);
	}

	/**
	 * The raw bytes go straight to ActivityManager's parser and its int result is returned without
	 * interpretation.
	 */
	public int parse(byte[] data) {
		return ActivityManager.getInstance().parse(data);
	}

	public void parseDetailData(byte[] data, int activityID) {
		ActivityManager.getInstance().parseDetailData(data, activityID);
	}

	/**
	 * Clearing by activityID and clearing all of a user's data both run entirely in
	 * ActivityManager.
	 */
	public void clearActivityDetail(int activityID) {
		ActivityManager.getInstance().clearActivityDetail(activityID);
	}

	/**
	 * clear all activity data
	 * 
	 * @param user
	 */
	public void clearActivityData(User user) {
		ActivityManager.getInstance().clearActivityData(user);
	}

	public byte[] getBytes(Date date) {
		return ActivityManager.getInstance().getBytes(date);
	}

	public Date getFirstDate() {

		return ActivityManager.getInstance().getFirstDate();
	}

	public boolean hasActivity(Date date) {

		return ActivityManager.getInstance().hasActivity(date);
	}

	public double getCaloriesBurned(Date startDate, Date endDate) {
		return ActivityManager.getInstance().getCaloriesBurned(startDate, endDate);
	}

	public double getCaloriesBurned(Date theDay) {
		return ActivityManager.getInstance().getCaloriesBurned(theDay);
	}

	/**
	 * JSON in both directions is ActivityManager's: toJson builds an object for a date, and
	 * parseJson reads content for the given user.
	 */
	public JSONObject toJson(Date date) {
		return ActivityManager.getInstance().toJson(date);
	}

	public void makeTestData(Date date) {

		ActivityManager.getInstance().makeTestData(date);
	}

	public void parseJson(String content, User user) {
		ActivityManager.getInstance().parseJson(content, user);
	}
}
