/*
 * Decodes the device's settings packets into the shared session Settings and User objects, and
 * stores settings and stride calibration in SQLite tables keyed by user ID. parseAllSettingsData
 * reads one byte array in blocks that end at 40, 60, 80 and 100 bytes, and fills each block only
 * when the array is long enough. Later blocks reuse the objects that the first block placed in the
 * Session. addSettings and addCalibration insert a user's first rows, the two save methods update
 * them, and loadSettings and loadCalibration read them back, turning stored enum ordinals into
 * constants. parseStride takes stride lengths from a packet and persists them through the
 * calibration save.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.Calibration;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.Settings.AutoLap;
import com.cynerix.goup.model.Settings.DateFormat;
import com.cynerix.goup.model.Settings.DistanceUnit;
import com.cynerix.goup.model.Settings.HeightUnit;
import com.cynerix.goup.model.Settings.Language;
import com.cynerix.goup.model.Settings.Location;
import com.cynerix.goup.model.Settings.Map;
import com.cynerix.goup.model.Settings.TimeFormat;
import com.cynerix.goup.model.Settings.Unit;
import com.cynerix.goup.model.Settings.WeightUnit;
import com.cynerix.goup.model.User;
import com.cynerix.goup.model.User.Gender;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.Date;
import java.util.Locale;

/**
 * Used through the lazily created instance from getInstance; the settings it decodes are kept in
 * Session, and everything it persists goes to the GoUpDB database.
 */
public class SettingsManager {

    public static final String TAG = "SettingsManager";

    /**
     * 单例用
     */
    private static SettingsManager instance = null;

    /**
     * Every database method here passes this to GoUpDB.getInstance to obtain the database.
     */
    private Context context;

    /**
     * 获得单例
     */
    public static synchronized SettingsManager getInstance() {
        // Because the method is synchronized, two threads calling it at the same moment cannot
        // each build their own instance.
        if (instance == null) {
            instance = new SettingsManager();
        }

        return instance;
    }

    public void parseData(byte[] data) {
        Settings settings = Session.getInstance().settings;

        if (settings != null) {
            int len = data.length;
        }
    }

    /**
     * Decodes a settings packet of variable length: the 40-byte part creates or fills Settings and
     * User, and each longer part only adds fields to them. Every multi-byte field is little-endian
     * and every byte is read unsigned through & 0xff.
     */
    public void parseAllSettingsData(byte[] data) {
        boolean inchlb, storelb;

        // With no device info both capability flags stay false, so the unit choice from distance
        // and the inch/lb overrides below are skipped.
        DeviceInfo deviceInfo = DeviceManager.getInstance().deviceInfo;
        if (deviceInfo != null) {
            inchlb = deviceInfo.supportInchLB();
            storelb = deviceInfo.canStoreLB();
        } else {
            inchlb = false;
            storelb = false;
        }

        DLog.e("", "parseAllSettingsData(A)" + data.length);
        DLog.e("", "parseAllSettingsData(A1)" + AndUtils.stringFromBytes(data));

        // This core block reads offsets 0 through 34. It is the only block that creates Settings
        // or User when the Session has none.
        if (data.length >= 40) {
            DLog.e("", "parseAllSettingsData(B)");

            int sync = data[0] & 0xff;
            int sibalte = data[1] & 0xff;
            int row = data[2] & 0xff;
            int snum = data[3] & 0xff;
            int tonum = data[4] & 0xff;
            int sre = data[5] & 0xff;
            int timef = data[6] & 0xff;
            int display = data[7] & 0xff;
            int distancew = data[8] & 0xff;
            int sex = data[9] & 0xff;
            int age = data[10] & 0xff;
            int height = data[11] & 0xff;
            // Low byte first: byte 12 = 0x2C and byte 13 = 0x01 give 0x012C = 300.
            int weight = ((data[13] & 0xff) << 8) | (data[12] & 0xff);
            int idlealert = data[14] & 0xff;

            // byte 20 packs sleep auto, alarm, vibration and date format flags
            int c = data[20] & 0xff;
            // Bits are taken from the top down: for c = 0xA0 (1010 0000), sleepauto = 1, alarm =
            // 0, vibrationon = 1 and dateformat = 0.
            int sleepauto = (c >> 7) & 0x01;
            int alarm = (c >> 6) & 0x01;
            int vibrationon = (c >> 5) & 0x01;
            int dateformat = (c >> 4) & 0x01;

            int a8h = data[21] & 0xff;
            int a8m = data[22] & 0xff;
            int a7h = data[23] & 0xff;
            int a7m = data[24] & 0xff;
            int stilla1 = data[25] & 0xff;
            int sleepgh = data[26] & 0xff;
            int sleepgm = data[27] & 0xff;
            // Three bytes, low first: 0x10, 0x27, 0x00 give 0x002710 = 10000.
            int exercise1 = ((data[30] & 0xff) << 16) | ((data[29] & 0xff) << 8) | (data[28] & 0xff);
            int calorima1 = ((data[32] & 0xff) << 8) | ((data[31] & 0xff));
            int stilla2 = data[33] & 0xff;
            int stilla3 = data[34] & 0xff;

            DLog.e("SettingsManager", "sleep auto : " + sleepauto);
            DLog.e("SettingsManager", "goal steps : " + exercise1);
            DLog.e("SettingsManager", "window : " + stilla1);

            Settings settings = Session.getInstance().settings;
            User user = Session.getInstance().user;

            // Defaults are created here so the device values below always have an object to go
            // into, even before any login or database load.
            if (settings == null) {
                settings = new Settings();
            }
            if (user == null) {
                user = new User();
            }

            settings.display = display;

            // An out-of-range byte leaves the current distance unit unchanged instead of throwing.
            if (distancew >= 0 && distancew < DistanceUnit.values().length) {
                settings.distanceUnit = Settings.DistanceUnit.values()[distancew];
            }

            // Only 0 maps to female; any other byte value is treated as male.
            if (sex == 0) {
                user.gender = Gender.FEMALE;
            } else {
                user.gender = Gender.MALE;
            }

            user.deviceAge = age;
            user.height = height;
            user.weight = weight;

            // The device flag is inverted: a bit of 0 means auto sleep is on, and it is stored as
            // 1.
            if (sleepauto == 0) // on
            {
                settings.sleepAuto = 1;
            } else // off
            {
                settings.sleepAuto = 0;
            }
            // Hour and minute bytes become seconds since midnight: 22 and 30 give (1320 + 30) * 60
            // = 81000.
            settings.timeToBed = (a8h * 60 + a8m) * 60;
            settings.wakeUpTime = (a7h * 60 + a7m) * 60;
            // The window byte is in minutes and is stored in seconds, so 30 becomes 1800.
            settings.window = stilla1 * 60;
            settings.goalSleep = (sleepgh * 60 + sleepgm) * 60;
            settings.goalSteps = exercise1;
            settings.goalCalories = calorima1;
            // The idle time comes from an hour byte (33) and a minute byte (34), so 1 and 30 give
            // 5400 seconds.
            settings.idleTime = (stilla2 * 60 + stilla3) * 60;

            settings.display = display;
            // The alarm and vibration bits are inverted (0 means on), while the idle alert byte
            // must be exactly 1 to count as on.
            settings.alarmOn = (alarm == 0);
            settings.idleTimeOn = (idlealert == 1);
            settings.vibrationOn = (vibrationon == 0);

            // Bytes past the enum's end fall back to FORMAT_12. The >= 0 test always passes
            // because the value comes from an unsigned byte.
            Settings.TimeFormat timeFormat = TimeFormat.FORMAT_12;
            if (timef >= 0 && timef < TimeFormat.values().length) {
                timeFormat = TimeFormat.values()[timef];
            }
            settings.timeFormat = timeFormat;

            Settings.DateFormat dateFrom = DateFormat.FORMAT_MMDD;
            if (dateformat >= 0 && dateformat < DateFormat.values().length) {
                dateFrom = DateFormat.values()[dateformat];
            }
            settings.dateFormat = dateFrom;

            // When the device can store pounds, the overall unit follows the distance unit: KM
            // gives UK, anything else gives US. Otherwise the unit is left as it was.
            if (storelb == true) {
                if (settings.distanceUnit == DistanceUnit.KM) {
                    settings.setUnit(Unit.UK);
                } else {
                    settings.setUnit(Unit.US);
                }
            }

            settings.print();

            // Publishing here is what lets the longer blocks below, and any other reader, see the
            // decoded objects.
            Session.getInstance().settings = settings;
            Session.getInstance().user = user;
        }

        // This block covers bytes 40 to 52. The settings and user read here are non-null, because
        // a packet of 60 bytes also passed the 40-byte block, which stored both in Session.
        if (data.length >= 60) {
            Settings settings = Session.getInstance().settings;
            User user = Session.getInstance().user;

            settings.hourlyAlertOn = (data[40] & 0xff) == 1;
            int hourly1 = data[41] & 0xff;
            int hourly2 = data[42] & 0xff;
            int hourly3 = data[43] & 0xff;
            int hourly4 = data[44] & 0xff;

            // These alert start and end times are also seconds since midnight: 8 and 0 give 28800.
            settings.phoneAlertStartTime = (hourly1 * 60 + hourly2) * 60;
            settings.phoneAlertEndTime = (hourly3 * 60 + hourly4) * 60;

            DLog.e("SettingsManager", "hourlyAlertOn:" + settings.hourlyAlertOn);
            DLog.e("SettingsManager", "startTimeHour:" + hourly1);
            DLog.e("SettingsManager", "startTimeMin:" + hourly2);
            DLog.e("SettingsManager", "endTimeHour:" + hourly3);
            DLog.e("SettingsManager", "endTimeMin:" + hourly4);

            // The imperial height and weight replace the metric values only if the device supports
            // them and the user has chosen inch or pound units.
            if (inchlb == true) {
                int heightinch = data[45] & 0xff;
                int growlb = ((data[47] & 0xff) << 8) | (data[46] & 0xff);

                if (settings.heightUnit == HeightUnit.INCH) {
                    user.height = heightinch;
                }
                if (settings.weightUnit == WeightUnit.LB) {
                    user.weight = growlb;
                }
            }
            int location = data[48] & 0xff;
            // The goal distance is two bytes, low first, at offsets 50 and 51. It is stored as is
            // in goalDailyDistanceM and converted by AndUtils.mCovertToMile for the mile field.
            int goalDistance = ((data[51] & 0xff) << 8) | (data[50] & 0xff);
            DLog.e("SettingsManager", "goalDistance(A)" + goalDistance);

            if (location >= 0 && location < Location.values().length) {
                settings.location = Settings.Location.values()[location];
            }

            settings.goalDailyDistanceM = goalDistance;
            settings.goalDailyDistanceMile = AndUtils.mCovertToMile(goalDistance);

            // Unknown language codes become English. In a packet of 80 bytes or more, byte 72
            // later overwrites this value.
            int language = data[52] & 0xff;

            if (language < Language.values().length) {
                settings.language = Settings.Language.values()[language];
            } else {
                settings.language = Settings.Language.ENGLISH;
            }

            Session.getInstance().settings = settings;
            Session.getInstance().user = user;
        }

        // This block covers bytes 72 to 74: language, auto lap and the show-face flag.
        if (data.length >= 80) {
            Settings settings = Session.getInstance().settings;
            User user = Session.getInstance().user;

            int language = data[72] & 0xff;

            if (language < Language.values().length) {
                settings.language = Settings.Language.values()[language];
            } else {
                settings.language = Settings.Language.ENGLISH;
            }

            int lap = data[73] & 0xff;

            // A lap code past the enum's end falls back to DISTANCE_1KM.
            if (lap < AutoLap.values().length) {
                settings.autoLap = Settings.AutoLap.values()[lap];
            } else {
                settings.autoLap = Settings.AutoLap.DISTANCE_1KM;
            }

            int showfaceon = data[74] & 0xff;

            // This flag is inverted as well: 0 from the device means the face is shown.
            settings.showFaceOn = (showfaceon == 0);

            DLog.e("SettingsManager", "receive show face :" + showfaceon);

            Session.getInstance().settings = settings;
            Session.getInstance().user = user;
        }

        // Bytes 80 to 85 carry year, month, day, hour, minute and second, with the year sent as an
        // offset from 2000. The date is built without a time zone shift, matching how it is later
        // written as text.
        if (data.length >= 100) {
            Settings settings = Session.getInstance().settings;
            User user = Session.getInstance().user;

            int year = (data[80] & 0xff) + 2000;
            int month = data[81] & 0xff;
            int day = data[82] & 0xff;
            int hour = data[83] & 0xff;
            int minute = data[84] & 0xff;
            int second = data[85] & 0xff;

            settings.gmtDate = AndUtils.getDateByIntNoTimeZone(year, month, day, hour, minute, second);

            DLog.e("SettingsManager", "settings.gmtDate" + AndUtils.stringFromDateNoTimeZone(settings.gmtDate));
            Session.getInstance().settings = settings;
            Session.getInstance().user = user;

        }
    }

    /**
     * 构造SQL，向数据库写入用户设置
     *
     * @param settings 用户设置
     */
    public void addSettings(Settings settings, User user) {
        // Enums are stored as ordinals and booleans as 1/0, except show_face. last_sync_time
        // starts as an empty string, which loadSettings reads back as no sync date.
        int timeFormat = settings.timeFormat.ordinal();
        int distanceUnit = settings.distanceUnit.ordinal();
        int weightUnit = settings.weightUnit.ordinal();
        String lastSyncTime = "";

        long timeToBed = settings.timeToBed;
        long wakeUpTime = settings.wakeUpTime;
        long goalSleep = settings.goalSleep;
        int goalSteps = settings.goalSteps;
        int goalCalories = settings.goalCalories;
        int window = settings.window;

        int sleepAuto = settings.sleepAuto;
        int display = settings.display;
        int alarmOn = settings.alarmOn ? 1 : 0;
        long idleTime = settings.idleTime;
        int idleTimeOn = settings.idleTimeOn ? 1 : 0;

        int vibrationOn = settings.vibrationOn ? 1 : 0;
        int dateformat = settings.dateFormat.ordinal();

        long goalExerciseTime = settings.goalExerciseTime;

        int goalDistance = settings.goalDistance;
        int hourlyAlertOn = settings.hourlyAlertOn ? 1 : 0;

        long phoneAlertStartTime = settings.phoneAlertStartTime;
        long phoneAlertEndTime = settings.phoneAlertEndTime;
        int heightUnit = settings.heightUnit.ordinal();
        int location = settings.location.ordinal();
        int language = settings.language.ordinal();

        float goalDailyDistanceM = settings.goalDailyDistanceM;
        float goalDailyDistanceMile = settings.goalDailyDistanceMile;

        int autoLap = settings.autoLap.ordinal();
        int map = settings.map.ordinal();
        // Stored inverted, so 0 means shown. This matches the device encoding and what
        // loadSettings expects.
        int showface = settings.showFaceOn ? 0 : 1;

        // The date is written with the same no-time-zone format that loadSettings parses.
        String gmtdata = AndUtils.stringFromDateNoTimeZone(settings.gmtDate);

        DLog.e("SettingsManager", "add settings show face" + showface);
        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();

        // Locale.ENGLISH keeps %f output with a dot decimal separator so SQLite reads it as a
        // number. The 32 placeholders must stay in the same order as the 32 columns and arguments;
        // shifting one puts every later value in the wrong column.
        String sql = String
                .format(Locale.ENGLISH,
                        "INSERT INTO settings (user_id, time_format, distance_unit, weight_unit, last_sync_time, time_to_bed, wake_up_time, goal_sleep, goal_steps, goal_calories, window, "
                                + "sleep_auto, display, alarm_on, idle_time, idle_time_on, goal_exercise_time, vibration_on, date_format, goal_distance, "
                                + "hourly_alert_on, phone_alert_start_time, phone_alert_end_time, height_unit, location, language, goal_daily_distance_m, goal_daily_distance_mile, auto_lap, map, show_face, gmt_time) "
                                + "values (%d, %d, %d, %d, '%s', %d, %d, %d, %d, %d, %d, "
                                + "%d, %d, %d, %d, %d, %d, %d, %d, %d, "
                                + "%d, %d, %d, %d, %d, %d, %f, %f, %d, %d, %d,'%s')", user.userID, timeFormat,
                        distanceUnit, weightUnit, lastSyncTime,

                        timeToBed, wakeUpTime, goalSleep, goalSteps, goalCalories, window,

                        sleepAuto, display, alarmOn, idleTime, idleTimeOn,

                        goalExerciseTime, vibrationOn, dateformat, goalDistance,

                        hourlyAlertOn, phoneAlertStartTime, phoneAlertEndTime, heightUnit, location, language,
                        goalDailyDistanceM, goalDailyDistanceMile, autoLap, map, showface, gmtdata);

        DLog.e("", "" + sql);

        // A failed insert is only logged; the caller gets no signal and the method just returns.
        try {
            db.execSQL(sql);
            DLog.e("", "INSERT settings success");
        } catch (Exception e) {
            DLog.e("", "INSERT settings failed");
        }
    }

    /**
     * Creates the user's calibration row with both strides at zero. save(Calibration, User) can
     * only update strides once this row exists.
     */
    public void addCalibration(User user) {
        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
        String sql = String.format(Locale.ENGLISH, "INSERT INTO calibration (user_id, walk_stride, run_stride) values (%d, 0, 0)",
                user.userID);

        DLog.e("", "" + sql);

        try {
            db.execSQL(sql);
            DLog.e("", "INSERT calibration success");
        } catch (Exception e) {
            DLog.e("", "INSERT calibration failed");
        }
    }

    /**
     * Returns null when the user has no settings row; if there are several rows, only the first is
     * used. Each stored ordinal is mapped back to its enum, and a default is used when the ordinal
     * is past the enum's end.
     */
    public Settings loadSettings(User user) {
        DLog.e("SettingsManager", "loadSettings(A)");

        Settings settings = null;
        String lastSyncDateString;
        Date lasSyncDate = null;
        TimeFormat timeFormat;
        Settings.DistanceUnit distanceUnit;
        Settings.WeightUnit weightUnit;
        Settings.HeightUnit heightUnit;
        long timeToBed;
        long wakeUpTime;
        long goalSleep;
        int goalSteps, goalCalories;
        int window;
        int sleepAuto;
        int display;
        boolean alarmOn;
        long idleTime;
        boolean idleTimeOn;
        int dateFormatInt;
        Settings.DateFormat dateFormat;

        long goalExercisetime, goalActivityTime;
        int goalDistance;

        boolean hourlyAlertOn;
        long phoneAlertStartTime, phoneAlertEndTime;
        int location, language;
        float goalDailyDistanceM, goalDailyDistanceMile;

        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
        String sql = String
                .format(Locale.ENGLISH, "SELECT time_format, distance_unit, weight_unit, last_sync_time, "
                                + "time_to_bed, wake_up_time, goal_sleep, goal_steps, "
                                + "goal_calories, window, sleep_auto, display, alarm_on, "
                                + "idle_time, idle_time_on, goal_exercise_time, vibration_on, date_format, goal_distance, hourly_alert_on, "
                                + "phone_alert_start_time, phone_alert_end_time, height_unit, location, language, goal_daily_distance_m, goal_daily_distance_mile, auto_lap, map, show_face, goal_activity_time, gmt_time, goal_exercise_distance"
                                + " FROM settings WHERE user_id = %d", user.userID);
        // The cursor indexes below depend on the column order in this SELECT, from 0 (time_format)
        // to 32 (goal_exercise_distance).
        Cursor cur = db.rawQuery(sql, null);

        if (cur.moveToNext()) {
            DLog.e("SettingsManager", "loadSettings(B)");

            int timeFofrmatInt = cur.getInt(0);
            int distanceUnitInt = cur.getInt(1);
            int weightUnitInt = cur.getInt(2);
            lastSyncDateString = cur.getString(3);
            timeToBed = cur.getLong(4);
            wakeUpTime = cur.getLong(5);
            goalSleep = cur.getLong(6);
            goalSteps = cur.getInt(7);
            goalCalories = cur.getInt(8);
            window = cur.getInt(9);
            sleepAuto = cur.getInt(10);
            display = cur.getInt(11);
            // Stored flags count as on only when they equal exactly 1; show_face below is the
            // exception.
            alarmOn = (cur.getInt(12) == 1);
            idleTime = cur.getLong(13);
            idleTimeOn = (cur.getInt(14) == 1);
            goalExercisetime = cur.getLong(15);
            boolean vibrationOn = (cur.getInt(16) == 1);
            dateFormatInt = cur.getInt(17);
            goalDistance = cur.getInt(18);
            hourlyAlertOn = (cur.getInt(19) == 1);

            phoneAlertStartTime = cur.getLong(20);
            phoneAlertEndTime = cur.getLong(21);
            int heightUnitInt = cur.getInt(22);
            location = cur.getInt(23);
            language = cur.getInt(24);

            goalDailyDistanceM = cur.getFloat(25);
            goalDailyDistanceMile = cur.getFloat(26);
            int autoLapInt = cur.getInt(27);
            int mapInt = cur.getInt(28);
            // The inverted encoding from addSettings and save is undone here: 0 means the face is
            // shown.
            boolean showFaceOn = (cur.getInt(29) == 0);
            goalActivityTime = cur.getLong(30);

            Date gmtdata = AndUtils.dateFromStringNoTimeZone(cur.getString(31));

            DLog.e("SettingsManager", "distanceUnitInt:" + distanceUnitInt);
            DLog.e("SettingsManager", "heightUnitInt:" + heightUnitInt);

            // An empty or null text means no sync has been recorded, so lasSyncDate stays null.
            if (lastSyncDateString != null && !lastSyncDateString.equals("")) {
                lasSyncDate = AndUtils.dateFromString(lastSyncDateString);
            }

            // Each enum is first set to a default and is replaced only when the stored ordinal is
            // inside the enum's range.
            timeFormat = TimeFormat.FORMAT_12;
            if (timeFofrmatInt < TimeFormat.values().length) {
                timeFormat = TimeFormat.values()[timeFofrmatInt];
            }

            distanceUnit = Settings.DistanceUnit.KM;
            if (distanceUnitInt < DistanceUnit.values().length) {
                distanceUnit = Settings.DistanceUnit.values()[distanceUnitInt];
            }

            DLog.e("SettingsManager", "distanceUnit:" + distanceUnit);

            weightUnit = Settings.WeightUnit.KG;
            if (weightUnitInt < WeightUnit.values().length) {
                weightUnit = Settings.WeightUnit.values()[weightUnitInt];
            }

            dateFormat = Settings.DateFormat.FORMAT_MMDD;
            if (dateFormatInt < DateFormat.values().length) {
                dateFormat = Settings.DateFormat.values()[dateFormatInt];
            }

            heightUnit = HeightUnit.CM;
            DLog.e("SettingsManager", "user id: " + user.userID);
            DLog.e("SettingsManager", "heightUnitInt: " + heightUnitInt + "  HeightUnit.values().length: "
                    + HeightUnit.values().length);

            if (heightUnitInt < HeightUnit.values().length) {
                heightUnit = Settings.HeightUnit.values()[heightUnitInt];
            }

            Settings.Location l = Location.LEFT_HAND;
            if (location < Location.values().length) {
                l = Location.values()[location];
            }

            Language lan = Settings.Language.ENGLISH;
            if (language < Settings.Language.values().length) {
                lan = Settings.Language.values()[language];
            }

            AutoLap autoLap = AutoLap.DISTANCE_1KM;
            if (autoLapInt < AutoLap.values().length) {
                autoLap = AutoLap.values()[autoLapInt];
            }

            Map map = Map.GOOGLE;
            if (mapInt < Map.values().length) {
                map = Map.values()[mapInt];
            }

            settings = new Settings(timeFormat, distanceUnit, weightUnit, heightUnit, lasSyncDate, timeToBed,
                    wakeUpTime, goalSleep, goalSteps, goalCalories, window, sleepAuto, display, idleTime, alarmOn,
                    idleTimeOn, vibrationOn, dateFormat, goalExercisetime, goalActivityTime, goalDistance,
                    hourlyAlertOn, phoneAlertStartTime, phoneAlertEndTime, l, lan, goalDailyDistanceM,
                    goalDailyDistanceMile, autoLap, map, showFaceOn, gmtdata);
            // goal_exercise_distance (column 32) is set after construction, because it is not
            // among the constructor's arguments.
            settings.goalExerciseDistanceM = cur.getFloat(32);
        }
        // The cursor is closed whether or not a row was found, before the method returns either
        // the settings or null.
        cur.close();

        return settings;
    }

    /**
     * Returns null when no calibration row exists for the user; otherwise it builds one from the
     * stored walk and run strides.
     */
    public Calibration loadCalibration(User user) {
        Calibration calibration = null;
        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
        String sql = String.format(Locale.ENGLISH, "SELECT walk_stride, run_stride FROM calibration WHERE user_id = %d", user.userID);
        Cursor cur = db.rawQuery(sql, null);

        if (cur.moveToNext()) {
            int walkStride = cur.getInt(0);
            int runStride = cur.getInt(1);
            calibration = new Calibration(walkStride, runStride);
        }
        cur.close();

        return calibration;
    }

    /**
     * Overwrites the user's existing settings row. If addSettings never created that row, the
     * UPDATE matches nothing and nothing is stored.
     */
    public void save(Settings settings, User user) {
        int timeFormat = settings.timeFormat.ordinal();
        int distanceUnit = settings.distanceUnit.ordinal();
        int weightUnit = settings.weightUnit.ordinal();
        String lastSyncString = "";

        // A missing sync date is written as an empty string, which loadSettings turns back into
        // null.
        if (settings.lastSyncDate != null) {
            lastSyncString = AndUtils.stringFromDate(settings.lastSyncDate);
        }

        long timeToBed = settings.timeToBed;
        long wakeUpTime = settings.wakeUpTime;
        long goalSleep = settings.goalSleep;
        int goalSteps = settings.goalSteps;
        int goalCalories = settings.goalCalories;
        long window = settings.window;
        int sleepAuto = settings.sleepAuto;
        int display = settings.display;
        int alarmOn = settings.alarmOn ? 1 : 0;
        long idleTime = settings.idleTime;
        int idleTimeOn = settings.idleTimeOn ? 1 : 0;

        long goalExerciseTime = settings.goalExerciseTime;
        long goalActivityTime = settings.goalActivityTime;
        int vibrationOn = settings.vibrationOn ? 1 : 0;
        int dateFormat = settings.dateFormat.ordinal();

        int goalDistance = settings.goalDistance;
        int heightUnit = settings.heightUnit.ordinal();
        DLog.e("SettingsManager", "save settings height unit: " + heightUnit + " user id: " + user.userID);
        int hourlyAlertOn = settings.hourlyAlertOn ? 1 : 0;

        long phoneAlertStartTime = settings.phoneAlertStartTime;
        long phoneAlertEndTime = settings.phoneAlertEndTime;
        int location = settings.location.ordinal();
        int language = settings.language.ordinal();

        float goalDailyDistanceM = settings.goalDailyDistanceM;
        float goalDailyDistanceMile = settings.goalDailyDistanceMile;

        int autoLap = settings.autoLap.ordinal();
        int map = settings.map.ordinal();
        // Inverted like addSettings: 0 means the face is shown.
        int showface = settings.showFaceOn ? 0 : 1;
        String gmtdata = AndUtils.stringFromDateNoTimeZone(settings.gmtDate);

        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();

        // There are 34 placeholders: 33 columns followed by user_id in the WHERE clause. Arguments
        // must keep this exact order. Locale.ENGLISH keeps the %f values with a dot separator.
        String sql = String
                .format(Locale.ENGLISH,
                        "UPDATE settings SET time_format=%d, distance_unit=%d, weight_unit=%d, last_sync_time='%s', "
                                + "time_to_bed=%d, wake_up_time=%d, goal_sleep=%d, goal_steps=%d, goal_calories=%d, window=%d, "
                                + "sleep_auto=%d, display=%d, alarm_on=%d, idle_time=%d, idle_time_on=%d, goal_exercise_time=%d, goal_activity_time=%d, vibration_on=%d, date_format=%d, goal_distance=%d, hourly_alert_on=%d, "
                                + "phone_alert_start_time=%d, phone_alert_end_time=%d, height_unit=%d, location=%d, language=%d, "
                                + "goal_daily_distance_m=%f, goal_daily_distance_mile=%f, auto_lap=%d, map=%d, show_face=%d, gmt_time='%s', goal_exercise_distance=%f "
                                + "WHERE user_id=%d", timeFormat, distanceUnit, weightUnit, lastSyncString,

                        timeToBed, wakeUpTime, goalSleep, goalSteps, goalCalories, window,

                        sleepAuto, display, alarmOn, idleTime, idleTimeOn,

                        goalExerciseTime, goalActivityTime, vibrationOn, dateFormat, goalDistance,

                        hourlyAlertOn, phoneAlertStartTime, phoneAlertEndTime, heightUnit, location, language,

                        goalDailyDistanceM, goalDailyDistanceMile, autoLap, map, showface, gmtdata, settings.goalExerciseDistanceM, user.userID);

        DLog.e("SettingsManager", sql + "");
        DLog.e("SettingsManager", "save settings show face :" + showface);

        // As with inserts, a failed update is only logged.
        try {
            db.execSQL(sql);
            DLog.e("SettingsManager", "save success");
        } catch (Exception e) {
            DLog.e("SettingsManager", "save failed");
        }
    }

    /**
     * Needs at least 20 bytes and reads the walk stride from byte 6 and the run stride from byte
     * 7. It changes the Session's calibration object in place and then persists it. Nothing
     * happens when the Session has no user or no calibration.
     */
    public void parseStride(byte[] data) {
        if (data.length >= 20) {
            int walkStride = data[6] & 0xff;
            int runStride = data[7] & 0xff;

            DLog.e("SettingsManager", "parseStride:" + walkStride + " runStride:" + runStride);

            User user = Session.getInstance().user;
            Calibration calibration = Session.getInstance().calibration;

            if (user != null && calibration != null) {
                calibration.walkStride = walkStride;
                calibration.runStride = runStride;
                save(calibration, user);
            }
        }
    }

    /**
     * Only updates an existing row; addCalibration must have created it for the user beforehand,
     * or the new strides are lost.
     */
    public void save(Calibration calibration, User user) {
        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
        String sql = String.format(Locale.ENGLISH, "UPDATE calibration SET walk_stride=%d, run_stride=%d WHERE user_id = %d",
                calibration.walkStride, calibration.runStride, user.userID);

        try {
            db.execSQL(sql);
            DLog.e("SettingsManager", "save success");
        } catch (Exception e) {
            DLog.e("SettingsManager", "save failed");
        }
    }
}
