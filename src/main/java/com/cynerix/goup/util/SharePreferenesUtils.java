/*
 * Persists two small records in Android SharedPreferences through static helpers. The update
 * record, a BLE version and URL, lives in a preferences file named by the current session's device
 * model, which every call reads again, so each model keeps its own record and the session must
 * already hold device info. A second record, a type and a string, lives in the fixed file
 * "typeFile". In both, the empty string stands for absent: the clear methods overwrite values with
 * empty strings rather than removing keys, and the check methods test for non-empty values.
 */
package com.cynerix.goup.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.UpdateInfo;

public class SharePreferenesUtils {
	static String TAG = "SharePreferenesUtils";

	/**
	 * write shareperferences
	 * 
	 * @param updateInfo
	 * @param context
	 */
	public static void setUpdateInfo(UpdateInfo updateInfo, Context context) {
		// The device model, not a version, names the file, so two devices with different models
		// read and write separate version and URL pairs.
		String fwBleVersion = Session.getInstance().deviceInfo.model;
		SharedPreferences settings = context.getSharedPreferences(fwBleVersion,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = settings.edit();

		localEditor.putString("bleVersion", updateInfo.getBle_version());
		localEditor.putString("bleUrl", updateInfo.getBle_url());

		DLog.e(TAG,
				"write sharedpreference (AAAA)" + updateInfo.getBle_version()
						+ fwBleVersion);
		DLog.e(TAG, "write sharedpreference (BBBB)" + updateInfo.getBle_url()
				+ fwBleVersion);
		// commit writes synchronously, so a getUpdateInfo call right after this sees both new
		// values.
		localEditor.commit();
	}

	/**
	 * read shareperference s
	 * 
	 * @param context
	 * @return the stored update info
	 */
	public static UpdateInfo getUpdateInfo(Context context) {
		String fwBleVersion = Session.getInstance().deviceInfo.model;
		UpdateInfo updateInfo = new UpdateInfo();
		SharedPreferences settings = context.getSharedPreferences(fwBleVersion,
				Context.MODE_PRIVATE);
		// Missing keys read back as empty strings, so a model with no stored record yields an
		// UpdateInfo holding an empty version and an empty URL.
		updateInfo.setBle_version(settings.getString("bleVersion", ""));
		updateInfo.setBle_url(settings.getString("bleUrl", ""));

		DLog.e(TAG,
				"readSharePreferenes(AAAAAA)"
						+ settings.getString("bleVersion", "") + fwBleVersion);
		DLog.e(TAG, "readSharePreferenes(BBBBBB)" + updateInfo.getBle_version()
				+ fwBleVersion);
		return updateInfo;
	}

	/**
	 * clear SharePreferences
	 * 
	 * @param context
	 */
	public static void clearUpdateInfo(Context context) {
		String fwBleVersion = Session.getInstance().deviceInfo.model;
		SharedPreferences settings = context.getSharedPreferences(fwBleVersion,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = settings.edit();
		// Writing empty strings keeps both keys in the file but makes isNotNull report false
		// afterwards.
		localEditor.putString("bleVersion", "");
		localEditor.putString("bleUrl", "");
		localEditor.commit();

	}

	/**
	 * check the sharePreferences is not empty
	 * 
	 * @param context
	 * @return true is not empty ,false is empty
	 */
	public static boolean isNotNull(Context context) {
		boolean temp = false;
		String fwBleVersion = Session.getInstance().deviceInfo.model;
		SharedPreferences settings = context.getSharedPreferences(fwBleVersion,
				Context.MODE_PRIVATE);
		String bleVersion = settings.getString("bleVersion", "");
		// Only the version is tested, so a record with a URL but an empty version counts as empty.
		if (!"".equals(bleVersion)) {
			temp = true;
		}
		return temp;

	}

	/**
	 * writeSharePreferences
	 * @param type
	 * @param string
	 * @param context
	 */
	public static void writeSharePreferences(String type, String string,
			Context context) {
		SharedPreferences settings = context.getSharedPreferences("typeFile",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = settings.edit();
		localEditor.putString("type", type);
		localEditor.putString("string", string);
		localEditor.commit();
	}

	/**
	 * readSharePreferenes
	 * 
	 * @param context
	 * @return type and string
	 */
	public static String[] readSharePreferenes(Context context) {
		// Index 0 holds the type and index 1 the string, each empty if never written or after
		// clearData.
		String[] type = new String[2];
		SharedPreferences settings = context.getSharedPreferences("typeFile",
				Context.MODE_PRIVATE);
		type[0] = settings.getString("type", "");
		type[1] = settings.getString("string", "");
		return type;
	}

	/**
	 * getType
	 * 
	 * @param context
	 * @return type
	 */
	public static String getType(Context context) {
		SharedPreferences settings = context.getSharedPreferences("typeFile",
				Context.MODE_PRIVATE);
		String type = settings.getString("type", "");
		return type;
	}

	/**
	 * clearData()
	 * 
	 * @param context
	 */
	public static void clearData(Context context) {
		SharedPreferences settings = context.getSharedPreferences("typeFile",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = settings.edit();
		localEditor.putString("type", "");
		localEditor.putString("string", "");
		localEditor.commit();
	}

	/**
	 * isNoNull()
	 * 
	 * @param context
	 * @return true is not null / false is value null
	 */
	public static boolean isNoNull(Context context) {
		boolean temp = false;
		SharedPreferences settings = context.getSharedPreferences("typeFile",
				Context.MODE_PRIVATE);
		String type = settings.getString("type", "");
		String string = settings.getString("string", "");
		// True when either value is non-empty, unlike isNotNull, which looks only at the version.
		if (!"".equals(type) || !"".equals(string)) {
			temp = true;
		}
		return temp;

	}

}
