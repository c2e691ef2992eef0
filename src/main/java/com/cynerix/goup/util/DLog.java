/*
 * Every call goes through e, which writes at error level to logcat and, while keepLog is set,
 * appends a timestamped line to log.txt in a folder named by packageName under external storage.
 * Both settings are static, so they apply to every caller at once.
 */
package com.cynerix.goup.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logging wrapper: every line goes to logcat, and also to a file on external storage when keepLog is on.
 */
public class DLog {

	private static String packageName = "com.cynerix.goup";
	private static boolean keepLog = false;

	public static void setPackageName(String name) {
		packageName = name;
	}

	public static void setKeepLog(boolean keep) {
		keepLog = keep;
	}

	public static void e(String tag, String msg) {
		// Logcat gets "null" for a null message; the file line shows it the same way through
		// string concatenation.
		Log.e(tag, msg == null ? "null" : msg);
		if (keepLog) {
			writeToFile(tag, msg);
		}
	}

	/**
	 * Synchronized so lines from several threads are not interleaved; a writer is opened in append
	 * mode and closed for each line.
	 */
	private static synchronized void writeToFile(String tag, String msg) {
		File dir = new File(Environment.getExternalStorageDirectory(), packageName);
		// If the folder cannot be created the line is dropped silently.
		if (!dir.exists() && !dir.mkdirs()) {
			return;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		try {
			FileWriter writer = new FileWriter(new File(dir, "log.txt"), true);
			writer.write(format.format(new Date()) + " " + tag + ": " + msg + "\n");
			writer.close();
		} catch (IOException e) {
			// A failed write is reported only to logcat.
			Log.e("DLog", "write log failed: " + e.getMessage());
		}
	}
}
