/*
 * Holds the identity and capability data of one connected device and answers feature queries about
 * it. The constructors all funnel into the ten-argument one, which fills in default capability
 * values. updateGpsWatchValues later replaces those defaults with integer codes reported by the
 * device, turning them into enum values and booleans. Feature queries work in one of two ways:
 * some classify the device by its name through getDeviceType and then compare version with a
 * threshold, and others match the model string exactly. Queries that call model.equals without a
 * null check require model to be set.
 */
package com.cynerix.goup.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NCDeviceInfo {

    /**
     * Firmware version number that the feature queries compare against their thresholds, for
     * example 125, 54 or 43.
     */
    public int version;
    public Date date;
    /**
     * Public mutable fields with no getters, so any caller can change a value between two feature
     * queries and get a different answer.
     */
    public String  deviceID;
    /**
     * Drives getDeviceType, and through it every query that is based on the device type; null or
     * empty name gives UNKNOWN.
     */
    public String  name;
    /**
     * Compared case-sensitively and exactly by the model-based queries, so a trailing space counts
     * as a different model, which is why alwaysChangeStride tests both spellings.
     */
    public String  model;
    public String  serialNo;
    public int userID;
    public String bleVersion, hr_version;
    public boolean isBikeWatch;
    /**
     * Chosen from the HrFunction enum by its ordinal in setHrFunction, so reordering the enum
     * constants would change how device codes are read.
     */
    public HrFunction hrFunction;
    public enum HrFunction{
        No_HR_Fuc, HR_2_4_G, HR_5_3_K, HR_ANT, HR_skin, HR_Ble,
    }
    /**
     * Chosen from the HeightFunction enum by its ordinal in setHeightFunction, so the enum order
     * must match the device's numbering.
     */
    public HeightFunction heightFunction;
    public enum HeightFunction{
        No_Height_Fuc, Height_Gps, Height_Pressure,
    }
    public enum DeviceType {
        UNKNOWN, CRACKER, FIT_GEAR, SMART_GEAR, SMART_HRM
    }
    /**
     * Set from device-reported flags by updateGpsWatchValues; hasGps is separate from supportGps,
     * which is decided by the model string alone.
     */
    public boolean hasSleep, hasAGPS, hasGps;
    public int batteryLevel;
    public boolean hasSpeed;
    /**
     * Delegates with batteryLevel 0, userID -1 and an empty bleVersion.
     */
    public NCDeviceInfo(String deviceID, String name, String model, int version, Date date, String serialNo, String hr_version) {
        this (deviceID, name, model, version, date, serialNo, 0, -1, "", hr_version);
    }

    /**
     * Same as the short constructor, but the caller supplies userID; batteryLevel is still 0 and
     * bleVersion empty.
     */
    public NCDeviceInfo(String deviceID, String name, String model, int version, Date date, String serialNo, int userID, String hr_version) {
        this(deviceID, name, model, version, date, serialNo, 0, userID, "", hr_version);
    }

    /**
     * Every capability starts out off, with both functions at their "No" constants and all
     * has-flags false, until updateGpsWatchValues supplies the device's values.
     */
    public NCDeviceInfo(String deviceID, String name, String model, int version, Date date, String serialNo, int batteryLevel, int userID, String bleVersion, String hr_version) {
        super();
        this.deviceID = deviceID;
        this.name = name;
        this.model= model;
        this.version = version;
        this.date = date;
        this.serialNo = serialNo;
        this.userID = userID;
        this.batteryLevel = batteryLevel;
        this.bleVersion = bleVersion;
        this.hrFunction = HrFunction.No_HR_Fuc;
        this.heightFunction = HeightFunction.No_Height_Fuc;
        this.hasSleep = this.hasAGPS =  this.hasGps = this.hasSpeed = false;
        this.hr_version = hr_version;
    }

    /**
     * Update infos according to gps watch
     * @param hr_fuc heart rate function type of device, 2.4G, 53K, ANT
     * @param height_fuc height type, GSP, Pressure
     * @param hasAGPS has AGPS or not
     * @param hasGPS has GPS or not
     * @param hasSleep has Sleep function or not
     * @param hasSpeed hasSpeed
     */
    public void updateGpsWatchValues(int hr_fuc, int height_fuc, int hasAGPS, int hasGPS, int hasSleep, int hasSpeed  ){
        // Each boolean is true only when its code is exactly 1, so 0, 2 or -1 all mean false.
        setHrFunction( hr_fuc );
        setHeightFunction( height_fuc );
        this.hasAGPS = (hasAGPS == 1 );
        this.hasGps = (hasGPS == 1 );
        this.hasSleep = (hasSleep == 1 );
        this.hasSpeed = (hasSpeed == 1 );
    }

    /**
     * Reads value as an ordinal: 0 gives No_HR_Fuc and 3 gives HR_ANT. Anything outside 0..5, such
     * as 6 or -1, falls back to No_HR_Fuc rather than throwing.
     */
    public void setHrFunction(int value){
        if( value >= 0 && value < HrFunction.values().length ) {
            this.hrFunction = HrFunction.values()[value];
        }else{
            this.hrFunction = HrFunction.No_HR_Fuc;
        }
    }

    /**
     * Same ordinal mapping as setHrFunction: 2 gives Height_Pressure, and an out-of-range value
     * such as 5 falls back to No_Height_Fuc.
     */
    public void setHeightFunction(int value){
        if( value >= 0 && value < HeightFunction.values().length ) {
            this.heightFunction = HeightFunction.values()[value];
        }else{
            this.heightFunction = HeightFunction.No_Height_Fuc;
        }
    }

    /**
     * Names are matched exactly and case-sensitively, apart from one prefix test, so "Smart HRM 2"
     * gives SMART_HRM. A non-empty name that matches none of the branches keeps the SMART_GEAR
     * default, which means the SMART_GEAR checks in the feature queries also apply to unrecognised
     * names.
     */
    public DeviceType getDeviceType() {
        DeviceType deviceType = DeviceType.SMART_GEAR;
        if (name == null || name.equals("")) {
            deviceType = DeviceType.UNKNOWN;
        } else if (name.equals("Led watch")) {
            deviceType = DeviceType.FIT_GEAR;
        } else if (name.equals("Body sensor")) {
            deviceType = DeviceType.CRACKER;
        } else if (name.equals("Newco watch")) {
            deviceType = DeviceType.SMART_GEAR;
        } else if (name.equals("Cracker")) {
            deviceType = DeviceType.CRACKER;
        } else if (name.equals("Fit Gear")) {
            deviceType = DeviceType.FIT_GEAR;
        } else if (name.equals("Smart Gear")) {
            deviceType = DeviceType.SMART_GEAR;
        } else if (name.equals("SOLEUS GO!")) {
            deviceType = DeviceType.SMART_GEAR;
        } else if (name.equals("iFit Active")) {
            deviceType = DeviceType.SMART_GEAR;
        } else if (name.equals("Timex")) {
            deviceType = DeviceType.SMART_GEAR;

        } else if( name.equals("iFit Act")){
            deviceType = DeviceType.CRACKER;
        }else if( name.equals("Soleus PUSH") ){
            deviceType = DeviceType.CRACKER;
        } else if (name.startsWith("Smart HRM")) {
            deviceType = DeviceType.SMART_HRM;
        }

        return deviceType;
    }
    @Override
    public String toString() {
        // Builds newline-separated "label:value" lines; batteryLevel, bleVersion and isBikeWatch
        // are not included.
        String str = "";
        String deviceString = "deviceID:" + deviceID;
        String nameString = "\nname:" + name;
        String nodelString = "\nmodel:" + model;
        String verString = "\nversion:" + version;
        String dateString = "\ndate:" + date;
        String serialString = "\nserialNo:" + serialNo;
        String userIDString = "\nuserID:" + userID;
        String hr_fucString = "\nhr_fuc:" + hrFunction;
        String height_fucString = "\nheight_fuc:" + heightFunction;
        String hasAGPSString = "\nhas agps:" + hasAGPS;
        String hasGpsString = "\nhas gps:" + hasGps;
        String hasSleepString = "\nhas sleep:" + hasSleep;
        String hasSpeedString = "\nhr_version:" + hasSpeed;
        str = deviceString + nameString + nodelString + verString + dateString + serialString + userIDString + hr_fucString + height_fucString + hasAGPSString + hasGpsString + hasSleepString + hasSpeedString;
        return str;
    }

    // Feature properties
    // Use 'model' to make sure to which watch model the feature is related, use 'version' to make sure
    // the feature is available after some version. The available version for one model should be in ascendent
    // order.
    public boolean hasThreeSettingsPackets() {
        // True for every name except the one listed, which needs version 125 or higher; for
        // example version 124 gives false. Calling this with a null name throws.
        boolean ret = true;
        if (name.equals("SOLEUS GO!")) {
            ret = version >= 125;
        }
        return ret;
    }

    /**
     * A SMART_GEAR device, including one with an unrecognised name, qualifies at any version.
     * FIT_GEAR needs 54 or higher and CRACKER needs 43 or higher, so a CRACKER at version 42 gives
     * false. UNKNOWN and SMART_HRM never qualify.
     */
    public boolean supportCalibration() {
        boolean supportCalibration = false;
        if(getDeviceType() == DeviceType.SMART_GEAR) {
            supportCalibration = true;
        } else if(getDeviceType() == DeviceType.FIT_GEAR && version >= 54 ) {
            supportCalibration = true;
        } else if(getDeviceType() == DeviceType.CRACKER && version >= 43) {
            supportCalibration = true;
        }
        return supportCalibration;
    }

    // Feature properties
    // Use 'model' to make sure to which watch model the feature is related, use 'version' to make sure
    // the feature is available after some version. The available version for one model should be in ascendent
    // order.
    public boolean supportCalories() {
        // Returns false whatever the field values are.
        boolean supportCalories = false;
        return supportCalories;
    }

    /**
     * Uses the same thresholds as supportCalibration, except that SMART_GEAR also needs version
     * 125 or higher; for example SMART_GEAR at version 124 gives false.
     */
    public boolean canStoreLB() {
        boolean canStoreLB = false;
        if(getDeviceType() == DeviceType.SMART_GEAR && version >= 125) {
            canStoreLB = true;
        } else if(getDeviceType() == DeviceType.FIT_GEAR && version >= 54 ) {
            canStoreLB = true;
        } else if(getDeviceType() == DeviceType.CRACKER && version >= 43) {
            canStoreLB = true;
        }
        return canStoreLB;
    }

    /**
     * Only SMART_GEAR (125 or higher) and FIT_GEAR (54 or higher) can return true; CRACKER gives
     * false at any version.
     */
    public boolean supportVibration() {
        boolean supportVibration = false;
        if(getDeviceType() == DeviceType.SMART_GEAR && version >= 125) {
            supportVibration = true;
        } else if(getDeviceType() == DeviceType.FIT_GEAR && version >= 54 ) {
            supportVibration = true;
        }
        return supportVibration;
    }

    /**
     * If getDeviceType is SMART_GEAR and version >= 126, inch and lb is supported
     * if getDeviceType is CRACKER and version >= 64, lb is supported
     * For other models and devices, whether inch/ib supported are TBD.
     */
    public boolean supportInchLB() {
        boolean supportInchLB = false;
        // The two checks are independent ifs, but a device has only one type, so at most one of
        // them can set the flag.
        if(getDeviceType() == DeviceType.SMART_GEAR) {
            if (version >= 126) {
                supportInchLB = true;
            }
        }
        if(getDeviceType() == DeviceType.CRACKER) {
            if (version >= 64) {
                supportInchLB = true;
            }
        }
        return supportInchLB;
    }

    public boolean supportSleepTarget() {
        boolean supportSleepTarget = false;
        if(getDeviceType() == DeviceType.SMART_GEAR) {
            if(version >= 145) {
                supportSleepTarget = false;
            }
        }
        return supportSleepTarget;
    }

    /**
     * Null-safe: a null model gives false, and only two exact model strings give true.
     */
    public boolean supportUsername() {
        boolean supportUsername = false;
        if (model != null) {
            if (model.equals("M13-1521")) {
                supportUsername = true;
            } else if(model.equals("M14-168")) {
                supportUsername = true;
            }
        }
        return supportUsername;
    }

    /**
     * The bound is inclusive, so SMART_GEAR at version 154 gives true and at 155 gives false;
     * every other type gives false.
     */
    public boolean hasWeatherBug() {
        boolean hasWeatherBug = false;
        if(getDeviceType() == DeviceType.SMART_GEAR) {
            if(version <= 154) {
                hasWeatherBug = true;
            }
        }
        return hasWeatherBug;
    }

    public boolean alwaysChangeStride() {
        boolean alwaysChangeStride = true;
        if(getDeviceType() == DeviceType.SMART_GEAR) {
            if((model.equals("M14-168") || model.equals("M14-168 ")) && version >= 153) {
                alwaysChangeStride = false;
            } else if(model.equals("M13-1666") && version >= 158) {
                alwaysChangeStride = false;
            } else if(model.equals("M13-1540") && version >= 166) {
                alwaysChangeStride = false;
            } else {
                alwaysChangeStride = false;
            }
        }
        return alwaysChangeStride;
    }

    /**
     * Return the supported encoding in the connected device.
     * Currently there is only one device supports Chinese.
     *      "M14-690D"  ----> GB2312
     * @return If true, Chinese is supported in the connected device.
     */
    public boolean supportGB2312() {
        // Throws if model is null, because there is no null guard.
        boolean supportGB2312 = false;
        if (model.equals("M14-690D")) {
            supportGB2312 = true;
        }
        return supportGB2312;
    }

    /**
     * Return the supported encoding in the connected device.
     * Currently there is only one device supports multiple language chars.
     * @return If true, multiple language chars are supported in the connected device.
     */
    public boolean supportUTF8() {
        boolean supportUTF8 = false;
        // Needs the same model as supportGB2312 and also version 210 or higher, so version 209
        // gives false.
        if (model.equals("M14-690D")) {
            if (version >= 210) {
                supportUTF8 = true;
            }
        }
        return supportUTF8;
    }

    /**
     * Return true if the connected devices support the custom upgrade feature.
     * @return If true, upgrade feature is supported in the connected device.
     */
    public boolean supportUpgrade() {
        // Decided by the exact model string only; version plays no part.
        boolean supportUpgrade = false;
        if(model.equals("M14-690D")) {
            supportUpgrade = true;
        }
        return supportUpgrade;
    }

    /**
     * Return true if the connected devices support soleus execrise
     * @return If true, execrise feature is supported in the connected device.
     */
    public boolean supportSoleusExecrise() {
        // True for exactly two model strings; the model must be non-null.
        boolean isSupport = false;
        if(model.equals("M14-351D")) {
            isSupport = true;
        } else if(model.equals("M15-176D")) {
            isSupport = true;
        }
        return isSupport;
    }

    /**
     * Some devices report no speed, such as M14-351D
     */

    public boolean supportSoleusExecriseNoSpeed() {
        // Matches one of the two models accepted by supportSoleusExecrise, so a true result here
        // implies a true result there.
        boolean isSupport = false;
        if(model.equals("M14-351D")) {
            isSupport = true;
        }
        return isSupport;
    }

    /**
     * Returns 4 for each listed model and 3 for any other. It depends on model only, whereas
     * hasThreeSettingsPackets depends on name and version, so the two methods are worked out
     * independently.
     */
    public int getNoOfSettingsPackets() {
        int noOfPackets = 3;
        if (model.equals("M14-690D")) {
            noOfPackets = 4;
        } else if (model.equals("M14-380D")) {
            noOfPackets = 4;
        } else if (model.equals("M14-1280-213")) {
            noOfPackets = 4;
        } else if (model.equals("M15-176D")) {
            noOfPackets = 4;
        } else if (model.equals("M15-266D")) {
            noOfPackets = 4;
        } else if (model.equals("M15-265D")) {
            noOfPackets = 4;
        } else if (model.equals("M15-267D")) {
            noOfPackets = 4;
        } else if (model.equals("M14-352D")) {
            noOfPackets = 4;
        } else if (model.equals("M14-351D")) {
            noOfPackets = 4;
        } else if (model.equals("M15-335D")) {
            noOfPackets = 4;
        } else if (model.equals("M15-047")) {
            noOfPackets = 4;
        } else if (model.equals("M14-442")) {
            noOfPackets = 4;
        } else if (model.equals("M14-877")) {
            noOfPackets = 4;
        } else if (model.equals("M14-841")) {
            noOfPackets = 4;
        } else if (model.equals("M14-1393")) {
            noOfPackets = 4;
        } else if (model.equals("M14-1394")) {
            noOfPackets = 4;
        } else if (model.equals("M14-1395")) {
            noOfPackets = 4;
        }
        return noOfPackets;
    }
    public enum DeviceLanguage {
        ENGLISH,
        CHINESE_ENGLISH,
        SEVEN_COUNTRIES
    }

    /**
     * Returns the same fixed year regardless of the device fields.
     */
    public int getResetYear() {
        int resetYear = 2014;
        return resetYear;
    }

    // Feature properties
    // Use 'model' to make sure to which watch model the feature is related, use 'version' to make sure
    // the feature is available after some version. The available version for one model should be in ascendent
    // order.
    public boolean isAnalog() {
        // Null-safe exact match on a single model string.
        boolean isAnalog = false;
        if (model != null) {
            if (model.equals("M14-728")) {
                isAnalog = true;
            }
        }
        return isAnalog;
    }

    /**
     * Return whether the connected device supports notifications.
     */
    public boolean supportNotification() {
        boolean supportNotification = false;
        // Uses the same single model as isAnalog, so both methods are true or false together.
        if (model != null) {
            if (model.equals("M14-728")) {
                supportNotification = true;
            }
        }
        return supportNotification;
    }

    public boolean supportSound() {
        // Returns false whatever the field values are.
        boolean supportSound = false;
        return supportSound;
    }

    public boolean supportSyncByDate () {
        // Returns true whatever the field values are.
        boolean supportSyncByDate = true;
        return supportSyncByDate;
    }

    /**
     * Decided only by the model; the hasGps field set from device codes is not consulted.
     */
    public boolean supportGps() {
        boolean supportGps = false;
        if (model != null) {
            if (model.equals("M14-380D")) {
                supportGps = true;
            } else if (model.equals("M15-176D")) {
                supportGps = true;
            } else if (model.equals("M15-266D")) {
                supportGps = true;
            } else if (model.equals("M15-267D")) {
                supportGps = true;
            } else if (model.equals("M15-265D")) {
                supportGps = true;
            } else if (model.equals("M15-335D")) {
                supportGps = true;
            }
        }
        return supportGps;
    }

    /**
     * Null-safe match against a fixed set of model strings; the list overlaps with supportGps but
     * is wider.
     */
    public boolean supportTrackRecord() {
        boolean supportTrackRecord = false;
        if (model != null) {
            if (model.equals("M14-351D")) {
                supportTrackRecord = true;
            } else if (model.equals("M14-352D")) {
                supportTrackRecord = true;
            } else if(model.equals("M14-361D")) {
                supportTrackRecord = true;
            } else if (model.equals("M14-380D")) {
                supportTrackRecord = true;
            } else if (model.equals("M14-360D")) {
                supportTrackRecord = true;
            } else if (model.equals("M14-383D")) {
                supportTrackRecord = true;
            } else if (model.equals("M15-176D")) {
                supportTrackRecord = true;
            } else if (model.equals("M15-266D")) {
                supportTrackRecord = true;
            } else if (model.equals("M15-267D")) {
                supportTrackRecord = true;
            } else if (model.equals("M15-265D")) {
                supportTrackRecord = true;
            } else if(model.equals("M15-335D")) {
                supportTrackRecord = true;
            }
        }

        return supportTrackRecord;
    }

    // Some devices have 3D sensors.
    public boolean support3Dsensor() {
        // Null-safe match against three model strings.
        boolean support3Dsensor = false;
        if (model != null) {
            if (model.equals("M15-176D")) {
                support3Dsensor = true;
            } else if (model.equals("M14-351D")) {
                support3Dsensor = true;
            } else if (model.equals("M14-360D")) {
                support3Dsensor = true;
            }
        }
        return support3Dsensor;
    }

    public List<Settings.Language> getSupportLanguages() {
        // Each call builds a new list, so a caller may change it without affecting later calls. A
        // null model gives an empty list and an unmatched model gives English only. Languages
        // appear in the order they were added.
        List<Settings.Language> languages = new ArrayList<>();
        if (model != null) {
            if (model.equals("M14-1393") || model.equals("M15-267D")) {
                languages.add(Settings.Language.ENGLISH);
                languages.add(Settings.Language.FRENCH);
                languages.add(Settings.Language.SPANISH);
                languages.add(Settings.Language.ITALIAN);
                languages.add(Settings.Language.GERMAN);
                languages.add(Settings.Language.DUTCH);
                languages.add(Settings.Language.PORTUGUESE);
            } else if (model.equals("M14-1394")) {
                languages.add(Settings.Language.SIMPLIFIED_CHINESE);
            } else if (model.equals("M14-1395")) {
                languages.add(Settings.Language.ENGLISH);
                languages.add(Settings.Language.SIMPLIFIED_CHINESE);
            } else if (model.equals("M15-266D")) {
                languages.add(Settings.Language.ENGLISH);
                languages.add(Settings.Language.GERMAN);
            } else if (model.equals("M15-265D")) {
                languages.add(Settings.Language.ENGLISH);
            } else if (model.equals("M15-335D")) {
                languages.add(Settings.Language.ENGLISH);
                languages.add(Settings.Language.GERMAN);
            } else {
                languages.add(Settings.Language.ENGLISH);
            }
        }
        return languages;
    }

    public String getSupportLanguagesType() {
        // A null model leaves the empty string; any model not matched by a branch gets "E".
        // Branches are tested top to bottom, and the first match wins.
        String str = "";
        if (model != null) {
            if (model.equals("M14-1393")) {
                str = "ML";
            } else if (model.equals("M14-1394")) {
                str = "C";
            } else if (model.equals("M14-1395")) {
                str = "CE";
            } else if (model.equals("M15-265D")) {
                str = "E";
            } else if (model.equals("M15-267D")) {
                str = "ML";
            } else if ((model.equals("M15-266D")) || (model.equals("M15-335D")) || (model.equals("M15-267D"))) {
                str = "ML";
            }else {
                str = "E";
            }
        }
        return str;
    }
}
