/*
 * Models a reminder with a time window, an alarm time, an interval and weekday repeat flags, and
 * serializes it into two fixed 20-byte packets for the device. toBle writes the schedule using
 * AndUtils.timesFromTimeInterval for each time value. toEventBle writes the event name, encoded in
 * GB2312 and cut to fit.
 */
package com.cynerix.goup.model;

import com.cynerix.goup.util.AndUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class Reminder {

    public int eventID;
    public String name;
    /**
     * The defaults are hour counts multiplied by 3600; start, for example, is 6*60*60 = 21600.
     */
    public long startTime = 6*60*60;
    public long endTime = 23*60*60;
    public long alarmTime = 7*60*60;
    public long intervalTime = 4*60*60;
    /**
     * Index 0 is Monday and index 6 is Sunday, as read by toBle; the one-argument constructor
     * fills all seven entries with true.
     */
    public List<Boolean> repeatDays;
    public boolean repeat;


    public Reminder(String name){
        this.eventID = 0;
        this.repeatDays = new ArrayList<Boolean>();
        for( int i = 0; i<7; i++ )
            this.repeatDays.add(true);
        this.repeat = false;
        this.name = name;
    }

    /**
     * Stores the caller's repeatDays list reference directly, so later changes to that list show
     * up in toBle.
     */
    public Reminder(int eventID, String name, long startTime, long endTime, long alarmTime, long intervalTime, boolean repeat, List<Boolean> repeatDays){
        super();
        this.eventID = eventID;
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
        this.alarmTime = alarmTime;
        this.intervalTime = intervalTime;
        this.repeat = repeat;
        this.repeatDays = repeatDays;
    }

    /**
     * Layout: four ASCII tag bytes, one event id byte, then two bytes each for start, end, alarm
     * and interval, then one flag byte. That makes 14 bytes, padded with zeros to 20. The event id
     * cast keeps only the low 8 bits, so 300 is sent as 44.
     */
    public byte[] toBle(){
        List< Byte > result = new ArrayList<Byte>();
        result.add((byte)'R');
        result.add((byte)'E');
        result.add((byte)'M');
        result.add((byte)'I');
        result.add((byte)this.eventID);
        int[] times = AndUtils.timesFromTimeInterval(this.startTime);
        result.add((byte) times[0]);
        result.add((byte) times[1]);
        times = AndUtils.timesFromTimeInterval(this.endTime);
        result.add((byte) times[0]);
        result.add((byte) times[1]);
        times = AndUtils.timesFromTimeInterval(this.alarmTime);
        result.add((byte) times[0]);
        result.add((byte) times[1]);
        times = AndUtils.timesFromTimeInterval(this.intervalTime);
        result.add((byte) times[0]);
        result.add((byte) times[1]);
        // Flags are inverted, so a bit is set when the value is false: with repeat true it stays
        // clear.
        int repeat = this.repeat ? 0 : 1;
        int monday = 0;
        int tuesday = 0;
        int wednesday = 0;
        int thursday = 0;
        int friday = 0;
        int saturday = 0;
        int sunday = 0;
        // If the list is null or has fewer than seven entries, all day bits stay 0, which is the
        // same as every day being true.
        if( this.repeatDays != null && this.repeatDays.size() >= 7 ){
            monday = this.repeatDays.get(0) ? 0 : 1;
            tuesday = this.repeatDays.get(1) ? 0 : 1;
            wednesday = this.repeatDays.get(2) ? 0 : 1;
            thursday = this.repeatDays.get(3) ? 0 : 1;
            friday = this.repeatDays.get(4) ? 0 : 1;
            saturday = this.repeatDays.get(5) ? 0 : 1;
            sunday = this.repeatDays.get(6) ? 0 : 1;
        }
        // Bit 7 is the repeat flag and bits 6 to 0 are Monday to Sunday. For example, repeat true
        // with only Sunday false gives 0x01, and the one-argument constructor's defaults give
        // 0x80.
        int repeatInt = ((repeat & 1) << 7 ) |
                        ((monday & 1) << 6 ) |
                        ((tuesday & 1) << 5 ) |
                        ((wednesday & 1) << 4 ) |
                        ((thursday & 1) << 3 ) |
                        ((friday & 1) << 2 ) |
                        ((saturday & 1) << 1 ) |
                        ((sunday & 1) << 0 ) ;
        result.add((byte) (repeatInt & 0xFF));
        for( int i = result.size(); i < 20; i++){
            result.add((byte)0);
        }
        return AndUtils.toByteArray(result);
    }

    /**
     * Layout: four ASCII tag bytes, the event id byte, a length byte and at most 14 name bytes,
     * which is 20 bytes at most, padded with zeros. name must be non-null, or getBytes throws.
     */
    public byte[] toEventBle() {
        List< Byte > result = new ArrayList<Byte>();
        result.add((byte)'A');
        result.add((byte)'D');
        result.add((byte)'D');
        result.add((byte)'E');
        result.add((byte) this.eventID);
        byte[] name = new byte[0];
        String text = this.name;
        // shorten the text until its encoded form fits into 14 bytes
        do{
            try {
                name = text.getBytes("gb2312");
            } catch (UnsupportedEncodingException e) {
                // If GB2312 is unsupported, the name becomes empty, which also ends the loop, and
                // the packet carries length 0.
                name = new byte[0];
            }
            if (name.length > 14) {
                // Removes one character at a time and re-encodes, because a single character can
                // take more than one byte.
                text = text.substring(0, text.length() - 1);
            }
        }while(name.length > 14);
        result.add((byte) name.length);
        for( int i = 0; i < name.length; i++){
            result.add(name[i]);
        }

        for( int i = result.size(); i < 20; i++){
            result.add((byte)0);
        }
        return AndUtils.toByteArray(result);
    }

}
