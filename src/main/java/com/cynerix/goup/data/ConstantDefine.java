/*
 * Holds shared constants: three request codes, English abbreviations for weekdays and months,
 * layout coordinates and text sizes for two summary screens and a settings screen, bounds for a
 * bar graph, and the limits and byte flags for profile settings. Every member is a static final
 * field with no methods or state changes, so callers read the fields directly and no call order
 * applies.
 */
package com.cynerix.goup.data;

public class ConstantDefine {

	/**
	 * The three request codes are distinct (100, 101 and 103), so a result handler can tell them
	 * apart by value alone, and any new code should avoid these numbers.
	 */
	public static final int REQUEST_CODE_SETTING_MENU = 100;
	public static final int REQUEST_CODE_CONNECT_BLE = 101;
	public static final int REQUEST_CODE_SIGN_UP = 103;

	/**
	 * Index 0 is SUN and index 6 is SAT, so a day number that counts Sunday as 1 needs one
	 * subtracted before lookup: 2 becomes index 1, MON.
	 */
	public static final String[] WEEK_NAMES = { "SUN", "MON", "TUE", "WED",
			"THU", "FRI", "SAT" };
	/**
	 * Twelve entries with JAN at index 0, so a zero-based month reads directly: 11 gives DEC.
	 */
	public static final String[] MONTH_NAMES = { "JAN", "FEB", "MAR", "APR",
			"MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };

	/**
	 * The centre and date values here repeat under MENU2, and editing one set leaves the other
	 * unchanged.
	 */
	public static final float MENU_CEN_PERCENT_X = 180;
	public static final float MENU_CEN_PERCENT_Y = 420;
	public static final float MENU_UNIT_SIZE0 = 25.0f;
	public static final float MENU_TEXT_SIZE0 = 40.0f;
	public static final float MENU_TEXT_CEN_PERCENT_X = 270;
	public static final float MENU_TEXT_CEN_PERCENT_Y = 440;
	public static final float MENU_TEXT_DATE_X = 30;
	public static final float MENU_TEXT_DATE_Y = 10;
	public static final float MENU_SYNC_ICON_X = 480;
	public static final float MENU_SYNC_ICON_Y = 10;

	public static final float MENU_TEXT_1ST_ROW_Y = 690;
	public static final float MENU_TEXT_2ND_ROW_Y = 830;
	public static final float MENU_TEXT_YOU_SLEPT_X = 30;
	public static final float MENU_TEXT_YOU_SLEPT_Y = 540;
	public static final float MENU_TEXT_SLEEP_GOAL_X = 500;
	public static final float MENU_TEXT_SLEEP_GOAL_Y = 540;
	public static final float MENU_TEXT_FELL_ASLEEP_X = 100;
	public static final float MENU_TEXT_AWAKE_FOR_X = 290;
	public static final float MENU_TEXT_IN_BED_X = 110;
	public static final float MENU_TEXT_DEEP_SLEEP_X = 290;
	public static final float MENU_TEXT_WAKE_UP_X = 480;
	public static final float MENU_TEXT_LIGHT_SLEEP_X = 470;

	public static final float MENU_UNIT_SIZE1 = 15.0f;
	public static final float MENU_TEXT_SIZE1 = 30.0f;

	// 2.Graphic position
	public static final float RECT_WIDTH = 3;
	/**
	 * Bars span 556 - 36 = 520 units across, and the three top levels of 100, 175 and 325 give
	 * heights of 300, 225 and 75 above the bottom at 400.
	 */
	public static final float RECT_START_LEFT = 36;
	public static final float RECT_END_LEFT = 556;
	public static final float RECT_TOP_LV1 = 100.0f;
	public static final float RECT_TOP_LV2 = 175.0f;
	public static final float RECT_TOP_LV3 = 325.0f;
	public static final float RECT_BOTTOM = 400.0f;

	// 3.menu2
	public static final float MENU2_CEN_PERCENT_X = 180;
	public static final float MENU2_CEN_PERCENT_Y = 420;
	public static final float MENU2_TEXT_CEN_PERCENT_X = 270;
	public static final float MENU2_TEXT_CEN_PERCENT_Y = 440;
	public static final float MENU2_TEXT_DATE_X = 30;
	public static final float MENU2_TEXT_DATE_Y = 10;
	/**
	 * These rows sit at 680 and 825, not the 690 and 830 used by the first summary screen.
	 */
	public static final float MENU2_TEXT_1ST_ROW_Y = 680;
	public static final float MENU2_TEXT_2ND_ROW_Y = 825;
	public static final float MENU2_TEXT_STEPS_X = 30;
	public static final float MENU2_TEXT_STEPS_Y = 540;
	public static final float MENU2_TEXT_DISTANCE_MIL_X = 485;
	public static final float MENU2_TEXT_DISTANCE_MIL_Y = 540;
	public static final float MENU2_TEXT_TOTAL_BURN_X = 130;
	public static final float MENU2_TEXT_MOTION_BURN_X = 310;
	public static final float MENU2_TEXT_RESTING_BURN_X = 500;
	public static final float MENU2_TEXT_MOTION_TIME_X = 110;
	public static final float MENU2_TEXT_LONGEST_MOTION_X = 300;
	public static final float MENU2_TEXT_LONGEST_REST_X = 490;

	// 4.setting menu
	public static final float SETTING_MENU_SYNC_ICON_X = 465;
	public static final float SETTING_MENU_SYNC_ICON_Y = 30;
	public static final float SETTING_MENU_SEX_TEXT_X = 350;
	public static final float SETTING_MENU_SEX_TEXT_Y = 435;
	public static final float SETTING_MENU_AGE_TEXT_X = 350;
	public static final float SETTING_MENU_AGE_TEXT_Y = 565;
	public static final float SETTING_MENU_WEIGHT_TEXT_X = 350;
	public static final float SETTING_MENU_WEIGHT_TEXT_Y = 695;
	public static final float SETTING_MENU_HEIGHT_TEXT_X = 350;
	public static final float SETTING_MENU_HEIGHT_TEXT_Y = 820;

	/**
	 * Age limits fit in a byte because 99 is below the byte maximum of 127, while weight and
	 * height limits are int because 999 and 244 exceed it.
	 */
	public static final byte SETTING_MENU_MIN_AGE = 5;
	public static final byte SETTING_MENU_MAX_AGE = 99;
	public static final byte SETTING_SEX_MALE = 1;
	public static final byte SETTING_SEX_FEMALE = 0;
	public static final int SETTING_MENU_MAX_WEIGHT = 999;
	public static final int SETTING_MENU_MAX_HEIGHT = 244;
	public static final int SETTING_MENU_MIN_WEIGHT = 1;
	public static final int SETTING_MENU_MIN_HEIGHT = 60;

	/**
	 * Unit and time-format flags each take only 0 or 1, where 0 means miles or 12-hour and 1 means
	 * kilometres or 24-hour.
	 */
	public static final byte SETTING_UNIT_MIL = 0;
	public static final byte SETTING_UNIT_KM = 1;

	public static final byte SETTING_TIME_FORMAT_12 = 0;
	public static final byte SETTING_TIME_FORMAT_24 = 1;
}
