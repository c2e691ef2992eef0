/*
 * Stores and reads workout data in the local SQLite database opened through GpsDB. Lap summaries
 * go in Basic_Lap, sessions recorded on the phone go in fileInfo, and their heart-rate and GPS
 * samples go in HRs and Locations. The single shared instance must get a Context through setUp
 * before any database method runs, because each method opens GpsDB with that context. A phone
 * recording is saved by calling savePhoneFileInfo first and passing the fileNo it returns to
 * saveHRs and saveLocations. getLocalGpsRecord, getHrs and getLocations read the data back by that
 * same number, and every query reads columns by position, so table column order must match the
 * indexes used here.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GpsDB;
import com.cynerix.goup.model.BasicLapRecord;
import com.cynerix.goup.model.HrRecord;
import com.cynerix.goup.model.LocalGpsRecord;
import com.cynerix.goup.model.LocationRecord;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class GpsRecordManager {
	public static final String TAG = "GpsRecordManager";
	
	/**
	 * Lazily created shared instance, built on the first getInstance call and reused afterwards.
	 */
	private static GpsRecordManager instance;
	
	/**
	 * Context handed to GpsDB.getInstance by every database method; it stays unset until setUp is
	 * called.
	 */
	private Context context;
	
	/**
	 * Synchronized, so two threads calling at once cannot each create their own instance.
	 */
	public static synchronized GpsRecordManager getInstance() {
		if (instance == null) {
			instance = new GpsRecordManager();
		}
		return instance;
	}
	
	/**
	 * Only the first Context is kept; later calls are ignored, even if they pass a different
	 * context.
	 */
	public void setUp(Context context) {
		if (this.context == null) {
			this.context = context;
		}
	}
	
	/**
	 * Debug dump of every fileInfo row at error log level, reading columns 0 to 14 in the order
	 * savePhoneFileInfo and getLocalGpsRecord assume.
	 */
	private void printFileLog() {
		SQLiteDatabase db = GpsDB.getInstance(context).getWritableDatabase();
		String sql = "SELECT * from fileInfo";
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			int fileNo = c.getInt(0);
			String deviceID = c.getString(1);
			int year = c.getInt(2);
			int month = c.getInt(3);
			int day = c.getInt(4);
			String startTimeString = c.getString(5);
			String endTimeString = c.getString(6);
			int userId = c.getInt(7);
			double dist = c.getDouble(8);
			int maxHr = c.getInt(9);
			int avgHr = c.getInt(10);
			double maxSpeed = c.getDouble(11);
			double avgSpeed = c.getDouble(12);
			int calBurned = c.getInt(13);
			int inZoneTime = c.getInt(14);

			DLog.e(TAG, "fileNo:" + fileNo + ", deviceID:" + deviceID);
			DLog.e(TAG, "year:" + year + ", month:" + month + ", day:" + day);
			DLog.e(TAG, "userId:" + userId + ", cal burn:" + calBurned);
			DLog.e(TAG, "time:" + startTimeString + ", end:" + endTimeString);
			DLog.e(TAG, "dist:" + dist + ", maxSpeed:" + maxSpeed + ", avgSpeed:" + avgSpeed);
			DLog.e(TAG, "maxHr:" + maxHr + ", avgHr:" + avgHr);
			DLog.e(TAG, "in zone time:" + inZoneTime);
			
		}
		c.close();
	}
	
	/**
	 * Debug dump of every HRs row; column 4 holds the chartPost value written by saveHRs.
	 */
	private void printHrLog() {
		SQLiteDatabase db = GpsDB.getInstance(context).getWritableDatabase();
		String sql = "SELECT * from HRs";
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			int recordNo = c.getInt(0);
			int fileNo = c.getInt(1);
			String dateString = c.getString(2);
			int hr = c.getInt(3);
			int index = c.getInt(4);
			
			DLog.e(TAG, "recordNo:" + recordNo + ", fileNo:" + fileNo);
			DLog.e(TAG, "time:" + dateString);
			DLog.e(TAG, "[" + index + "], hr:" + hr);
		}
		c.close();
	}
	
	/**
	 * Debug dump of every Locations row, with latitude and longitude read as the text they are
	 * stored as.
	 */
	private void printLocationLog() {
		SQLiteDatabase db = GpsDB.getInstance(context).getWritableDatabase();
		String sql = "SELECT * from Locations";
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			int recordNo = c.getInt(0);
			int fileNo = c.getInt(1);
			String latitude = c.getString(2);
			String longitude = c.getString(3);
			String dateString = c.getString(4);
			double speed = c.getDouble(5);
			
			DLog.e(TAG, "recordNo:" + recordNo + ", fileNo:" + fileNo);
			DLog.e(TAG, "time:" + dateString);
			DLog.e(TAG, "latitude:" + latitude + ", longitude:" + longitude);
			DLog.e(TAG, "speed:" + speed);
		}
		c.close();
	}
	
	/**
	 * Checks to see if BasicLapRecord is already saved on the phone
	 * with the same or a later start time, and updates its downloaded flag.
	 */
	public boolean updateDownloadStatus(BasicLapRecord basicRecord, int userID) {
		
		// Stays false when no matching row exists, and in that case the record's downloaded field
		// is left untouched.
		boolean isDownloaded = false;
		int fileID = basicRecord.getFileID();
		String fileName = basicRecord.getFileName();
		String deviceID = basicRecord.getDeviceID();
		Date newStartDate = basicRecord.getStartDateTime();
		
		SQLiteDatabase db = GpsDB.getInstance(context).getWritableDatabase();

		String sql = "SELECT downloaded, start_time FROM Basic_Lap WHERE fileName = ? AND user_id = " + userID + " AND device_id = ?";
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(fileName), String.valueOf(deviceID) });
		// Only the first matching row is compared. For example, a stored start of 10:00 with a new
		// start of 09:30 or 10:00 gives true, while a new start of 10:30 gives false, because the
		// device copy is newer than the one on the phone.
		if (c.moveToFirst()) {
			int d = c.getInt(0);
			String startTimeStr = c.getString(1);

			Date oldStartDate = AndUtils.dateFromString(startTimeStr);
			if (oldStartDate.equals(newStartDate) || oldStartDate.after(newStartDate)) {
				isDownloaded = true;
			}
			
			basicRecord.downloaded = isDownloaded;
		}
		c.close();
		
		return isDownloaded;
	}


	/**
	 * Returns at most the 30 most recent records for the given user and device
	 * currently in the local phone database.
	 */
	
	public List<BasicLapRecord> getBasicLapRecordList(String deviceID, int userID) {
		List<BasicLapRecord> lists = new ArrayList<BasicLapRecord>();

		SQLiteDatabase db = GpsDB.getInstance(context).getWritableDatabase();
		
		// Recency is judged by fileNo, highest first, not by start time, and at most 30 rows come
		// back.
		String sql = "SELECT * FROM Basic_Lap WHERE user_id = " + userID + " AND device_id = ? ORDER BY fileNo DESC LIMIT 30";
		DLog.e(TAG, sql);
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(deviceID) });

		// Columns 0 to 15 are read by position in the Basic_Lap order that updateBasicLapRecord's
		// INSERT fills after the row id.
		while (c.moveToNext()) {
			int recordId = c.getInt(0);
			int fileNoRe = c.getInt(1);
			String startTimeString = c.getString(2);
			String endTimeString = c.getString(3);
			int exeTime = c.getInt(4);
			int inZoneTime = c.getInt(5);
			int calBurned = c.getInt(6);
			int distanceInM = c.getInt(7);
			double avgSpeed = c.getDouble(8);
			double maxSpeed = c.getDouble(9);
			int avgHr = c.getInt(10);
			int maxHr = c.getInt(11);
			String deviceIDRe = c.getString(12);
			int userIdRe = c.getInt(13);
			int downloaded = c.getInt(14);
			String fileName = c.getString(15);
			
			Date startTime = AndUtils.dateFromString(startTimeString);
			Date endTime = AndUtils.dateFromString(endTimeString);
			// The record is built with the caller's deviceID and userID and with downloaded set to
			// true, whatever column 14 holds.
			BasicLapRecord record = new BasicLapRecord(recordId, fileNoRe, startTime, endTime, exeTime, inZoneTime, calBurned, distanceInM, avgSpeed, maxSpeed, avgHr, maxHr, deviceID, userID, true, fileName);
			lists.add(record);
		}
		c.close();
		
		return lists;
	}
	
	public BasicLapRecord getBasicLapRecord(String fileName, String deviceID, int userID) {
		// Stays null when no row matches the file name, user and device.
		BasicLapRecord record = null;

		SQLiteDatabase db = GpsDB.getInstance(context).getWritableDatabase();
		
		String sql = "SELECT * FROM Basic_Lap WHERE fileName = ? AND user_id = " + userID + " AND device_id = ?"; 
		DLog.e(TAG, sql);
		
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(fileName), String.valueOf(deviceID) });
		if (c.moveToFirst()) {
			int recordId = c.getInt(0);
			int fileNoRe = c.getInt(1);
			String startTimeString = c.getString(2);
			String endTimeString = c.getString(3);
			int exeTime = c.getInt(4);
			int inZoneTime = c.getInt(5);
			int calBurned = c.getInt(6);
			int distanceInM = c.getInt(7);
			double avgSpeed = c.getDouble(8);
			double maxSpeed = c.getDouble(9);
			int avgHr = c.getInt(10);
			int maxHr = c.getInt(11);
			String deviceIDRe = c.getString(12);
			int userIdRe = c.getInt(13);
			int downloaded = c.getInt(14);
			
			Date startTime = AndUtils.dateFromString(startTimeString);
			Date endTime = AndUtils.dateFromString(endTimeString);
			
			// Only a stored 1 counts as downloaded; 0 or any other value gives false.
			boolean isDownloaded = downloaded == 1 ? true : false; 
			
			DLog.e(TAG, "recordID:" + recordId);
			DLog.e(TAG, "fileNo:" + fileNoRe);
			DLog.e(TAG, "deviceID:" + deviceIDRe);
			DLog.e(TAG, "user id:" + userIdRe);
			
			record = new BasicLapRecord(recordId, fileNoRe, startTime, endTime, exeTime, inZoneTime, calBurned, distanceInM, avgSpeed, maxSpeed, avgHr, maxHr, deviceID, userID, isDownloaded, fileName);
			
		}
		c.close();
		
		return record;
	}
	
	
	public boolean updateBasicLapRecord(BasicLapRecord basicRecord, User user) {
		
		String fileName = basicRecord.getFileName();
		SQLiteDatabase db = GpsDB.getInstance(context).getWritableDatabase();
		// This lookup only decides between UPDATE and INSERT; the cursor is closed after the
		// write.
		String sql = "SELECT * FROM Basic_Lap WHERE fileName = ? AND user_id = " + user.userID + " AND device_id=?";
		
		String startTimeStr = AndUtils.stringFromDate(basicRecord.getStartDateTime());
		String endTimeStr = AndUtils.stringFromDate(basicRecord.getEndDateTime());

		// Exercise and in-zone times are cast to int for the integer columns.
		int exeTime = (int) basicRecord.getExerciseTime();
		int inZoneTime = (int) basicRecord.getInZoneTime();

		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(fileName), String.valueOf(basicRecord.getDeviceID()) });
		Object[] bindArgs;
		// An existing row is overwritten with the new values, and both branches set downloaded to
		// 1, so updateDownloadStatus and getBasicLapRecord later see the lap as saved.
		if (c.moveToFirst()) { //record exists, update 
			//update
			sql = "UPDATE Basic_Lap SET start_time='" + startTimeStr + "', end_time='" + endTimeStr +
					"', exercise_time=" + exeTime + ", inZone_time=" + inZoneTime +
					", cal_burned=" + basicRecord.getCaloriesBurned() +
					", distance=" + basicRecord.getDistance() + ", avg_speed=" + basicRecord.avgSpeed +
					", max_speed=" + basicRecord.maxSpeed + ", avg_hr=" + basicRecord.avgHr + 
					", max_hr=" + basicRecord.maxHr + ", downloaded=1 WHERE fileName=?" + 
					" AND user_id=" + user.userID + " AND device_id=?";
			// Bind order is file name then device id, matching the placeholder order in the
			// UPDATE's WHERE clause.
			bindArgs = new Object[] { String.valueOf(basicRecord.getFileName()), String.valueOf(basicRecord.getDeviceID()) };
		} else {
			//insert
			sql = "INSERT INTO Basic_Lap (fileNo, start_time, end_time, exercise_time, inZone_time, cal_burned, distance," + 
					" avg_speed, max_speed, avg_hr, max_hr, device_id, user_id, downloaded, fileName) values (" +
					basicRecord.getFileID() + ", '" +  startTimeStr + "', '" + endTimeStr + "', " + exeTime + ", " +
					inZoneTime + ", " + basicRecord.getCaloriesBurned() + ", " + basicRecord.getDistance() + ", " + 
					basicRecord.avgSpeed + ", " + basicRecord.maxSpeed + ", " + basicRecord.avgHr + ", " + 
					basicRecord.maxHr + ", ?, " + user.userID + ", 1"+ ", ?)";
			// Bind order is reversed here because in the INSERT value list the device_id
			// placeholder comes before the fileName placeholder.
			bindArgs = new Object[] { String.valueOf(basicRecord.getDeviceID()), String.valueOf(basicRecord.getFileName()) };
		}
		
		DLog.e(TAG, sql);
		
		boolean success = false;
		// Any SQL error is caught and the method reports it only by returning false.
		try {
			db.execSQL(sql, bindArgs);
			success = true;
		} catch (Exception ex) {
		}
		
		c.close();
		DLog.e(TAG, "success:" + success);
		return success;
	}
	
	public List<LocationRecord> getLocations(int recordID) {
		List<LocationRecord> locations = new ArrayList<LocationRecord>();
		SQLiteDatabase db = GpsDB.getInstance(context).getWritableDatabase();
		// recordID is matched against fileNo, the number savePhoneFileInfo returned when the
		// session was stored.
		String sql = "SELECT * FROM Locations WHERE fileNo = " + recordID;
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			int recordNo = c.getInt(0);
			int fileNo = c.getInt(1);
			String latitudeStr = c.getString(2);
			String longitudeStr = c.getString(3);
			String dateString = c.getString(4);
			double speed = c.getDouble(5);
			
			// Coordinates are stored as text by saveLocations, so non-numeric text makes
			// parseDouble throw NumberFormatException.
			double latitude = Double.parseDouble(latitudeStr);
			double longitude = Double.parseDouble(longitudeStr);
			Date time = AndUtils.dateFromString(dateString);
			
			// Speed is passed on as stored, which saveLocations has already converted to km/h.
			LocationRecord lr = new LocationRecord(speed, latitude, longitude, time);
			locations.add(lr);
		}	
		c.close();
		
		return locations;
	}
	
	public List<HrRecord> getHrs(int recordID) {
		List<HrRecord> hrs = new ArrayList<HrRecord>();
		
		SQLiteDatabase db = GpsDB.getInstance(context).getWritableDatabase();
		String sql = "SELECT * FROM HRs WHERE fileNo = " + recordID;
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			int recordNo = c.getInt(0);
			int fileNo = c.getInt(1);
			String dateString = c.getString(2);
			int hr = c.getInt(3);
			// The index is the chartPost value from saveHRs, so the third sample (i = 2) reads
			// back as 8.
			int index = c.getInt(4);
			Date time = AndUtils.dateFromString(dateString);
			HrRecord hrr = new HrRecord(recordNo, fileNo, hr, index, time);
			hrs.add(hrr);
		}
		c.close();
		
		return hrs;
	}
	
	public LocalGpsRecord getLocalGpsRecord(int recordID) {
		LocalGpsRecord lgr = null;
		SQLiteDatabase db = GpsDB.getInstance(context).getWritableDatabase();
		String sql = "SELECT * FROM fileInfo WHERE fileNo = " + recordID;
		Cursor c = db.rawQuery(sql, null);
		// Only the first row for the fileNo is used, and the result stays null when the session
		// does not exist.
		if (c.moveToNext()) {
			int fileNo = c.getInt(0);
			String deviceID = c.getString(1);
			
			int year = c.getInt(2);
			
			int month = c.getInt(3);
			int day = c.getInt(4);
			
			String startTimeString = c.getString(5);
			String endTimeString = c.getString(6);
			int userId = c.getInt(7);
			
			double dist = c.getDouble(8);
			int maxHr = c.getInt(9);
			int avgHr = c.getInt(10);
			double maxSpeed = c.getDouble(11);
			double avgSpeed = c.getDouble(12);
			int calBurned = c.getInt(13);
			// In-zone time is read as long, unlike printFileLog, which reads the same column as
			// int.
			long inZoneTime = c.getLong(14);

			Date startTime = AndUtils.dateFromString(startTimeString);
			Date endTime = AndUtils.dateFromString(endTimeString);
			
			lgr = new LocalGpsRecord(fileNo, deviceID, year, month, day, startTime, endTime, userId, dist, maxHr, avgHr, maxSpeed, avgSpeed, calBurned, inZoneTime);
		}
		c.close();
		return lgr;
	}
	
	public List<Integer> getLast30IDs(String deviceID) {
		List<Integer> ids = new ArrayList<Integer>();
		
		SQLiteDatabase db = GpsDB.getInstance(context).getWritableDatabase();
		// Returns fileNo for every fileInfo row of the device, ordered by the stored startTime
		// text in descending order.
		String sql = "SELECT fileNo FROM fileInfo WHERE deviceID = ? ORDER BY startTime DESC";
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(deviceID) });
		while (c.moveToNext()) {
			int id = c.getInt(0);
			ids.add(id);
			DLog.e(TAG, "getLast30IDs id:" + id);
		}
		c.close();
		
		return ids;
	}
	
	public Integer savePhoneFileInfo(String deviceID, Integer userID, Date startTime, Date endTime, double distance, 
			int maxHr, int avgHr, double maxSpeed, double avgSpeed, long inZoneTime) {
		
    	// Stays -1 if the insert or the row id lookup throws, so callers can tell that nothing was
    	// saved.
    	int fileNo = -1;
    	
    	TimeZone timeZone = Session.getInstance().appTimeZone;

    	SQLiteDatabase db = GpsDB.getInstance(context).getWritableDatabase();
	
		String startTimeString = AndUtils.stringFromDate(startTime);
		String endTimeString = AndUtils.stringFromDate(endTime);
		
		// Year, month and day come from the start time in the app session's time zone, so a
		// session near midnight is filed under the local calendar day.
		int[] times = AndUtils.timeArrayByDate(startTime, timeZone);
		
		int year = times[0];
		int month = times[1];
		int day = times[2];

		// SQLite table names are case-insensitive, so FileInfo is the same table that
		// getLocalGpsRecord reads as fileInfo.
		String sql = "INSERT into FileInfo "
			+ "(deviceID, year, month, day, startTime, endTime, userID, totalDistance, "
			+ "max_hr, avg_hr, max_speed, avg_speed, inZoneTime)"
			+ " values (?, " + year + ", " + month + ", " + day + ", '" 
			+ startTimeString +
			"', '" + endTimeString + "', " + userID + ", " + distance + ", " + maxHr 
			+", " + avgHr + ", " + maxSpeed + ", " + avgSpeed
			+ ", " + inZoneTime + ")";    
	
	    try{
	    	db.execSQL(sql, new Object[] { String.valueOf(deviceID) });
	    	
	    	// last_insert_rowid returns the row id of the insert just run on this connection,
	    	// which becomes the fileNo for the HR and location rows.
	    	sql = "SELECT last_insert_rowid()";
	    	Cursor idCursor = db.rawQuery(sql, null);
	    	if(idCursor != null && idCursor.moveToFirst()){
	    		fileNo = idCursor.getInt(0);
	        } 
	    	
	    	idCursor.close();
	    } catch (Exception ex){
	    	DLog.e(TAG, "insert file error");
	    	DLog.e(TAG, ex.getMessage() + "");
	    }
	    
	    return fileNo;
    }
    
    /**
     * hrs and times are parallel lists, so times must hold at least hrs.size() entries or get(i)
     * throws IndexOutOfBoundsException.
     */
    public void saveHRs(Integer fileNo, List<Integer> hrs, List<Date> times) {    	
    	SQLiteDatabase db = GpsDB.getInstance(context).getWritableDatabase();
		
        for (int i = 0; i < hrs.size(); i++){
        	
            int hr = hrs.get(i);
            Date theDate = times.get(i);
            String dateString = AndUtils.stringFromDate(theDate);
            
            // chartPost is the sample position times 4, for example 0, 4, 8 for the first three
            // readings.
            String sql = "INSERT into HRs (fileNo, time, hr, chartPost) values (" + fileNo + ", '" + dateString + "', " + hr + ", " + i * 4 + ")";
            // Each row is inserted on its own, so a failed row is logged by index and the
            // remaining rows are still written.
            try {
                db.execSQL(sql);
            } catch (Exception ex) {
                DLog.e(TAG, "hr failed on:" + i);
            }
        }
    }
	
	public void saveLocations(Integer fileNo, List<LocationRecord> lrs) {

		SQLiteDatabase db = GpsDB.getInstance(context).getWritableDatabase();
		
		DLog.e(TAG, "saveLocations count:" + lrs.size());
		
        for (int i = 0; i < lrs.size(); i++) {
        	
            
            LocationRecord lr = lrs.get(i);
            
            Date theDate = lr.time;
            
            
            // Coordinates are stored as decimal text, which getLocations parses back with
            // Double.parseDouble.
            String latitude = "" + lr.location.getLatitude();
            String longitude = "" + lr.location.getLongitude();
            
            // Multiplying by 3.6 turns metres per second into km/h; for example, 5 m/s is stored
            // as 18.0.
            double speed = ((double) lr.location.getSpeed()) * 3.6; //m/s -> km/h
           
            String dateString = AndUtils.stringFromDate(theDate);
            
            String sql = "INSERT into Locations (fileNo, latitude, longitude, time, speed) values (" + fileNo + ", '" + latitude + "', '" + longitude + 
                    "', '" + dateString + "', " + speed + ")";
            
            // As in saveHRs, a failed row is logged and skipped without stopping the loop.
            try {
                db.execSQL(sql);
            } catch (Exception ex) {
                DLog.e(TAG, "location failed on:" + i);
            }
        }
	}
    
}
