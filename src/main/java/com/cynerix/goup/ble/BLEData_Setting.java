/*
 * Parses a settings packet into date, time, display options and a user profile. Sex is normalized
 * and age, weight and height are clamped by setters. The date and time values are static fields of
 * nested classes, so every instance shares one clock, and each parsed packet overwrites it for all
 * instances.
 */
package com.cynerix.goup.ble;

import com.cynerix.goup.util.DataConversion;

public class BLEData_Setting {

	static class time{
		static byte sec = 0;
		static byte min = 0;
		static byte hour = 0;
	}
	
	static class date{
		static byte day = 1;
		static byte month = 1;
		static byte year = 0;
		}
	
	byte time_format = 0;
	byte display = 0;
	byte unit = 0;
	
	byte sex = 0;
	byte age = 18;
	
	int height = 180;
	int weight = 50;
	
	// Set Setting Packet
	public void Set_Setting_Packet(byte[] Data) {
		date.day = Data[0];
		date.month = Data[1];
		date.year = Data[2];
		time.hour = Data[3];
		time.min = Data[4];
		time.sec = Data[5];
		time_format = Data[6];
		display = Data[7];
		unit = Data[8];
		// Sex and age pass through their setters, while height and weight below are stored as
		// received, without the ranges of Set_height and Set_weight.
		Set_sex(Data[9]);
		Set_age(Data[10]);
		height = DataConversion.getUnsignedByte(Data[11]);
		weight = DataConversion.getUnsigned_Data(Data[12],Data[13]);
	}
	
	public byte Get_sex() {
		return sex;
	}

	public void Set_sex(byte in_sex) {
		if (in_sex == 0) {
			sex = 0;
		} else
			sex = 1;
	}

	public byte Get_age() {
		return age;
	}

	/**
	 * in_age is a signed byte, so raw values 128-255 arrive negative and clamp to 5: for example,
	 * 200 is read as -56 and becomes 5.
	 */
	public void Set_age(byte in_age) {
		if (in_age < 5) // clamp age to 5..99
			age = 5;
		else if (in_age > 99)
			age = 99;
		else
			age = in_age;
	}

	public int Get_height() {
		return height;
	}
	
	public int Get_weight() {
		return weight;
	}

	public void Set_weight(int in_weight) {
		if (in_weight < 1) // clamp weight to 1..999
			weight = 1;
		else if (in_weight > 999)
			weight = 999;
		else
			weight = in_weight;
	}

	public void Set_height(int in_height) {
		if (in_height < 60) // clamp height to 60..244
			height = 60;
		else if (in_height > 244)
			height = 244;
		else
			height = in_height;

	}
}
