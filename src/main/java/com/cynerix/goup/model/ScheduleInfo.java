/*
 * Mutable record for one schedule entry: a description, a start and end date, and six integer
 * fields. The constructor fills them all, and they are then read or changed through get and set
 * pairs.
 */
package com.cynerix.goup.model;

import java.util.Date;

public class ScheduleInfo {
    private String descrText;
    private Date startTime;
    private Date endTime;
    private int schedule_type;
    private int reminder;
    /**
     * Kept separately from descrText; nothing here recomputes it when the description changes.
     */
    private int schedule_name_length;
    private int total_schedule;
    private int schedule_no;
    private int s_id;

    public String getDescrText() {
        return descrText;
    }

    public void setDescrText(String descrText) {
        this.descrText = descrText;
    }

    /**
     * Returns the stored Date object itself, so a caller that mutates it changes this record. The
     * same holds for the end date and for both date setters.
     */
    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public int getSchedule_type() {
        return schedule_type;
    }

    public void setSchedule_type(int schedule_type) {
        this.schedule_type = schedule_type;
    }

    public int getReminder() {
        return reminder;
    }

    public void setReminder(int reminder) {
        this.reminder = reminder;
    }

    public int getSchedule_name_length() {
        return schedule_name_length;
    }

    public void setSchedule_name_length(int schedule_name_length) {
        this.schedule_name_length = schedule_name_length;
    }

    public int getTotal_schedule() {
        return total_schedule;
    }

    public void setTotal_schedule(int total_schedule) {
        this.total_schedule = total_schedule;
    }

    public int getSchedule_no() {
        return schedule_no;
    }

    public void setSchedule_no(int schedule_no) {
        this.schedule_no = schedule_no;
    }

    public int getS_id() {
        return s_id;
    }

    public void setS_id(int s_id) {
        this.s_id = s_id;
    }

    /**
     * The description comes last, after six plain int arguments in a row. Swapping two of those
     * ints still compiles and quietly stores them in the wrong fields.
     */
    public ScheduleInfo(Date _startTime, Date _endTime, int _schedule_type, int _reminder, int _schedule_name_length,
            int _total_schedule, int _schedule_no, int _s_id, String descr) {
        startTime = _startTime;
        endTime = _endTime;
        schedule_type = _schedule_type;
        reminder = _reminder;
        schedule_name_length = _schedule_name_length;
        total_schedule = _total_schedule;
        schedule_no = _schedule_no;
        s_id = _s_id;
        descrText = descr;
    }

}
