/*
 * Holds one sleep record reported over BLE, built from 20-byte packets. Set_Data_1st_Packet reads
 * the start and end dates, sequence number and total count. Set_Data_2nd_Packet reads the total,
 * deep, light and wake-up durations and derives the combined deep-plus-light time. The two methods
 * write separate fields, so their order does not matter, and DrawRectView_Sleep reads the
 * durations through the getters to draw its bars.
 */
package com.cynerix.goup.ble;

import com.cynerix.goup.util.DataConversion;

import java.io.Serializable;

/*
 * Sleep data: date, sleep time, time for each sleep step, used for drawing
 */

public class BLEData_Sleep implements Serializable {
	private static final long serialVersionUID = -7907990649072712195L;

	public byte[] id = new byte[20]; // length : 20 byte
	public int tmp = 2;
	private int sleep_sequence_number = 0;
	private int total_number_of_sleep = 0;

	byte[] concat(byte[] ba, byte[] bb) {
		int length = ba.length + bb.length;
		byte[] result = new byte[length];
		System.arraycopy(ba, 0, result, 0, ba.length);
		System.arraycopy(bb, 0, result, ba.length, bb.length);
		return result;
	}

	byte start_date_min;
	byte start_date_hour;
	byte start_date_day;
	byte start_date_month;
	byte start_date_year;

	byte end_date_min;
	byte end_date_hour;
	byte end_date_day;
	byte end_date_month;
	byte end_date_year;

	// 0~19 : total 20 byte
	public void Set_Data_1st_Packet(byte[] Data) {
		// Timestamps here carry no seconds and start with minutes: bytes 0-4 are minute, hour,
		// day, month and year for the start, and bytes 5-9 the same for the end.
		start_date_min = Data[0];
		start_date_hour = Data[1];
		start_date_day = Data[2];
		start_date_month = Data[3];
		start_date_year = Data[4];

		end_date_min = Data[5];
		end_date_hour = Data[6];
		end_date_day = Data[7];
		end_date_month = Data[8];
		end_date_year = Data[9];

		// Byte 10 gives the sequence number, and bytes 11-12 are combined into
		// total_number_of_sleep.
		sleep_sequence_number = DataConversion.getUnsignedByte((Data[10]));
		total_number_of_sleep = DataConversion
				.getUnsigned_Data(Data[11], Data[12]);

		concat(id, Data);
	}

	byte total_sleep_time_min;
	byte total_sleep_time_hour;
	byte total_sleep_timehour;
	byte deep_sleep_time_min;
	byte deep_sleep_time_hour;
	byte light_sleep_time_min;
	byte light_sleep_time_hour;
	byte wake_up_time_min;
	byte wake_up_time_hour;

	byte you_slept_time_min;
	byte you_slept_time_hour;

	// 0~19 : total 20 byte
	public void Set_Data_2nd_Packet(byte[] Data) {
		// Durations arrive as minute-then-hour byte pairs: total in bytes 0-1, deep in 2-3, light
		// in 4-5 and wake-up in 6-7.
		total_sleep_time_min = Data[0];
		total_sleep_timehour = Data[1];
		total_sleep_time_hour = Data[1];
		deep_sleep_time_min = Data[2];
		deep_sleep_time_hour = Data[3];
		light_sleep_time_min = Data[4];
		light_sleep_time_hour = Data[5];
		wake_up_time_min = Data[6];
		wake_up_time_hour = Data[7];

		// Sums deep and light sleep as ints and carries whole hours out of the minutes. For
		// example, deep 1h40 plus light 2h35 gives 75 minutes and 3 hours, which becomes 4h15
		// before both are cast back to bytes.
		int temp_you_slept_min = deep_sleep_time_min + light_sleep_time_min;
		int temp_you_slept_hour = deep_sleep_time_hour + light_sleep_time_hour;
		while (temp_you_slept_min >= 60) {
			temp_you_slept_min -= 60;
			temp_you_slept_hour++;
		}

		you_slept_time_min = (byte) temp_you_slept_min;
		you_slept_time_hour = (byte) temp_you_slept_hour;

		concat(id, Data);
	}

	// 0~19 : total 20 byte
	public void Set_Data_Minute_Packet(byte[] Data) {
	}

	// Get function
	public byte Get_start_date_month() {
		return start_date_month;
	}

	public byte Get_start_date_day() {
		return start_date_day;
	}

	public byte Get_total_sleep_time_hour() {
		return total_sleep_time_hour;
	}

	public byte Get_total_sleep_time_min() {
		return total_sleep_time_min;
	}

	public byte Get_deep_sleep_time_hour() {
		return deep_sleep_time_hour;
	}

	public byte Get_deep_sleep_time_min() {
		return deep_sleep_time_min;
	}

	public byte Get_light_sleep_time_hour() {
		return light_sleep_time_hour;
	}

	public byte Get_light_sleep_time_min() {
		return light_sleep_time_min;
	}

	public byte Get_you_slept_time_hour() {
		return you_slept_time_hour;
	}

	public byte Get_you_slept_time_min() {
		return you_slept_time_min;
	}

	public byte Get_wake_up_time_hour() {
		return wake_up_time_hour;
	}

	public byte Get_wake_up_time_min() {
		return wake_up_time_min;
	}
}
