/*
 * Static helpers with no state of their own beyond constants: date arithmetic and text, interval
 * and unit conversions, health estimates, byte and string encoding, and small Android file,
 * contact and HTTP calls. Each date helper builds a fresh Calendar in the zone it is given through
 * calendar(), changes fields, and reads back an instant. The two-argument text pair always uses
 * UTC and one fixed pattern, so a date written by stringFromDate parses back with dateFromString.
 * No method depends on another being called first.
 */
package com.cynerix.goup.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Patterns;

import com.cynerix.goup.R;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates, units, byte strings and small Android helpers shared by the whole app.
 * Months are 1-based. Time intervals are in seconds.
 */
public class AndUtils {

	public static final String TAG = "AndUtils";

	// The database keeps dates as text in this zone, so that they sort and compare as strings.
	private static final TimeZone DB_TIME_ZONE = TimeZone.getTimeZone("UTC");
	/**
	 * The same pattern and zone serve both the database pair and the NoTimeZone pair, so text from
	 * one parses with the other; it keeps no milliseconds, so those are lost on a round trip.
	 */
	private static final String DB_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * The mile figure appears twice: M_PER_MILE is this value times 1000, so the two must change
	 * together.
	 */
	private static final float KM_PER_MILE = 1.609344f;
	private static final float M_PER_MILE = 1609.344f;
	private static final float LB_PER_KG = 2.2046226f;
	private static final float CM_PER_INCH = 2.54f;

	/*
	 * Dates
	 */

	private static Calendar calendar(Date date, TimeZone timeZone) {
		// A new Calendar per call lets callers change it freely; its zone decides which wall-clock
		// fields the later get, set and add calls see.
		Calendar c = Calendar.getInstance(timeZone);
		c.setTime(date);
		return c;
	}

	/**
	 * Fields are set in the calendar's own zone, and HOUR_OF_DAY is used so that afternoon times
	 * also go to midnight.
	 */
	private static void clearTime(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	// Start of the day
	public static Date getNormalizedDate(Date date, TimeZone timeZone) {
		Calendar c = calendar(date, timeZone);
		clearTime(c);
		return c.getTime();
	}

	// Start of the day an activity record belongs to
	public static Date getNormalizedDateForActivity(Date date, TimeZone timeZone) {
		// Gives exactly getNormalizedDate's result: a record at 23:59 belongs to that day, one at
		// 00:00 to the next.
		return getNormalizedDate(date, timeZone);
	}

	// Start of the week (Sunday)
	public static Date getNormalizedWeek(Date date, TimeZone timeZone) {
		Calendar c = calendar(date, timeZone);
		clearTime(c);
		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so a Wednesday (4) adds 1 - 4 = -3
		// days; a Sunday adds 0, and the result never moves forward.
		c.add(Calendar.DATE, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
		return c.getTime();
	}

	// Start of the month
	public static Date getNormalizedMonth(Date date, TimeZone timeZone) {
		Calendar c = calendar(date, timeZone);
		clearTime(c);
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c.getTime();
	}

	// Truncated to the second
	public static Date getNormalizedTime(Date date, TimeZone timeZone) {
		Calendar c = calendar(date, timeZone);
		// Matches the database text, which has no milliseconds, so a truncated date equals its
		// stored and reparsed form.
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	private static Date getDateOffset(Date date, int field, int offset, TimeZone timeZone) {
		Calendar c = calendar(date, timeZone);
		// Calendar.add carries into larger fields and clamps the day: January 31 plus one month
		// gives the last day of February, and a day offset keeps the local time of day across a
		// DST change.
		c.add(field, offset);
		return c.getTime();
	}

	public static Date getDateOffsetDay(Date date, int offset, TimeZone timeZone) {
		return getDateOffset(date, Calendar.DATE, offset, timeZone);
	}

	public static Date getDateOffsetMonth(Date date, int offset, TimeZone timeZone) {
		return getDateOffset(date, Calendar.MONTH, offset, timeZone);
	}

	public static Date getDateOffsetHour(Date date, int offset, TimeZone timeZone) {
		return getDateOffset(date, Calendar.HOUR_OF_DAY, offset, timeZone);
	}

	public static Date getDateOffsetMinute(Date date, int offset, TimeZone timeZone) {
		return getDateOffset(date, Calendar.MINUTE, offset, timeZone);
	}

	public static Date getDateOffsetSecond(Date date, int offset, TimeZone timeZone) {
		return getDateOffset(date, Calendar.SECOND, offset, timeZone);
	}

	// Midnight of the given day
	public static Date getDateByInt(int year, int month, int day, TimeZone timeZone) {
		return getDateByInt(year, month, day, 0, 0, 0, timeZone);
	}

	public static Date getDateByInt(int year, int month, int day, int hour, int minute, int second,
			TimeZone timeZone) {
		Calendar c = Calendar.getInstance(timeZone);
		// Without clear() the current time's milliseconds would stay in the result.
		c.clear();
		// Calendar months count from 0, hence month - 1; the calendar is lenient, so (2024, 13, 1)
		// gives 1 January 2025.
		c.set(year, month - 1, day, hour, minute, second);
		return c.getTime();
	}

	// The fields are GMT
	public static Date getDateByIntNoTimeZone(int year, int month, int day, int hour, int minute, int second) {
		return getDateByInt(year, month, day, hour, minute, second, DB_TIME_ZONE);
	}

	// The given day at the current time of day (hours and minutes), for a schedule entry
	public static Date getDateByIntToShcedule(int year, int month, int day, TimeZone timeZone) {
		Calendar now = Calendar.getInstance(timeZone);
		// Seconds are set to 0 and milliseconds were cleared, so only hours and minutes come from
		// the clock.
		return getDateByInt(year, month, day, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), 0, timeZone);
	}

	// The instant whose time of day in the app's zone equals the system clock's time of day
	public static Date getAppDateFromSystemDate(Date date, TimeZone timeZone) {
		// Example: the device zone is UTC+8 at 09:30 and timeZone is UTC; the result is 09:30 UTC,
		// which is 17:30 on the device.
		Calendar system = calendar(date, TimeZone.getDefault());
		Calendar app = Calendar.getInstance(timeZone);
		app.clear();
		app.set(system.get(Calendar.YEAR), system.get(Calendar.MONTH), system.get(Calendar.DAY_OF_MONTH),
				system.get(Calendar.HOUR_OF_DAY), system.get(Calendar.MINUTE), system.get(Calendar.SECOND));
		// clear() zeroed the milliseconds, so they are copied separately.
		app.set(Calendar.MILLISECOND, system.get(Calendar.MILLISECOND));
		return app.getTime();
	}

	// Database text of a date
	public static String stringFromDate(Date date) {
		return stringFromDate(date, DB_TIME_ZONE, DB_DATE_FORMAT);
	}

	public static Date dateFromString(String string) {
		return dateFromString(string, DB_TIME_ZONE, DB_DATE_FORMAT);
	}

	public static String stringFromDate(Date date, TimeZone timeZone, String format) {
		// A null date gives "", which dateFromString turns back into null.
		if (date == null) {
			return "";
		}
		// A new formatter per call, since SimpleDateFormat keeps state while it works; Locale.US
		// keeps ASCII digits and English AM/PM whatever the device language.
		SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
		dateFormat.setTimeZone(timeZone);
		return dateFormat.format(date);
	}

	public static Date dateFromString(String string, TimeZone timeZone, String format) {
		if (string == null || string.length() == 0) {
			return null;
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
		dateFormat.setTimeZone(timeZone);
		try {
			// parse reads from the start and ignores trailing text, so "2024-01-02 03:04:05.678"
			// still parses, dropping the fraction.
			return dateFormat.parse(string);
		} catch (ParseException e) {
			// Callers get null both for empty text and for text that does not parse.
			DLog.e(TAG, "dateFromString failed: " + string);
			return null;
		}
	}

	// GMT text, as the watch's gmt time is kept
	public static String stringFromDateNoTimeZone(Date date) {
		return stringFromDate(date, DB_TIME_ZONE, DB_DATE_FORMAT);
	}

	public static Date dateFromStringNoTimeZone(String string) {
		return dateFromString(string, DB_TIME_ZONE, DB_DATE_FORMAT);
	}

	// Month/day for graph indicators
	public static String stringFromDateMD(Date date) {
		// Uses the device's default zone, not a zone passed in by the app.
		return stringFromDate(date, TimeZone.getDefault(), "MM/dd");
	}

	// Time of day in the 12-hour format
	public static String dateStringFromCustomFormat(Date date, TimeZone timeZone) {
		return stringFromDate(date, timeZone, "h:mm a");
	}

	public static String jsonStringFromDateTime(Date date, TimeZone timeZone) {
		// The text carries no offset; the zone only picks which wall clock is written.
		return stringFromDate(date, timeZone, "yyyy-MM-dd'T'HH:mm:ss");
	}

	// Whole days from beginDate to endDate
	public static int daysBetween(Date beginDate, Date endDate) {
		// Rounding rather than truncating lets a 23- or 25-hour DST day still count as one: 23 /
		// 24 = 0.96 gives 1. The result is negative when endDate is earlier.
		return (int) Math.round((endDate.getTime() - beginDate.getTime()) / (24.0 * 60 * 60 * 1000));
	}

	// date1 - date2 in minutes
	public static int getDiffMinsBetweenDates(Date date1, Date date2) {
		// Integer division truncates toward zero: 90 seconds gives 1, minus 90 seconds gives -1.
		return (int) ((date1.getTime() - date2.getTime()) / (60 * 1000));
	}

	// {year - 2000, month, day, hour, minute, second}, as the watch counts them
	public static int[] timeArrayByDate(Date date, TimeZone timeZone) {
		Calendar c = calendar(date, timeZone);
		// Example: 5 March 2024 gives {24, 3, 5, ...}; years before 2000 give a negative first
		// element.
		return new int[] { c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND) };
	}

	// {hours, minutes, seconds}
	public static int[] timesFromTimeInterval(long interval) {
		// Example: 3725 gives {1, 2, 5}; hours do not wrap at 24.
		return new int[] { (int) (interval / 3600), (int) (interval % 3600 / 60), (int) (interval % 60) };
	}

	public static long intervalFromTimes(int hours, int minutes) {
		return hours * 3600L + minutes * 60L;
	}

	// Inverse of stringFromTimeInterval ("HH:mm", or "HH:mm:ss")
	public static long intervalFromString(String string) {
		if (string == null) {
			return 0;
		}
		// "07:30" gives 27000 and "1:02:03.9" gives 3723, the fraction cut by the cast; a single
		// part such as "45" gives 0. On a bad number the value keeps whatever was already added,
		// so a bad seconds part still returns hours and minutes.
		String[] parts = string.trim().split(":");
		long interval = 0;
		try {
			if (parts.length >= 2) {
				interval = Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60;
				if (parts.length >= 3) {
					interval += (long) Double.parseDouble(parts[2]);
				}
			}
		} catch (NumberFormatException e) {
			DLog.e(TAG, "intervalFromString failed: " + string);
		}
		return interval;
	}

	// "HH:mm"
	public static String stringFromTimeInterval(long interval) {
		int[] times = timesFromTimeInterval(interval);
		// Seconds are dropped, not rounded (59 gives "00:00"), and hours widen past two digits
		// instead of wrapping: 360000 gives "100:00".
		return String.format(Locale.US, "%02d:%02d", times[0], times[1]);
	}

	// "H:mm"
	public static String stringFromTimeIntervalNoPad(long interval) {
		int[] times = timesFromTimeInterval(interval);
		return String.format(Locale.US, "%d:%02d", times[0], times[1]);
	}

	// A time of day ("H:mm", or "h:mm AM" in the 12-hour format)
	public static String stringFromTimeIntervalNoPad(long interval, Settings.TimeFormat timeFormat) {
		// The interval is wrapped to one day first, so 90000 seconds shows as "1:00".
		int[] times = timesFromTimeInterval(interval % (24 * 3600));
		if (timeFormat == Settings.TimeFormat.FORMAT_12) {
			// Hour 0 shows as 12 AM, 12:30 as "12:30 PM" and 13:05 as "1:05 PM".
			int hour = times[0] % 12;
			if (hour == 0) {
				hour = 12;
			}
			return String.format(Locale.US, "%d:%02d %s", hour, times[1], times[0] < 12 ? "AM" : "PM");
		}
		return String.format(Locale.US, "%d:%02d", times[0], times[1]);
	}

	// "HH:mm:ss"
	public static String stringFromTimeIntervalWithSec(long interval) {
		int[] times = timesFromTimeInterval(interval);
		return String.format(Locale.US, "%02d:%02d:%02d", times[0], times[1], times[2]);
	}

	// "H:mm:ss"
	public static String stringFromTimeIntervalWithSecNoPad(long interval) {
		int[] times = timesFromTimeInterval(interval);
		return String.format(Locale.US, "%d:%02d:%02d", times[0], times[1], times[2]);
	}

	// "HH:mm:ss.SSS"
	public static String stringFromTimeIntervalWithMesc(long interval) {
		// Intervals are whole seconds, so the fraction is always ".000".
		return stringFromTimeIntervalWithSec(interval) + ".000";
	}

	public static boolean isFutureDate(Date date) {
		// Strictly after the current instant; a date equal to now is not in the future.
		return date.after(new Date());
	}

	// Age in whole years
	public static int getAge(Date dateOfBirth) {
		if (dateOfBirth == null) {
			return 0;
		}
		// Both calendars use the device's default zone and locale.
		Calendar birth = Calendar.getInstance();
		birth.setTime(dateOfBirth);
		Calendar now = Calendar.getInstance();
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		// Born 15 June 2000: on 14 June 2024 this gives 24 - 1 = 23, on 15 June 24. A 29 February
		// birthday counts from 1 March in other years.
		if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH) || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
				&& now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		// A birth date in the future gives 0 rather than a negative age.
		return Math.max(age, 0);
	}

	/*
	 * Units
	 */

	public static float kmCovertToMile(float km) {
		return km / KM_PER_MILE;
	}

	public static float mileCovertToKm(float mile) {
		return mile * KM_PER_MILE;
	}

	public static float mCovertToMile(float m) {
		return m / M_PER_MILE;
	}

	public static float mFromMile(float mile) {
		return mile * M_PER_MILE;
	}

	public static float kgCovertToLb(float kg) {
		return kg * LB_PER_KG;
	}

	public static float lbCovertToKG(float lb) {
		return lb / LB_PER_KG;
	}

	public static float cmCovertToInch(float cm) {
		return cm / CM_PER_INCH;
	}

	public static float inchConvertToCM(float inch) {
		return inch * CM_PER_INCH;
	}

	// roundingMode as in BigDecimal (e.g. 4 = ROUND_HALF_UP)
	public static int cmCovertToInchByRound(float cm, int roundingMode) {
		// 170 cm is 66.93 inches: 67 with ROUND_HALF_UP, 66 with ROUND_DOWN (1). A value that is
		// not a valid rounding mode makes setScale throw IllegalArgumentException.
		return new BigDecimal(cm / CM_PER_INCH).setScale(0, roundingMode).intValue();
	}

	public static int ftinCovetToCM(int feet, int inch) {
		// 5 ft 7 in is 67 inches, 170.18 cm, rounded to 170.
		return Math.round((feet * 12 + inch) * CM_PER_INCH);
	}

	// e.g. 2'4"
	public static String cmCovertToFeet(float cm) {
		// Rounding to whole inches before splitting keeps the inch part below 12: 182.5 cm is
		// 71.85, so 72 inches, 6'0".
		int inches = Math.round(cm / CM_PER_INCH);
		return (inches / 12) + "'" + (inches % 12) + "\"";
	}

	// e.g. "5 ft 7 in"
	public static String ftLongStringFromInch(int inch, Context context) {
		return (inch / 12) + " " + context.getString(R.string.ft) + " " + (inch % 12) + " "
				+ context.getString(R.string.in);
	}

	// minutes per km from km/h
	public static float paceFromSpeed(float speed) {
		// 12 km/h gives 5 min/km; zero or negative speed gives 0 instead of an infinite pace.
		return speed > 0 ? 60.0f / speed : 0.0f;
	}

	public static double paceFromSpeedInDouble(double speed) {
		return speed > 0 ? 60.0 / speed : 0.0;
	}

	// km/h from minutes per km
	public static float speedFromPace(float pace) {
		return pace > 0 ? 60.0f / pace : 0.0f;
	}

	public static double paceMileFromPaceKm(double paceKm) {
		// Minutes per km times km per mile is minutes per mile: 5 gives about 8.05.
		return paceKm * KM_PER_MILE;
	}

	public static float getBmi(float weightKg, float heightCm) {
		if (heightCm <= 0) {
			return 0;
		}
		float heightM = heightCm / 100.0f;
		// 70 kg at 175 cm gives 70 / 3.0625 = 22.86.
		return weightKg / (heightM * heightM);
	}

	// Daily calories: Harris-Benedict basal rate for a sedentary day (weight kg, height cm)
	public static float getCalories(int age, User.Gender gender, float weight, float height) {
		float bmr;
		// Every gender other than FEMALE, null included, takes the male formula.
		if (gender == User.Gender.FEMALE) {
			bmr = 655.1f + 9.563f * weight + 1.850f * height - 4.676f * age;
		} else {
			bmr = 66.5f + 13.75f * weight + 5.003f * height - 6.755f * age;
		}
		// Male, 30 years, 70 kg, 175 cm: 66.5 + 962.5 + 875.525 - 202.65 = 1701.875, times 1.2 =
		// 2042.25.
		return bmr * 1.2f;
	}

	// Calories burned over the given minutes at an average heart rate (weight in pounds)
	public static double getCaloriesBurned(int age, User.Gender gender, float weightLb, int avgHeartRate,
			int minutes) {
		if (gender == User.Gender.FEMALE) {
			// Dividing by 4.184 turns kilojoules into kilocalories. Male, 30, 154 lb, 60 bpm, 1
			// minute: (6.051 + 13.915 + 37.854 - 55.097) / 4.184 = 0.65.
			return (age * 0.074 - weightLb * 0.05741 + avgHeartRate * 0.4472 - 20.4022) * minutes / 4.184;
		}
		return (age * 0.2017 + weightLb * 0.09036 + avgHeartRate * 0.6309 - 55.0969) * minutes / 4.184;
	}

	// Daily exercise goal in seconds: 60 minutes for the young and the overweight, else 30
	public static long getExerciseTime(float bmi, User.Gender gender, int age) {
		// Age 30 with a BMI of exactly 25 already gets 3600 seconds.
		if (age < 18 || bmi >= 25) {
			return 60 * 60;
		}
		return 30 * 60;
	}

	// Sleep goal in seconds by age
	public static long goalSleepFromAge(int age) {
		// Each bound is exclusive: age 13 gets 10 hours, 14 gets 9, and 65 gets 7.5 hours (27000
		// seconds).
		if (age < 6) {
			return 11 * 3600;
		} else if (age < 14) {
			return 10 * 3600;
		} else if (age < 18) {
			return 9 * 3600;
		} else if (age < 65) {
			return 8 * 3600;
		}
		return 7 * 3600 + 30 * 60;
	}

	// Min and max of the three zones: 60-70%, 70-80%, 80-90% of 220 - age
	public static int[] getHrZoneValues(int age) {
		int maxHr = 220 - age;
		// Pairs of min and max per zone, integer division truncating: age 30 gives maxHr 190 and
		// {114, 133, 133, 152, 152, 171}.
		return new int[] { maxHr * 60 / 100, maxHr * 70 / 100, maxHr * 70 / 100, maxHr * 80 / 100,
				maxHr * 80 / 100, maxHr * 90 / 100 };
	}

	// Stride in cm
	public static int calculateWalkStride(int heightCm) {
		// 170 cm gives 70.55, rounded to 71; the run stride gives 110.5, rounded up to 111.
		return Math.round(heightCm * 0.415f);
	}

	public static int calculateRunStride(int heightCm) {
		return Math.round(heightCm * 0.65f);
	}

	public static int calculateWalkStride(User user) {
		// The cast truncates the height before the stride factor is applied.
		return calculateWalkStride((int) UserManager.getInstance().getHeightInCM(user));
	}

	public static int calculateRunStride(User user) {
		return calculateRunStride((int) UserManager.getInstance().getHeightInCM(user));
	}

	// km
	public static double calDistBetweenTwoLocation(Location location1, Location location2) {
		// distanceTo gives meters, hence the division by 1000.
		return location1.distanceTo(location2) / 1000.0;
	}

	/*
	 * Bytes and strings
	 */

	// "xx " per byte, lower case: the form every packet handler matches
	public static String stringFromBytes(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		if (bytes != null) {
			for (byte b : bytes) {
				// Masking with 0xff prints -1 as "ff" rather than a sign-extended value; the last
				// byte also gets a trailing space, and null or empty input gives "".
				sb.append(String.format("%02x ", b & 0xff));
			}
		}
		return sb.toString();
	}

	public static byte[] toByteArray(List<Byte> list) {
		if (list == null) {
			return new byte[0];
		}
		byte[] bytes = new byte[list.size()];
		for (int i = 0; i < bytes.length; i++) {
			// A null element fails when it is unboxed.
			bytes[i] = list.get(i);
		}
		return bytes;
	}

	// Appends to the list and returns it
	public static List<Byte> appendBytes(List<Byte> list, byte[] bytes) {
		// Both arguments must be non-null, and the list must accept add.
		for (byte b : bytes) {
			list.add(b);
		}
		return list;
	}

	// The encoded string, cut at a character boundary to at most maxLength bytes
	public static byte[] bytesFromString(String string, int maxLength) {
		return bytesFromString(string, maxLength, "UTF-8");
	}

	public static byte[] bytesFromString(String string, int maxLength, String charsetName) {
		String text = string == null ? "" : string;
		byte[] bytes;
		// Drops one character per pass until the encoding fits: "héllo" is 6 bytes in UTF-8, so
		// with maxLength 5 the result is "héll". An unknown charset yields an empty array, which
		// always fits.
		do {
			try {
				bytes = text.getBytes(charsetName);
			} catch (UnsupportedEncodingException e) {
				bytes = new byte[0];
			}
			if (bytes.length > maxLength) {
				text = text.substring(0, text.length() - 1);
			}
		} while (bytes.length > maxLength);
		return bytes;
	}

	public static int bcdToDec(byte b) {
		// Each nibble is one decimal digit: 0x25 gives 25.
		return ((b >> 4) & 0x0f) * 10 + (b & 0x0f);
	}

	// Values joined by "|"
	public static String stringFromFloatArray(List<Float> values) {
		StringBuilder sb = new StringBuilder();
		if (values != null) {
			for (int i = 0; i < values.size(); i++) {
				if (i > 0) {
					sb.append("|");
				}
				float value = values.get(i);
				// Whole values are written without ".0": [3, 2.5] gives "3|2.5".
				if (value == Math.rint(value)) {
					sb.append((long) value);
				} else {
					sb.append(value);
				}
			}
		}
		return sb.toString();
	}

	public static List<Float> floatArrayFromString(String string) {
		List<Float> values = new ArrayList<Float>();
		if (string == null || string.length() == 0) {
			return values;
		}
		// The bar is escaped because split takes a regular expression. "1||2" gives [1, 0, 2],
		// since the empty middle part falls to 0, while trailing empty parts are dropped by split.
		for (String s : string.split("\\|")) {
			try {
				values.add(Float.parseFloat(s.trim()));
			} catch (NumberFormatException e) {
				values.add(0.0f);
			}
		}
		return values;
	}

	public static String stringFromDouble(double value, int fractionDigits) {
		// Locale.US keeps a decimal point on every device: (3.14159, 2) gives "3.14".
		return String.format(Locale.US, "%." + fractionDigits + "f", value);
	}

	// The number typed by the user, or 0 when it is not a positive number
	public static float getPositiveNumberFromString(String string) {
		try {
			// Negative numbers give 0; a null string is not caught here, since parseFloat throws
			// NullPointerException for it.
			return Math.max(Float.parseFloat(string), 0.0f);
		} catch (NumberFormatException e) {
			return 0.0f;
		}
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	// Escapes the characters that may not appear in a URL; keeps the URL's own separators (& = ? / ...)
	public static String stringByAddingPercentEscapesUsingEncoding(String string, String encoding)
			throws UnsupportedEncodingException {
		// Space, non-ASCII characters and '%' are escaped, so "a b" becomes "a%20b", "é" in UTF-8
		// becomes "%C3%A9", and an existing "%20" becomes "%2520".
		String legal = "!#$&'()*+,-./:;=?@[]_~";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < string.length(); i++) {
			char ch = string.charAt(i);
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
					|| legal.indexOf(ch) >= 0) {
				sb.append(ch);
			} else {
				for (byte b : String.valueOf(ch).getBytes(encoding)) {
					sb.append(String.format("%%%02X", b & 0xff));
				}
			}
		}
		return sb.toString();
	}

	/*
	 * Android and IO
	 */

	public static float convertDpToPixels(float dp, Context context) {
		// At density 2.0, 10 dp is 20 px.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static float convertPixelsToDp(float px, Context context) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	public static float convertSpToPixels(float sp, Context context) {
		// scaledDensity also carries the user's font scale, unlike density.
		return sp * context.getResources().getDisplayMetrics().scaledDensity;
	}

	public static float convertPixelsToSp(float px, Context context) {
		return px / context.getResources().getDisplayMetrics().scaledDensity;
	}

	// The bottom margin of a chart (dp) holds the x labels, which grow with the user's font scale
	public static float dirtyAChartEngineFixBottom(Context context, float bottomDp) {
		// 40 dp at font scale 1.3 gives 52 dp.
		return bottomDp * context.getResources().getConfiguration().fontScale;
	}

	public static BitmapDrawable getBitmapDrawable(Context context, int resId) {
		return new BitmapDrawable(context.getResources(),
				BitmapFactory.decodeResource(context.getResources(), resId));
	}

	private static File getExternalPictureDir(Context context) {
		// getExternalFilesDir returns null when shared storage is not available; the fallback is
		// the app's own files folder.
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	// A picture other apps can read (shared screen shots)
	public static File getPictureExternalPathByString(Context context, String name) {
		return new File(getExternalPictureDir(context), name + ".jpg");
	}

	// Where the camera writes the user's new photo
	public static File getPhotoExternalPathFromUserId(Context context, int userID) {
		return new File(getExternalPictureDir(context), "user_" + userID + ".jpg");
	}

	// The user's photo kept by the app
	public static File getPhotoPathFromUserId(Context context, int userID) {
		// Same file name as the camera photo, but in the internal files folder, so the two files
		// are distinct.
		return new File(context.getFilesDir(), "user_" + userID + ".jpg");
	}

	public static void deleteExternalPathFromUserId(Context context, int userID) {
		File file = getPhotoExternalPathFromUserId(context, userID);
		// A missing file is not an error; only a failed delete is logged.
		if (file.exists() && !file.delete()) {
			DLog.e(TAG, "delete failed: " + file);
		}
	}

	public static void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);
		byte[] buffer = new byte[4096];
		int length;
		// read returns -1 at the end; the destination is created or overwritten.
		while ((length = in.read(buffer)) > 0) {
			out.write(buffer, 0, length);
		}
		in.close();
		out.close();
	}

	// The contact's name for a phone number, or the number when it is not a contact
	public static String getNameFormContactNumber(Context context, String number) {
		if (number == null || number.length() == 0) {
			// Null or empty input is returned as it is, with no query.
			return number;
		}
		String name = number;
		// The number is encoded because it becomes part of the URI path.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri,
					new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
			// Only the first match's name is used.
			if (cursor != null && cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
		} catch (SecurityException e) {
			DLog.e(TAG, "contact lookup failed: " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return name;
	}

	// The body of a GET, or null when it fails
	public static String getHttpContnent(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Each wait gives up after 10 seconds and ends in the IOException branch.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Any status other than 200 gives null, a 204 included.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the server states.
			return out.toString("UTF-8");
		} catch (IOException e) {
			DLog.e(TAG, "getHttpContnent failed: " + e.getMessage());
			return null;
		} finally {
			if (connection != null) {
				// Runs on every path, including the early null return.
				connection.disconnect();
			}
		}
	}

	public static boolean isMainThread() {
		// True only on the thread running the main looper, the UI thread.
		return Looper.myLooper() == Looper.getMainLooper();
	}
}
