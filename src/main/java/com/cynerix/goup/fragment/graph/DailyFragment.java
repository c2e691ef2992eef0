/*
 * Builds the one-day graph page for a day picked by an offset from today. It shows an activity bar
 * chart, a per-minute run chart and a per-minute stacked sleep chart, plus text summaries of
 * steps, calories, distance, active minutes and sleep. onCreateView resolves the day, the device
 * and the distance unit, then update() sets the date label and guide lines and starts a background
 * task. That task's setUpData fills the todayActivity, todayRuns and todaySleeps fields and
 * returns six series. Back on the UI thread, updateViews writes the summaries, builds renderers
 * and datasets, and adds chart views. The minute charts start at 20:00 the previous day and run
 * 1920 minutes; a device reporting five settings packets switches activity from hourly to
 * quarter-hour slots.
 */
package com.cynerix.goup.fragment.graph;

import android.annotation.SuppressLint;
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
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.RunRecord;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.SleepInfo;
import com.cynerix.goup.model.SleepRecord;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

@SuppressLint("CutPasteId")
public class DailyFragment extends Fragment
{
	@SuppressWarnings("unused")
	private final String TAG = this.getClass().getSimpleName();
	
	private View v;
	private Context context;
	
	/**
	 * Number of days before today to show, read from the "num" argument in onCreate; 0 means
	 * today.
	 */
	int mNum;
	
	private TextView toDayTextView;

	private RelativeLayout todayContentLayout;
	private RelativeLayout todayTopContentLayoutRun;
	private RelativeLayout todayBContentLayout;
	private GraphicalView activityGraphView;
	private GraphicalView sleepGraphView;
	private GraphicalView runGraphView;
	private CustomBarChart todayBarChart;

	private XYMultipleSeriesDataset todayActivityDataset;
	private XYMultipleSeriesDataset todayRunDataset;
	private XYMultipleSeriesDataset todaySleepDataset;
	
	private XYMultipleSeriesRenderer activityRenderer;
	private XYMultipleSeriesRenderer runRenderer;
	private XYMultipleSeriesRenderer bRenderer;

	
	/**
	 * Overwritten in onCreateView with today minus mNum days, and read by setUpData,
	 * setUpTodayValues and updateTodayTextView.
	 */
	public Date theDay = new Date();
	/**
	 * These three lists are filled by setUpData on the worker thread and read later on the UI
	 * thread by setUpTodayRenderer; todayActivity holds one value per activity slot, the other two
	 * one value per minute of the window.
	 */
	private List<Float> todayActivity;
	private List<Float> todayRuns;
	private List<Integer> todaySleeps;
	private TimeZone timeZone = Session.getInstance().appTimeZone;
	private TextView sleepDescTextView;
	private TextView actDescTextView;
	protected boolean isKm = true;
	/**
	 * maxX is the number of activity bars (32 hourly or 128 quarter-hour, set in setUpAttribute);
	 * maxX1 is the window length in minutes, 32*60 = 1920, used for the run and sleep series.
	 */
	private int totalHrs = 32;
	private int maxX = totalHrs*4;
	private int maxX1 = totalHrs*60;
	private float activityHeight = 1.5f;
	private float  exeHeight = 2.3f;
	private TextView[] daysTextView;
	/**
	 * Copied from Session in onCreateView; getNoOfSettingsPackets()==5 selects quarter-hour mode
	 * throughout this class.
	 */
	private DeviceInfo deviceInfo;
	protected XYMultipleSeriesDataset weeklyDataset;
	protected int retry;
	protected boolean performSync;
	protected boolean needConnect;
	protected boolean hasPairError;
	protected boolean goToSignUp;
	
	/**
	 * Guide-line views found in setUpdotView and hidden by updatedotView in quarter-hour mode.
	 */
	private View leftLine1,leftLine2,leftLine3,leftLine4,leftLine5,leftLine6;
	private View dotLine11,dotLine12,dotLine13,dotLine14,dotLine15,dotLine16;
	private View dotLine31,dotLine32,dotLine33,dotLine34,dotLine35,dotLine36;
	private View rightLine1,rightLine2,rightLine3,rightLine4,rightLine5,rightLine6;

	public static DailyFragment newInstance(int num) 
	{
        DailyFragment f = new DailyFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        // Kept in the arguments Bundle so onCreate can read it back, including when the framework
        // recreates the fragment.
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

	private void setUpAttribute() 
	{
		// With a device, 32 hourly bars, or 128 when it reports five settings packets; with
		// deviceInfo null the field initializer's 128 stays.
		if(deviceInfo != null)
		{
			maxX         = totalHrs;
			if(deviceInfo.getNoOfSettingsPackets()==5)
            {
				maxX = totalHrs*4;
            }
		}
	}
	
	private void setupTextView()
	{
		sleepDescTextView  = (TextView)v.findViewById(R.id.sleepDescTextView);		
		actDescTextView    = (TextView)v.findViewById(R.id.actDescTextView);
		toDayTextView      = (TextView) v.findViewById(R.id.graphDateTextView);
		
		daysTextView = new TextView[7];
		
		TextView time1 =(TextView) v.findViewById(R.id.timeTextView1);
		TextView time2 =(TextView) v.findViewById(R.id.timeTextView2);
		TextView time3 =(TextView) v.findViewById(R.id.timeTextView3);
		TextView time4 =(TextView) v.findViewById(R.id.timeTextView4);
		TextView time5 =(TextView) v.findViewById(R.id.timeTextView5);
		
		time1.setText("00:00");
		time2.setText("06:00");
		time3.setText("12:00");
		time4.setText("18:00");
		time5.setText("24:00");
      		
		// With null settings the 24-hour labels set above remain.
		Settings settings = Session.getInstance().settings;
		if(settings != null)
        {
	        if(settings.timeFormat == Settings.TimeFormat.FORMAT_12)
	        {
	        	time1.setText("12:00"+getResources().getString(R.string.c1_am));
	        	time2.setText("6:00"+getResources().getString(R.string.c1_am));
	        	time3.setText("12:00"+getResources().getString(R.string.c1_pm));
	        	time4.setText("6:00"+getResources().getString(R.string.c1_pm));
	        	time5.setText("12:00"+getResources().getString(R.string.c1_am));
			}
        }
	}
	
	//获取当天的活动、跑步及睡眠数据
	private List<CategorySeries> setUpData()
	{
		// Runs on the AsyncTask worker thread, so it must not touch views; it only reads the
		// managers and fills the three data fields.
		DLog.e(TAG, "setUpData");
		
		List<CategorySeries> series = new ArrayList<CategorySeries>();
		// yHour is how many of yesterday's last slots come before today, tHour the slots in a day:
		// 4 of 24 hours, or 16 of 96 quarter-hours, both covering the four hours before midnight.
		int yHour = 4;
		int tHour = 24;
		if(deviceInfo != null)
		{
			if(deviceInfo.getNoOfSettingsPackets()==5)
			{
				yHour = 16;
				tHour = 96;
			}
		}
		
		// Slot indices of yesterday's tail, e.g. 20,21,22,23 hourly or 80 to 95 in quarter-hours.
		int[] yHrs = new int[yHour];
		for(int i =tHour-yHour,index=0;i<tHour;i++)
		{
			yHrs[index++] = i;
		}
		
		// Always the indices 1,2,3,4, whichever slot size is active.
		int[] tHrs = new int[4];
		for(int i =0,index=0;i<4;i++)
		{
			tHrs[index++] = i+1;
		}
		
		//series objects
		CategorySeries aSeries      = new CategorySeries("");
		CategorySeries rSeries      = new CategorySeries("");
		CategorySeries noDataSleepSeries = new CategorySeries("");
		CategorySeries deepSleepSeries = new CategorySeries("");
		CategorySeries lightSleepSeries = new CategorySeries("");
		CategorySeries wakeUpSeries     = new CategorySeries("");
		
		// today is theDay truncated to the start of its day in timeZone; graphStartTime, 240
		// minutes earlier, is minute 0 of the run and sleep charts.
		Date today           = AndUtils.getNormalizedDate(theDay, timeZone);
		Date yesterday       = AndUtils.getDateOffsetDay(today, -1, timeZone);
		Date tomorrow        = AndUtils.getDateOffsetDay(today, 1, timeZone);
		Date graphStartTime  = AndUtils.getDateOffsetMinute(today, -240, timeZone);
		
		//get today activity values
		List<Float> activityAry;
		
		if(deviceInfo != null)
		{
			if(deviceInfo.getNoOfSettingsPackets()==5)
			{
				activityAry = ActivityManager.getInstance().getCurrentDayActivityValues(today, 96);
			}
			else
			{
				activityAry = ActivityManager.getInstance().getCurrentDayActivityValues(today, 24);
			}
		}
		else
		{
			activityAry = ActivityManager.getInstance().getCurrentDayActivityValues(today, 24);
		}
		
		List<Float> yActivityAry = ActivityManager.getInstance().getCurrentDayActivityValues(yesterday, yHrs);
		List<Float> tActivityAry = ActivityManager.getInstance().getCurrentDayActivityValues(tomorrow, tHrs);
		
		// Built as yesterday's tail, then today, then tomorrow's slots, so hourly data gives
		// 4+24+4 = 32 entries, one per bar.
		todayActivity = new ArrayList<Float>();
		
		// Each value is clamped for display: zero or negative becomes 0, anything between 0 and
		// 500 is raised to a 500 minimum bar, larger values stay; e.g. 120 gives 500, -5 gives 0,
		// 800 stays 800.
		for(Float aAry : yActivityAry)
		{
			float constChange      = 0.0f;
			if(aAry > 0.f)
			{
				constChange = aAry;
			}
			if(aAry < 500 && aAry > 0)
			{
				constChange = 500;
			}
			
			todayActivity.add(constChange);
		}
		
		for(Float aAry : activityAry)
		{
			float constChange       = 0.0f;
			if(aAry > 0.f)
			{
				constChange = aAry;
			}
			if(aAry < 500 && aAry > 0)
			{
				constChange = 500;
			}
			todayActivity.add(constChange);
		}
		
		for(Float aAry : tActivityAry)
		{
			float constChange       = 0.0f;
			if(aAry > 0.f)
			{
				constChange = aAry;
			}
			if(aAry < 500 && aAry > 0)
			{
				constChange = 500;
			}
			todayActivity.add(constChange);

		}
		
		//get today runs value
		todayRuns = new ArrayList<Float>();
		
		//初始化数据，minute
		for(int i = 0;i<maxX1;i++)
		{
			// Every minute starts at 0 so later writes can use set() at any index of the window.
			todayRuns.add(0.f);
		}

		//run records
		int exeCount = RunManager.getInstance().getNoOfRunRecords(today);
		
		DLog.e(TAG, exeCount+"execount>>>>>>>>>>");
		
		for(int i =0 ;i<exeCount ;i++)
		{
			// Records are fetched one by one by index up to the count reported for today; a null
			// record is skipped.
			RunRecord runRecord = RunManager.getInstance().getCurrentDayRunRecord(today, i);
			
			if(runRecord != null)
			{
			    Date runStartTime = runRecord.startTime;
			    int startIndex  = AndUtils.getDiffMinsBetweenDates(runStartTime, today);
			    DLog.e(TAG, startIndex +"startIndex>>>>>>>>>>");
			    int length = runRecord.values.size();
			    DLog.e(TAG, length+"length>>>>>>>>>>");
			    for(int y=0 ;y<length ;y++)
			    {
			    	// Adding 240 moves the offset from today's start to graphStartTime; if
			    	// startIndex is 30, the run's first minute lands at index 270.
			    	int location = startIndex  + y + 240;
			    	// Every minute of the run gets the record's total steps, clamped like
			    	// activity; values is used only for its length.
			    	int steps  = runRecord.steps;
			    	if(steps < 500 && steps > 0)
					{
			    		steps = 500;
					}
			    	// Minutes before graphStartTime or past the 1920-minute window are dropped
			    	// instead of throwing.
			    	if(location >= 0 && location < todayRuns.size())
			    	{
			    		todayRuns.set(location, (float)steps);
			    	}
			    	
			    }
			}
		}
		
		// Stays empty when there is no sleep record, and the merge loop below then treats every
		// minute as 0.
		todaySleeps = new ArrayList<Integer>();
		
		//set sleep value
		SleepRecord sleepRecord = SleepManager.getInstance().getCurrentDaySleepRecord(today);
		List<Integer> sleepsValue =new ArrayList<Integer>();
		
		if(sleepRecord != null)
		{
			Date startTime = sleepRecord.startTime;
			sleepsValue    = sleepRecord.values;
			int  sleepTime = sleepRecord.values.size();
			Date endTime   = AndUtils.getDateOffsetMinute(startTime,sleepTime, timeZone);
			int min;
			int maxSleepValue ;
			
			// Sleep that began before graphStartTime: min is how many minutes earlier it began.
			if(graphStartTime.after(startTime))
			{
				min = (int)((graphStartTime.getTime() - startTime.getTime())/1000/60);
				for(int i = 0; i < maxX1 ; i++)
				{
					maxSleepValue = 0;
					// A sample is copied only when minute i is at least min and still within the
					// sample list, and it is taken from index i of that list.
					if(i>= min && i< sleepsValue.size())
					{
						maxSleepValue = sleepsValue.get(i);
					}
				    todaySleeps.add(maxSleepValue);
				}
			}
			else
			{
				// Sleep that began at or after graphStartTime: sample k goes to minute min + k;
				// e.g. sleep from 23:00 the previous day gives min = 180, so minutes 0 to 179 hold
				// 0 and minute 180 holds the first sample.
				min = (int)((startTime.getTime() - graphStartTime.getTime())/1000/60);
				
				for(int i = 0; i < maxX1 ; i++)
				{
					maxSleepValue = 0;
					if(i - min >= 0 && i - min < sleepsValue.size())
					{
						maxSleepValue = sleepsValue.get(i - min);
					}
				    todaySleeps.add(maxSleepValue);
				}
			}
		}

		//set all data
		for(int i = 0; i < maxX ; i++)
		{
            float aValue      = 0;
            
            // Slots past the end of todayActivity get 0; in quarter-hour mode the list has 16+96+4
            // = 116 entries for 128 bars.
            if(i < todayActivity.size())
            {
                aValue        = todayActivity.get(i);
            }
            
            aSeries.add(aValue);
        }

        //set all data//minute
        for(int i = 0; i < maxX1 ; i++)
        {
            float rValue   = 0;
            float sValue    = 0;
            
            if(i < todayRuns.size())
            {
                rValue      = todayRuns.get(i);
            }
           
            if(i < todaySleeps.size())
            {
            	// Negated so sleep bars hang below zero, matching the -3 to 0 y range of the sleep
            	// renderer.
            	sValue      = todaySleeps.get(i) * -1.0f;
            }
            
            rSeries.add(rValue);
            
            // Each minute appends one value to all four sleep series, nonzero only in the series
            // of its state: 3 deep, 2 light, 1 wake; 0 leaves all at 0, and a value outside 0 to 3
            // appends to none of them. noDataSleepSeries only ever receives 0.
            if (sValue == -3)
            {
                deepSleepSeries.add(-3);
                lightSleepSeries.add(0);
                wakeUpSeries.add(0);
                noDataSleepSeries.add(0);
            }
            else if (sValue == -2)
            {
                deepSleepSeries.add(0);
                lightSleepSeries.add(-2);
                wakeUpSeries.add(0);
                noDataSleepSeries.add(0);
            }
            else if (sValue == -1)
            {
                deepSleepSeries.add(0);
                lightSleepSeries.add(0);
                wakeUpSeries.add(-1);
                noDataSleepSeries.add(0);
            }
            else if (sValue == 0)
            {
                deepSleepSeries.add(0);
                lightSleepSeries.add(0);
                wakeUpSeries.add(0);
                noDataSleepSeries.add(0);
            }
        }

	    // setUpTodayDataset reads these back by position 0 to 5, so the two orders must stay in
	    // step.
	    series.add(aSeries);//0
	    series.add(rSeries);//1
		series.add(deepSleepSeries);//2
		series.add(lightSleepSeries);//3
		series.add(wakeUpSeries);//4
		series.add(noDataSleepSeries);//5
		
		return series;
	}
	
	
	/**
	 * Runs on the UI thread after setUpData and writes both summary texts. Activity shows percent
	 * of goal steps, steps, calories, distance and active minutes; e.g. 7500 of a 10000 goal gives
	 * 75%. Sleep shows deep plus light time as a percentage of settings.goalSleep, then hours and
	 * minutes, then start and end clock times when both exist. Null settings or zero goals leave
	 * the percentages at 0. getDailySleepInfo must return non-null, as its fields are read without
	 * a check.
	 */
	private void setUpTodayValues()
	{
	
	    Settings settings            = Session.getInstance().settings;
	    Date today                   = AndUtils.getNormalizedDate(theDay, timeZone);
	    // 24-hour pattern in the app time zone; a 12-hour setting replaces it with a new "h:mma"
	    // format below.
	    SimpleDateFormat dateFormat  = new SimpleDateFormat("HH:mm");
	    dateFormat.setTimeZone(timeZone);
	    DecimalFormat decimalFormat  = new DecimalFormat("0.0");
	
	    long goalSleepTime           = 0;
	    int sleepPercentage          = 0;
	    int goalSteps           = 0;
	    int actSteps            = 0;
	    int stepPercentage           = 0;
	    float distance               = (float) 0.0;
	    long actMin                  = 0;
	    Date start = new Date();
	    Date end   = new Date();
	    
	    String unitStr;
        
        if(isKm)
        {
            unitStr = context.getString(R.string.d1_km);
        }
        else
        {
            unitStr = context.getString(R.string.mile);
        }
        
        int cal = 0;
        if(settings != null)
        {
        	if(settings.timeFormat == Settings.TimeFormat.FORMAT_12)
	        {
	            dateFormat = new SimpleDateFormat("h:mma");
	        }
	        
	        goalSleepTime = settings.goalSleep;
            goalSteps = settings.goalSteps;
        }
    
        //Activity
        ActivityInfo activityInfo = ActivityManager.getInstance().getDailyActivityInfo(today, 1);
        if(activityInfo != null)
        {
            actSteps   = activityInfo.steps;
            actMin     = activityInfo.activeTime/60;
            distance   = activityInfo.distance * 1.0f;
            cal   = activityInfo.calories;
        }
        
        end = new Date();
        
        DLog.e(TAG, "1 time" + (end.getTime() - start.getTime()));
        
        if(isKm)
        {
            // distance is divided by 1000 before display in either unit; e.g. 3456 gives 3.456 km,
            // printed as 3.5 by the "0.0" format.
            distance /= 1000.0f;
        }
        else
        {
            distance = AndUtils.kmCovertToMile(distance/1000.0f);
        }
        
        if (goalSteps>0)
		{
            // 1.0f forces float division, since 7500/10000 in ints would be 0; the cast truncates,
            // so 99.9 shows 99, and values over 100 pass through.
            stepPercentage = (int) (1.0f*actSteps/goalSteps*100);
		}
		
		String actMsg = stepPercentage+"%\n";
		
        actMsg += actSteps+context.getString(R.string.d1_steps) +" ";
        actMsg += cal+context.getString(R.string.d1_kcal)+"\n";
        actMsg += decimalFormat.format(distance) + unitStr+" ";
        actMsg += actMin + context.getString(R.string.d1_min);
		
		// Lower-cases the whole message, unit strings included.
		actMsg = actMsg.toLowerCase();
		actDescTextView.setText(actMsg);
		
    
        SleepInfo sleepInfo = SleepManager.getInstance().getDailySleepInfo(today, 1);
        // Only deep and light sleep count toward the total; wake time is left out.
        long sleepTime = sleepInfo.deepSleepTime + sleepInfo.lightSleepTime;
        
        SleepRecord sleepRecord = SleepManager.getInstance().getCurrentDaySleepRecord(today);
        List<Integer> sleepsValue =new ArrayList<Integer>();
        Date startTime = sleepInfo.startTime;
        Date sleepEndTime = sleepInfo.endTime;
        
        if (goalSleepTime>0){
            sleepPercentage = (int) (1.0f*sleepTime/goalSleepTime*100);
        }
        
        // times[0] and times[1] are shown as the hours and minutes of sleepTime.
        int[] times = AndUtils.timesFromTimeInterval(sleepTime);
        int sHr  = times[0];
        int sMin = times[1];
        
        String sleepMsg = sleepPercentage+"%\n";
        sleepMsg += sHr+context.getString(R.string.d1_hour)+" ";
        sleepMsg += sMin+context.getString(R.string.d1_min)+"\n";
        
        if(startTime != null && sleepEndTime != null)
        {
        	sleepMsg += dateFormat.format(startTime) + "-" + dateFormat.format(sleepEndTime);
        }
        
        sleepDescTextView.setText(sleepMsg);

	}
	
	/**
	 * Builds the three renderers from fixed ranges: activity x 1 to maxX and run x 1 to 1920, both
	 * y 0 to 9000, and sleep x 1 to 1920 with y -3 to 0. It reads todayActivity and todayRuns, so
	 * it must run after setUpData. todayRuns always holds 1920 entries by then, so Collections.max
	 * never sees it empty.
	 */
	private void setUpTodayRenderer()
	{
		Date today                 = new Date();
		Float todayMaxActivity     = 0.0f;
		Float todayMaxRunActivity  = 0.0f;
		Float maxSteps             = 0.0f;
		
		if(todayActivity.size() > 0)
		{
		    todayMaxActivity = Collections.max(todayActivity);
		    todayMaxRunActivity = Collections.max(todayRuns);
		}
		
		maxSteps = Math.max(todayMaxActivity, todayMaxRunActivity);
		//build renderer
		//Register 三个共同的renderer
	    activityRenderer           = buildTopXYMultipleSeriesRenderer(new double[]{1, maxX, 0, 9000},1);
	    runRenderer                = buildTopXYMultipleSeriesRenderer(new double[]{1, maxX1, 0, 9000},2);
	    bRenderer                  = buildTopXYMultipleSeriesRenderer(new double[]{1,  maxX1, -3, 0},3);
	    
	    // The gradient runs from the value 0 to 9000, the top of the y range.
	    SimpleSeriesRenderer ssActivity = activityRenderer.getSeriesRendererAt(0);
        ssActivity.setGradientEnabled(true);
        ssActivity.setGradientStart(0, Color.parseColor("#EE4036"));
        ssActivity.setGradientStop(9000, Color.parseColor("#F6921E"));
        activityRenderer.addSeriesRenderer(ssActivity);
        
	  	SimpleSeriesRenderer ssRun = runRenderer.getSeriesRendererAt(0);
        ssRun.setGradientEnabled(true);
        ssRun.setGradientStart(0, Color.parseColor("#ABFD07"));
        ssRun.setGradientStop(9000, Color.parseColor("#006838"));
        runRenderer.addSeriesRenderer(ssRun);
	  	
        // Sleep renderers 0, 1 and 2 match the deep, light and wake series added in that order in
        // setUpTodayDataset; each gradient starts at its series' bar value (-3, -2, -1) and ends
        // at 0.
        SimpleSeriesRenderer deepSeriesRenderer = bRenderer.getSeriesRendererAt(0);
        deepSeriesRenderer.setGradientEnabled(true);
        deepSeriesRenderer.setGradientStart(-3, Color.parseColor("#065DFF"));
        deepSeriesRenderer.setGradientStop(0, Color.parseColor("#00CBFF"));
        
        SimpleSeriesRenderer lightSeriesRenderer = bRenderer.getSeriesRendererAt(1);
        lightSeriesRenderer.setGradientEnabled(true);
        lightSeriesRenderer.setGradientStart(-2, Color.parseColor("#00ADEE"));
        lightSeriesRenderer.setGradientStop(0, Color.parseColor("#64CDF5"));
        
        SimpleSeriesRenderer wakeUpSeriesRenderer = bRenderer.getSeriesRendererAt(2);
        wakeUpSeriesRenderer.setGradientEnabled(true);
        wakeUpSeriesRenderer.setGradientStart(-1, Color.parseColor("#ED1C24"));
        wakeUpSeriesRenderer.setGradientStop(0, Color.parseColor("#ED1C24"));
	}
	
	/**
	 * Sorts the six series by their fixed positions into three datasets; the sleep dataset's four
	 * series must keep the order of the four type 3 renderers.
	 */
	private void setUpTodayDataset(List<CategorySeries> series)
	{
	    //init dataset
	    todaySleepDataset    = new XYMultipleSeriesDataset();
	    todayActivityDataset = new XYMultipleSeriesDataset();
	    todayRunDataset      = new XYMultipleSeriesDataset();
	    
	    CategorySeries aSeries      = series.get(0);
	    CategorySeries rSeries      = series.get(1);
	    CategorySeries deepSleepSeries = series.get(2);
	    CategorySeries lightSleepSeries = series.get(3);
	    CategorySeries wakeUpSeries     = series.get(4);
	    CategorySeries noDataSleepSeries = series.get(5);
	    
	    todayActivityDataset.addSeries(aSeries.toXYSeries());
	    todayRunDataset.addSeries(rSeries.toXYSeries());
	    
	    todaySleepDataset.addSeries(deepSleepSeries.toXYSeries());
	    todaySleepDataset.addSeries(lightSleepSeries.toXYSeries());
	    todaySleepDataset.addSeries(wakeUpSeries.toXYSeries());
	    todaySleepDataset.addSeries(noDataSleepSeries.toXYSeries());
	}
	
	/**
	 * Wraps each dataset and renderer in a stacked CustomBarChart and adds it, filling its
	 * container, to one of three layouts. Field names and layout ids cross: todayContentLayout
	 * holds the todayTopContentLayout view and todayBContentLayout the todayContentLayout view.
	 * Each call adds new chart views rather than replacing earlier ones.
	 */
	private void setUpTodayGraphView()
	{
		todayContentLayout         = (RelativeLayout)v.findViewById(R.id.todayTopContentLayout);
		todayTopContentLayoutRun   = (RelativeLayout)v.findViewById(R.id.todayTopContentLayoutRun);
		todayBContentLayout        = (RelativeLayout)v.findViewById(R.id.todayContentLayout);
		
		//sleep
		todayBarChart         = new CustomBarChart(todaySleepDataset, bRenderer, BarChart.Type.STACKED);
		sleepGraphView        = new GraphicalView(context, todayBarChart);
		
		todayBContentLayout.addView(sleepGraphView, new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.MATCH_PARENT,
		        RelativeLayout.LayoutParams.MATCH_PARENT));
		
		CustomBarChart activityBarChart = new CustomBarChart(todayActivityDataset, activityRenderer, BarChart.Type.STACKED);
		activityGraphView               = new GraphicalView(context, activityBarChart);
		
		todayContentLayout.addView(activityGraphView, new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.MATCH_PARENT,
		        RelativeLayout.LayoutParams.MATCH_PARENT));
		
		CustomBarChart runBarChart = new CustomBarChart(todayRunDataset, runRenderer, BarChart.Type.STACKED);
		runGraphView               = new GraphicalView(context, runBarChart);
		todayTopContentLayoutRun.addView(runGraphView, new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.MATCH_PARENT,
		        RelativeLayout.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Looks up the 24 guide-line views once; updatedotView needs them non-null, so this must run
	 * before update().
	 */
	private void setUpdotView(View view)
	{
		leftLine1 = view.findViewById(R.id.leftLine1);
		leftLine2 = view.findViewById(R.id.leftLine2);
		leftLine3 = view.findViewById(R.id.leftLine3);
		leftLine4 = view.findViewById(R.id.leftLine4);
		leftLine5 = view.findViewById(R.id.leftLine5);
		leftLine6 = view.findViewById(R.id.leftLine6);
		
		dotLine11 = view.findViewById(R.id.dotLine11);
		dotLine12 = view.findViewById(R.id.dotLine12);
		dotLine13 = view.findViewById(R.id.dotLine13);
		dotLine14 = view.findViewById(R.id.dotLine14);
		dotLine15 = view.findViewById(R.id.dotLine15);
		dotLine16 = view.findViewById(R.id.dotLine16);
		
		dotLine31 = view.findViewById(R.id.dotLine31);
		dotLine32 = view.findViewById(R.id.dotLine32);
		dotLine33 = view.findViewById(R.id.dotLine33);
		dotLine34 = view.findViewById(R.id.dotLine34);
		dotLine35 = view.findViewById(R.id.dotLine35);
		dotLine36 = view.findViewById(R.id.dotLine36);
		
		
		rightLine1 = view.findViewById(R.id.rightLine1);
		rightLine2 = view.findViewById(R.id.rightLine2);
		rightLine3 = view.findViewById(R.id.rightLine3);
		rightLine4 = view.findViewById(R.id.rightLine4);
		rightLine5 = view.findViewById(R.id.rightLine5);
		rightLine6 = view.findViewById(R.id.rightLine6);
	}
	
	/**
	 * Hides all 24 guide lines in quarter-hour mode; otherwise visibility is left as the layout
	 * sets it, and nothing here shows them again.
	 */
	private void updatedotView()
	{
		if(deviceInfo != null && deviceInfo.getNoOfSettingsPackets() == 5)
		{
			leftLine1.setVisibility(View.GONE);
			leftLine2.setVisibility(View.GONE);
			leftLine3.setVisibility(View.GONE);
			leftLine4.setVisibility(View.GONE);
			leftLine5.setVisibility(View.GONE);
			leftLine6.setVisibility(View.GONE);
			
			dotLine11.setVisibility(View.GONE);
			dotLine12.setVisibility(View.GONE);
			dotLine13.setVisibility(View.GONE);
			dotLine14.setVisibility(View.GONE);
			dotLine15.setVisibility(View.GONE);
			dotLine16.setVisibility(View.GONE);
			
			dotLine31.setVisibility(View.GONE);
			dotLine32.setVisibility(View.GONE);
			dotLine33.setVisibility(View.GONE);
			dotLine34.setVisibility(View.GONE);
			dotLine35.setVisibility(View.GONE);
			dotLine36.setVisibility(View.GONE);

			rightLine1.setVisibility(View.GONE);
			rightLine2.setVisibility(View.GONE);
			rightLine3.setVisibility(View.GONE);
			rightLine4.setVisibility(View.GONE);
			rightLine5.setVisibility(View.GONE);
			rightLine6.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows the localized "today" string when theDay falls on the current date in timeZone,
	 * otherwise the date as year, short month name and day. It needs an attached activity for
	 * getString, and the text view is null-checked.
	 */
	private void updateTodayTextView()
	{
		Date today        = AndUtils.getNormalizedDate(new Date(), timeZone);
		Date currentDay   = AndUtils.getNormalizedDate(theDay, timeZone);

		String dateStr           = null;
		
		if(today.compareTo(currentDay) == 0)
		{
		    dateStr              = getActivity().getString(R.string.d1_today);
            DLog.e(TAG, "dateStr(A):"+dateStr);
		}
		else
		{
		    String formatStr     = "yyyy MMM d";
            SimpleDateFormat format = new SimpleDateFormat(formatStr);
            dateStr              = format.format(currentDay);
            DLog.e(TAG, "dateStr(B):"+dateStr);
		}
		
        if(toDayTextView != null)
        {
        	toDayTextView.setText(dateStr);
        }

	}
	
	/**
	 * Maps each per-minute sleep value to a colour by using it as an ordinal of SleepRecord.State:
	 * wake, light and deep use colour resources, and any other state gets the fixed "#000000". A
	 * value at or beyond the number of states throws ArrayIndexOutOfBoundsException.
	 */
	private List<Integer> makeColorList()
	{
		List<Integer> colors = new ArrayList<Integer>();
		for(Integer value : todaySleeps)
		{
			SleepRecord.State state = SleepRecord.State.values()[value];
			switch (state) {
			case WAKE_UP:
				int wakeUpCorlor = context.getResources()
						.getColor(R.color.smart_life_wake_up);
				colors.add(wakeUpCorlor);
				break;
			case LIGHT_SLEEP:
				int lightSleepColor = context.getResources().getColor(
						R.color.smart_life_light_sleep);
				colors.add(lightSleepColor);
				break;
			case DEEP_SLEEP:
				int deepSleepColor = context.getResources().getColor(
						R.color.smart_life_deep_sleep);
				colors.add(deepSleepColor);
				break;
			default:
				colors.add(Color.parseColor("#000000"));
			}

		}
		return colors;
	}
	
	private void generateDataAndUpdate()
	{
		// Uses the thread-pool executor rather than the default serial one, so tasks started by
		// repeated update() calls are not queued one after another; GenerateData applies each
		// result on the UI thread.
		new GenerateData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	//update view
	private void updateViews(List<CategorySeries> series)
	{
		// Order matters: the summaries and renderers read the fields setUpData filled, and
		// setUpTodayGraphView needs both renderers and datasets built first.
		setUpTodayValues();
		setUpTodayRenderer();
		setUpTodayDataset(series);
		setUpTodayGraphView();
	}
	
	private void updateGraph()
	{
		generateDataAndUpdate();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Defaults to 1, the previous day, when the fragment has no arguments.
		mNum = getArguments() != null ? getArguments().getInt("num") : 1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// Keeps this instance, and so its fields, across recreation of the host activity.
		setRetainInstance(true);
		View view        = inflater.inflate(R.layout.com_daily, container, false);
		Date date = new Date();
	    date      = AndUtils.getNormalizedDate(date, timeZone);
	    // theDay is mNum days before today; e.g. mNum 0 shows today and 3 shows three days back.
	    theDay    = AndUtils.getDateOffsetDay(date, mNum*-1, timeZone);
		this.v           = view;
	    this.context     = getActivity();
	    isKm             = true;
	    
		Settings settings = Session.getInstance().settings;
		
		// deviceInfo is replaced only when the session has one, so a retained instance keeps its
		// earlier device otherwise.
		if(Session.getInstance().deviceInfo != null)
		{
			deviceInfo = Session.getInstance().deviceInfo;
		}
		
		if(settings != null)
        {
            // isKm was reset to true above, so only an explicit MILE setting switches to miles.
            if(settings.distanceUnit == Settings.DistanceUnit.MILE)
            {
		        isKm = false;
            }
        }
		
		// These steps need deviceInfo, isKm and v set above; update() comes last because it uses
		// the views found by setupTextView and setUpdotView.
		setUpAttribute();
		setupTextView();
		setUpdotView(v);
		update();
		
		return view;
	}
	
	/**
	 * Public refresh: relabels the date, applies guide-line visibility and starts background data
	 * generation. It needs onCreateView to have run, so v, context and the views exist.
	 */
	public void update()
	{
		updateTodayTextView();
		updatedotView();
		updateGraph();
	}

	/**
     * <p>设置总步骤、运动、睡眠的渲染属性</p>
     * @param Range
     * @param type
     * @return
     */
    private XYMultipleSeriesRenderer buildTopXYMultipleSeriesRenderer(double[] Range, int type)
    {
        // type selects the chart: 1 activity, 2 run, 3 sleep; any other value gets only the common
        // settings at the end. Range holds x-min, x-max, y-min and y-max for setRange.
        XYMultipleSeriesRenderer newRenderer = new XYMultipleSeriesRenderer();
        
        // renderer margins
        if(type == 3)
        {
        	// The sleep chart has zero margins, no y labels and a transparent y axis, and its four
        	// series renderers must match the four series in the sleep dataset.
        	int[] marging = new int[]{0,0,0,0};
            // Captions   
    		newRenderer.setMargins(marging);
            // Series 
    		XYSeriesRenderer deepSleepRenderer = new XYSeriesRenderer();
            XYSeriesRenderer lightSleepRenderer = new XYSeriesRenderer();
            XYSeriesRenderer wakeUpRenderer = new XYSeriesRenderer();
            XYSeriesRenderer noDataSleepRenderer = new XYSeriesRenderer();
            
            // Y
            newRenderer.setYLabels(0);
    		newRenderer.setYAxisColor(Color.TRANSPARENT);
    		// Add series renderers to renderer
    		newRenderer.addSeriesRenderer(deepSleepRenderer);
    		newRenderer.addSeriesRenderer(lightSleepRenderer);
    		newRenderer.addSeriesRenderer(wakeUpRenderer);
    		newRenderer.addSeriesRenderer(noDataSleepRenderer);
    		newRenderer.setBarSpacing(0);
        }
        else if(type == 1)
        {
            //setMargins(new int[] { top, left, bottom, right })
            float rightMag = context.getResources().getDimension(R.dimen.DP_5);
            float bottom = AndUtils.convertDpToPixels(-25, context);
            float right  = AndUtils.convertDpToPixels(rightMag, context);
            int[] marging = new int[]{0,0,(int)bottom,(int)right};
           
            newRenderer.setMargins(marging);
            XYSeriesRenderer activityR = new XYSeriesRenderer();
            activityR.setColor(context.getResources().getColor(R.color.smart_life_activity));
    		newRenderer.setYLabelsAlign(Paint.Align.LEFT);
            newRenderer.setYAxisAlign(Paint.Align.RIGHT, 0);
            // Y axis text labels every 2000 steps on the right side, with an empty label at 0.
            newRenderer.addYTextLabel(0, "");
            newRenderer.addYTextLabel(2000, "2k");
            newRenderer.addYTextLabel(4000, "4k");
            newRenderer.addYTextLabel(6000, "6k");
            newRenderer.addYTextLabel(8000, "8k");
    		newRenderer.setYAxisColor(Color.BLACK);
    		newRenderer.setShowAxes(true);
    		newRenderer.setBarSpacing(1);
    		
    		// Bar width comes from the DP_2 dimension, or DP_1 with no bar spacing in quarter-hour
    		// mode, where four times as many bars share the width.
    		float padding2 = context.getResources().getDimension(R.dimen.DP_2);
    		newRenderer.setXLabels(32);
    		if(deviceInfo != null && deviceInfo.getNoOfSettingsPackets()==5)
            {
    			newRenderer.setXLabels(128);
    			padding2 = context.getResources().getDimension(R.dimen.DP_1);
        		newRenderer.setBarSpacing(0);
            }
    		
    		newRenderer.setYLabels(5);
    		float padding1 = AndUtils.convertDpToPixels(padding2, context);
    		newRenderer.setBarWidth(padding1);

    		// Add series renderers to renderer
    		newRenderer.addSeriesRenderer(activityR);
    		float padding = AndUtils.convertDpToPixels(6, context);
    		newRenderer.setYLabelsPadding(padding); 
        }
        else if(type == 2)
        {
    		//setMargins(new int[] { top, left, bottom, right })
            float rightMag = context.getResources().getDimension(R.dimen.DP_5);
            float bottom = AndUtils.convertDpToPixels(-25, context);
            float right  = AndUtils.convertDpToPixels(rightMag, context);
            int[] marging = new int[]{0,0,(int)bottom,(int)right};
       
    		newRenderer.setMargins(marging);
    		// Same margins and y labels as the activity chart, but bar width and spacing are left
    		// at the renderer's defaults.
    		XYSeriesRenderer runR = new XYSeriesRenderer();
            runR.setColor(context.getResources().getColor(R.color.smart_life_exercise));
    		newRenderer.setYLabelsAlign(Paint.Align.LEFT);
            newRenderer.setYAxisAlign(Paint.Align.RIGHT, 0);
            newRenderer.addYTextLabel(0, "");
            newRenderer.addYTextLabel(2000, "2k");
            newRenderer.addYTextLabel(4000, "4k");
            newRenderer.addYTextLabel(6000, "6k");
            newRenderer.addYTextLabel(8000, "8k");
    		newRenderer.setYAxisColor(Color.BLACK);
    		newRenderer.setShowAxes(true);

    		newRenderer.setYLabels(5);
    		// Add series renderers to renderer
    		newRenderer.addSeriesRenderer(runR);
    		float padding = AndUtils.convertDpToPixels(6, context);
    		newRenderer.setYLabelsPadding(padding); 
        }

    	// Common settings, zoom and pan disabled
		newRenderer.setChartTitle("");
		newRenderer.setBackgroundColor(Color.TRANSPARENT);
	   	DisplayMetrics metrics = new DisplayMetrics();
	   	metrics = context.getResources().getDisplayMetrics();
	   	// Label text is 14 sp converted to pixels for the screen's density.
	   	float val = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, metrics);
	   	newRenderer.setLabelsTextSize(val);
	   	newRenderer.setXTitle("");
	   	newRenderer.setYTitle("");
	   	newRenderer.setGridColor(Color.GRAY);
		newRenderer.setXLabels(0); 
		newRenderer.setRange(Range);  
		newRenderer.setZoomEnabled(false,false);  
		newRenderer.setZoomRate(1.2f);  
		newRenderer.setPanEnabled(false, false);  
		newRenderer.setShowLegend(false);
		newRenderer.setXAxisColor(Color.TRANSPARENT);
		int deepBlue = context.getResources().getColor(R.color.smart_life_deep_blue);
		newRenderer.setYLabelsColor(0, deepBlue);
		
		// Alpha 0 makes the margin area fully transparent.
		newRenderer.setMarginsColor(Color.argb(0, 1, 1, 1));  
		newRenderer.setXLabelsColor(Color.GRAY); 
				
        return newRenderer;
    }
    
    /**
     * Links the worker and UI threads: doInBackground only builds data through setUpData, and
     * onPostExecute, on the UI thread, does all the view work through updateViews. As an inner
     * class it holds a reference to the fragment until it finishes.
     */
    private class GenerateData extends AsyncTask<Object, Object, List<CategorySeries>>
	{
		@Override
		protected List<CategorySeries> doInBackground(Object... arg0)
		{
			return setUpData();
		}
    	
		@Override
		protected void onPostExecute(List<CategorySeries> result) 
		{
		 	updateViews(result);
		}
	}
}
