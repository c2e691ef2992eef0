/*
 * Holds three heart-rate zones in bpm and which one is selected. The getCurrent and setCurrent
 * methods read or write the min or max of the selected zone only, and toBle packs everything into
 * a 20-byte command for the watch. The no-argument constructor gives zones 100-120, 120-140 and
 * 140-160 with the first selected.
 */
package com.cynerix.goup.model;

import com.cynerix.goup.util.AndUtils;

import java.util.ArrayList;
import java.util.List;

// Three heart-rate zones (bpm) and the one the watch alerts on.
public class HeartRateSettings {
    public int zone1Min;
    public int zone1Max;
    public int zone2Min;
    public int zone2Max;
    public int zone3Min;
    public int zone3Max;
    /**
     * 0, 1 and 2 pick zones 1 to 3; any other value, negatives included, hits the default branch
     * of every switch and so acts as zone 1.
     */
    public int selectedZoneIndex;

    public HeartRateSettings() {
        zone1Min = 100;
        zone1Max = 120;
        zone2Min = 120;
        zone2Max = 140;
        zone3Min = 140;
        zone3Max = 160;
        selectedZoneIndex = 0;
    }

    public HeartRateSettings(int zone1Min, int zone1Max, int zone2Min, int zone2Max, int zone3Min, int zone3Max,
            int selectedZoneIndex) {
        this.zone1Min = zone1Min;
        this.zone1Max = zone1Max;
        this.zone2Min = zone2Min;
        this.zone2Max = zone2Max;
        this.zone3Min = zone3Min;
        this.zone3Max = zone3Max;
        this.selectedZoneIndex = selectedZoneIndex;
    }

    /**
     * With selectedZoneIndex 1 this returns zone2Max, which is 140 from the default constructor.
     */
    public int getCurrentMax() {
        switch (selectedZoneIndex) {
        case 1:
            return zone2Max;
        case 2:
            return zone3Max;
        default:
            return zone1Max;
        }
    }

    public int getCurrentMin() {
        switch (selectedZoneIndex) {
        case 1:
            return zone2Min;
        case 2:
            return zone3Min;
        default:
            return zone1Min;
        }
    }

    /**
     * There is no check that the value stays above the zone's min or clear of the neighbouring
     * zones.
     */
    public void setCurrentMax(int value) {
        switch (selectedZoneIndex) {
        case 1:
            zone2Max = value;
            break;
        case 2:
            zone3Max = value;
            break;
        default:
            zone1Max = value;
            break;
        }
    }

    public void setCurrentMin(int value) {
        switch (selectedZoneIndex) {
        case 1:
            zone2Min = value;
            break;
        case 2:
            zone3Min = value;
            break;
        default:
            zone1Min = value;
            break;
        }
    }

    // "SHRZ", the selected zone, then min/max of zones 1-3, zero-padded to 20 bytes; the watch answers "SHRZOK".
    public byte[] toBle() {
        List<Byte> result = new ArrayList<Byte>();
        result.add((byte) 'S');
        result.add((byte) 'H');
        result.add((byte) 'R');
        result.add((byte) 'Z');
        // Each value is cast to one byte, keeping only the low 8 bits: 200 bpm becomes the signed
        // byte -56 (200 read back as unsigned), while 300 wraps to 44.
        result.add((byte) selectedZoneIndex);
        result.add((byte) zone1Min);
        result.add((byte) zone1Max);
        result.add((byte) zone2Min);
        result.add((byte) zone2Max);
        result.add((byte) zone3Min);
        result.add((byte) zone3Max);
        // Starts after the 11 bytes already added, so exactly 9 zero bytes follow.
        for (int i = result.size(); i < 20; i++) {
            result.add((byte) 0);
        }
        return AndUtils.toByteArray(result);
    }
}
