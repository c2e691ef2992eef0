/*
 * Holds one exercise run record reported over BLE, built from three 20-byte packets: the first
 * gives the start and end timestamps and run number, the second the exercise and rest durations,
 * rest count, steps and distance, and the third the calories and speeds. Each packet method writes
 * only its own fields, so the three can be applied in any order.
 */
package com.cynerix.goup.ble;

import com.cynerix.goup.util.DataConversion;

import java.io.Serializable;

public class BLEData_Run implements Serializable {
	private static final long serialVersionUID = -7907990649072712195L;

	public byte[] id = new byte[20]; // length : 20 byte

	private int run_number = 0;
	private int rest_times = 0;
	private long step = 0;
	private long distance = 0;
	private long calories = 0;
	private int average_speed = 0;
	private int max_speed = 0;

	/**
	 * Returns a new array with the bytes of ba followed by those of bb, leaving both inputs
	 * unchanged.
	 */
	byte[] concat(byte[] ba, byte[] bb) {
		int length = ba.length + bb.length;
		byte[] result = new byte[length];
		System.arraycopy(ba, 0, result, 0, ba.length);
		System.arraycopy(bb, 0, result, ba.length, bb.length);
		return result;
	}

	byte start_date_hour;
	byte start_date_min;
	byte start_date_sec;
	byte start_date_day;
	byte start_date_month;
	byte start_date_year;
	byte end_date_hour;
	byte end_date_min;
	byte end_date_sec;
	byte end_date_day;
	byte end_date_month;
	byte end_date_year;

	// 0~19 : total 20 byte
	public void Set_Data_1st_Packet(byte[] Data) {
		// Bytes 0-5 hold the start timestamp and bytes 6-11 the end timestamp, each ordered
		// second, minute, hour, day, month, year; the only later byte read here is byte 17.
		start_date_sec = Data[0];
		start_date_min = Data[1];
		start_date_hour = Data[2];
		start_date_day = Data[3];
		start_date_month = Data[4];
		start_date_year = Data[5];

		end_date_sec = Data[6];
		end_date_min = Data[7];
		end_date_hour = Data[8];
		end_date_day = Data[9];
		end_date_month = Data[10];
		end_date_year = Data[11];

		run_number = Data[17];

		concat(id, Data);
	}

	// Variable for 2nd packet
	byte exercise_time_hour;
	byte exercise_time_min;
	byte exercise_time_sec;
	byte exercise_time_psec;
	byte rest_time_hour;
	byte rest_time_min;
	byte rest_time_sec;
	byte rest_time_psec;

	// 0~19 : total 20 byte
	public void Set_Data_2nd_Packet(byte[] Data) {
		// Bytes 0-7 hold the exercise and rest durations as hour, minute, second and sub-second
		// bytes, stored raw; byte 8 is the rest count.
		exercise_time_hour = Data[0];
		exercise_time_min = Data[1];
		exercise_time_sec = Data[2];
		exercise_time_psec = Data[3];
		rest_time_hour = Data[4];
		rest_time_min = Data[5];
		rest_time_sec = Data[6];
		rest_time_psec = Data[7];
		rest_times = DataConversion.getUnsignedByte(Data[8]);
		
		// Steps come from bytes 9-12 and distance from bytes 13-16, each four bytes combined by
		// DataConversion.
		step = DataConversion.getUnsigned_Data(Data[9], Data[10], Data[11], Data[12]);
		distance = DataConversion.getUnsigned_Data(Data[13], Data[14], Data[15], Data[16]);

		concat(id, Data);
	}

	// 0~19 : total 20 byte
	public void Set_Data_3rd_Packet(byte[] Data) {
		// Calories come from bytes 0-3, and the speeds from the two-byte pairs 4-5 and 6-7.
		calories = DataConversion.getUnsigned_Data(Data[0], Data[1], Data[2], Data[3]);
		// Integer division drops the fraction, so a raw 57 is stored as 5.
		average_speed = DataConversion.getUnsigned_Data(Data[4], Data[5]) / 10; // raw value divided by 10
		max_speed =  DataConversion.getUnsigned_Data(Data[6], Data[7]) / 10;

		concat(id, Data);
	}

	// Get function
	public byte Get_start_date_month() {
		return start_date_month;
	}

	public byte Get_start_date_day() {
		return start_date_day;
	}

	public long Get_step() {
		return step;
	}

	public long Get_distance() {
		return distance;
	}

	public byte Get_exercise_time_hour() {
		return exercise_time_hour;
	}

	public byte Get_exercise_time_min() {
		return exercise_time_min;
	}

	public byte Get_rest_time_hour() {
		return rest_time_hour;
	}

	public byte Get_rest_time_min() {
		return rest_time_min;
	}

	public long Get_calories() {
		return calories;
	}
}
