/*
 * Reads and writes rows of the food_record table for one user through a process-wide singleton
 * that opens the GoUpDB database via the Context stored by setUp. Every date is first normalized
 * to a day in the Session app time zone and turned into a string, so lookups match whole days by
 * exact text. The readers return a single record, lists of record ids, a count or a calorie total,
 * and the insert returns the new row id. setUp must run before any query, because each query opens
 * the database through the stored Context.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.FoodRecord;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FoodRecordManager {

	/**
	 * Lazily created by getInstance and shared by all callers.
	 */
	private static FoodRecordManager instance;
	public static final String TAG = "FoodRecordManager";
 
	/**
	 * Set once by setUp; later calls cannot replace it.
	 */
	private Context context;
	
	public static synchronized FoodRecordManager getInstance() {
		if (instance == null) {
			instance = new FoodRecordManager();
		}
		return instance;
	}

	/**
	 * Only the first non-null Context is kept, so calls after the first one have no effect.
	 */
	public void setUp(Context con) {
		if (context == null) {
			context = con;
		} 
		
	}
	
	/**
	 * Returns null when no row has this id; when several rows match, only the first is read.
	 */
	public FoodRecord getFoodRecord(Integer foodRecordID) {
		FoodRecord foodRecord = null;
		SQLiteDatabase database = GoUpDB.getInstance(context)
				.getWritableDatabase();
 
		String sql = "SELECT food_id, quantity, calories, unit, date, user_id, type" + 
		" FROM food_record" + 
		" WHERE food_record_id = " + foodRecordID;
		Cursor cursor = database.rawQuery(sql, null);

		if (cursor != null) { 
			if (cursor.moveToFirst()) {
				int foodID = cursor.getInt(0);
				double quantity = cursor.getDouble(1);
				double calories = cursor.getDouble(2);
				
				String unit = cursor.getString(3);
				String dateString = cursor.getString(4);
				int userID = cursor.getInt(5);
				int type = cursor.getInt(6);
				
				Date date = AndUtils.dateFromString(dateString);
				// The numeric food id becomes a String, and the constructor takes type before
				// userID, unlike the column order of the SELECT.
				foodRecord = new FoodRecord(foodID + "",  quantity, calories, unit, date, type, userID);
			}
			cursor.close();

		}

		return foodRecord;
	}
	
	public List<Integer> getFoodRecordIDs (Integer userID, Date date) {
		List<Integer> frIDs = new ArrayList<Integer>();
		
		// Normalizing first makes any time within a day select the same rows, because the stored
		// date holds the same normalized day string.
		Date theDay = AndUtils.getNormalizedDate(date, Session.getInstance().appTimeZone);
		String theDayStr = AndUtils.stringFromDate(theDay);
		
		SQLiteDatabase database = GoUpDB.getInstance(context).getWritableDatabase();
		
		String sql = "SELECT food_record_id " +
		 "FROM food_record" +
		" WHERE user_id=" + userID + " AND " 
		+ "date = '" + theDayStr + "'";
		
		Cursor cursor = database.rawQuery(sql, null); 
		while(cursor.moveToNext()) 
		{
			Integer id = cursor.getInt(0);
			
			frIDs.add(id);
		}
		cursor.close();
	
		
		return frIDs;
	}
	
	/**
	 * Same lookup as the method above, with an added filter on the record type.
	 */
	public List<Integer> getFoodRecordIDs (Integer userID, Date date, Integer type) {
		List<Integer> frIDs = new ArrayList<Integer>();
		
		Date theDay = AndUtils.getNormalizedDate(date, Session.getInstance().appTimeZone);
		String theDayStr = AndUtils.stringFromDate(theDay);
	
		SQLiteDatabase database = GoUpDB.getInstance(context).getWritableDatabase();
		
		
		String sql = "SELECT food_record_id " +
		 "FROM food_record" +
		" WHERE user_id=" + userID + " AND " 
		+ "date = '" + theDayStr + "'"  +
		" AND type = " + type;
		DLog.e(TAG, sql);
		
		Cursor cursor = database.rawQuery(sql, null); 
		while(cursor.moveToNext()) 
		{
			Integer id = cursor.getInt(0);
			frIDs.add(id);
		}
		cursor.close();
		
		return frIDs;
	}
	
	public Integer getFoodRecordCount (Integer userID, Date date) {
	
		// Stays 0 when the cursor is null or returns no row.
		Integer count = 0;
		
		Date theDay = AndUtils.getNormalizedDate(date, Session.getInstance().appTimeZone);
		String theDayStr = AndUtils.stringFromDate(theDay);
		
		SQLiteDatabase database = GoUpDB.getInstance(context).getWritableDatabase();
	
		String sql = "SELECT COUNT(food_record_id) " +
		 "FROM food_record" +
		" WHERE user_id=" + userID + " AND " 
		+ "date = '" + theDayStr + "'";
		DLog.e(TAG, sql);
		Cursor cursor = database.rawQuery(sql, null);

		if (cursor != null) {
			
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
				
			}
			cursor.close();
			
		}
		
		
		return count;
	}
	
	/**
	 * Returns -1 when the insert or the id lookup throws, because the exception is caught and
	 * newID keeps its initial value.
	 */
	public Integer addFoodRecord (FoodRecord fr) {
		Integer newID = -1;
		Date theDay = AndUtils.getNormalizedDate(fr.date, Session.getInstance().appTimeZone);
		String theDayStr = AndUtils.stringFromDate(theDay);
		
		SQLiteDatabase database = GoUpDB.getInstance(context).getWritableDatabase();
		
		// food_id and unit are bound as parameters
		String sql = "INSERT INTO food_record ("
				+ "food_id, quantity, calories, unit, date, type, user_id" + 
				") values (?," + fr.quantity + "," + fr.calories + ",?," + "'" + theDayStr + "'," + fr.type + ","  + fr.userID + " )";
		DLog.e(TAG, sql);
		try {
			database.execSQL(sql, new Object[] { String.valueOf(fr.foodID), String.valueOf(fr.unit) });
			 // last_insert_rowid works per connection, so it must run on this same database right
			 // after the insert to return the row just added.
			 sql = "SELECT last_insert_rowid()";
			Cursor idCursor = database.rawQuery(sql, null);
			if (idCursor != null && idCursor.moveToFirst()) {
				newID = idCursor.getInt(0);
				
			}
			idCursor.close();
		} catch (Exception e) {

		}
		return newID;
	}
	
	/**
	 * Adds calories times quantity over every record of the user whose day lies between start and
	 * end, both ends included; for example rows (quantity 2, calories 150) and (0.5, 80) give 300
	 * + 40 = 340.
	 */
	public Integer getFoodInTake (int userID, Date start, Date end) {
		double calories = 0;
		
		Date normalizedDate = AndUtils.getNormalizedDate(start,	Session.getInstance().appTimeZone);
		Date normalizedEndDate = AndUtils.getNormalizedDate(end,	Session.getInstance().appTimeZone);
		
		String dateString = AndUtils.stringFromDate(normalizedDate);
		String dateStringEnd = AndUtils.stringFromDate(normalizedEndDate);
		
		
		SQLiteDatabase database = GoUpDB.getInstance(context).getWritableDatabase();
		
		String sql = "SELECT quantity, calories " + 
		"FROM food_record "
		+ "WHERE user_id =" + userID + " ";
		// Both bounds are compared as text against the stored date strings, with >= and <= so the
		// start and end days are both counted.
		sql = sql + "AND date >= '" + dateString + "' "
		+ "AND date <= '" + dateStringEnd + "'";
		
		Cursor cursor = database.rawQuery(sql, null); 
		while(cursor.moveToNext()) 
		{
			double quantity = cursor.getDouble(0);
			double cal = cursor.getDouble(1); 
			calories += cal * quantity;
			
		}
		cursor.close();
		
		// The cast drops the fraction, so a total of 340.9 is returned as 340.
		return (int) calories;
	}
	
}
