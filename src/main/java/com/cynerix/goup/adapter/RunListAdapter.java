/*
 * Binds a list of RunInfo records to list rows, one row per record, by position. getView builds or
 * reuses a row view, keeps its TextViews in a TagView stored as the view's tag, and fills in the
 * date, distance, speed, exercise time, start time and steps. Distance unit and clock style are
 * read from the Session settings on every getView call, so a change there shows up the next time
 * rows are bound. When no settings are set, rows use kilometres and a 12-hour clock.
 */
package com.cynerix.goup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.RunInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.util.AndUtils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class RunListAdapter extends BaseAdapter {

    private static LayoutInflater inflater = null;
    private Context mcontext;
    private Settings settings;
    private List<RunInfo> runList;

    /**
     * Leaves the settings field unset; only the context, inflater and backing list are stored.
     */
    public RunListAdapter(Context rcontext, List<RunInfo> runList) {
        mcontext = rcontext;
        inflater = (LayoutInflater) LayoutInflater.from(rcontext);
        this.runList = runList;
    }

    /**
     * A null setting is replaced by a default Settings instance, so the field is non-null after
     * this constructor.
     */
    public RunListAdapter(Context rcontext, List<RunInfo> runList,
                          Settings setting) {
        mcontext = rcontext;
        inflater = (LayoutInflater) LayoutInflater.from(rcontext);
        this.runList = runList;

        if (setting == null) {
            setting = new Settings();
        }
        this.settings = setting;

    }

    @Override
    public int getCount() {
        return runList.size();
    }

    @Override
    public Object getItem(int position) {
        return runList.get(position);
    }

    /**
     * The row's position doubles as its id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reads the steps of the record at position; the cast holds because getItem returns an element
     * of runList.
     */
    public int getSteps(int position) {
        RunInfo runInfo = (RunInfo) getItem(position);
        return runInfo.steps;
    }

    public RunInfo getRunInfo(int position) {
        RunInfo runInfo = (RunInfo) getItem(position);
        return runInfo;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Defaults before the Session lookup: kilometres and 12-hour clock. The else branch sets
        // the same values again.
        Settings.DistanceUnit distancUnit = Settings.DistanceUnit.KM;
        Settings.TimeFormat timeFormat = Settings.TimeFormat.FORMAT_12;
        Settings settings = Session.getInstance().settings;
        if (settings != null) {
            distancUnit = settings.distanceUnit;
            timeFormat = settings.timeFormat;
        } else {
            distancUnit = Settings.DistanceUnit.KM;
            timeFormat = Settings.TimeFormat.FORMAT_12;
        }
        TagView holder;

        // A recycled row already carries its TagView, so findViewById runs only when a row is
        // first inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.run_list_row, null);

            holder = new TagView(
                    (TextView) convertView.findViewById(R.id.dateTextView),
                    (TextView) convertView.findViewById(R.id.distanceTextView),
                    (TextView) convertView
                            .findViewById(R.id.exerciseTimeTextView),
                    (TextView) convertView
                            .findViewById(R.id.startTimeTextView),
                    (TextView) convertView
                            .findViewById(R.id.speedTextView),
                    (TextView) convertView
                            .findViewById(R.id.stepsTextView), position);
            convertView.setTag(holder);

        } else {
            holder = (TagView) convertView.getTag();
        }

        RunInfo runInfo = runList.get(position);

        // Gives the day part of startTime as year-month-day with zero-padded month and day.
        SimpleDateFormat df1 = new SimpleDateFormat(
                "yyyy-MM-dd");
        holder.date.setText(mcontext.getResources().getText(R.string.date)
                + " : " + df1.format(runInfo.startTime));

        // Whole-number formatter with Locale.US grouping. For example, a distance of 1234.6 prints
        // as "1,235". It is also used for the step count.
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        numberFormat.setMaximumFractionDigits(0);
        numberFormat.setMinimumFractionDigits(0);

        // Always prints two decimals, so 3.5 prints as "3.50".
        NumberFormat floatNumberFormat = NumberFormat.getInstance(Locale.US);
        floatNumberFormat.setMaximumFractionDigits(2);
        floatNumberFormat.setMinimumFractionDigits(2);

        // In kilometre mode the distance is shown as whole meters and the speed in km/h. Otherwise
        // both go through the AndUtils mile conversions and print with two decimals.
        if (distancUnit == Settings.DistanceUnit.KM) {
            holder.distance.setText(mcontext.getResources().getText(
                    R.string.distance)
                    + " : "
                    + numberFormat.format(runInfo.distance)
                    + " "
                    + mcontext.getResources().getText(R.string.meter));
            holder.speed.setText(mcontext.getResources().getText(
                    R.string.speed)
                    + " : "
                    + floatNumberFormat.format(runInfo.speed)
                    + " "
                    + mcontext.getResources().getText(R.string.c1_km_hr));

        } else {

            float mile = AndUtils.mCovertToMile(runInfo.distance);
            float speedMile = AndUtils.kmCovertToMile(runInfo.speed);
            holder.distance.setText(mcontext.getResources().getText(
                    R.string.distance)
                    + " : "
                    + floatNumberFormat.format(mile)
                    + " "
                    + mcontext.getResources().getText(R.string.mile));
            holder.speed.setText(mcontext.getResources().getText(
                    R.string.speed)
                    + " : "
                    + floatNumberFormat.format(speedMile)
                    + " "
                    + mcontext.getResources().getText(R.string.c1_mi_hr));

        }

        // The exercise time is split into hours, minutes and seconds, taken from array indexes 0,
        // 1 and 2.
        int[] timeArray = AndUtils
                .timesFromTimeInterval(runInfo.exerciseTime);
        int hours = timeArray[0];
        int minutes = timeArray[1];
        int seconds = timeArray[2];

        // Hours are space-padded to two places, while minutes and seconds are zero-padded. For
        // example, 1, 5 and 9 give " 1:05:09".
        holder.exerciseTime.setText(String.format(
                mcontext.getResources().getText(R.string.exercise_time)
                        + " : %2d:%02d:%02d", hours, minutes, seconds));

        // The 12-hour pattern gives output such as "7:05PM", and the 24-hour pattern below gives
        // "19:05". Both formatters use the device's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat(
                "h:mma");
        if (timeFormat == Settings.TimeFormat.FORMAT_24) {
            sdf = new SimpleDateFormat("H:mm");
        }

        holder.startTime.setText(mcontext.getResources().getText(
                R.string.start_time)
                + " : " + sdf.format(runInfo.startTime));

        holder.steps.setText(mcontext.getResources().getText(
                R.string.steps)
                + " : " + numberFormat.format(runInfo.steps));


        return convertView;
    }

    /**
     * View holder that caches one row's six TextViews, so getView does not look them up again when
     * a row is reused.
     */
    public class TagView {

        TextView date;
        TextView distance;
        TextView exerciseTime;
        TextView startTime;
        TextView speed;
        TextView steps;

        /**
         * Set to the position at which the row was first inflated; getView does not update it when
         * the view is reused.
         */
        int row_number;

        public TagView(TextView date, TextView distance,
                       TextView exerciseTime, TextView startTime,
                       TextView speed, TextView steps, int row_number) {
            super();
            this.date = date;
            this.distance = distance;
            this.exerciseTime = exerciseTime;
            this.startTime = startTime;
            this.row_number = row_number;
            this.speed = speed;
            this.steps = steps;

        }
    }
}
