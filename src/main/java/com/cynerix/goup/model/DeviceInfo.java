/*
 * Holds one device's identity (ID, name, model code, firmware version, serial) and answers
 * capability questions about it. getDeviceType derives the device type from the exact name string,
 * and most feature checks compare the model code against fixed lists, some also against version
 * thresholds. The constructor sets the HR source, height source, GPS, AGPS, sleep and speed flags
 * to their "none" or false defaults, and updateGpsWatchValues later fills them from integer codes.
 * Several checks build on each other: supportTrackRecord, supportSpeed, supportCalibrate and
 * support3Dsensor all start from isBleOptical.
 */
package com.cynerix.goup.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceInfo {
	public static final String TAG = "DeviceInfo";

	public String deviceID;
	/**
	 * Matched exactly and case-sensitively by getDeviceType and hasThreeSettingsPackets, so a
	 * trailing space or different case changes the result.
	 */
	public String name;
	/**
	 * Key for most capability checks. Most methods compare it with equals, but supportStride,
	 * supportHeartRate, bleOpticalSupportActivitySleep and notPair use contains, so those also
	 * match any longer string that holds the code.
	 */
	public String model;
	/**
	 * Compared against numeric thresholds in several checks, e.g. SMART_GEAR needs 125 or more for
	 * supportVibration and 126 or more for supportInchLB.
	 */
	public int version;
	public Date date;
	public String serialNo;
    public String hr_version;
	/**
	 * The seven-argument constructor leaves this at -1.
	 */
	public int userID;
	/**
	 * No constructor sets this, so it stays false unless assigned directly.
	 */
	public boolean isBikeWatch;
	/**
	 * Set through setHrFunction, which maps an integer code onto this enum's ordinal.
	 */
	public HrFunction hrFunction;
	public HeightFunction heightFunction;
	public boolean hasSleep;
	public boolean hasAGPS;
	public boolean hasGps;
	public boolean hasSpeed;
	/**
	 * The two shorter constructors pass 0 here.
	 */
	public int batteryLevel;
    public String bleVersion;
	public boolean hasHrm;

	
	/**
	 * Declaration order defines the integer codes accepted by setHrFunction (0 is No_HR_Fuc, 3 is
	 * HR_ANT), so reordering or inserting values changes how device codes are decoded.
	 */
	public enum HrFunction {
		No_HR_Fuc,HR_2_4_G,HR_5_3_K,HR_ANT,HR_skin,HR_Ble
	}
	/**
	 * Order matters for setHeightFunction: 0 is No_Height_Fuc, 1 is Height_Gps, 2 is
	 * Height_Pressure.
	 */
	public enum HeightFunction {
		No_Height_Fuc,Height_Gps,Height_Pressure
	}
	
	public static enum DeviceLanguage{
	    ENGLISH,CHINESE_ENGLISH,SEVEN_COUNTRIES
    }
    public static  enum DeviceType {
        UNKNOWN, CRACKER, FIT_GEAR, SMART_GEAR,SMART_HRM
    }

	/**
	 * Chains to the full constructor with batteryLevel 0, userID -1 and an empty bleVersion.
	 */
	public DeviceInfo(String deviceID, String name, String model, int version, Date date, String serialNo,String hr_version) {
		this(deviceID, name, model, version, date, serialNo, 0, -1, "",hr_version);

	}

	/**
	 * Same as the constructor above but keeps the caller's userID. batteryLevel is still 0 and
	 * bleVersion is empty.
	 */
	public DeviceInfo(String deviceID, String name, String model, int version, Date date, String serialNo, int userID,String hr_version ) {
		this(deviceID, name, model, version, date, serialNo, 0, userID, "",hr_version);

	}

	/**
	 * Every constructor ends here. The HR and height functions start at their "none" values and
	 * the four capability flags start false until updateGpsWatchValues runs.
	 */
	public DeviceInfo(String deviceID, String name, String model, int version, Date date, String serialNo, int batteryLevel, int userID, String bleVersion,String hr_version) {
		this.deviceID = deviceID;
		this.name = name;
		this.model = model;
		this.version = version;
		this.date = date;
		this.serialNo = serialNo;
		this.userID = userID;
		this.batteryLevel = batteryLevel;
		this.bleVersion = bleVersion;
		this.hrFunction = HrFunction.No_HR_Fuc;
		this.heightFunction = HeightFunction.No_Height_Fuc;
		this.hasSleep = false;
		this.hasAGPS = false;
		this.hasGps = false;
		this.hasSpeed = false;
		this.hr_version = hr_version;

	}
    /**
     * Each flag is true only when its code is exactly 1, so 0, 2 or -1 all give false. The HR and
     * height codes go through the range-checked setters, so a bad code falls back to the "none"
     * value instead of throwing.
     */
    public void updateGpsWatchValues(int hr_fuc, int height_fuc, int hasAGPS, int hasGPS, int hasSleep, int hasSpeed) {
	    this.setHrFunction(hr_fuc);
        this.setHeightFunction(height_fuc);
        this.hasAGPS =hasAGPS == 1;
        this.hasGps = hasGPS == 1;
        this.hasSleep = hasSleep == 1;
        this.hasSpeed = hasSpeed == 1;
    }
	public void setHrFunction(int value) {
		// Out-of-range codes, negative or at least the enum length, map to No_HR_Fuc. For example,
		// 3 gives HR_ANT, while 6 (equal to the length) and -1 give No_HR_Fuc.
		if (value >= 0 && value < HrFunction.values().length)
			hrFunction = HrFunction.values()[value];
		else
			hrFunction = HrFunction.No_HR_Fuc;
	}

	public void setHeightFunction(int value) {
		// Same mapping for height: 2 gives Height_Pressure, and 3 or more falls back to
		// No_Height_Fuc.
		if (value >= 0 && value < HeightFunction.values().length)
			heightFunction = HeightFunction.values()[value];
		else
			heightFunction = HeightFunction.No_Height_Fuc;
	}

	/**
	 * A null or empty name gives UNKNOWN. Any other name not listed below stays SMART_GEAR, the
	 * default, so new unknown names are treated as SMART_GEAR.
	 */
	public DeviceType getDeviceType() {
        DeviceType type = DeviceType.SMART_GEAR;
		if (name == null || name.equals("")) {
			type = DeviceType.UNKNOWN;
		} else {
			// Comparisons are exact except the last one, which is a prefix test, so "Smart HRM 2"
			// gives SMART_HRM while "smart hrm" falls through to SMART_GEAR.
			if (name.equals("Led watch"))
				type = DeviceType.FIT_GEAR;
			else if (name.equals("Body sensor"))
				type = DeviceType.CRACKER;
			else if (name.equals("Newco watch"))
				type = DeviceType.SMART_GEAR;
			else if (name.equals("Cracker"))
				type = DeviceType.CRACKER;
			else if (name.equals("Fit Gear"))
				type = DeviceType.FIT_GEAR;			
			else if (name.equals("Smart Gear"))
				type = DeviceType.SMART_GEAR;
			else if (name.equals("SOLEUS GO!"))
				type = DeviceType.SMART_GEAR;
			else if (name.equals("iFit Active"))
				type = DeviceType.SMART_GEAR;
			else if (name.equals("Timex"))
				type = DeviceType.SMART_GEAR;
			else if (name.equals("iFit Act"))
				type = DeviceType.CRACKER;
			else if (name.equals("Soleus PUSH"))
				type = DeviceType.CRACKER;
			else if (name.startsWith("Smart HRM"))
				type = DeviceType.SMART_HRM;
		}

		return type;
	}

	/**
	 * Builds a newline-separated dump of the identity and capability fields, for logging.
	 */
	@Override
	public String toString() {
		String temp = "deviceID:" + deviceID;
		temp += "\nname:" + name;
		temp += "\nmodel:" + model;
		temp += "\nversion:" + version;
		temp += "\ndate:" + date;
		temp += "\nserialNo:" + serialNo;
		temp += "\nuserID:" + userID;
		temp += "\nhr_fuc:" + hrFunction;
		temp += "\nheight_fuc:" + heightFunction;
		temp += "\nhas agps:" + hasAGPS;
		temp += "\nhas gps:" + hasGps;
		temp += "\nhas sleep:" + hasSleep;
		temp += "\nhr_version:" + hasSpeed;

		return temp;
	}

	// Older SOLEUS GO! firmware sends fewer settings packets
	public boolean hasThreeSettingsPackets() {
		// Only "SOLEUS GO!" below version 125 returns false. For example, version 124 gives false
		// and 125 gives true. A null name gives true.
		if (name != null && name.equals("SOLEUS GO!") && version < 125)
			return false;

		return true;
	}
	public boolean supportCalibration() {
		boolean temp = true;
		
		if (getDeviceType() == DeviceType.SMART_GEAR) {
			temp = true;
		} else if (getDeviceType() == DeviceType.FIT_GEAR) {
			if (version >= 54) {
				temp = true;
			}
		} else if (getDeviceType() == DeviceType.CRACKER) {
			if (version >= 43) {
				temp = true;
			}
		}
		return temp;
	}
	
	/**
	 * Returns a fixed value whatever the device.
	 */
	public boolean supportCalories() {
		boolean temp = false;
		return temp;
	}
	
	public boolean canStoreLB() {
		boolean temp = true;
		
		if (getDeviceType() == DeviceType.SMART_GEAR) {
			if (version >= 125)
				temp = true;
		} else if (getDeviceType() == DeviceType.FIT_GEAR) {
			if (version >= 54)
				temp = true;
		} else if (getDeviceType() == DeviceType.CRACKER) {
			if (version >= 43)
				temp = true;
		}
		return temp;
	}
	
	/**
	 * Only SMART_GEAR at 125 or more and FIT_GEAR at 54 or more return true. CRACKER, SMART_HRM
	 * and UNKNOWN always return false.
	 */
	public boolean supportVibration() {
		boolean temp = false;
		
		if (getDeviceType() == DeviceType.SMART_GEAR) {
			if (version >= 125)
				temp = true;
		} else if (getDeviceType() == DeviceType.FIT_GEAR) {
			if (version >= 54)
				temp = true;
		}
		return temp;
	}

	public boolean supportInchLB() {
		boolean temp = false;
		
		// The two tests are independent ifs, but a device has only one type, so at most one can
		// apply: SMART_GEAR needs 126 or more, CRACKER needs 64 or more.
		if (getDeviceType() == DeviceType.SMART_GEAR) {
			if (version >= 126)
				temp = true;
		}
		
		if (getDeviceType() == DeviceType.CRACKER) {
			if (version >= 64)
				temp = true;
		}
		return temp;
	}

	public boolean supportSleepTarget() {
		boolean temp = false;
		
		if (getDeviceType() == DeviceType.SMART_GEAR) {
			if (version >= 145)
				temp = false;
		}
		return temp;
	}

	/**
	 * Null-safe: a null model gives false. Only the two exact model codes listed enable it.
	 */
	public boolean supportUsername() {
		boolean temp = false;
		
		if (model != null) {
			if (model.equals("M13-1521") || model.equals("M14-168"))
				temp = true;
		}
		
		return temp;
	}
	
	public boolean hasWeatherBug() {
		boolean temp = false;
		
		// True for SMART_GEAR at version 154 or below, so 155 or above clears it.
		if (getDeviceType() == DeviceType.SMART_GEAR) {
			if (version <= 154)
				temp = true;
		}
		return temp;
	}
	
	public boolean alwaysChangeStride() {
		boolean temp = true;
		
		if (getDeviceType() == DeviceType.SMART_GEAR) {
			if (!model.equals("M14-168") && !model.equals("M14-168 ") || version < 153) {
				if (model.equals("M13-1666") && version >= 158) {
					temp = false;
				}
				else if (model.equals("M13-1540") && version >= 166) {
					temp = false;
				}
				else {
					temp = false;
				}
			}
			else {
				temp = false;
			}
		}
		
		return temp;
	}

	/**
	 * model must be non-null, because equals is called on it directly. A null model throws
	 * NullPointerException. The same holds for supportUTF8, supportUpgrade, the three
	 * supportSoleusExecrise methods and getNoOfSettingsPackets.
	 */
	public boolean supportGB2312() {
		boolean temp = false;
		
		if (model.equals("M14-690D")) {
			temp = true;
		}
		
		return temp;
	}

	public boolean supportUTF8() {
		boolean temp = false;
		
		// M14-690D also needs version 210 or more. The other listed models qualify at any version.
		if (model.equals("M14-690D") && version >= 210) {
			temp = true;
		}
		else if (model.equals("M15-365")) {
			temp = true;
		}
		else if (model.equals("M15-144")) {
			temp = true;
		}
		else if (model.equals("M15-146")) {
			temp = true;
		}
		else if (model.equals("M15-250")) {
			temp = true;
		}
		else if (model.equals("M15-402")) {
			temp = true;
		}
		else if (model.equals("M15-332")) {
			temp = true;
		}
		return temp;
	}
	
	public boolean supportUpgrade() {
		boolean temp = false;
		
		if (model.equals("M14-690D")) {
			temp = true;
		}
		
		return temp;
	}
	
	/**
	 * M14-351D appears here and in supportSoleusExecriseNoSpeed, so it is both an exercise model
	 * and a no-speed variant.
	 */
	public boolean supportSoleusExecrise(){
		boolean temp = false;
		
		if(model.equals("M14-351D") || model.equals("M15-176D")){
            temp = true;
        }
		
		return temp;
	}
	
	public boolean supportSoleusExecriseNoSpeed(){
		boolean temp = false;
		
		if(model.equals("M14-351D")){
            temp = true;
        }
		
		return temp;
	}
	
	public boolean supportSoleusExecriseNoHr(){
		boolean temp = false;
		
		if(model.equals("M15-047")){
            temp = true;
        }
		
		return temp;
	}
	
	// Settings Schedule packets size
	public int getNoOfSettingsPackets() {
		// Defaults to 3 for unlisted models. Most listed models use 4, and M15-267D uses 5. This
		// is keyed on model, while hasThreeSettingsPackets is keyed on name and version, so the
		// two are kept separately.
		int temp = 3;

		if (model.equals("M14-690D")) {
			temp = 4;
		}
		else if (model.equals("M14-380D")) {
			temp = 4;
		}
		else if (model.equals("M14-1280-213")) {
			temp = 4;
		}
		else if (model.equals("M15-176D")) {
			temp = 4;
		}
		else if (model.equals("M15-266D")) {
			temp = 4;
		}
		else if (model.equals("M15-265D")) {
			temp = 4;
		}
		else if (model.equals("M15-267D")) {
			temp = 5;
		}
		else if (model.equals("M15-525D")) {
			temp = 4;
		}
		else if (model.equals("M15-522D")) {
			temp = 4;
		}
		else if (model.equals("M15-646D")) {
			temp = 4;
		}
		else if (model.equals("M15-615D")) {
			temp = 4;
		}
		else if (model.equals("M16-408")) {
			temp = 4;
		}
		else if (model.equals("M15-376D")) {
			temp = 4;
		}
		else if (model.equals("M14-352D")) {
			temp = 4;
		}
		else if (model.equals("M14-351D")) {
			temp = 4;
		}
		else if (model.equals("M15-335D")) {
			temp = 4;
		}
		else if (model.equals("M15-047")) {
			temp = 4;
		}
		else if (model.equals("M14-442")) {
			temp = 4;
		}
		else if (model.equals("M14-877")) {
			temp = 4;
		}
		else if (model.equals("M14-841")) {
			temp = 4;
		}
		else if (model.equals("M14-1393")) {
			temp = 4;
			
			// Version 0 of this model drops back to 3. For example, M14-1393 at version 0 gives 3
			// and at version 1 gives 4. M14-1395 below follows the same rule.
			if (version == 0)
				temp = 3;
		}
		else if (model.equals("M14-1394")) {
			temp = 4;
		}
		else if (model.equals("M14-1395")) {
			temp = 4;
			
			if (version == 0)
				temp = 3;
		}
		else if (model.equals("M15-250")) {
			temp = 4;
		}
		else if (model.equals("M15-332")) {
			temp = 4;
		}
		
		return temp;
	}
	
	public int getResetYear() {
		int year = 2014;
		
		return year;
	}
	
	/**
	 * Null-safe: each branch checks model for null first, so a null model gives false. The same
	 * pattern holds in supportGps, supportGpsOptical, isBleOptical, supportFullyAutoSleep and
	 * supportSendEmail.
	 */
	public boolean isAnalog() {
		boolean temp = false;

		if (model != null && model.equals("M14-728")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-248")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-626")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-627")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-628")) {
			temp = true;
		}
		
		return temp;
	}
	
	/**
	 * Both of these return a fixed value whatever the device.
	 */
	public boolean supportNotification() {
		boolean temp = true;

		return temp;
	}
	
	public boolean supportSound() {
		boolean temp = false;

		return temp;
	}
	
	// Sync by date
	public boolean supportSyncByDate() {
		boolean temp = true;
		
		return temp;
	}
	
	// supportGps
	public boolean supportGps() {
		boolean temp = false;
		
		if (model != null && model.equals("M14-380D")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-176D")) {
			temp = true;
		}
		else if (model != null && model.equals("M14-351D")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-266D")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-267D")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-525D")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-522D")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-646D")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-615D")) {
			temp = true;
		}
		else if (model != null && model.equals("M16-408")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-376D")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-265D")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-335D")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-250")) {
			temp = true;
		}
		return temp;
	}

    // supportGpsOptical
    public boolean supportGpsOptical() {
        boolean temp = false;

        if (model != null && model.equals("M14-380D")) {
            temp = true;
        }
        else if (model != null && model.equals("M15-176D")) {
            temp = true;
        }
        else if (model != null && model.equals("M14-351D")) {
            temp = true;
        }
        else if (model != null && model.equals("M15-266D")) {
            temp = true;
        }
        else if (model != null && model.equals("M15-267D")) {
            temp = true;
        }
        else if (model != null && model.equals("M15-525D")) {
            temp = true;
        }
        else if (model != null && model.equals("M15-522D")) {
            temp = true;
        }
        else if (model != null && model.equals("M15-646D")) {
            temp = true;
        }
        else if (model != null && model.equals("M15-615D")) {
            temp = true;
        }
        else if (model != null && model.equals("M16-408")) {
            temp = true;
        }
        else if (model != null && model.equals("M15-376D")) {
            temp = true;
        }
        else if (model != null && model.equals("M15-265D")) {
            temp = true;
        }
        else if (model != null && model.equals("M15-335D")) {
            temp = true;
        }
        else if (model != null && model.equals("M14-383D")) {
            temp = true;
        }
        else if (model != null && model.equals("M14-351D")) {
            temp = true;
        }
        else if (model != null && model.equals("M14-352D")) {
            temp = true;
        }
        else if (model != null && model.equals("M14-361D")) {
            temp = true;
        }
        else if (model != null && model.equals("M14-360D")) {
            temp = true;
        }
        else if (model != null && model.equals("M15-250")) {
            temp = true;
        }
        return temp;
    }

	// supportTrackRecord
	public boolean supportTrackRecord() {
		boolean temp = false;
		
		if (isBleOptical()) {
			temp = true;
		} 
		return temp;
	}
	/**
	 * Exact-match model list that supportTrackRecord, supportSpeed, supportCalibrate and
	 * support3Dsensor all depend on, so changing it shifts all four.
	 */
	public boolean isBleOptical() {
		boolean temp = false;

		if (model != null && model.equals("M14-351D")) {
			temp = true;
		}
		else if (model != null && model.equals("M14-352D")) {
			temp = true;
		}
		else if (model != null && model.equals("M14-361D")) {
			temp = true;
		}
		else if (model != null && model.equals("M14-380D")) {
			temp = true;
		}
		else if (model != null && model.equals("M14-360D")) {
			temp = true;
		}
		else if (model != null && model.equals("M14-383D")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-176D")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-266D")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-265D")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-267D")) {
			temp = true;
		}
		else if (model != null && model.equals("M14-351D")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-615D")) {
			temp = true;
		}
		else if (model != null && model.equals("M16-408")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-525D")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-522D")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-335D")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-376D")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-265D")) {
			temp = true;
		}
        else if (model != null && model.equals("M15-335D")) {
            temp = true;
        }
        else if (model != null && model.equals("M15-3322")) {
            temp = true;
        }
        else if (model != null && model.equals("M15-460D")) {
            temp = true;
        }
		return temp;
	}
	
	// supportCalibrate
	public boolean supportCalibrate() {
		boolean temp = false;
		
		if (isBleOptical() == false) {
			temp = true;
		}
		else if (isBleOptical() == true && bleOpticalSupportActivitySleep() == true) {
			temp = true;
		}
		
		return temp;
	}

	/**
	 * Needs all three checks. Tracing examples: M15-176D is GPS optical, has speed and lacks
	 * activity sleep, so it gives true. M14-380D has activity sleep, so it gives false. M14-351D
	 * fails supportSpeed and gives false.
	 */
	public boolean support3Dsensor() {
		boolean temp = false;

		if (supportGpsOptical() == true && supportSpeed() == true && bleOpticalSupportActivitySleep() == false) {
			temp = true;
		}

		return temp;
	}


	// supportSpeed
	public boolean supportSpeed() {
		// The BLE optical models minus M14-351D and M14-360D. A null model gives false.
		boolean temp = false;
		
		if (model != null && isBleOptical() == true && !model.equals("M14-351D")
		    && !model.equals("M14-360D")) {
			temp = true;
		}
		return temp;
	}

    // supportStride
    public boolean supportStride() {
        // Defaults to true, including for a null model. Only a model containing "M14-351D" turns
        // it off.
        boolean temp = true;

        if (model != null) {
            if (model.contains("M14-351D")) {
                temp = false;
            }
        }

        return temp;
    }

	// support Heart Rate
	public boolean supportHeartRate() {
		// Defaults to true, including for a null model. Any model containing one of the three
		// codes turns it off, and "M14-680" also drives notPair.
		boolean temp = true;

		if (model != null) {
			if (model.contains("M14-1125")) {
				temp = false;
			} else if(model.contains("M14-1298")){
				temp = false;
			}else if (model.contains("M14-680")) {
				temp = false;
			}
		}

		return temp;
	}

    /**
     * Uses contains rather than equals, so a model string that embeds one of these codes also
     * matches. M15-250 is listed here but not in isBleOptical, so it still counts as non-optical
     * in supportCalibrate and fails supportSpeed in support3Dsensor.
     */
    public boolean bleOpticalSupportActivitySleep() {
        boolean temp = false;

        if (model != null && model.contains("M14-380D")) {
            temp = true;
        }
        else if (model != null && model.contains("M15-266D")) {
            temp = true;
        }
        else if (model != null && model.contains("M15-265D")) {
            temp = true;
        }
        else if (model != null && model.contains("M15-267D")) {
            temp = true;
        }
        else if (model != null && model.contains("M14-352D")) {
            temp = true;
        }
        else if (model != null && model.contains("M14-361D")) {
            temp = true;
        }
        else if (model != null && model.contains("M14-383D")) {
            temp = true;
        }
        else if (model != null && model.contains("M15-335D")) {
            temp = true;
        }
        else if (model != null && model.contains("M15-376D")) {
            temp = true;
        }
        else if (model != null && model.contains("M15-250")) {
            temp = true;
        }
        else if (model != null && model.contains("M15-525D")) {
            temp = true;
        }
        else if (model != null && model.contains("M15-522D")) {
            temp = true;
        }
        else if (model != null && model.contains("M15-615D")) {
            temp = true;
        }
        else if (model != null && model.contains("M16-408")) {
            temp = true;
        }
        return temp;
    }

	/**
	 * Exact-match list independent of the BLE optical checks. A null model gives false.
	 */
	public boolean supportFullyAutoSleep() {
		boolean temp = false;
		
		if (model != null && model.equals("M15-365")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-366")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-144")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-628")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-402")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-309")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-250")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-3322")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-522D")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-408D")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-460D")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-332")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-615D")) {
			temp = true;
		}
		else if (model != null && model.equals("M16-408")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-646D")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-303")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-307")) {
			temp = true;
		}
		else if (model != null && model.equals("M15-248")) {
			temp = true;
		}
		
		return temp;
	}
	
	/**
	 * True only for the four listed model codes.
	 */
	public boolean supportSendEmail() {
		boolean temp = false;
		
		if (model != null && model.equals("M15-626")) {
			temp = true;
		}
		
		else if (model != null && model.equals("M15-248")) {
			temp = true;
		}
		
		else if (model != null && model.equals("M15-627")) {
			temp = true;
		}
		
		else if (model != null && model.equals("M15-629")) {
			temp = true;
		}
		
		return temp;
	}
	
	/**
	 * Returns a new list on each call, so callers may modify it. A null model gives an empty list,
	 * and any unlisted model gets English only.
	 */
	public List<Settings.Language> getSupportLanguages() {
		List<Settings.Language> languages = new ArrayList<Settings.Language>();
		if (model != null) {
			if (model.equals("M14-1393") || model.equals("M15-267D") || model.equals("M15-525D")
                    || model.equals("M15-615D") || model.equals("M16-408") || model.equals("M15-522D")
                    || model.equals("M15-646D") || model.equals("M15-376D")) {
				languages.add(Settings.Language.ENGLISH);
				languages.add(Settings.Language.FRENCH);
				languages.add(Settings.Language.SPANISH);
				languages.add(Settings.Language.ITALIAN);
				languages.add(Settings.Language.GERMAN);
				languages.add(Settings.Language.DUTCH);
				languages.add(Settings.Language.PORTUGUESE);
			} else if (model.equals("M14-1394")) {
				languages.add(Settings.Language.SIMPLIFIED_CHINESE);
			} else if (model.equals("M14-1395") || model.equals("M15-365")) {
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
			}
            else {
				languages.add(Settings.Language.ENGLISH);
			}
		}
		
		return languages;
	}
	
	/**
	 * Keyed on its own model list, separate from getSupportLanguages, so a model added to one
	 * method must be added to the other to keep them in step. A null model gives the empty string,
	 * and an unlisted model gives "E".
	 */
	public String getSupportLanguagesType() {
		String languages = "";
		
		if (model != null) {
			if (model.equals("M14-1393")) {
				languages = "ML";
			}
			else if (model.equals("M14-1394")) {
				languages = "C";
			}
			else if (model.equals("M14-1395") || model.equals("M15-365")) {
				languages = "CE";
			}
			else if (
					 model.equals("M15-266D") || model.equals("M15-335D")
					|| model.equals("M15-267D")
					|| model.equals("M15-525D")
					|| model.equals("M15-522D")
					|| model.equals("M15-646D")
					|| model.equals("M15-615D")
					|| model.equals("M16-408")
					|| model.equals("M15-376D")
					) {
				languages = "ML";
			}
			else {
				languages = "E";
			}
		}
		
		return languages;
	}

	/**
	 * Plain accessor pair. No constructor or other method here sets this flag.
	 */
	public boolean isHasHrm() {
		return hasHrm;
	}

	public void setHasHrm(boolean hasHrm) {
		this.hasHrm = hasHrm;
	}

	/**
	 * Substring match on "M14-680". A null model gives false.
	 */
	public boolean notPair() {
		boolean temp = false;

		if (model != null && model.contains("M14-680")) {
			temp = true;
		}

		return temp;
	}
}
