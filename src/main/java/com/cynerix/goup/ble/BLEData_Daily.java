/*
 * Holds one day's activity record parsed from a BLE packet. Set_Data_1st_Packet fills the date
 * bytes and counters that the getters return; before it runs, every counter reads zero.
 */
package com.cynerix.goup.ble;

import com.cynerix.goup.util.DataConversion;

import java.io.Serializable;

public class BLEData_Daily implements Serializable {
	private static final long serialVersionUID = -7907990649072712195L;

	public byte[] id = new byte[20]; // length : 20 byte

	private long step = 0;
	private long distance = 0;
	private long calories = 0;
	private int total_number_of_daily = 0;
	byte start_date_month;
	byte start_date_day;
	byte start_date_year;

	byte[] concat(byte[] ba, byte[] bb) {
		int length = ba.length + bb.length;
		byte[] result = new byte[length];
		System.arraycopy(ba, 0, result, 0, ba.length);
		System.arraycopy(bb, 0, result, ba.length, bb.length);
		return result;
	}

	// 0~19 : total 20 byte
	public void Set_Data_1st_Packet(byte[] Data) {
		// The date arrives day first, then month, then year, one raw byte each.
		start_date_day = Data[0];
		start_date_month = Data[1];
		start_date_year = Data[2];

		// Each counter comes from three consecutive bytes: steps 3–5, distance 6–8, calories 9–11.
		step = DataConversion.getUnsigned_Data(Data[3], Data[4], Data[5]);
		distance = DataConversion.getUnsigned_Data(Data[6],Data[7],Data[8]);
		calories = DataConversion.getUnsigned_Data(Data[9], Data[10], Data[11]);
		// Bytes 12–14 are skipped, and byte 15 is read unsigned (0–255). Data needs at least 16
		// bytes or indexing throws.
		total_number_of_daily = DataConversion.getUnsignedByte((Data[15]));

		concat(id, Data);
	}
	
	public void Set_Data_Hour_Packet(byte[] Data) {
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

	public long Get_calories() {
		return calories;
	}

	public int Get_total_number_of_daily() {
		return total_number_of_daily;
	}
}
