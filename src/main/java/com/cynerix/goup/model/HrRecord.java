/*
 * A single heart-rate sample and its time, tagged with a record number, file number and index;
 * public fields set once by the constructor.
 */
package com.cynerix.goup.model;

import java.util.Date;

public class HrRecord {
    public int recordNo;
    public int fileNo;
    public int hr;
    public int index;
    public Date time;

    public HrRecord(int recordNo, int fileNo, int hr, int index, Date time) {
        this.recordNo = recordNo;
        this.fileNo = fileNo;
        this.hr = hr;
        this.index = index;
        this.time = time;
    }
}
