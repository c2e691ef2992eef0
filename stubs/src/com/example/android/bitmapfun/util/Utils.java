/* Stand-in for Google's "BitmapFun" training sample (never published as a library): helper for cache sizing. */
package com.example.android.bitmapfun.util;

import android.app.ActivityManager;
import android.content.Context;

public class Utils {

	/** The app's memory class in megabytes. */
	public static int getMemoryClass(Context context) {
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}
}
