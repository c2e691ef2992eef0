/*
 * Holds the app-wide user session as a lazily created singleton, and converts its values to and
 * from fixed-size byte frames exchanged with a wearable device. setUp gives every manager one
 * Context, once. loadUser reads the stored user ID from shared preferences and fills the public
 * user, settings, calibration, device info, notification and heart-rate fields. Incoming frames
 * pass through updateSettings0, updateSettings1, handleSettings2 and handleBasicData, which keep
 * raw leftovers in settings0Temp, settings2 and tempRecordLists so that toSettings0 and
 * toSettings2 can echo them back. Outgoing frames come from toSettings0/1/2, the toBle indexes,
 * getBytes and getConfigBytes. setUp must run before any method that touches context, and loadUser
 * before the encoders, which emit empty or zero-filled output while user or settings are null.
 */
package com.cynerix.goup.manager;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.baidu.mapapi.SDKInitializer;
import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.gps.TrackRecordManager;
import com.cynerix.goup.model.BasicLapRecord;
import com.cynerix.goup.model.Calibration;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.HeartRateSettings;
import com.cynerix.goup.model.NotificationInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.newcocloud.CloudManager;
import com.cynerix.goup.profile.Profile;
import com.cynerix.goup.profile.ProfileFactory;
import com.cynerix.goup.thirdpartycloud.RunKeeperManager;
import com.cynerix.goup.thirdpartycloud.StravaManager;
import com.cynerix.goup.thirdpartycloud.UnderArmourManager;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Used as a plain singleton through getInstance; MODE_PRIVATE in setPreferenceUserID resolves
 * through the Context constants inherited from Activity.
 */
public class Session extends Activity{
    
    /**
     * Created on the first getInstance call; clearUserSession and toSettings2 go through it rather
     * than through this.
     */
    private static Session instance = null;
    public static final String TAG = "Session";
    /**
     * Shared between toBle calls: index 0 fills it with the current local time and index 4 reads
     * and shifts it, so index 4 needs an earlier index 0 call on this session.
     */
    private Calendar cal;
    /**
     * Becomes true only at the end of the first setUp call that finds context null.
     */
    public boolean hasSetUp = false;
    public boolean isFirst = false;
    
    public boolean shouldSync;
    public Date lastTouchTime = new Date();
   
    public User user;
    public Settings settings;
    public Calibration calibration;
    public DeviceInfo deviceInfo;
    public NotificationInfo notificationInfo;
    public HeartRateSettings heartRateSettings;
    public TimeZone appTimeZone;
    Context context;
    public int index = 0;
    public int[] settings2;
    /**
     * Read only by toBle index 3, where it picks 0x30 instead of 0x00 for the first byte after the
     * SET prefix.
     */
    private boolean forMrWai = false;
    public boolean hasHrm = false;
    /**
     * When true, toBle index 3 sends 0 in the face byte whatever settings.showFaceOn holds.
     */
    public boolean isAdo = false;
    /**
     * Set by sendActivity and returned by getBleNotificationActivity; nothing else in this class
     * reads it.
     */
    public Class<? extends Activity> activity = null;
    
    /**
     * Raw bytes received from the device, expected in 20-byte rows; handleBasicData consumes them
     * and sets this back to null.
     */
    public List<Byte> tempData;
    public Date lastDate;
    /**
     * Result of the last handleBasicData call, with the last group in tempData first.
     */
    public List<BasicLapRecord> tempRecordLists;
    public int webId = -1;
    public String password = "";
    public boolean chestStrap = false;

    /**
     * Bytes 9..17 of the last 20-byte packet accepted by updateSettings0, kept unsigned so
     * toSettings0 can send them back unchanged; toSettings0 emits nothing until this is set.
     */
    public int[] settings0Temp;

    public NotificationManager notificationManager;
    
    /**
     * Synchronized so two threads calling it together cannot each build a session; after the first
     * call it returns the same object every time.
     */
    public static synchronized Session getInstance(){
        if(instance == null){
            instance = new Session();
        }
        return instance;
    }

    /**
     * connectionHost starts as UNKNOWN and no method of this class changes it afterwards.
     */
    public Session(){
        this.hasSetUp = false;
        connectionHost = ConnectionHost.UNKNOWN;
    }
    
    /**
     * Only the first call does any work: it stores context, and every later call sees context
     * non-null and returns, even if given a different Context. appTimeZone is resolved before any
     * manager is set up, and hasSetUp is set last, after DLog is configured.
     */
    public void setUp(Context context){
        if(this.context == null){
            this.context = context;
            setUpTimeZone();

            SDKInitializer.initialize(context);
            
            GoUpDB.getInstance(context).setUp();
            ScheduleManager.getInstance().setUp(context);
            ActivityManager.getInstance().setUp(context);
            SleepManager.getInstance().setUp(context);
            RunManager.getInstance().setUp(context);   
            UserManager.getInstance().setUp(context);
            FoodManager.getInstance().setUp(context);
        
            GpsRecordManager.getInstance().setUp(context);
            DeviceManager.getInstance().setUp(context);
            DeviceManagerByHrm.getInstance().setUp(context);
            DeviceInfoManager.getInstance().setUp(context);
            ConnectionManager.getInstance().setUp(context);    
            
            NotificationInfoManager.getInstance().setUp(context);
            HeartRateSettingsManager.getInstance().setUp(context);
            ReminderManager.getInstance().setUp(context);
            UpgradeManager.getInstance().setUp(context);
            RunKeeperManager.getInstance().setUp(context);
            StravaManager.getInstance().setUp(context);
            UnderArmourManager.getInstance().setUp(context);
            WorkoutManager.getInstance().setUp(context);
            TrackRecordManager.getInstance().setUp(context);
            CloudManager.getInstance().setUp(context);
            BleUpgradeManager.getInstance().setUp(context);
            DLog.setPackageName(context.getPackageName());
            DLog.setKeepLog(false);
            hasSetUp = true;
        }
    }
    
    
    
    public void setForMrWai(boolean forMrWai){
        this.forMrWai = forMrWai;
    }
    
    public void setHashrm(boolean hasHrm){
        this.hasHrm = hasHrm;
    }
    
    /**
     * commit writes synchronously, so an immediate loadUser already sees the new ID; 0 is the
     * value loadUser treats as no user.
     */
    public void setPreferenceUserID(int userID){
        SharedPreferences pref = context.getSharedPreferences("MyPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("userID", userID);
        editor.commit();
    }
    
    /**
     * The 0 passed to getSharedPreferences is MODE_PRIVATE, and a missing key also reads as 0. A
     * nonzero ID whose user cannot be loaded leaves every session field as it was.
     */
    public void loadUser(){
        DLog.e(TAG, "loadUser(A)");
        int userID = context.getSharedPreferences("MyPreferences",0).getInt("userID", 0);
        DLog.e(TAG, "loadUser userID:"+userID);
        if(userID != 0){
            DLog.e(TAG, "loadUser(B)");
            User user = UserManager.getInstance().loadUser(userID);
            
            
            if(user != null){
                DLog.e(TAG, "loadUser(C)");
                Settings settings = SettingsManager.getInstance().loadSettings(user);
                Calibration calibration = SettingsManager.getInstance().loadCalibration(user);
                DeviceInfo deviceInfo =  DeviceInfoManager.getInstance().
                        loadDeviceInfo(user);
                NotificationInfo notificationInfo = 
                        NotificationInfoManager.getInstance().loadNotificationInfo(user);
                HeartRateSettings heartRateSettings = 
                        HeartRateSettingsManager.getInstance().load(user);
                
                // A missing heart-rate record is replaced by a default object, so a committed load
                // never leaves this field null.
                if(heartRateSettings == null){
                    heartRateSettings = new HeartRateSettings();
                }
                // Runs for any loaded user, even when the settings or calibration checked below
                // turn out to be missing.
                ReminderManager.getInstance().load(user);
                
                String msg =  "deviceInfo is null";
                if(deviceInfo != null){
                    msg = "deviceInfo is not null, id:"+deviceInfo.deviceID+", not a cracker";
                    if(deviceInfo.getDeviceType() == DeviceInfo.DeviceType.CRACKER){
                        msg = "deviceInfo is not null, id:"+deviceInfo.deviceID+", is a cracker";
                    }
                }
                DLog.e(TAG, msg);
                
                
                // Settings and calibration must both load for the session to switch user; the
                // other values are committed together with them even when null, so a user without
                // a stored device ends up with deviceInfo null.
                if(settings != null && calibration != null){
                    DLog.e(TAG, "loadUser(D)");
                    this.user = user;
                    this.settings = settings;
                    this.calibration = calibration;
                    this.deviceInfo = deviceInfo;
                    this.notificationInfo = notificationInfo;
                    this.heartRateSettings = heartRateSettings;
                }
                
                // Tests the session fields, not the locals, so when the new settings or
                // calibration were missing the profile is applied to whatever the session held
                // before.
                if(this.deviceInfo != null && this.user != null && this.settings != null){
                    
                    // ProfileFactory picks a Profile for the device info and apply adjusts the
                    // user and settings in place; the alarm flag is logged after that adjustment.
                    Profile profile = ProfileFactory.getInstance().factory(this.deviceInfo);
                    
                    
                    profile.apply(this.user, this.settings);
                    DLog.e(TAG, "alarm on"+this.settings.alarmOn);
                    
                }
                
               
                
            }
        }else{
            // With no stored ID the user, settings, calibration and device info are cleared, while
            // notificationInfo and heartRateSettings keep their previous values.
            this.user = null;
            this.settings = null;
            this.calibration = null;
            this.deviceInfo = null;
            
        }
    }
    
    /**
     * Splits tempData into 20-byte rows grouped four at a time: rows 0 and 1 of a group feed
     * basicLap, rows 2 and 3 feed lastLap, and even rows lose bytes 16..19, so each complete group
     * yields one BasicLapRecord from 36 + 36 bytes. Example: 200 bytes form rows 0..9; rows 0..3
     * and 4..7 give two records, and rows 8..9 are dropped because no fourth row closes their
     * group.
     */
    public List<BasicLapRecord> handleBasicData(){
        DLog.e(TAG, "handleBasicData()");
       List<BasicLapRecord> records = new ArrayList<BasicLapRecord>();
       if(tempData != null){
           Byte[] bytesArray = tempData.toArray(new Byte[tempData.size()]);
           DLog.e(TAG, "temp data size:"+tempData.size());
           // Takes the DeviceManager's device, not this.deviceInfo; without one no records are
           // built, yet tempData is still cleared below.
           DeviceInfo deviceInfo = DeviceManager.getInstance().deviceInfo;
           if(deviceInfo != null){
               List<Byte> basicLap = new ArrayList<Byte>();
               List<Byte> lastLap = new ArrayList<Byte>();
               // row always equals i / 20, because it is incremented right after the last byte of
               // each row (i = 19, 39, 59, ...).
               int row = 0;
               
               for(int i = 0; i < bytesArray.length; i++){
                   
                   int indexInRow = i%20;
                   int lapRow = row%2;
                   int dataRow = row%4;
                                  
                   // Keeps every byte of odd rows but only bytes 0..15 of even rows, so row 0
                   // gives 16 bytes and row 1 gives 20.
                   if(lapRow != 0 || (indexInRow != 16 && indexInRow != 17 && indexInRow != 18 && indexInRow != 19)){
                    
                       if(dataRow == 0 || dataRow == 1){
                           basicLap.add(bytesArray[i]);
                       }else{
                           lastLap.add(bytesArray[i]);
                       }
                   }
                   
                   
                   
                   // dataRow 3 implies lapRow 1, so this fires once per four rows, at i = 79, 159,
                   // 239 and so on, tagging the record with the current device ID.
                   if(lapRow == 1 && dataRow == 3 && indexInRow == 19){
                       BasicLapRecord blr = new BasicLapRecord(basicLap, lastLap, deviceInfo.deviceID);
                       records.add(blr);
                       basicLap = new ArrayList<Byte>();
                       lastLap = new ArrayList<Byte>();
                       DLog.e(TAG, "reset arraylists");
                   }
                   
                   if((i-19)%20 == 0){
                       row++;
                   }
               }
           }
           
           
           // Reversed so the group that came last in tempData is first in the returned list.
           Collections.reverse(records);
           
       }
       // tempData is dropped on every call, so a second call without new data returns an empty
       // list.
       this.tempData = null;
       this.tempRecordLists = records;
       return this.tempRecordLists;
   }
    
    
  
    
    /**
     * Reads a 20-byte heart-rate-zone packet: byte 0 is the selected zone index and bytes 1..8 are
     * eight zone heart rates, each read unsigned so 0xF0 becomes 240. Packets of any other length,
     * or a null settings, change nothing.
     */
    public void updateSettings1(byte[] b){
        DLog.e(TAG, "updateSettings1()");
        DLog.e(TAG, "b:" +AndUtils.stringFromBytes(b));
        if(b.length == 20){
            if(this.settings!=null){
                int zoneSelected = b[0] & 0xff;
                int[] zoneHrs = new int[8];
                int value;
                for(int i = 1; i < 9; i++){
                    
                    value = b[i] & 0xff;
                    zoneHrs[i-1] = value;
                    DLog.e(TAG, "zone value:"+value);
                }
                
                // An index outside HrLevel keeps the previous hrLevel, but the zone values below
                // are still replaced.
                if(zoneSelected >= 0 && zoneSelected < Settings.HrLevel.values().length){
                    this.settings.hrLevel = Settings.HrLevel.values()[zoneSelected];
                }
                this.settings.zoneHrs = zoneHrs;
                DLog.e(TAG, "hrLevel:"+settings.hrLevel);
            }
        }
    }
    
    /**
     * Decodes the profile packet that toSettings0 mirrors: gender bit, age, unit bit, big-endian
     * kg in bytes 3..4, cm, big-endian lb in bytes 6..7, inches. Example: bytes 3..4 of 0x00 0x46
     * give 70 kg. Nothing changes unless user and settings are loaded and the length is exactly
     * 20.
     */
    public void updateSettings0(byte[] b){
        DLog.e(TAG, "updateSettings0()");
        DLog.e(TAG, "b:" +AndUtils.stringFromBytes(b));
        
        if(this.user != null && this.settings != null && b.length == 20){
            int genderInt = b[0] & 0x01;
            int ageInt = b[1] & 0xff;
            int unitInt = b[2] & 0x01;
            int weightInKg = ((b[3] & 0xff) << 8) | (b[4] & 0xff);
            int heightInCm = b[5] & 0xff;
            int weightInLb = ((b[6] & 0xff) << 8) | (b[7] & 0xff);
            int heightInInch = b[8] & 0xff;
            
            
            DLog.e(TAG, "genderInt:"+genderInt);
            DLog.e(TAG, "ageInt:"+ageInt);
            DLog.e(TAG, "unitInt:"+unitInt);
            DLog.e(TAG, "weightInKg:"+weightInKg);
            DLog.e(TAG, "heightInCm:"+heightInCm);
            DLog.e(TAG, "weightInLb:"+weightInLb);
            DLog.e(TAG, "heightInInch:"+heightInInch);
            
            
            // Bytes 9..17 are not interpreted here; they are kept so toSettings0 can write them
            // back in the same positions.
            settings0Temp = new int[9];
            
            int value;
            for(int i = 9; i < 18; i++){
                value = b[i] & 0xff;
                settings0Temp[i-9] = value;
                DLog.e(TAG, "b["+i+"] "+value);
            }
            

            // Unit bit 0 means US, with height and weight taken from the inch and pound fields;
            // bit 1 switches to UK and the metric fields, matching toSettings0, which sends US as
            // 0.
            Settings.Unit unit = Settings.Unit.US;

            this.user.gender = genderInt == 1 ? 
                                User.Gender.FEMALE:User.Gender.MALE;
                                
            user.setAge(ageInt);
            user.height = heightInInch;
            user.weight = weightInLb;
            if(unitInt == 1){
                unit = Settings.Unit.UK;
                user.height = heightInCm;
                user.weight = weightInKg;
            }
            
            settings.setUnit(unit);
            
           
            
        }
    }
    
    /**
     * Needs at least 18 bytes, otherwise the loop throws ArrayIndexOutOfBoundsException; bytes
     * past index 17 are ignored.
     */
    public void handleSettings2(byte[] b){
        settings2 = new int[18];
        for(int i = 0; i < 18; i++){
            settings2[i] = b[i] & 0xff;
        }
    }
    
    /**
     * Echoes the frame stored by handleSettings2 as 20 bytes: bytes 0..6 and 12..17 unchanged,
     * bytes 7..11 replaced by the first five values AndUtils.timeArrayByDate gives for the current
     * moment in the singleton's appTimeZone, then the 0xc2 0xcc trailer.
     */
    public byte[] toSettings2(){
        List<Byte> bytes = new ArrayList<Byte>();
        if(settings2 != null){
            
            for(int i = 0; i < 7; i++){
                bytes.add((byte)settings2[i]);
            }
            
            int[] times = AndUtils.timeArrayByDate(new Date(),
                    Session.getInstance().appTimeZone);
            bytes.add((byte)times[0]);
            bytes.add((byte)times[1]);
            bytes.add((byte)times[2]);
            bytes.add((byte)times[3]);
            bytes.add((byte)times[4]);
            
            
            
            for(int i = 12; i < 18; i++){
                bytes.add((byte)settings2[i]);
            }
            bytes.add((byte)0xc2);
            bytes.add((byte)0xcc);
            
            // Clearing settings2 makes the echo one-shot: a second call without a new
            // handleSettings2 builds from an empty list.
            settings2 = null;
            
        }
        return AndUtils.toByteArray(bytes);
    }
    
    /**
     * Builds the 20-byte reply to updateSettings0: gender, age, unit, kg (two bytes, big-endian),
     * cm, lb (two bytes, big-endian), inches, the nine saved bytes, then 0xc0 0xcc. Both unit
     * systems are always sent, each from UserManager's conversion of the stored user.
     */
    public byte[] toSettings0(){
        List<Byte> bytes = new ArrayList<Byte>();
        
        if(this.user != null && this.settings != null
                   && this.settings0Temp != null){
            int gender = this.user.gender == User.Gender.FEMALE ? 1 : 0;
            int age = this.user.getAge();
            int unit = this.settings.getUnit() == Settings.Unit.US ? 0:1;
            // set range
            age = Math.min(Math.max(age, 5), 99);

            // add
            bytes.add((byte)(gender));
            bytes.add((byte)(age));
            bytes.add((byte)(unit));
            
            int weightInKg = (int)UserManager.getInstance().getWeightInKG(this.user);
            int heightInCm = (int)UserManager.getInstance().getHeightInCM(this.user);
            int weightInLb = (int)UserManager.getInstance().getWeightInLB(this.user);
            int heightInInch = (int)UserManager.getInstance().getHeightInInch(this.user);
            
            
            // kg is capped at 255, so its high byte is always 0; lb can need two bytes, e.g. 561
            // goes out as 0x02 0x31; cm and inches stay within 91..241 and 35..95.
            weightInKg = Math.min(Math.max(weightInKg, 20),255);
            heightInCm = Math.min(Math.max(heightInCm, 91), 241);
            weightInLb = Math.min(Math.max(weightInLb, 44), 561);
            heightInInch = Math.min(Math.max(heightInInch, 35), 95);
            
            
            bytes.add((byte)((weightInKg >> 8) & 0xff)); // weight in kg
            bytes.add((byte)((weightInKg)  & 0xff));
            bytes.add((byte)heightInCm);
            
            bytes.add((byte)((weightInLb >> 8) & 0xff)); // weight in lb
            bytes.add((byte)((weightInLb)  & 0xff));
            bytes.add((byte)heightInInch);
            
            // The nine unsigned values saved by updateSettings0 go out in their original order,
            // narrowed back to bytes.
            for(int b : this.settings0Temp){
                bytes.add((byte)b);
            }
            
            
            bytes.add((byte)0xc0);
            bytes.add((byte)0xcc);
            
        }
        
        
        return AndUtils.toByteArray(bytes);
    }
    
    
    /**
     * Builds the heart-rate-zone frame read by updateSettings1: selected zone ordinal, zone heart
     * rates, zero padding, then 0xc1 0xcc; it is empty while user or settings is null.
     */
    public byte[] toSettings1(){
        List<Byte> bytes = new ArrayList<Byte>();
        
        if(this.settings != null && this.user != null){
            
            int age = this.user.getAge();
            age = Math.min(Math.max(age, 5), 99);
            
            int zoneSelected = this.settings.hrLevel.ordinal();
            bytes.add((byte)(zoneSelected));
            
            // Any zoneHrs that is not exactly eight values is replaced by zones
            // AndUtils.getHrZoneValues derives from the age clamped above to 5..99, followed by
            // two zero bytes.
            if(this.settings.zoneHrs == null || this.settings.zoneHrs.length != 8){

                int[] hrZones = AndUtils.getHrZoneValues(age);
                
                for(int i : hrZones){
                    // Each rate is clamped to 30..240 so it fits an unsigned byte; 240 goes out as
                    // 0xF0 and updateSettings1 reads it back as 240.
                    bytes.add((byte)Math.min(Math.max(i, 30), 240));
                }
                bytes.add((byte)0); // temp
                bytes.add((byte)0);
            }else{
                for(int i : this.settings.zoneHrs){
                    bytes.add((byte)Math.min(Math.max(i, 30), 240));
                }
            }
            
            // i runs from 9 to 17, writing nine zero bytes.
            for(int i= 9; i<18; i++){
                bytes.add((byte)0);
            }
            
            bytes.add((byte)0xc1);
            bytes.add((byte)0xcc);
        }
        
        
        return AndUtils.toByteArray(bytes);
    }
    
    /**
     * Returns one 20-byte frame per index 0..4: the three SET bytes, fifteen payload bytes, then
     * the index itself and 0xff. Any other index, or a null user or settings, gives an empty
     * array.
     */
    public byte[] toBle(int index){
        DeviceInfo deviceInfo = DeviceManager.getInstance().deviceInfo;
        // With no connected device, supportInchLB stays false and canStoreLB true, so height and
        // weight follow distanceUnit; getBytes defaults both to false instead.
        boolean supportInchLB = false;
        boolean canStoreLB = true;
        if(deviceInfo != null){
            supportInchLB = deviceInfo.supportInchLB();
            canStoreLB = deviceInfo.canStoreLB();
        }
        List<Byte> bytes = new ArrayList<Byte>();
        if(this.user != null && this.settings != null){
            if(index == 0){
                String set = "SET";
                try {
                    byte[] sets = set.getBytes("US-ASCII");
                    AndUtils.appendBytes(bytes, sets);
                } catch (UnsupportedEncodingException e) {}
                // Stored in the field so index 4 can reuse this same moment.
                cal = Calendar.getInstance();
                
                Date date = new Date();
                
                cal.setTime(date);
                
                // Date fields are in local time, and the year is sent as its offset from 2000 in
                // one byte.
                int year = cal.get(Calendar.YEAR)-2000;
                int month = cal.get(Calendar.MONTH)+1;
                int day = cal.get(Calendar.DATE);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                int second = cal.get(Calendar.SECOND);
                bytes.add((byte)year);
                bytes.add((byte)month);
                bytes.add((byte)day);
                bytes.add((byte)hour);
                bytes.add((byte)minute);
                bytes.add((byte)second);
                
                bytes.add((byte)(this.settings.timeFormat.ordinal()));
                bytes.add((byte)(this.settings.display));
                DLog.e(TAG,"toBle "+ this.settings.distanceUnit);
                bytes.add((byte)(this.settings.distanceUnit.ordinal()));
                
                // Sex is encoded with MALE as 1, the opposite of toSettings0, where FEMALE is 1.
                int sex = user.gender == User.Gender.MALE ? 1 : 0;
                bytes.add((byte)(sex));
                int age = this.user.getAge();
                age = Math.max(age, 5);
                bytes.add((byte)Math.min(age,99));
                
                // user.height is only a starting value; every branch below overwrites it with a
                // converted figure.
                int height = user.height;
                
                // Devices that can store pounds get centimetres when they support inch/lb or when
                // distance is in km, otherwise inches, clamped to 53..241; other devices always
                // get centimetres clamped to 91..241. Example: 70 inches with miles selected on an
                // lb-capable device without inch/lb support is sent as 70.
                if(canStoreLB){
                    if(supportInchLB){
                        height = (int)UserManager.getInstance()
                                .getHeightInCM(this.user);
                        DLog.e(TAG,"height 4: "+ height);
                        
                    }else if(this.settings.distanceUnit == Settings.DistanceUnit.KM){
                        height = (int)UserManager.getInstance()
                                .getHeightInCM(this.user);
                        
                        DLog.e(TAG,"height 5: "+ height);
                        
                    }else{
                        height = (int)UserManager.getInstance()
                                .getHeightInInch(this.user);
                        DLog.e(TAG,"height 6: "+ height);
                    }
                    DLog.e(TAG,"height 1: "+ height);
                    height = Math.max(height, 53);
                    height = Math.min(height, 241);
                }else{
                    height = (int)UserManager.getInstance()
                            .getHeightInCM(this.user);
                    DLog.e(TAG,"height 2: "+ height);
                    
                    height = Math.max(height, 91);
                    height = Math.min(height, 241);
                }
                
                DLog.e(TAG,"height 3: "+ height);
                bytes.add((byte)(height));
                
                int weight = user.weight;
                
                // The same branch choice picks kg or lb; lb-capable devices accept up to 65535 in
                // two bytes, others get kg capped at 251.
                if(canStoreLB){
                    if(supportInchLB){
                        weight = (int)UserManager.getInstance()
                                .getWeightInKG(this.user);
                    }else if(this.settings.distanceUnit == Settings.DistanceUnit.KM){
                        weight = (int)UserManager.getInstance()
                                .getWeightInKG(this.user);
                    }else{
                        weight = (int)UserManager.getInstance()
                                .getWeightInLB(this.user);
                    }
                    
                 
                    weight = Math.max(weight, 20);
                    weight = Math.min(weight, 65535);
                }else{
                    weight = (int)UserManager.getInstance()
                            .getWeightInKG(this.user);
                    weight = Math.max(weight, 20);
                    weight = Math.min(weight, 251);
                }
                
                // Weight goes out little-endian here, unlike the big-endian fields of toSettings0;
                // 180 lb becomes 0xB4 0x00.
                bytes.add((byte)(weight & 0xff));
                bytes.add((byte)(weight >> 8 & 0xff));
                
                int idleTimeOn = this.settings.idleTimeOn?1:0;
                // idleTimeOn sits at byte 17, so the 0 that follows is the frame number at byte 18
                // and 0xff ends the frame at byte 19.
                bytes.add((byte)(idleTimeOn & 0xff));
                bytes.add((byte)(0));
                bytes.add((byte)(0xff));
                
            }else if(index == 1){
                String set = "SET";
                try {
                    byte[] sets = set.getBytes("US-ASCII");
                    AndUtils.appendBytes(bytes, sets);
                } catch (UnsupportedEncodingException e) {}
                
                // The three switch bits are inverted: each is 1 when sleepAuto is not 1, when the
                // alarm is off, or when vibration is off, and only the low bit of the date format
                // ordinal is kept. Example: sleepAuto 1, alarm on, vibration off, date format
                // ordinal 1 gives 0x20 | 0x10 = 0x30.
                int sleepAuto = this.settings.sleepAuto == 1?0:1;
                int alarm = this.settings.alarmOn?0:1;
                int vibration = this.settings.vibrationOn?0:1;
                
                
                int dateFormatIndex = this.settings.dateFormat.ordinal();
                int chkBit = (sleepAuto&0x01)<<7
                                 |(alarm&0x01)<<6
                                 |(vibration&0x01)<<5
                                 |(dateFormatIndex & 1)<<4;
                
                
                bytes.add((byte)chkBit);
                
                // Only the hour and minute of each interval from timesFromTimeInterval are sent.
                int[] toBedTimes = AndUtils.timesFromTimeInterval(this.settings.timeToBed);
                
                int toBedHour = toBedTimes[0];
                int toBedMinute = toBedTimes[1];
                bytes.add((byte)toBedHour);
                bytes.add((byte)toBedMinute);
                
                int[] wakeUpTimes = AndUtils.timesFromTimeInterval(this.settings.wakeUpTime);
                int wakeUpHour = wakeUpTimes[0];
                int wakeUpMinute = wakeUpTimes[1];
                
                bytes.add((byte)wakeUpHour);
                bytes.add((byte)wakeUpMinute);
                
                // Example: a 1800-second window becomes 30 minutes; anything of an hour or more is
                // sent as 59.
                int window = this.settings.window/60; // seconds to minutes
                
                window = Math.max(window, 0);
                window = Math.min(window, 59);
                
                
                bytes.add((byte)window);
                
                int[] goalSleepTimes = AndUtils.timesFromTimeInterval(this.settings.goalSleep);
                
                int goalSleepHour = goalSleepTimes[0];
                int goalSleepMinute = goalSleepTimes[1];
                bytes.add((byte)goalSleepHour);
                bytes.add((byte)goalSleepMinute);
                
                // Holds settings.goalSteps, capped at 90000 so it fits three little-endian bytes,
                // e.g. 10000 goes out as 0x10 0x27 0x00.
                int goalSleepSteps = this.settings.goalSteps;
                goalSleepSteps = Math.max(goalSleepSteps, 0);
                goalSleepSteps = Math.min(goalSleepSteps, 90000);
                
                
                bytes.add((byte)(goalSleepSteps & 0xff));
                bytes.add((byte)(goalSleepSteps >> 8 & 0xff));
                bytes.add((byte)(goalSleepSteps >> 16 & 0xff));
                
                // Capped at 9999 and sent as two little-endian bytes.
                int goalCalories = this.settings.goalCalories;
                goalCalories = Math.max(goalCalories, 0);
                goalCalories = Math.min(goalCalories, 9999);
                
                
                bytes.add((byte)(goalCalories & 0xff));
                bytes.add((byte)(goalCalories >> 8 & 0xff));
                
                
                long idleTime = this.settings.idleTime;
                int[] idleTimeTimes = AndUtils.timesFromTimeInterval(idleTime);
                int idleTimeHr = idleTimeTimes[0];
                int idleTimeMin = idleTimeTimes[1];
                bytes.add((byte)idleTimeHr);
                bytes.add((byte)idleTimeMin);
                
                
                bytes.add((byte)(1&0xff));
                bytes.add((byte)0xff);
                
            }else if(index == 2){
                String set = "SET";
                try {
                    byte[] sets = set.getBytes("US-ASCII");
                    AndUtils.appendBytes(bytes, sets);
                } catch (UnsupportedEncodingException e) {}
                // Index 2 carries alerts, imperial body size, location, goal distance and
                // language; its height and weight are taken in inches and pounds without clamping,
                // and the weight is little-endian.
                int hourlyAlert = this.settings.hourlyAlertOn?1:0;
                bytes.add((byte)hourlyAlert);
                int[] startTime = 
                        AndUtils.timesFromTimeInterval(this.settings.phoneAlertStartTime);
                int phoneAlertStartHour = startTime[0];
                int phoneAlertStartMinute = startTime[1];
                int phoneAlertStartSecond = startTime[2];
             
                int[] endTime = 
                        AndUtils.timesFromTimeInterval(this.settings.phoneAlertEndTime);
                int phoneAlertEndHour = endTime[0];
                int phoneAlertEndMinute = endTime[1];
                int phoneAlertEndSecond = endTime[2];
                
                
                bytes.add((byte)phoneAlertStartHour);
                bytes.add((byte)phoneAlertStartMinute);
                bytes.add((byte)phoneAlertEndHour);
                bytes.add((byte)phoneAlertEndMinute);
                
                
                int height = (int)UserManager.getInstance().getHeightInInch(this.user);
                
                bytes.add((byte)height);
                
                int weigh = (int)UserManager.getInstance()
                        .getWeightInLB(this.user);
                
                bytes.add((byte)(weigh & 0xff));
                bytes.add((byte)(weigh >> 8 & 0xff));
                
                int location = this.settings.location.ordinal();
                bytes.add((byte)(location & 0xff));
                // A constant 0x01 follows the location ordinal at byte 12.
                bytes.add((byte)(0x01 & 0xff));
                
                int goalDistance;
                float goalDistanceInMile;
                // With km the stored goalDistance is sent unchanged; otherwise it is read as
                // hundredths of a mile, converted by AndUtils.mileCovertToKm and multiplied by
                // 1000, so 500 becomes 5.0 miles before conversion. Only the low 16 bits reach the
                // frame.
                if(this.settings.distanceUnit == Settings.DistanceUnit.KM){
                     goalDistance = this.settings.goalDistance;
                }else{
                    
                    goalDistanceInMile = (float)settings.goalDistance*1.0f/100.0f;
                    DLog.e(TAG,"goalDistanceInMile:"+ goalDistanceInMile);
                    goalDistance = (int)(AndUtils.mileCovertToKm(goalDistanceInMile)*1000);
                    DLog.e(TAG,"goalDistance:"+ goalDistance);
                }
                
                
                
                bytes.add((byte)(goalDistance & 0xff));
                bytes.add((byte)(goalDistance >> 8 & 0xff));
                bytes.add((byte)this.settings.language.ordinal());
                
                
                // Bytes 16 and 17 are zero, which puts the frame number at byte 18.
                for(int i = 16; i < 18; i++){
                    bytes.add((byte)0);
                }
                
                
                 
                bytes.add((byte)0x02);
                
                bytes.add((byte)0xFF);
                
                
                
            }else if(index == 3){
                // These three raw bytes are the same values US-ASCII gives for "SET" in the other
                // frames.
                bytes.add((byte)0x53);
                bytes.add((byte)0x45);
                bytes.add((byte)0x54);
                // Bytes 3..5: the first is 0x30 when the private flag near the top of the class is
                // set and 0 otherwise; the other two are always 0.
                for(int i=0; i< 3; i++){
                    if(i == 0){
                        if(forMrWai){
                            bytes.add((byte)0x30);
                        }else{
                            bytes.add((byte)0x00);
                        }
                    }else{
                        bytes.add((byte)0x00);
                    }
                }
                // Bytes 6..13 are zero, so language lands at byte 14 and autoLap at byte 15.
                for(int i=0; i<8; i++){
                    bytes.add((byte)0x00);
                }
                
                bytes.add((byte)this.settings.language.ordinal());
                bytes.add((byte)this.settings.autoLap.ordinal());
                DLog.e(TAG,"settings.autoLap"+this.settings.autoLap.ordinal());
                // The conditional covers the whole OR: 0 when isAdo or showFaceOn is true, 1 only
                // when both are false.
                int showFaceOn = isAdo || this.settings.showFaceOn?0:1;
                bytes.add((byte)showFaceOn);
                // Runs once, adding a single 0 at byte 17.
                for(int i=0; i< 1; i++){
                    bytes.add((byte)i);
                }
                bytes.add((byte)0x03);
                bytes.add((byte)0xFF);
                
                
                
            }
            else if(index == 4){
                bytes.add((byte)0x53);
                bytes.add((byte)0x45);
                bytes.add((byte)0x54);
                
                // Reads the offsets of the calendar set by the index 0 call, in the device default
                // zone, and moves it back by both, so its fields become UTC; every further index 4
                // call shifts the same calendar again.
                int zone = cal.get(Calendar.ZONE_OFFSET);
                int dst = cal.get(Calendar.DST_OFFSET);
                
                cal.add(Calendar.MILLISECOND, -(zone+dst));
                
                int year = cal.get(Calendar.YEAR)-2000;
                int month = cal.get(Calendar.MONTH) + 1;
                
                int day = cal.get(Calendar.DATE);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                int second = cal.get(Calendar.SECOND);
                bytes.add((byte)year);
                bytes.add((byte)month);
                bytes.add((byte)day);
                bytes.add((byte)hour);
                bytes.add((byte)minute);
                bytes.add((byte)second);
                
                
                DLog.e(TAG,"year: "+year+" month: "+month+" day: "+day
                        + " hour: "+hour+" min: "+minute
                        + " second: "+second);
                
                
                
                
                // These bytes come from appTimeZone's raw offset, without daylight saving, as
                // whole hours and the remaining minutes. Example: +5:30 is 19800000 ms, giving 5
                // and 30; -3:30 gives -3 and -30, sent as 0xFD and 0xE2.
                int timezoneHour = (int)Math.floor(appTimeZone.getRawOffset()/(1000*60*60));
                
                int timezoneMin = (appTimeZone.getRawOffset()%(1000*60*60))/(1000*60);
                
                bytes.add((byte)timezoneHour);
                bytes.add((byte)timezoneMin);
                
                DLog.e(TAG,"timezoneHour: "+timezoneHour+" timezoneMin: "+timezoneMin);
                
                
                // Seven zero bytes fill positions 11..17 before frame number 4 and 0xff.
                for(int i=0; i<7; i++){
                    bytes.add((byte)0x00);
                }
                bytes.add((byte)0x04);
                bytes.add((byte)0xFF);
            }
        }
        
        
        
        return AndUtils.toByteArray(bytes);
    }
    
    /**
     * Refreshes deviceInfo from storage for the current user, possibly to null; nothing happens
     * while no user is loaded.
     */
    public void loadDeviceInfo(){
        
        if(this.user != null){
            DeviceInfo deviceInfo = DeviceInfoManager.getInstance().loadDeviceInfo(this.user);
            this.deviceInfo = deviceInfo;
        }
    }
    
    /**
     * Stores 0 as the user ID and reloads, which takes loadUser's no-user branch and clears user,
     * settings, calibration and device info.
     */
    public void clearUserSession(){
        getInstance().setPreferenceUserID(0);
        getInstance().loadUser();
    }
    
    
    
    public enum ConnectionHost{
        UNKNOWN, CALIBRATION_HOME,
        CALIBRATION_RESULT, SETTINGS,
        CRACKER_SETTINGS, RECORD,
        FIRST_TIME, HOME, REMINDER
    }
    
    public ConnectionHost connectionHost;
    
    /**
     * Pins the app time zone to the device zone seen on first run: that ID is saved once, and
     * later runs reload it even if the device zone has changed since. An unknown saved ID makes
     * TimeZone.getTimeZone fall back to GMT.
     */
    private void setUpTimeZone(){
        SharedPreferences pref = 
        context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        
        String timeZoneID = pref.getString("timeZoneID", null);
        TimeZone timeZone;
        
        if(timeZoneID == null){
            DLog.e(TAG, "timeZoneID:"+timeZoneID); 
            
            timeZone = TimeZone.getDefault();
            
            timeZoneID = timeZone.getID();
            
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("timeZoneID", timeZoneID);
            editor.commit();
        } 
        
        appTimeZone = TimeZone.getTimeZone(timeZoneID);
        DLog.e(TAG, "timeZone:"+appTimeZone);
        
        
        
    }
    
    // three 20-byte blocks, each ending with 0xee 0xee
    public byte[] getBytes(){
        // Encodes the same values as toBle indexes 0..2 as one 60-byte array without SET prefixes:
        // block 1 holds date, display, body and idle data; block 2 the sleep, goal and idle-time
        // fields with 1 at byte 17; block 3 alerts, imperial body size, location, eight zeros and
        // 2. ByteArrayOutputStream.write(int) keeps only the low eight bits, so writing weight
        // then weight >> 8 gives a little-endian pair.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DeviceInfo deviceInfo = DeviceManager.getInstance().deviceInfo;
        boolean supportInchLB = false;
        // Unlike toBle, canStoreLB defaults to false here, so with no device height goes out in cm
        // clamped to 91..241 and weight in kg capped at 251.
        boolean canStoreLB = false;
        if(deviceInfo != null){
            supportInchLB = deviceInfo.supportInchLB();
            canStoreLB = deviceInfo.canStoreLB();
        }
        
        
        
            // The current local date and time open block 1 even when no user is loaded.
            Calendar cal = Calendar.getInstance();
            
            Date date = new Date();
            
            cal.setTime(date);
            
            
            int year = cal.get(Calendar.YEAR)-2000;
            int month = cal.get(Calendar.MONTH)+1;
            int day = cal.get(Calendar.DATE);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            int second = cal.get(Calendar.SECOND);
            stream.write(year);
            stream.write(month);
            stream.write(day);
            stream.write(hour);
            stream.write(minute);
            stream.write(second);
            
        

        
        
        if(this.user != null && this.settings != null){
            stream.write(this.settings.timeFormat.ordinal());
            stream.write(this.settings.display);
            DLog.e(TAG,"toBle "+ this.settings.distanceUnit);
            stream.write(this.settings.distanceUnit.ordinal());
            
            int sex = user.gender == User.Gender.MALE ? 1 : 0;
            stream.write(sex);
            int age = this.user.getAge();
            age = Math.max(age, 5);
            age = Math.min(age, 99);
            
            stream.write(age);
            
            int height = user.height;
            
            if(canStoreLB){
                if(supportInchLB){
                    height = (int)UserManager.getInstance()
                            .getHeightInCM(this.user);
                }else if(this.settings.distanceUnit == Settings.DistanceUnit.KM){
                    height = (int)UserManager.getInstance()
                            .getHeightInCM(this.user);
                }else{
                    height = (int)UserManager.getInstance()
                            .getHeightInInch(this.user);
                }
                height = Math.max(height, 53);
                height = Math.min(height, 241);
            }else{
                height = (int)UserManager.getInstance()
                        .getHeightInCM(this.user);
                
                height = Math.max(height, 91);
                height = Math.min(height, 241);
            }
            
            stream.write(height);
            
            int weight = user.weight;
            
            if(canStoreLB){
                if(supportInchLB){
                    weight = (int)UserManager.getInstance()
                            .getWeightInKG(this.user);
                }else if(this.settings.distanceUnit == Settings.DistanceUnit.KM){
                    weight = (int)UserManager.getInstance()
                            .getWeightInKG(this.user);
                }else{
                    weight = (int)UserManager.getInstance()
                            .getWeightInLB(this.user);
                }
                
             
                weight = Math.max(weight, 20);
                weight = Math.min(weight, 65535);
            }else{
                weight = (int)UserManager.getInstance()
                        .getWeightInKG(this.user);
                weight = Math.max(weight, 20);
                weight = Math.min(weight, 251);
            }
            
            stream.write(weight);
            stream.write(weight >> 8);
            
            int idleTimeOn = this.settings.idleTimeOn?1:0;
            stream.write(idleTimeOn);
            // Three zero bytes fill positions 15..17 of block 1 before its 0xee 0xee end.
            stream.write(0);
            stream.write(0);
            stream.write(0);
            stream.write(0xee);
            stream.write(0xee);
            
            // Same inverted switch bits and date-format bit as toBle index 1.
            int sleepAuto = this.settings.sleepAuto == 1?0:1;
            int alarm = this.settings.alarmOn?0:1;
            int vibration = this.settings.vibrationOn?0:1;
            
            
            int dateFormatIndex = this.settings.dateFormat.ordinal();
            
            int chkBit = (sleepAuto&0x01)<<7
                             |(alarm&0x01)<<6
                             |(vibration&0x01)<<5
                             |(dateFormatIndex & 1)<<4;
            stream.write(chkBit);
            
            int[] toBedTimes = AndUtils.timesFromTimeInterval(this.settings.timeToBed);
            
            int toBedHour = toBedTimes[0];
            int toBedMinute = toBedTimes[1];
            stream.write(toBedHour);
            stream.write(toBedMinute);
            
            int[] wakeUpTimes = AndUtils.timesFromTimeInterval(this.settings.wakeUpTime);
            int wakeUpHour = wakeUpTimes[0];
            int wakeUpMinute = wakeUpTimes[1];
            
            stream.write(wakeUpHour);
            stream.write(wakeUpMinute);
            
            int window = this.settings.window/60; // seconds to minutes
            
            window = Math.max(window, 0);
            window = Math.min(window, 59);
            
            
            stream.write(window);
            
            int[] goalSleepTimes = AndUtils.timesFromTimeInterval(this.settings.goalSleep);
            
            int goalSleepHour = goalSleepTimes[0];
            int goalSleepMinute = goalSleepTimes[1];
            stream.write(goalSleepHour);
            stream.write(goalSleepMinute);
            
            int goalSleepSteps = this.settings.goalSteps;
            goalSleepSteps = Math.max(goalSleepSteps, 0);
            goalSleepSteps = Math.min(goalSleepSteps, 90000);
            
            
            stream.write(goalSleepSteps);
            stream.write(goalSleepSteps >> 8);
            stream.write(goalSleepSteps >> 16);
            
            int goalCalories = this.settings.goalCalories;
            goalCalories = Math.max(goalCalories, 0);
            goalCalories = Math.min(goalCalories, 9999);
            
            
            stream.write(goalCalories);
            stream.write(goalCalories >> 8);
            
            
            long idleTime = this.settings.idleTime;
            int[] idleTimeTimes = AndUtils.timesFromTimeInterval(idleTime);
            int idleTimeHr = idleTimeTimes[0];
            int idleTimeMin = idleTimeTimes[1];
            stream.write(idleTimeHr);
            stream.write(idleTimeMin);
            
            // Bytes 15 and 16 of block 2 are zero and byte 17 is 1.
            stream.write(0);
            stream.write(0);
            stream.write(1);
            stream.write(0xee);
            stream.write(0xee);
            
            int hourlyAlert = this.settings.hourlyAlertOn?1:0;
            stream.write(hourlyAlert);
            int[] startTime = 
                    AndUtils.timesFromTimeInterval(this.settings.phoneAlertStartTime);
            int phoneAlertStartHour = startTime[0];
            int phoneAlertStartMinute = startTime[1];
            int phoneAlertStartSecond = startTime[2];
         
            int[] endTime = 
                    AndUtils.timesFromTimeInterval(this.settings.phoneAlertEndTime);
            int phoneAlertEndHour = endTime[0];
            int phoneAlertEndMinute = endTime[1];
            int phoneAlertEndSecond = endTime[2];
            
            
            stream.write(phoneAlertStartHour);
            stream.write(phoneAlertStartMinute);
            stream.write(phoneAlertEndHour);
            stream.write(phoneAlertEndMinute);
            
            
            int heightInch = (int)UserManager.getInstance().getHeightInInch(this.user);
            
            stream.write(heightInch);
            
            int weightLB = (int)UserManager.getInstance()
                    .getWeightInLB(this.user);
            
            stream.write(weightLB);
            stream.write(weightLB >> 8);
            
            int location = this.settings.location.ordinal();
           
            stream.write(location);
            
            // Eight zero bytes fill positions 9..16 of block 3, putting the 2 at byte 17.
            byte[] trueAthleteID = new byte[8];
            
            stream.write(trueAthleteID, 0, trueAthleteID.length);
                
            stream.write(2);
            stream.write(0xee);
            stream.write(0xee);
        }else{
            // With no user or settings each block keeps its length: 6 date bytes plus 12 zeros,
            // then 17 zeros and 1, then 17 zeros and 2, each followed by 0xee 0xee.
            byte[] zero = new byte[12];
            stream.write(zero, 0, zero.length);
            stream.write(0xee);
            stream.write(0xee);
            
            zero = new byte[17];
            stream.write(zero, 0, zero.length);
            stream.write(1);
            stream.write(0xee);
            stream.write(0xee);
            
            zero = new byte[17];
            stream.write(zero, 0, zero.length);
            stream.write(2);
            stream.write(0xee);
            stream.write(0xee);
        }
        
        return stream.toByteArray();
    }
    
    /**
     * Builds a 40-byte configuration record: 20 bytes of user name, 7 of model, 1 version byte, 10
     * from the serial number, then two zeros, with text encoded as US-ASCII and cut or zero-padded
     * to its field. It reads the session's own deviceInfo, whereas toBle and getBytes read the
     * DeviceManager's.
     */
    public byte[] getConfigBytes(){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
       
        
        String userName = "";
        
        if(this.user != null){
            // First and last name joined by one space; with no user the name is empty and the
            // 20-byte field is all zeros.
            userName = this.user.firstName+" "+ this.user.lastName;
        }
        
        byte[] bytes = new byte[0];
        try {
            bytes = userName.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {}
        
        int length = bytes.length;
        length = Math.min(20, length);
        stream.write(bytes, 0, length); 
        
        byte[] zeros = new byte[20-length];
        stream.write(zeros, 0, zeros.length);
        
        
        String model = "";
        bytes = new byte[0];
        try {
            if(this.deviceInfo != null){
                model = this.deviceInfo.model;
            }
            // A leading 'M' is dropped before the model is fitted into seven bytes, e.g. M1234 is
            // sent as 1234 followed by three zeros.
            if(model.length()>0 && model.charAt(0) == 'M'){
                model = model.substring(1);
            }
            
            bytes = model.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {}
        
        length = bytes.length;
        length = Math.min(7, length);
        
        stream.write(bytes, 0, length);
    
        zeros = new byte[7-length];
        stream.write(zeros, 0, zeros.length);
        
        int version = 0;
        if(this.deviceInfo != null){
            version = this.deviceInfo.version;
        }
        
        // Only the low eight bits of version are written.
        stream.write(version);
        
        boolean match = false;
        
        if(deviceInfo != null && deviceInfo.serialNo != null){
            String code = deviceInfo.serialNo;
            
            // 0-999-9999-111219-9999
            String regex = "(\\d*)-(\\d*)-(\\d*)-(\\d\\d)(\\d\\d)(\\d\\d)-(\\d*)";
            
            // Groups 4..6 are exactly two digits each and are sent as single year, month and day
            // bytes; the other groups take any digit run. Example: "1-2-3-040506-7" gives 1, then
            // 2 0, 3 0, then 4, 5, 6, then 7 0, the two-byte values low byte first.
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(code);
            if(matcher.find()){
                // groupCount reports the groups in the pattern, so it is 7 whenever find succeeds.
                if(matcher.groupCount() == 7){
                    int reserve = Integer.parseInt(matcher.group(1));
                    int customerID = Integer.parseInt(matcher.group(2));
                    int productID = Integer.parseInt(matcher.group(3));
                    int year = Integer.parseInt(matcher.group(4));
                    int month = Integer.parseInt(matcher.group(5));
                    int day = Integer.parseInt(matcher.group(6));
                    int serialNo = Integer.parseInt(matcher.group(7));
                    stream.write(reserve);
                    stream.write(customerID);
                    stream.write(customerID >> 8);
                    
                    stream.write(productID);
                    stream.write(productID >> 8);
                    
                    stream.write(year);
                    stream.write(month);
                    stream.write(day);
                    
                    stream.write(serialNo);
                    stream.write(serialNo >> 8);
                    match = true;
                }
            }
        } 
        // Ten zero bytes replace the serial fields when there is no serial or the pattern does not
        // match, keeping the record at 40 bytes.
        if(!match){
            byte[] b = new byte[10];
            stream.write(b, 0, b.length);   
        }
        
        stream.write(0);
        
        stream.write(0);
       
       
        return stream.toByteArray();
    }
    
    /**
     * Posts notification id 1 with the icon from the "logo" extra and the title from the "name"
     * extra; tapping it opens classT. Reusing id 1 means a later call replaces the earlier
     * notification, a null intent posts nothing, and setUp must already have stored context.
     */
    public <T> void setNotificationAttributes(Intent data, 
            NotificationManager notifManager, Class<T> classT){
        
        if(data != null){

            int logo = data.getIntExtra("logo", 0);
            String title = data.getStringExtra("name");
            
            Notification notification = new Notification();
            notification.icon = logo;
            notification.when = System.currentTimeMillis();
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notification.flags = Notification.FLAG_NO_CLEAR;
            
            Intent intent = new Intent(context, classT);
            PendingIntent pending = PendingIntent.getActivity(context, 0,
                    intent, 0);
           
            notification.setLatestEventInfo(context, title, "Touch to go back to app", pending);

            int id = 1;
            notifManager.notify(id, notification);
       }
    }
    
    /**
     * Stores the class through an unchecked cast for getBleNotificationActivity to return later.
     */
    public <T> void sendActivity(Class<T> activity){
        this.activity = (Class<? extends Activity>) activity;
    }
    
    public <T> Class<? extends Activity> getBleNotificationActivity(){
        return this.activity;
    }
}
