/*
 * Builds dashboard texts whose unit or AM/PM tail is drawn at half size, following the time format
 * and distance unit in the session settings. Each builder makes the plain string first, then
 * shrinkTail marks everything after the number.
 */
package com.cynerix.goup.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import com.cynerix.goup.R;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.Settings;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

// Dashboard texts with the unit part shrunk.
public class AppUtils {

	// Time of day; in the 12-hour format the AM/PM tail is shrunk
	public static CharSequence spannableStringFromDate(Date date, TimeZone timeZone) {
		Settings settings = Session.getInstance().settings;
		// Null settings fall through to the 12-hour branch.
		if (settings != null && settings.timeFormat == Settings.TimeFormat.FORMAT_24) {
			return AndUtils.stringFromDate(date, timeZone, "HH:mm");
		}
		String time = AndUtils.stringFromDate(date, timeZone, "h:mm");
		String string = time + " " + AndUtils.stringFromDate(date, timeZone, "a");
		// For "9:05 PM", time is "9:05", so the half-size span starts at index 4 and covers " PM".
		return shrinkTail(string, time.length());
	}

	// Distance in km or mi, as the settings say, with the unit shrunk
	public static CharSequence spannableStringFromDistance(int distanceM, Context context) {
		Settings settings = Session.getInstance().settings;
		String value;
		String unit;
		if (settings != null && settings.distanceUnit == Settings.DistanceUnit.MILE) {
			value = String.format(Locale.US, "%.2f", AndUtils.mCovertToMile(distanceM));
			unit = context.getString(R.string.c1_mi);
		} else {
			// Null settings or any unit but MILE give kilometres: 1234 m becomes "1.23"; Locale.US
			// keeps a dot as the decimal mark.
			value = String.format(Locale.US, "%.2f", distanceM / 1000.0f);
			unit = context.getString(R.string.c1_km);
		}
		return shrinkTail(value + unit, value.length());
	}

	/**
	 * Halves the text size from start to the end of the string; setSpan throws if start is past
	 * the string length.
	 */
	private static Spannable shrinkTail(String string, int start) {
		Spannable span = new SpannableString(string);
		span.setSpan(new RelativeSizeSpan(0.5f), start, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}
}
