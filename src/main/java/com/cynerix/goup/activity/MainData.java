/*
 * Keeps synced records in three process-wide static maps keyed by each record's id as text.
 * LoadValue adds records as they complete, and getSaveObject wraps the maps for serialization.
 */
package com.cynerix.goup.activity;

import com.cynerix.goup.ble.BLEData_Daily;
import com.cynerix.goup.ble.BLEData_Run;
import com.cynerix.goup.ble.BLEData_Sleep;

import java.util.HashMap;

public class MainData {
	static public HashMap<String,BLEData_Sleep> SLEEP = new HashMap<String,BLEData_Sleep>();
	static public HashMap<String,BLEData_Daily> DAILY = new HashMap<String,BLEData_Daily>();
	static public HashMap<String,BLEData_Run> RUN = new HashMap<String,BLEData_Run>();
	public static void handleAfterReadComm() {

	}
	/**
	 * A record whose id is already present replaces the earlier entry rather than adding a
	 * duplicate.
	 */
	static public void pushSleep(BLEData_Sleep b){
		SLEEP.put(String.valueOf(b.id), b);
	}
	static public void pushRun(BLEData_Run b){
		RUN.put(String.valueOf(b.id), b);
	}
	static public void pushDaily(BLEData_Daily b){
		DAILY.put(String.valueOf(b.id), b);
	}
	static public void showAllData(BLEData_Sleep s ,BLEData_Run r){
		
	}
	/**
	 * The returned object refers to these same map instances, so later pushes also appear in it.
	 */
	static public SaveObject getSaveObject(){
		SaveObject r = new SaveObject();
		r.SLEEP = MainData.SLEEP;
		r.RUN = MainData.RUN;
		r.DAILY = MainData.DAILY;
		return r;
	}
}
