package com.cynerix.goup.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtil {
	
	public static String secondFormHMS(long values) {
		Date date=new Date();
		SimpleDateFormat sdf=new SimpleDateFormat("HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));	
		date.setTime(values * 1000);		
		return sdf.format(date);	    
	}
	

	public static String secondFormHMSHN(long values) {
		Date date=new Date();
		SimpleDateFormat sdf=new SimpleDateFormat("HH:mm:\nss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));	
		date.setTime(values * 1000);		
		return sdf.format(date);	    
	}
	/**
	 * get Date dd/MM/yy or MM/dd/yy with the 24-hour time on a new line
	 * @param date
	 * @param defaultTimeZone
	 * @param mmdd  if true dd/MM/yy,or false MM/dd/yy
	 */
	public static String dateFormDMYTime(Date date,TimeZone defaultTimeZone,boolean mmdd) {
		SimpleDateFormat sdf;
		String returnTime;
		if (date==null) {
			 returnTime="--/--/--";
		} else if(mmdd) {
			sdf=new SimpleDateFormat("dd/MM/yy\nHH:mm:ss");
			sdf.setTimeZone(defaultTimeZone);	
			returnTime=sdf.format(date);			
		}else {
			sdf=new SimpleDateFormat("MM/dd/yy\nHH:mm:ss");
			sdf.setTimeZone(defaultTimeZone);	
			returnTime=sdf.format(date);		
		}		
		return returnTime;
		
	}
	public static String stopDateFormDMYTime(Date date,TimeZone defaultTimeZone,boolean mmdd) {
		SimpleDateFormat sdf;
		String returnTime;
		if (date==null) {
			 returnTime="--/--/--";
		} else if(mmdd) {
			sdf=new SimpleDateFormat("HH:mm");
			sdf.setTimeZone(defaultTimeZone);	
			returnTime=sdf.format(date);			
		}else {
			sdf=new SimpleDateFormat("HH:mm");
			sdf.setTimeZone(defaultTimeZone);	
			returnTime=sdf.format(date);		
		}		
		return returnTime;
		
	}
	/**
	 * get Date dd/MM/yy or MM/dd/yy with the 12-hour time on a new line
	 * @param date
	 * @param defaultTimeZone
	 * @param mmdd  if true dd/MM/yy,or false MM/dd/yy
	 */
	@SuppressLint("SimpleDateFormat")
	public static String dateFormDMYTimeBy12(Date date,TimeZone defaultTimeZone,boolean mmdd) {
		String returnTime;
		if (date==null) {
			 returnTime="--/--/--";
		} else if(mmdd) {
			SimpleDateFormat formatter = new SimpleDateFormat ("a", Locale.US );
			formatter.setTimeZone(defaultTimeZone);
			formatter = new SimpleDateFormat("dd/MM/yy\nhh:mm:ss a", Locale.US);
			formatter.setTimeZone(defaultTimeZone);
			returnTime=formatter.format(date);
			
		}else {
			SimpleDateFormat formatter = new SimpleDateFormat ("a", Locale.US );
			formatter.setTimeZone(defaultTimeZone);
			formatter = new SimpleDateFormat("MM/dd/yy\nhh:mm:ss a", Locale.US);
			formatter.setTimeZone(defaultTimeZone);
			returnTime=formatter.format(date);		
		}		
		return returnTime;		
	}
	/**
	 * get Date yyyy-dd-MM or yyyy-MM-dd with the 12-hour time
	 * @param date
	 * @param defaultTimeZone
	 * @param mmdd  if true yyyy-dd-MM,or false yyyy-MM-dd
	 */
	@SuppressLint("SimpleDateFormat")
	public static String dateFormDMYTimeBy12NoN(Date date,TimeZone defaultTimeZone,boolean mmdd) {
		String returnTime;
		if (date==null) {
			 returnTime="----";
		} else if(mmdd) {
			SimpleDateFormat formatter = new SimpleDateFormat ("a", Locale.US );
			formatter.setTimeZone(defaultTimeZone);
			formatter = new SimpleDateFormat("yyyy-dd-MM hh:mm a", Locale.US);
			formatter.setTimeZone(defaultTimeZone);
			returnTime=formatter.format(date);
			
		}else {
			SimpleDateFormat formatter = new SimpleDateFormat ("a", Locale.US );
			formatter.setTimeZone(defaultTimeZone);
			formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.US);
			formatter.setTimeZone(defaultTimeZone);
			returnTime=formatter.format(date);		
		}		
		return returnTime;	
		
	}
	/**
	 * get time hh:mm:ss in the 12-hour clock
	 * @param date
	 * @param defaultTimeZone
	 */
	@SuppressLint("SimpleDateFormat")
	public static String dateFormHMSTimeBy12(Date date,TimeZone defaultTimeZone){
		String returnTime;
		if (date==null) {
			 returnTime="--:--:--";
		} else{

			SimpleDateFormat formatter = new SimpleDateFormat ("a", Locale.US );
			formatter.setTimeZone(defaultTimeZone);
			formatter = new SimpleDateFormat("hh:mm:ss a", Locale.US);
			formatter.setTimeZone(defaultTimeZone);
			returnTime=formatter.format(date);
			
		}
		
		return returnTime;
	
	}

}
