/*
 * Serializable holder for the three record maps, written and read as a single object by
 * LoadValue's goSave and goLoad.
 */
package com.cynerix.goup.activity;

import com.cynerix.goup.ble.BLEData_Daily;
import com.cynerix.goup.ble.BLEData_Run;
import com.cynerix.goup.ble.BLEData_Sleep;

import java.io.Serializable;
import java.util.HashMap;

public class SaveObject implements Serializable {
	
	/**
	 * Deserializing a stored file fails with InvalidClassException if its UID differs from this
	 * value.
	 */
	private static final long serialVersionUID = -7907990649072712195L;
	public HashMap<String,BLEData_Sleep> SLEEP = new HashMap<String,BLEData_Sleep>();
	public HashMap<String,BLEData_Daily> DAILY = new HashMap<String,BLEData_Daily>();
	public HashMap<String,BLEData_Run> RUN = new HashMap<String,BLEData_Run>();
}
