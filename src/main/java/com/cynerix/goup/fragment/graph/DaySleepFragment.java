/*
 * Draws one day's sleep and activity as two bar charts over a 32-hour minute timeline, with text
 * summaries above them. The timeline starts four hours before the chosen day and ends four hours
 * after it. update() first sets the date label. It then runs setUpData() on a background task to
 * build per-minute activity, run and sleep series. Back on the main thread, updateViews() fills
 * the step and sleep summaries, builds renderers and datasets from those series, and adds the
 * chart views. The background step fills todaySleeps, which later drives the sleep bar colours, so
 * the chart views can only be built after that task returns.
 */
package com.cynerix.goup.fragment.graph;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.graph.CustomBarChart;
import com.cynerix.goup.manager.ActivityManager;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SleepManager;
import com.cynerix.goup.model.ActivityInfo;
import com.cynerix.goup.model.RunRecord;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.SleepInfo;
import com.cynerix.goup.model.SleepRecord;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class DaySleepFragment extends Fragment
{

    /**
     * Log tag taken from the runtime class name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Per-minute series built by setUpData() on the background thread and read afterwards on the
     * main thread; todaySleeps also decides the sleep bar colours.
     */
    private List<Float> todayActivity;
    private List<Float> todayRuns;
    private List<Integer> todaySleeps;

    private XYMultipleSeriesRenderer bRenderer;
    private XYMultipleSeriesRenderer tRenderer;
    private XYMultipleSeriesDataset todayRunDataset;
    private XYMultipleSeriesDataset todaySleepDataset;

    private TextView sleepDescTextView;
    private TextView actDescTextView;
    private TextView toDayTextView;

    private CustomBarChart todayBarChart;

    private GraphicalView sleepGraphView;
    private GraphicalView runGraphView;

    private RelativeLayout todayContentLayout;
    private RelativeLayout todayBContentLayout;

    protected boolean goToSignUp;
    protected boolean hasPairError;
    protected boolean needConnect;
    protected boolean performSync;
    protected int retry;
    protected XYMultipleSeriesDataset weeklyDataset;

    private Context context;
    /**
     * Day the charts show; update() normalizes it again before use, so any time of day in it
     * selects the same day.
     */
    public Date theDay = new Date();
    private View v;
    private TextView[] daysTextView;
    /**
     * Time zone used for day normalization and time labels, read from the session once when the
     * fragment is constructed.
     */
    private TimeZone timeZone = Session.getInstance().appTimeZone;
    int mNum;

    /**
     * Create a new instance of DaySleepFragment, providing "num" as an
     * argument.
     */
    public static DaySleepFragment newInstance(int num)
    {
        // Factory that stores num in the argument bundle, so it can be read back in onCreate().
        DaySleepFragment f = new DaySleepFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Falls back to 1 when the fragment was created without arguments.
        mNum = getArguments() != null ? getArguments().getInt("num") : 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState)
    {
        // Keeps this fragment instance across configuration changes instead of recreating it.
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.com_day_sleep, container, false);
        // Each new view resets the shown day to the start of the current day in the app time zone.
        Date date = new Date();
        date = AndUtils.getNormalizedDate(date, timeZone);
        theDay = date;

        v = view;
        context = getActivity();

        // Distances show in kilometres unless settings exist and ask for miles; setUpTodayValues()
        // reads this flag.
        isKm = true;
        Settings settings = Session.getInstance().settings;
        if (settings != null && settings.distanceUnit == Settings.DistanceUnit.MILE)
        {
            isKm = false;

        }
        // The text views must be looked up before update(), because both the date label and the
        // summaries write to them.
        setupTextView();
        update();
        return view;
    }

    private void setupTextView()
    {
        // Caches the summary and date views and labels the five axis ticks, which mark 00:00,
        // 06:00, 12:00, 18:00 and 24:00 of the shown day.
        sleepDescTextView = (TextView) v.findViewById(R.id.sleepDescTextView);
        actDescTextView = (TextView) v.findViewById(R.id.actDescTextView);
        toDayTextView = (TextView) v.findViewById(R.id.graphDateTextView);
        daysTextView = new TextView[7];

        TextView time1 = (TextView) v.findViewById(R.id.timeTextView1);
        TextView time2 = (TextView) v.findViewById(R.id.timeTextView2);
        TextView time3 = (TextView) v.findViewById(R.id.timeTextView3);
        TextView time4 = (TextView) v.findViewById(R.id.timeTextView4);
        TextView time5 = (TextView) v.findViewById(R.id.timeTextView5);

        time1.setText("00:00");
        time2.setText("06:00");
        time3.setText("12:00");
        time4.setText("18:00");
        time5.setText("24:00");

        Settings settings = Session.getInstance().settings;
        if (settings != null)
        {
            // With the 12-hour setting both ends of the axis read 12:00AM: the first is the start
            // of the day and the last its end.
            if (settings.timeFormat == Settings.TimeFormat.FORMAT_12)
            {
                time1.setText("12:00AM");
                time2.setText("6:00AM");
                time3.setText("12:00PM");
                time4.setText("6:00PM");
                time5.setText("12:00AM");
            }
        }
    }

    /**
     * Refreshes the date label at once; the graphs follow later, when the background task
     * finishes.
     */
    public void update()
    {
        updateTodayTextView();
        updateGraph();
    }

    private void updateTodayTextView()
    {

        Date today = AndUtils.getNormalizedDate(new Date(), timeZone);
        Date theDay = AndUtils.getNormalizedDate(this.theDay, timeZone);

        String dateStr = "";

        // Both sides are normalized, so any time during the current day counts as today.
        if (today.compareTo(theDay) == 0)
        {
            dateStr = getActivity().getString(R.string.d1_today);
            DLog.e(TAG, "dateStr(A):" + dateStr);

        }
        else
        {
            // Other days show year, short month name and day, such as 2 Mar of a given year
            // written as year, "Mar", "2".
            String formatStr = "yyyy MMM d";
            SimpleDateFormat format = new SimpleDateFormat(formatStr);
            dateStr = format.format(theDay);
            DLog.e(TAG, "dateStr(B):" + dateStr);
        }

        if (toDayTextView != null)
        {
            toDayTextView.setText(dateStr);
        }
    }

    private void updateGraph()
    {
        generateDataAndUpdate();
    }

    private void generateDataAndUpdate()
    {
        // Runs on the shared thread pool, so this work does not wait behind other serial
        // AsyncTasks.
        new GenerateData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected boolean isKm = true;

    /**
     * Builds three category series of maxX points each, in the order activity, run, sleep.
     * setUpTodayDataset() depends on that order.
     */
    private List<CategorySeries> setUpData()
    {
        DLog.e(TAG, "setUpData");

        // Hours 20–23 of the previous day and 1–4 of the next day frame the 24 hours of the shown
        // day, which gives the 32-hour width.
        int[] yHrs =
        { 20, 21, 22, 23 };
        int[] tHrs =
        { 1, 2, 3, 4 };

        List<CategorySeries> series = new ArrayList<CategorySeries>();

        CategorySeries aSeries = new CategorySeries("");

        CategorySeries rSeries = new CategorySeries("");

        CategorySeries sSeries = new CategorySeries("");

        Date today = AndUtils.getNormalizedDate(theDay, timeZone);

        Date yesterday = AndUtils.getDateOffsetDay(today, -1, timeZone);
        Date tomorrow = AndUtils.getDateOffsetDay(today, 1, timeZone);
        // The graph starts 4 hours before the day
        Date graphStartTime = AndUtils.getDateOffsetMinute(today, -240, timeZone);
        List<Float> activityAry = ActivityManager.getInstance().getCurrentDayActivityValues(today, 24);
        List<Float> yActivityAry = ActivityManager.getInstance().getCurrentDayActivityValues(yesterday, yHrs);
        List<Float> tActivityAry = ActivityManager.getInstance().getCurrentDayActivityValues(tomorrow, tHrs);
        todayActivity = new ArrayList<Float>();

        // Each hourly value becomes 60 one-minute slots, set to activityHeight when the hour had
        // any activity and to 0 otherwise. With 4 + 24 + 4 hourly values the list holds 32 × 60 =
        // 1920 entries, which equals maxX.
        for (Float temp : yActivityAry)
        {

            float tempValue = 0;
            if (temp > 0.0f)
            {
                tempValue = activityHeight;
            }
            for (int j = 0; j < 60; j++)
            {
                todayActivity.add(tempValue);

            }

        }
        for (Float temp : activityAry)
        {
            float tempValue = 0;
            if (temp > 0.0f)
            {
                tempValue = activityHeight;
            }
            for (int j = 0; j < 60; j++)
            {
                todayActivity.add(tempValue);
            }

        }
        for (Float temp : tActivityAry)
        {

            float tempValue = 0;
            if (temp > 0.0f)
            {
                tempValue = activityHeight;
            }
            for (int j = 0; j < 60; j++)
            {
                todayActivity.add(tempValue);
            }
        }

        todayRuns = new ArrayList<Float>();
        // Starts every minute at zero so that runs only need to mark the minutes they cover.
        for (int i = 0; i < maxX; i++)
        {
            todayRuns.add(0.0F);
        }

        int exeCount = RunManager.getInstance().getNoOfRunRecords(today);
        for (int j = 0; j < exeCount; j++)
        {
            RunRecord runRecord =
                    RunManager.getInstance().getCurrentDayRunRecord(today, j);

            if (runRecord != null)
            {
                Date runStartTime = runRecord.startTime;

                // The run's offset from the start of the day, in minutes. Adding 240 moves it onto
                // the graph, so a run whose offset is 30 starts at slot 270.
                int startIndex = AndUtils.getDiffMinsBetweenDates(runStartTime,
                        today);

                int length = runRecord.values.size();
                for (int y = 0; y < length; y++)
                {
                    // Each recorded run value fills one minute at exeHeight. Minutes that fall
                    // before the graph start or past slot 1919 are dropped by the bounds check.
                    int location = startIndex + y + 240;
                    float temp = exeHeight;
                    if (location >= 0 && location < todayRuns.size())
                    {
                        todayRuns.set(location, temp);
                    }
                }

            }
        }

        // Stays empty when the day has no sleep record, so every sleep point becomes 0 and
        // makeColorList() returns no colours.
        todaySleeps = new ArrayList<Integer>();
        SleepRecord sleepRecord = SleepManager.getInstance().getCurrentDaySleepRecord(today);
        List<Integer> sleepsValue = new ArrayList<Integer>();
        if (sleepRecord != null)
        {
            Date startTime = sleepRecord.startTime;
            sleepsValue = sleepRecord.values;
            int length = 0;
            length = sleepRecord.values.size();
            Date end = AndUtils.getDateOffsetMinute(startTime, length, timeZone);
            // Lines the sleep record's minute values up with slot 0 of the graph. Slots the record
            // does not reach are padded with 0.
            if (graphStartTime.after(startTime))
            {
                // The record began before the graph, so its first diffOfMinute values are skipped.
                // If sleep began at 19:00 the previous day, diff is 60 and slot 0 takes value 60.
                int diffOfMinute = (int) ((graphStartTime.getTime() - startTime.getTime()) / 1000 / 60);
                for (int i = 0; i < maxX; i++)
                {
                    int s = 0;
                    if (i + diffOfMinute < sleepsValue.size())
                    {
                        s = sleepsValue.get(i + diffOfMinute);

                    }

                    todaySleeps.add(s);
                }

            }
            else
            {
                // The record began after the graph start, so it shifts right. If sleep began at
                // 23:00 the previous day, diff is 180: slots 0–179 get 0 and slot 180 takes value
                // 0 of the record.
                int diffOfMinute = (int) ((startTime.getTime() - graphStartTime.getTime()) / 1000 / 60);
                for (int i = 0; i < maxX; i++)
                {
                    int s = i - diffOfMinute >= 0
                            && i - diffOfMinute < sleepsValue.size()
                                    ? sleepsValue.get(i - diffOfMinute)
                                    : 0;
                    todaySleeps.add(s);
                }

            }

        }

        // Adds exactly maxX points to each series. Sleep points are the integer state values
        // turned into bar heights.
        for (int i = 0; i < maxX; i++)
        {
            float aValue = 0;
            float rValue = 0;
            float sValue = 0;

            if (i < todayActivity.size())
            {
                aValue = todayActivity.get(i) > 0 ? 0 : 0;
            }

            if (i < todayRuns.size())
            {
                rValue = todayRuns.get(i) > 0 ? 0 : 0;
            }
            if (i < todaySleeps.size())
            {
                sValue = todaySleeps.get(i) * 1.0F;
            }
            aSeries.add((aValue));
            rSeries.add((rValue));
            sSeries.add((sValue));

        }

        series.add(aSeries);
        series.add(rSeries);
        series.add(sSeries);

        return series;
    }

    /**
     * Fills the activity and sleep summaries on the main thread from the daily info for the shown
     * day and from the goals in settings.
     */
    private void setUpTodayValues()
    {
        Settings settings = Session.getInstance().settings;

        Date today = AndUtils.getNormalizedDate(this.theDay, timeZone);

        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        dateFormat.setTimeZone(timeZone);
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        long goalSleepTime = 0;
        float percentage = 0.0f;
        int goalSteps = 0;
        int actSteps = 0;
        int stepPercentage = 0;
        float distance = 0.0f;
        long actMin = 0;
        Date start = new Date();
        String unitStr;
        // Unit label matching the conversion applied to the distance below.
        if (isKm)
        {
            unitStr = context.getString(R.string.d1_km);
        }
        else
        {
            unitStr = context.getString(R.string.mile);
        }

        int cal = 0;

        // Without settings, both goals stay 0, so both percentages stay 0 and the times use
        // 24-hour HH:mm.
        if (settings != null)
        {
            if (settings.timeFormat == Settings.TimeFormat.FORMAT_12)
            {
                dateFormat = new SimpleDateFormat("h:mma");
                dateFormat.setTimeZone(timeZone);
            }
            goalSleepTime = settings.goalSleep;
            goalSteps = settings.goalSteps;
        }

        ActivityInfo activityInfo = ActivityManager.getInstance().getDailyActivityInfo(today, 1);
        if (activityInfo != null)
        {

            actSteps = activityInfo.steps;
            // Integer division turns the active time into whole minutes by dividing by 60.
            actMin = activityInfo.activeTime / 60;
            distance = activityInfo.distance * 1.0F;

            cal = activityInfo.calories;
        }
        Date end = new Date();
        DLog.e(TAG, "1 time" + (end.getTime() - start.getTime()));

        if (isKm)
        {
            // The stored distance is divided by 1000 to give kilometres, and converted to miles
            // when that unit is chosen.
            distance = distance / 1000.0F;

        }
        else
        {
            distance = AndUtils.kmCovertToMile(distance / 1000.0F);

        }

        // The goal check avoids dividing by zero. For example, 7500 steps against a goal of 10000
        // gives 75.
        if (goalSteps > 0)
        {
            stepPercentage = (int) (actSteps * 1.0F / goalSteps * 100.0F);
        }
        String actMsg = stepPercentage + "%\n";
        actMsg += actSteps + context.getString(R.string.d1_steps) + " ";
        actMsg += cal + context.getString(R.string.d1_kcal) + "\n";
        actMsg += decimalFormat.format(distance) + unitStr + " " + actMin
                + context.getString(R.string.d1_min);

        // Lowercases the whole message, the localized unit words included.
        actMsg = actMsg.toLowerCase();

        actDescTextView.setText(actMsg);

        SleepInfo sleepInfo = SleepManager.getInstance().getDailySleepInfo(today, 1);
        // Total sleep counts deep and light sleep together. goalSleepTime must use the same unit
        // for the percentage to hold.
        long sleepTime = sleepInfo.deepSleepTime + sleepInfo.lightSleepTime;

        SleepRecord sleepRecord = SleepManager.getInstance().getCurrentDaySleepRecord(today);
        List<Integer> sleepsValue = new ArrayList<Integer>();

        Date startTime = sleepInfo.startTime;
        Date sleepEndTime = sleepInfo.endTime;

        if (goalSleepTime > 0)
        {
            // For example, a sleep time of 6 hours against a goal of 8 hours gives 75.0, which is
            // shown as 75%.
            percentage = sleepTime * 1.0F / goalSleepTime * 100.0F;
        }
        // Splits the total into hours at index 0 and minutes at index 1.
        int[] times = AndUtils.timesFromTimeInterval(sleepTime);
        int hr = times[0];
        int min = times[1];

        int value = (int) (percentage);
        String sleepMsg = value + "%\n";
        sleepMsg += hr + context.getString(R.string.d1_hour) + " ";
        sleepMsg += min + context.getString(R.string.d1_min) + "\n";

        // The start–end range is added only when both times are known, formatted with the 12- or
        // 24-hour pattern chosen above.
        if (startTime != null && sleepEndTime != null)
        {
            sleepMsg += dateFormat.format(startTime) + "-"
                    + dateFormat.format(sleepEndTime);
        }

        sleepDescTextView.setText(sleepMsg);
    }

    /**
     * 32 hours of one-minute slots, so maxX is 1920. It is the length of every series and the
     * upper x bound of both charts.
     */
    private int totalHrs = 32;
    private int maxX = totalHrs * 60;

    /**
     * Bar heights: run minutes stand taller than active hours, and both stay inside the top
     * chart's y range of 0 to 3.
     */
    private float activityHeight = 1.5F;
    private float exeHeight = 2.3F;

    /**
     * Builds the series off the main thread, then hands them to updateViews() on the main thread,
     * where the views may be changed.
     */
    private class GenerateData extends
            AsyncTask<Object, Object, List<CategorySeries>>
    {

        @Override
        protected List<CategorySeries> doInBackground(Object... params)
        {

            return setUpData();
        }

        @Override
        protected void onPostExecute(List<CategorySeries> series)
        {
            updateViews(series);

        }
    }

    /**
     * Builds the settings shared by both charts. The number of series renderers must match the
     * series in the dataset: one for sleep, two (activity, run) for the other chart. Range holds
     * min x, max x, min y and max y.
     */
    private XYMultipleSeriesRenderer buildTopXYMultipleSeriesRenderer(
            double[] Range, boolean isSleep)
    {
        XYMultipleSeriesRenderer newRenderer = new XYMultipleSeriesRenderer();
        if (isSleep)
        {

            float bottom = AndUtils.convertDpToPixels(-25, context);
            newRenderer.setMargins(new int[] { 0, 40, (int) bottom, 0 });

            XYSeriesRenderer r = new XYSeriesRenderer();

            r.setColor(context.getResources().getColor(R.color.lenovo_blue));
            newRenderer.addSeriesRenderer(r);
        }
        else
        {
            float bottom = AndUtils.convertDpToPixels(-25, context);
            newRenderer.setMargins(new int[] { 0, 60, (int) bottom, 0 });

            XYSeriesRenderer activityR = new XYSeriesRenderer();
            activityR.setColor(context.getResources().getColor(R.color.lenovo_orange));

            XYSeriesRenderer runR = new XYSeriesRenderer();
            runR.setColor(context.getResources().getColor(R.color.lenovo_dark_orange));

            newRenderer.addSeriesRenderer(activityR);
            newRenderer.addSeriesRenderer(runR);
        }
        newRenderer.setChartTitle("");
        newRenderer.setYLabelsAlign(Paint.Align.LEFT);
        newRenderer.setXLabelsAlign(Paint.Align.LEFT);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // 14sp converted to pixels for the current display density.
        float val = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, dm);
        newRenderer.setLabelsTextSize(val);

        newRenderer.setBarSpacing(0);
        newRenderer.setXTitle("");
        newRenderer.setYTitle("");

        newRenderer.setGridColor(Color.GRAY);

        newRenderer.setXLabels(10);
        newRenderer.setYLabels(4);

        newRenderer.setRange(Range);

        // Zoom and pan are off, so the chart always shows the full range it was given.
        newRenderer.setZoomEnabled(false, false);
        newRenderer.setZoomRate(1f);
        newRenderer.setPanEnabled(false, false);
        newRenderer.setShowLegend(false);
        newRenderer.setShowAxes(true);
        newRenderer.setShowLabels(true);

        newRenderer.setYAxisColor(Color.BLACK);
        newRenderer.setXAxisColor(Color.BLACK);
        newRenderer.setYLabelsColor(0, Color.BLACK);

        float bottom = AndUtils.convertDpToPixels(-25, context);
        newRenderer.setMargins(new int[] { 0, 0, (int) bottom, 0 });
        // Sets the colour of the area around the plot, given as alpha, red, green and blue.
        newRenderer.setMarginsColor(Color.argb(0xFF, 0x01, 0x01, 0x01));
        newRenderer.setXLabelsColor(Color.GRAY);

        return newRenderer;
    }

    private void setUpTodayRenderer()
    {
        Date start = new Date();
        // The top chart runs from 0 to 3 in y and holds the activity and run bars. The bottom
        // chart runs from 0 to 4 for the sleep state values. Both span x from 1 to maxX.
        tRenderer = buildTopXYMultipleSeriesRenderer(new double[] {
                1, maxX, 0, 3 }, false);
        bRenderer = buildTopXYMultipleSeriesRenderer(new double[] {
                1, maxX, 0, 4 }, true);

        Date end = new Date();

        DLog.e(TAG, "time:" + (end.getTime() - start.getTime()));

    }

    /**
     * Needs the series in the order setUpData() returns them: index 0 activity, 1 run, 2 sleep.
     */
    private void setUpTodayDataset(List<CategorySeries> series)
    {
        todaySleepDataset = new XYMultipleSeriesDataset();
        todayRunDataset = new XYMultipleSeriesDataset();

        CategorySeries aSeries = series.get(0);

        CategorySeries rSeries = series.get(1);
        CategorySeries sSeries = series.get(2);

        // Activity and run go into one stacked dataset, matching the two renderers of the top
        // chart.
        todayRunDataset.addSeries(aSeries.toXYSeries());
        todayRunDataset.addSeries(rSeries.toXYSeries());

        todaySleepDataset.addSeries(sSeries.toXYSeries());

    }

    /**
     * Uses the renderers and datasets built just before, so updateViews() has to call it last.
     * Both views fill their containers, since -1 is MATCH_PARENT.
     */
    private void setUpTodayGraphView()
    {
        todayContentLayout = (RelativeLayout) v.findViewById(R.id.todayTopContentLayout);
        todayBContentLayout = (RelativeLayout) v.findViewById(R.id.todayContentLayout);
        // The sleep chart gets the colour list built from todaySleeps, one entry per minute in the
        // same order as the sleep points.
        todayBarChart = new CustomBarChart(todaySleepDataset, bRenderer,
                BarChart.Type.STACKED);
        todayBarChart.setColors(makeColorList());
        sleepGraphView = new GraphicalView(context, todayBarChart);

        CustomBarChart runBarChart = new CustomBarChart(todayRunDataset, tRenderer,
                BarChart.Type.STACKED);
        runGraphView = new GraphicalView(context, runBarChart);
        todayContentLayout.addView(runGraphView, new RelativeLayout.LayoutParams(-1, -1));
        todayBContentLayout.addView(sleepGraphView, new RelativeLayout.LayoutParams(-1,
                -1));

    }

    /**
     * Maps each sleep value to a colour through its index in SleepRecord.State.values(). A value
     * outside that range throws ArrayIndexOutOfBoundsException. Any state without its own case is
     * drawn black.
     */
    private List<Integer> makeColorList()
    {
        List<Integer> mColors = new ArrayList<Integer>();

        for (Integer temp : todaySleeps)
        {
            SleepRecord.State state = SleepRecord.State.values()[temp];
            switch (state)
            {
                case WAKE_UP:
                    mColors.add(context.getResources().getColor(R.color.smart_life_wake_up));
                    break;
                case LIGHT_SLEEP:
                    mColors.add(context.getResources()
                            .getColor(R.color.smart_life_light_sleep));
                    break;
                case DEEP_SLEEP:
                    mColors.add(context.getResources()
                            .getColor(R.color.smart_life_deep_sleep));
                    break;
                default:
                    mColors.add(Color.parseColor("#000000"));
                    break;
            }
        }

        return mColors;

    }

    /**
     * Runs on the main thread once the series exist. The order matters: summaries first, then
     * renderers, then datasets, then the chart views that need both.
     */
    private void updateViews(List<CategorySeries> series)
    {

        setUpTodayValues();
        setUpTodayRenderer();
        setUpTodayDataset(series);

        setUpTodayGraphView();

    }

}
