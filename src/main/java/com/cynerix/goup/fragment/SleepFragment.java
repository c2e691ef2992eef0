package com.cynerix.goup.fragment;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.graph.CustomBarChart;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SleepManager;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.SleepInfo;
import com.cynerix.goup.model.SleepRecord;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.Point;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Shares GraphFragment's state, timeZone, dateIndex, currentDayIndex and selected dates; the setUp
 * methods here build renderers, datasets and views once, and the update methods refill them on
 * each refresh.
 */
public class SleepFragment extends GraphFragment {

    /**
     * Used as a loop count of one: the main chart outside DAILY state has one series, and
     * setUpPopUpDataset's outer loop runs once to add its four series.
     */
    private static final int SERIES_NR = 1;

    /**
     * Number of main-chart series in DAILY state: index 0 holds every bar and index 1 only the
     * selected bar, matching blueRenderer and redRenderer in that order.
     */
    private static final int SERIES_NR_1 = 2;

    public static final String TAG = "SleepFragment";

    /**
     * Record drawn in the pop-up chart, loaded by updatePopUpDataset or popUpGraphOnDaily and read
     * by updatePopUpRenderer and makeColorList for its start time and length.
     */
    protected SleepRecord sleepRecord;

    /**
     * Per-minute states of sleepRecord; updatePopUpDataset draws 3 as deep sleep, 2 as light
     * sleep, 1 as awake and any other value as no bar. An empty list makes updatePopUpRenderer
     * clear the axis labels and hide the start and end times.
     */
    protected List<Integer> popUpValues = new ArrayList<Integer>();
    
    /**
     * Date of each bar in DAILY state, index for index with values; only updateDataset replaces
     * it, so in other states it keeps the last daily list.
     */
    protected List<Date> valueDate = new ArrayList<Date>();

    private TextView sleepTimeTextView;

    private TextView deepSleepTextView;

    private TextView lightSleepTextView;

    private TextView wakeUpTextView;

    private TextView toBedTextView;

    private TextView wakeUpSecondTextView;

    private TextView wokeUpTextView;

    private TextView startTimeTextView;

    private TextView endTimeTextView;

    private RelativeLayout popUpGraphContentLayout;

    /**
     * Minute-of-hour at which sleepRecord starts; the pop-up x axis begins at the top of that
     * hour, so x index i shows minute i - startMin of the record.
     */
    int startMin;

    private TextView yLabelTextView;
    
    private RelativeLayout layout;
    
    /**
     * One indicator view moved by both touch listeners. setUpGraphView and setUpPopUpGraphView
     * each inflate and assign it along with indicatorTextView, so the later of the two calls
     * decides which layout both listeners add, move and label.
     */
    private View indicator;
    
    private TextView indicatorTextView;
    
    /**
     * Start time of the summary loaded by updateTextViews; the pop-up listener adds minute offsets
     * to it and falls back to today's normalized date while it is null.
     */
    private Date startTimeForIndicator;

    /**
     * Renderer of main series 0, all bars; updateRenderer moves its gradient stop to the top of
     * the y range.
     */
    private XYSeriesRenderer blueRenderer;

    /**
     * Renderer of main series 1, the selected bar in DAILY state; its gradient start and stop
     * share one color.
     */
    private XYSeriesRenderer redRenderer;

    /**
     * Pop-up chart listener: turns the bar under the finger into a clock time and slides the
     * indicator there. It returns true for every event so it keeps receiving MOVE and UP after
     * DOWN.
     */
    private View.OnTouchListener graphTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			Point point = new Point(x, y);
			// The 24-hour pattern is the default; the 12-hour setting swaps in hours, minutes and
			// AM/PM.
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", new Locale(Locale.getDefault().toString()));
       	 	Settings mSetting = Session.getInstance().settings;
       	 	if (mSetting != null && mSetting.timeFormat == Settings.TimeFormat.FORMAT_12) {
           		formatter = new SimpleDateFormat("hh:mma", new Locale(Locale.getDefault().toString()));
       	 	}
       	 	formatter.setTimeZone(timeZone);
       	 	Date date = startTimeForIndicator;
       	 	Calendar c = Calendar.getInstance(); 
       	 	// Null when the touch hits no bar; then the label keeps its old text and DOWN adds no
       	 	// indicator.
       	 	SeriesSelection series = popUpGraphView.getCurrentSeriesAndPoint(point);
       	 	if (series != null){
       	 		if (date == null) {
   	            	Date todayDate = AndUtils.getAppDateFromSystemDate(new Date(), timeZone);
   	            	date = AndUtils.getNormalizedDate(todayDate, timeZone);
       	 		}
       	 		int index = series.getPointIndex();
       	 	    // The bar index counts minutes from the top of the start hour, so subtracting
       	 	    // startMin gives minutes since the start time. Example: start 23:25 (startMin 25)
       	 	    // and index 85 give 23:25 plus 60 minutes, shown as 00:25.
       	 	    long timeInMilliSeconds = date.getTime()+(index-startMin)*60*1000;
       	 	    c.setTimeInMillis(timeInMilliSeconds);
       	 	    date = c.getTime();
       	 		indicatorTextView.setText(formatter.format(date));
       	 	}
			// CANCEL and UP both remove the indicator, so it shows only while a finger that went
			// down on a bar stays down.
			if (event.getAction() == MotionEvent.ACTION_CANCEL){
				popUpGraphContentLayout.removeView(indicator);
			}else if (event.getAction() == MotionEvent.ACTION_DOWN){
       	 		if (series != null){
       	 			popUpGraphContentLayout.addView(indicator);
       	 			float viewWidth = indicator.getWidth();
       	 			// Centers the indicator horizontally on the finger.
       	 			indicator.setX(x - viewWidth/2);
       	 		}
           	}else if (event.getAction() == (MotionEvent.ACTION_MOVE)){
				if(series != null){
					float viewWidth = indicator.getWidth();
       	 			indicator.setX(x - viewWidth/2);
				}
           	}else if (event.getAction() == (MotionEvent.ACTION_UP)){
               	popUpGraphContentLayout.removeView(indicator);
           	}
			return true;
		}
    	
    };
    
    /**
     * Main chart listener, active only in DAILY state: labels the indicator with the date of the
     * bar under the finger and, on release, makes that bar's day the selected day.
     */
    private View.OnTouchListener graphTouchListener1 = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(state == State.DAILY) {
			float x = event.getX();
			float y = event.getY();
			Point point = new Point(x, y);
			int index = 0;
			// Edge zones in pixels: touches left of 134 px, or right of the DP_320 dimension, and
			// above the DP_360 dimension snap to the first or last bar even when no bar is hit.
			int mwidth = (int) getResources().getDimension(R.dimen.DP_320);
			int mheight = (int) getResources().getDimension(R.dimen.DP_360);
			SeriesSelection series = graphView.getCurrentSeriesAndPoint(point);
			Settings mSetting = Session.getInstance().settings;
			if (series != null){
                index = series.getPointIndex();
                // indexSteps is the shared selection, read by updateDataSetByDaily to place the
                // red bar and by updateGraphTextViews.
                indexSteps = index;
                // The label shows the bar's stored date plus one day, while the release handler
                // stores the date itself; a bar stored as 4 March is labelled through
                // stringFromDateMD with 5 March.
                Date date = AndUtils.getDateOffsetDay(valueDate.get(index), 1,timeZone);
                indicatorTextView.setText(""+AndUtils.stringFromDateMD(date));
			}

			if (event.getAction() == MotionEvent.ACTION_CANCEL){
				layout.removeView(indicator);
			}else if (event.getAction() == MotionEvent.ACTION_DOWN){
				float viewWidth = indicator.getWidth();
        	 	if (series != null){
        	 		layout.addView(indicator);
        	 		indicator.setX(x - viewWidth/2);
        	 	}
        	 	// Left edge zone: pins the selection to bar 0 and shows the indicator even without
        	 	// a hit bar; removing it first means addView is never given a view that already
        	 	// has a parent.
        	 	if(x < 134 && y < mheight){
        	 		Date date = AndUtils.getDateOffsetDay(valueDate.get(0), 1,timeZone);
					indicatorTextView.setText(""+AndUtils.stringFromDateMD(date));
					layout.removeView(indicator);
					layout.addView(indicator);
	        	 	indicator.setX(x - viewWidth/2);
					index = 0;
	        	 	indexSteps = index;
        	 	}else if(x > mwidth && y < mheight){
        	 		Date date = AndUtils.getDateOffsetDay(valueDate.get(valueDate.size()-1), 1,timeZone);
					indicatorTextView.setText(""+AndUtils.stringFromDateMD(date));
					layout.removeView(indicator);
					layout.addView(indicator);
	        	 	indicator.setX(x - viewWidth/2);
					index = 30;
	        	 	indexSteps = index;
       	 		}
        	 	DLog.e(getTag(), "xxxxxxxxxxx" + x);
        	 	DLog.e(getTag(), "yyyyyyyyyyy" + y);
			}else if (event.getAction() == (MotionEvent.ACTION_MOVE)){
				float viewWidth = indicator.getWidth();
       	 		if (series != null){
       	 			indicator.setX(x - viewWidth/2);
       	 		}
        	 	// Same edge handling as on DOWN, so dragging into an edge zone snaps the label to
        	 	// the first or last bar.
        	 	if(x < 134 && y < mheight){
        	 		Date date = AndUtils.getDateOffsetDay(valueDate.get(0), 1,timeZone);
					indicatorTextView.setText(""+AndUtils.stringFromDateMD(date));
					layout.removeView(indicator);
					layout.addView(indicator);
	        	 	indicator.setX(x - viewWidth/2);
					index = 0;
	        	 	indexSteps = index;
        	 	}else if(x > mwidth && y < mheight){
        	 		Date date = AndUtils.getDateOffsetDay(valueDate.get(valueDate.size()-1), 1,timeZone);
					indicatorTextView.setText(""+AndUtils.stringFromDateMD(date));
					layout.removeView(indicator);
					layout.addView(indicator);
	        	 	indicator.setX(x - viewWidth/2);
					index = 30;
	        	 	indexSteps = index;
       	 		}
        	 	DLog.e(getTag(), "xxxxxxxxxxx" + x);
        	 	DLog.e(getTag(), "yyyyyyyyyyy" + y);
			}else if (event.getAction() == (MotionEvent.ACTION_UP)){
				// Release commits the selection: an edge zone picks bar 0 or 30, otherwise the bar
				// under the finger unless the touch is at or below the DP_360 height. With no new
				// selection the dates stay as they were but the views are still rebuilt.
				layout.removeView(indicator);
        	 	if(x < 134 && y < mheight){
        	 		// beginSelectedDate, oneDayDate and lastSelectedDate all move to the bar's
        	 		// date; the 0-day offset passes it through getDateOffsetDay with the time
        	 		// zone.
        	 		beginSelectedDate = AndUtils.getDateOffsetDay(valueDate.get(0), 0,timeZone);
					oneDayDate = valueDate.get(0);
					lastSelectedDate = valueDate.get(0);
				}else if(x > mwidth && y < mheight){
					beginSelectedDate = AndUtils.getDateOffsetDay(valueDate.get(30), 0,timeZone);
					oneDayDate = valueDate.get(30);
					lastSelectedDate = valueDate.get(30);
				}else if (series != null && !(y >= mheight)) {
					beginSelectedDate = AndUtils.getDateOffsetDay(valueDate.get(index), 0,timeZone);
					oneDayDate = valueDate.get(index);
					lastSelectedDate = valueDate.get(index);
				}
				// Order matters: the dataset is rebuilt for the new indexSteps before the repaint,
				// and updateTextViews fills sleepTimeTextView before updateGraphTextViews copies
				// its text.
				updateDataSetByDaily();
				updateGraphView();
				updateTextViews();
				updateGraphTextViews();
        	}
			}
			return true;
		}
    	
    };

    @Override
    protected void setUpDate() {
        // Today's date in the app's time zone, normalized, becomes the starting date passed to the
        // parent's setUpDate(Date).
        Date todayDate = AndUtils.getAppDateFromSystemDate(new Date(), timeZone);
        Date normalizedDate = AndUtils.getNormalizedDate(todayDate, timeZone);
        this.setUpDate(normalizedDate);
    }

    @Override
    protected void setUpRenderer() {
        // The main renderer is built from scratch; the 0..100 range and the single 00:00 label
        // hold only until updateRenderer sizes them to the data.
        renderer = new XYMultipleSeriesRenderer();

        float left = AndUtils.convertDpToPixels(60.75f, context);
        // Extra right margin only in DAILY state; margins are passed as top, left, bottom, right.
        float right = state == State.DAILY ? AndUtils.convertDpToPixels(30.0f, context) : 0;
        float bottom = AndUtils.convertDpToPixels(0.0f, context);
        DLog.e("", "x:" + left + " bottom:" + bottom);
        float top = AndUtils.convertDpToPixels(15.0f, context);

        renderer.setMargins(new int[] {
                (int) top, (int) left, (int) bottom, (int) right
        });
        // Renderers are added in dataset series order, blue for index 0 and red for index 1; their
        // gradient stops at 10 are moved to the data maximum by updateRenderer.
        blueRenderer = new XYSeriesRenderer();
        blueRenderer.setColor(Color.parseColor("#0396ff"));
        blueRenderer.setGradientEnabled(true);
        blueRenderer.setGradientStart(0, Color.parseColor("#00CBFF"));
        blueRenderer.setGradientStop(10, Color.parseColor("#065DFF"));
        redRenderer = new XYSeriesRenderer();
        redRenderer.setColor(Color.parseColor("#ff0033"));
        redRenderer.setGradientEnabled(true);
        redRenderer.setGradientStart(0, Color.parseColor("#ff0033"));
        redRenderer.setGradientStop(10, Color.parseColor("#ff0033"));
        renderer.addSeriesRenderer(blueRenderer);
        renderer.addSeriesRenderer(redRenderer);
        renderer.setChartTitle("");
        renderer.setBackgroundColor(Color.TRANSPARENT);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.addXTextLabel(0, "00:00");
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, metrics);
        renderer.setLabelsTextSize(px);
        renderer.setBarSpacing(0.2);
        renderer.setXTitle("");
        renderer.setYTitle("");
        renderer.setShowGrid(true);
        renderer.setGridColor(Color.GRAY);
        renderer.addYTextLabel(0.0d, "");
        // Zero automatic x labels, so only labels added with addXTextLabel are drawn.
        renderer.setXLabels(0);
        renderer.setRange(new double[] {
                0, 100, 0, 100
        });
        renderer.setZoomEnabled(false, false);
        renderer.setPanEnabled(false, false);
        renderer.setShowLegend(false);
        renderer.setYAxisColor(Color.TRANSPARENT);

        // X labels are white only in DAILY state; other states keep them transparent, which hides
        // them.
        if (state == State.DAILY) {
            renderer.setXLabelsColor(Color.WHITE);
        } else {
            renderer.setXLabelsColor(Color.TRANSPARENT);
        }
        
        renderer.setYLabelsColor(0, Color.parseColor("#0c4977"));
        float bar = AndUtils.convertDpToPixels(20.0f, context);
        renderer.setYLabelsPadding(bar);
        renderer.setMarginsColor(Color.argb(0x00, 0x01, 0x01, 0x01));
    }

    @Override
    protected void setUpDataset() {
        // Placeholder data so the chart has two one-point zero series before the first
        // updateDataset; each pass of j adds exactly one point because SERIES_NR is 1.
        dataset = new XYMultipleSeriesDataset();

        for (int j = 0; j < SERIES_NR_1; j++) {
            CategorySeries series = new CategorySeries("");
            for (int k = 0; k < SERIES_NR; k++) {
                if (j == 1) {
					if (k == 0) {
						series.add(0.0f);
					}
				} else {
					series.add(0.0f);
				}
            }
            dataset.addSeries(series.toXYSeries());
        }
    }

    @Override
    protected void setUpGraphView() {
        // After the parent's setup, wraps a stacked CustomBarChart over dataset and renderer, so
        // setUpDataset and setUpRenderer must already have run.
        super.setUpGraphView();
        layout = (RelativeLayout) findViewById(R.id.graphContentLayout);
        customBarChart = new CustomBarChart(dataset, renderer, BarChart.Type.STACKED);
        graphView = new GraphicalView(context, customBarChart);
        
        // Indicator for the main chart, inflated without a parent so the listener can add it to
        // and remove it from layout.
        indicator = View.inflate(context, R.layout.graph_indicator,null);
        indicatorTextView = (TextView) indicator.findViewById(R.id.indicatorTextView);
        graphView.setOnTouchListener(graphTouchListener1);
        layout.addView(graphView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        yLabelTextView = (TextView) findViewById(R.id.yLabelTextView);

    }

    @Override
    protected void setUpPopUpRenderer() {
        // Four series renderers are added below in the order no data, deep sleep, light sleep,
        // awake; updatePopUpRenderer fetches indices 1 to 3 by position, so this order must match
        // the series order in the pop-up datasets.
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer(SERIES_NR_1);

        float left = AndUtils.convertDpToPixels(30.0f, context);
        float right = AndUtils.convertDpToPixels(30.0f, context);
        // Bottom margin comes from AndUtils.dirtyAChartEngineFixBottom applied to 35, then
        // converted from dp to pixels.
        float paddingBottom = AndUtils.dirtyAChartEngineFixBottom(context, 35.0f);
        float bottom = AndUtils.convertDpToPixels(paddingBottom, context);
        DLog.e("", "left:" + left + " bottom:" + bottom);
        float top = AndUtils.convertDpToPixels(15.0f, context);

        renderer.setMargins(new int[] {
                (int) top, (int) left, (int) bottom, (int) right
        });

        XYSeriesRenderer noDataSleepRenderer = new XYSeriesRenderer();
        noDataSleepRenderer.setColor(Color.parseColor("#0396ff"));
        renderer.addSeriesRenderer(noDataSleepRenderer);

        XYSeriesRenderer deepSleepRenderer = new XYSeriesRenderer();
        deepSleepRenderer.setColor(Color.parseColor("#0396ff"));
        renderer.addSeriesRenderer(deepSleepRenderer);

        XYSeriesRenderer lightSleepRenderer = new XYSeriesRenderer();
        lightSleepRenderer.setColor(Color.parseColor("#0396ff"));
        renderer.addSeriesRenderer(lightSleepRenderer);

        XYSeriesRenderer wakeUpRenderer = new XYSeriesRenderer();
        wakeUpRenderer.setColor(Color.parseColor("#0396ff"));

        renderer.addSeriesRenderer(wakeUpRenderer);

        renderer.setChartTitle("");
        renderer.setBackgroundColor(Color.TRANSPARENT);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.addXTextLabel(0, "00:00");
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, metrics);
        renderer.setLabelsTextSize(px);
        // No spacing, so the one-minute bars join into a continuous band.
        renderer.setBarSpacing(0.0f);

        renderer.setXTitle("");
        renderer.setYTitle("");
        renderer.setShowGrid(false);
        renderer.setGridColor(Color.GRAY);

        renderer.setXLabels(0);
        // No automatic labels on either axis; hour labels are added by updatePopUpRenderer.
        renderer.setYLabels(0);
        renderer.setYLabelsColor(0, Color.parseColor("#0c4977"));

        renderer.addYTextLabel(0.0d, "");

        renderer.setYAxisColor(Color.TRANSPARENT);

        renderer.setRange(new double[] {
                0, 100, 0, 100
        });
        renderer.setZoomEnabled(false, false);
        renderer.setPanEnabled(false, false);
        renderer.setShowLegend(false);
        renderer.setXLabelsColor(Color.WHITE);
        renderer.setMarginsColor(Color.argb(0x00, 0x01, 0x01, 0x01));

        popUpRenderer = renderer;
    }

    @Override
    protected void setUpPopUpDataset() {
        // The outer loop runs once because SERIES_NR is 1 and adds four one-point zero series, one
        // per pop-up renderer in the same order.
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

        for (int j = 0; j < SERIES_NR; j++) {
            CategorySeries seriesNoData = new CategorySeries("");
            CategorySeries seriesDeepSleep = new CategorySeries("");
            CategorySeries seriesLightSleep = new CategorySeries("");
            CategorySeries seriesWakeUp = new CategorySeries("");
            for (int k = 0; k < SERIES_NR; k++) {
                seriesNoData.add(0.0f);
                seriesDeepSleep.add(0.0f);
                seriesLightSleep.add(0.0f);
                seriesWakeUp.add(0.0f);
            }
            dataset.addSeries(seriesNoData.toXYSeries());
            dataset.addSeries(seriesDeepSleep.toXYSeries());
            dataset.addSeries(seriesLightSleep.toXYSeries());
            dataset.addSeries(seriesWakeUp.toXYSeries());
        }

        popUpDataset = dataset;
    }

    @Override
    protected void setUpPopUpGraphView() {
        super.setUpPopUpGraphView();
        popUpGraphContentLayout = (RelativeLayout) findViewById(R.id.popUpGraphContentLayout);

        popUpGraphView = ChartFactory.getBarChartView(context, popUpDataset, popUpRenderer,
                BarChart.Type.STACKED);
        // customPopUpBarChart is kept in a field because popUpGraphOnDaily sets per-bar colors on
        // it; the popUpGraphView that stays assigned wraps this chart.
        customPopUpBarChart = new CustomBarChart(popUpDataset, popUpRenderer, BarChart.Type.STACKED);
        popUpGraphView = new GraphicalView(context, customPopUpBarChart);
        // Takes over the indicator fields with the pop-up layout; see the indicator field for how
        // this affects the main chart listener.
        indicator = View.inflate(context, R.layout.graph_indicator1,null);
        indicatorTextView = (TextView) indicator.findViewById(R.id.indicatorTextView);
        popUpGraphView.setOnTouchListener(graphTouchListener);
        popUpGraphContentLayout.addView(popUpGraphView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflates the sleep screen into the shared view field, then runs the inherited setUp and
        // update so all views and charts are built and filled before the view is returned.
        DLog.e(TAG, "onCreateView");
        view = inflater.inflate(R.layout.sc_sleep, container, false);
        setUp();
        update();
        return view;
    }

    @Override
    public void onResume() {
        DLog.e(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onDestroy() {
        DLog.e(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void setUpTextViews() {
        sleepTimeTextView = (TextView) findViewById(R.id.sleepTimeTextView);
        deepSleepTextView = (TextView) findViewById(R.id.deepSleepTextView);
        lightSleepTextView = (TextView) findViewById(R.id.lightSleepTextView);
        wakeUpTextView = (TextView) findViewById(R.id.wakeUpTextView);
        toBedTextView = (TextView) findViewById(R.id.toBedTextView);
        wakeUpSecondTextView = (TextView) findViewById(R.id.wakeUpSecondTextView);
        wokeUpTextView = (TextView) findViewById(R.id.wokeUpTextView);
        startTimeTextView = (TextView) findViewById(R.id.startTime);
        endTimeTextView = (TextView) findViewById(R.id.endTime);

    }

    @Override
    protected void updateTextViews() {
        // Totals stay 0 and both times stay at the current moment when no SleepInfo is found; N/A
        // is shown only when a found info carries a null time.
        long sleepTime = 0, deepSleepTime = 0, lightSleepTime = 0, wakeUpTime = 0;
        Date startTime = new Date();
        Date endTime = new Date();
        SleepInfo info = null;
        int noOfWokeUp = 0;
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", new Locale(Locale.getDefault()
                .toString()));
        formatter.setTimeZone(timeZone);
        // Nothing is loaded until a date has been selected.
        if (beginSelectedDate != null) {
            if (state == State.MONTHLY) {
                moreButton.setVisibility(View.INVISIBLE);
                // MONTHLY state: one month, dateIndex months after beginSelectedDate.
                Date date = AndUtils.getDateOffsetMonth(beginSelectedDate, dateIndex,
                        timeZone);
                info = SleepManager.getInstance().getMonthlySleepInfo(date, 1);
            } else if (state == State.CURRENT_DAY) {
                moreButton.setVisibility(View.INVISIBLE);
                // CURRENT_DAY state: the record at currentDayIndex. With more than one record,
                // updateDate counts one extra slot, and that last slot shows the whole day.
                // Example: 2 records give noOfCurrentDayRecords 3, so indexes 0 and 1 are records
                // and index 2 uses getDailySleepInfo for the day.
                info = SleepManager.getInstance().getDailySleepInfoByIndex(beginSelectedDate,
                        currentDayIndex);
                if(currentDayIndex == noOfCurrentDayRecords - 1 && noOfCurrentDayRecords > 1){
                    info = SleepManager.getInstance().getDailySleepInfo(beginSelectedDate, 1);
                }
                showCrackerElements(isCracker);
            } else if (state == State.DAILY || state == State.WEEKLY) {
                int day = 1;
                // WEEKLY state: 7 days starting dateIndex weeks after beginSelectedDate.
                if (state == State.WEEKLY) {
                    day = 7;
                    moreButton.setVisibility(View.INVISIBLE);
                    Date date = AndUtils.getDateOffsetDay(beginSelectedDate,
                            dateIndex * day, timeZone);
                    info = SleepManager.getInstance().getDailySleepInfo(date, day);
                }
                // DAILY state: the selected day alone; the more button is visible only in this
                // state.
                if (state == State.DAILY) {
                    moreButton.setVisibility(View.VISIBLE);
                    Date date = AndUtils.getDateOffsetDay(beginSelectedDate,
                            0, timeZone);
                    info = SleepManager.getInstance().getDailySleepInfo(date, day);

                }
            }

            if (info != null) {
                sleepTime = info.sleepTime;
                deepSleepTime = info.deepSleepTime;
                lightSleepTime = info.lightSleepTime;
                wakeUpTime = info.wakeUpTime;
                startTime = info.startTime;
                endTime = info.endTime;
                
                // Wake-ups are counted from the first record of oneDayDate, whatever the state.
                SleepRecord tmpRecord = SleepManager.getInstance().getCurrentDaySleepRecord(
                        oneDayDate, 0);
                // Starting as awake means minutes already awake at the start are not counted, and
                // any value other than 1 counts as not awake. Example: states 1,2,2,1,1,3,1 give a
                // count of 2, one at each 1 that follows a run of other values.
                boolean isLastAwake = true;
                Date lastEnd = info.startTime;
                if (tmpRecord != null) {
                    // count transitions from sleep into an awake period
                    for (Integer stateRecord : tmpRecord.values) {
                        if (stateRecord == 1) {
                            if (!isLastAwake)
                                noOfWokeUp++;
                            
                            isLastAwake = true;
                        } else {
                            isLastAwake = false;
                        }
                    }
                }

                // Kept for the pop-up listener, which adds minute offsets to it.
                startTimeForIndicator = info.startTime;
            }
        }

        sleepTimeTextView.setText(AndUtils.stringFromTimeInterval(sleepTime));
        deepSleepTextView.setText(AndUtils.stringFromTimeInterval(deepSleepTime));
        lightSleepTextView.setText(AndUtils.stringFromTimeInterval(lightSleepTime));
        wakeUpTextView.setText(AndUtils.stringFromTimeInterval(wakeUpTime));
        wokeUpTextView.setText(noOfWokeUp+"X");
        // Time texts are first set in 24-hour form; the 12-hour setting below overwrites them with
        // dateStringFromCustomFormat.
        if (startTime != null) {
            toBedTextView.setText(formatter.format(startTime));
        } else {
            toBedTextView.setText("" + getResources().getText(R.string.na_in_upper));
        }

        if (endTime != null) {
            wakeUpSecondTextView.setText(formatter.format(endTime));
        } else {
            wakeUpSecondTextView.setText("" + getResources().getText(R.string.na_in_upper));
        }

        int sleepPer = 0;
        final Settings settings = Session.getInstance().settings;
        if (settings != null) {
            // Percent of the sleep goal, truncated to an int and skipped when the goal is 0 so
            // there is no division by zero. Example: sleepTime 27000 with goalSleep 36000 gives
            // 75.
            if (settings.goalSleep > 0) {
                sleepPer = (int) (1.0f * sleepTime / settings.goalSleep * 100.f);
            }
            if (settings.timeFormat == Settings.TimeFormat.FORMAT_12) {
                if (startTime != null) {
                    String dateStr = AndUtils.dateStringFromCustomFormat(startTime, timeZone);
                    toBedTextView.setText(dateStr);
                } else {
                    toBedTextView.setText("" + getResources().getText(R.string.na_in_upper));
                }

                if (endTime != null) {
                    String dateStr = AndUtils.dateStringFromCustomFormat(endTime, timeZone);
                    wakeUpSecondTextView.setText(dateStr);
                } else {
                    wakeUpSecondTextView.setText("" + getResources().getText(R.string.na_in_upper));
                }
            }
        }

        // The percent reaches the goal circle only when isCracker is set.
        if (isCracker) {
            updateCrackerElements(sleepPer);
        }

        updateTitle();
    }

    @Override
    protected void updateDataset() {
        // DAILY state loads 31 bar values and their 31 dates, which the listener's index 30 and
        // the label loop in updateRenderer rely on; WEEKLY and MONTHLY load 7 values and leave
        // valueDate unchanged.
        switch (state) {
            case DAILY:
                values = SleepManager.getInstance().getDailySleepValuesOf30(
                        beginSelectedDate, 31);
                valueDate = SleepManager.getInstance().getDailySleepValues1(
                        lastSelectedDate, 31);
                break;
            case WEEKLY:
                values = SleepManager.getInstance().getWeeklySleepValues(
                        beginSelectedDate, 7);
                break;
            case MONTHLY:
                values = SleepManager.getInstance().getMonthlySleepValues(
                        beginSelectedDate, 7);
                break;
            default:
                break;
        }

        // DAILY state adds the red highlight series; other states draw a single series.
        if(state==State.DAILY){
        	updateDataSetByDaily();
        }else{
        	updateDataSetByNoDaily();
        }
        graphStartAnimation(graphView);
    }
    
    /**
     * Rebuilds both main series from values. Example: values 5,7,6 with indexSteps 1 give series 0
     * as 5,7,6 and series 1 as 0,7,0; an indexSteps outside the list leaves series 1 all zeros.
     */
    private void updateDataSetByDaily() {
        dataset.clear();
        // second series only holds the selected bar, drawn in red on top
        for (int j = 0; j < SERIES_NR_1; j++) {
            CategorySeries series = new CategorySeries("");
            for (int k = 0; k < values.size(); k++) {
			if (j == 1) {
				if(k == indexSteps){
					series.add(values.get(k).floatValue());
				}else{
					series.add(0.0f);
				}
			} else {
				series.add(values.get(k).floatValue());
			}
            }
            dataset.addSeries(series.toXYSeries());
        }
    }
    /**
     * One series with every value and no highlight; the loop runs once because SERIES_NR is 1.
     */
    private void updateDataSetByNoDaily() {
        dataset.clear();
        for (int j = 0; j < SERIES_NR; j++) {
            CategorySeries series = new CategorySeries("");
            for (int k = 0; k < values.size(); k++) {
                series.add(values.get(k).floatValue());
            }
            dataset.addSeries(series.toXYSeries());
        }
    }

    @Override
    protected void updateRenderer() {
        // Same margins as setUpRenderer except 25 dp at the bottom instead of 0.
        float left = AndUtils.convertDpToPixels(60.75f, context);
        float right = state == State.DAILY ? AndUtils.convertDpToPixels(30.0f, context) : 0;
        float bottom = AndUtils.convertDpToPixels(25.0f, context);
        DLog.e("", "x:" + left + " bottom:" + bottom);
        float top = AndUtils.convertDpToPixels(15.0f, context);
        
        renderer.setMargins(new int[] {
                (int) top, (int) left, (int) bottom, (int) right
        });
        
        if (state == State.DAILY) {
            renderer.setXLabelsColor(Color.WHITE);
        } else {
            renderer.setXLabelsColor(Color.TRANSPARENT);
        }
        
        // With no values the range and labels are left as they are, which also keeps
        // Collections.max from seeing an empty list.
        if (values.size() > 0) {
            int days = values.size();
            SimpleDateFormat dateFormatter = new SimpleDateFormat("ha", new Locale(
                    Locale.getDefault().toString()));
            // Labels go on every sixth bar, at x = i because the bars sit at 1 to n. This loop
            // leaves indexSteps at values.size() - 1, so the next updateDataSetByDaily highlights
            // the last bar unless a touch sets indexSteps again.
            for (int i = 1; i <= days; i++) {
            	indexSteps = i-1;
            if(indexSteps%6 == 0){
                Date todayDate = new Date();
                if(state == State.DAILY){
                	todayDate = valueDate.get(indexSteps);
                }

                // Date.getMonth counts from 0, and the month is read from the date one month
                // later; if 15 March offsets to 15 April, getMonth gives 3 and the label reads
                // 15/3.
                Date normalizedDate = AndUtils.getDateOffsetMonth(todayDate, 1,
                        timeZone);
            	renderer.addXTextLabel(i, todayDate.getDate()+"/"+normalizedDate.getMonth());
            	}
            }
    		
               
            // The y range tops out 1 above the largest value, so 8.2 gives 9.2; x runs from 0.5 to
            // n + 0.5 so each bar is centered on its integer x.
            Float f = Collections.max(values);
            DLog.e("", "f:" + (f));
            float maxY = f + 1;
            
            renderer.setRange(new double[] {
                    0.5, values.size() + 0.5, 0, maxY
            });
            // Gradient stops move to maxY so the colors spread over the full height of the y
            // range.
            blueRenderer.setGradientStart(0, Color.parseColor("#00CBFF"));
            blueRenderer.setGradientStop(maxY, Color.parseColor("#065DFF"));
            redRenderer.setGradientStart(0, Color.parseColor("#ff0033"));
            redRenderer.setGradientStop(maxY, Color.parseColor("#ff0033"));
            
        }
    }

    @Override
    protected void updateGraphView() {
        // The main graph is hidden in CURRENT_DAY state, where the pop-up chart shows the single
        // record.
        if (state == State.CURRENT_DAY) {
            graphLayout.setVisibility(View.INVISIBLE);
        } else {
            graphView.repaint();
            graphLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void updatePopUpDataset() {
        // Only CURRENT_DAY state builds pop-up data; other states just hide the start and end
        // times.
        if (state == State.CURRENT_DAY) {

            popUpDataset.clear();

            DLog.e(TAG, "on updatePopUpDataset, current:" + currentDayIndex + ", total:"
                    + noOfCurrentDayRecords + ", bool is "
                    + (noOfCurrentDayRecords > 1 && currentDayIndex == noOfCurrentDayRecords - 1));
            // Same last-slot rule as updateTextViews: the extra slot loads the day's record
            // without an index.
            if (noOfCurrentDayRecords > 1 && currentDayIndex == noOfCurrentDayRecords - 1) {
                sleepRecord = SleepManager.getInstance().getCurrentDaySleepRecord(oneDayDate);
            } else {
                sleepRecord = SleepManager.getInstance().getCurrentDaySleepRecord(oneDayDate,
                        currentDayIndex);
            }
            popUpValues = sleepRecord.values;

            // The x axis starts at the top of the start hour, so the first startMin positions stay
            // empty.
            startMin = sleepRecord.startTime.getMinutes();

            CategorySeries seriesNoData = new CategorySeries("");
            CategorySeries seriesDeepSleep = new CategorySeries("");
            CategorySeries seriesLightSleep = new CategorySeries("");
            CategorySeries seriesWakeUp = new CategorySeries("");

            DLog.e(TAG, "data set value size: " + popUpValues.size());

            // The width is the record's minutes rounded up to whole hours plus one more hour.
            // Example: 130 minutes starting at minute 25 give 60 * (3 + 1) = 240 positions, with 0
            // to 24 empty, 25 to 154 data and 155 to 239 empty.
            for (int i = 0, maxXaxis = (int) (60 * (Math.ceil(popUpValues.size() / 60.0) + 1)); i < maxXaxis; i++) {
                if (i < startMin) {
                    seriesNoData.add(0.0f);
                    seriesDeepSleep.add(0.0f);
                    seriesLightSleep.add(0.0f);
                    seriesWakeUp.add(0.0f);
                } else if (i >= popUpValues.size() + startMin) {
                    seriesNoData.add(0.0f);
                    seriesDeepSleep.add(0.0f);
                    seriesLightSleep.add(0.0f);
                    seriesWakeUp.add(0.0f);
                } else {
                    // Each minute sets exactly one series to its state's height (deep 3, light 2,
                    // awake 1) and the other three to 0, so one colored bar stands at each x of
                    // the stacked chart.
                    if (popUpValues.get(i - startMin) == 3) {
                        seriesDeepSleep.add(1.0f * 3);
                        seriesNoData.add(0.0f);
                        seriesLightSleep.add(0.0f);
                        seriesWakeUp.add(0.0f);
                    } else if (popUpValues.get(i - startMin) == 2) {
                        seriesLightSleep.add(1.0f * 2);
                        seriesNoData.add(0.0f);
                        seriesDeepSleep.add(0.0f);
                        seriesWakeUp.add(0.0f);
                    } else if (popUpValues.get(i - startMin) == 1) {
                        seriesWakeUp.add(1.0f);
                        seriesNoData.add(0.0f);
                        seriesDeepSleep.add(0.0f);
                        seriesLightSleep.add(0.0f);
                    } else {
                        seriesNoData.add(0.0f);
                        seriesDeepSleep.add(0.0f);
                        seriesLightSleep.add(0.0f);
                        seriesWakeUp.add(0.0f);
                    }
                }
            }

            // Series are added in the renderer order set up in setUpPopUpRenderer.
            popUpDataset.addSeries(seriesNoData.toXYSeries());
            popUpDataset.addSeries(seriesDeepSleep.toXYSeries());
            popUpDataset.addSeries(seriesLightSleep.toXYSeries());
            popUpDataset.addSeries(seriesWakeUp.toXYSeries());

            DLog.e(TAG, "popUpDataset size: " + popUpDataset.getSeriesCount());

            startTimeTextView.setVisibility(View.VISIBLE);
            endTimeTextView.setVisibility(View.VISIBLE);

        } else {
            startTimeTextView.setVisibility(View.INVISIBLE);
            endTimeTextView.setVisibility(View.INVISIBLE);
        }
        graphStartAnimation(popUpGraphView);
    }

    @Override
    protected void updatePopUpRenderer() {
        // With values present, labels the x axis by hour, sets the range and fills the start and
        // end texts; with none, clears the labels and hides the texts.
        if (popUpValues.size() > 0) {
        	
            if (sleepRecord != null) {
			int days = popUpValues.size();
                popUpRenderer.clearXTextLabels();
                SimpleDateFormat dateFormatter = new SimpleDateFormat("ha", new Locale(
                        Locale.getDefault().toString()));
                SimpleDateFormat dateFormatter1 = new SimpleDateFormat("h", new Locale(
                        Locale.getDefault().toString()));
                dateFormatter.setTimeZone(timeZone);
                dateFormatter1.setTimeZone(timeZone);
                
                if (Session.getInstance().settings != null){
    				if (Session.getInstance().settings.timeFormat == Settings.TimeFormat.FORMAT_24){
    					dateFormatter = new SimpleDateFormat("H", new Locale(
                                Locale.getDefault().toString()));
    					dateFormatter1 = new SimpleDateFormat("H", new Locale(
                                Locale.getDefault().toString()));
    					dateFormatter.setTimeZone(timeZone);
    	                dateFormatter1.setTimeZone(timeZone);
    				}
                }
                // End of the record: the start time plus one minute per value.
                Date nextDate = AndUtils.getDateOffsetMinute(sleepRecord.startTime, days, timeZone);
                DLog.e("SleepFragment", "end time: " + nextDate);
				DLog.e("SleepFragment", "start time: " + sleepRecord.startTime);
				
				Date nextRecordDate = sleepRecord.startTime;
				// Labelling stops at the hour after the end hour, wrapping 23 to 0.
				int endTimeHour = (nextDate.getHours()+1) % 24;
				int startTimeMinutes = sleepRecord.startTime.getMinutes();
                DLog.e("SleepFragment", "no of minutes: " + days);
				DLog.e("SleepFragment", "renderer size: " + 60*(Math.ceil(days/60.0) + 1));
				int hour = 0;
				// x 0 is the top of the start hour and gets the long hour format; each later
				// 60-position step gets the short format.
				popUpRenderer.addXTextLabel(0, dateFormatter.format(nextRecordDate));
				nextRecordDate = AndUtils.getDateOffsetHour(nextRecordDate, 1, timeZone);
				// one label per hour until the hour after the end of the record
				for (int i = 60, maxXaxis = (int) (60 * (Math.ceil(days / 60) + 1) + 60); i <= maxXaxis; i+=60)
				{
					popUpRenderer.addXTextLabel(i, dateFormatter1.format(nextRecordDate));
					nextRecordDate = AndUtils.getDateOffsetHour(nextRecordDate, 1, timeZone);
					// Trace in the 12-hour patterns with start 23:25 and 130 minutes (end 01:35,
					// endTimeHour 2): 0 gets 11PM, 60 gets 12, 120 gets 1, then the next hour is 2
					// with end minutes 35, so 180 gets 2AM and the range ends at 180. With 95
					// minutes (end 01:00) the loop stops at 120 and relabels it 1AM, so the axis
					// ends exactly at the end time.
					if(nextRecordDate.getHours()==endTimeHour&&nextDate.getMinutes()==0){
						popUpRenderer.removeXTextLabel(i);
						popUpRenderer.addXTextLabel(i, dateFormatter.format(AndUtils.getDateOffsetHour(nextRecordDate, -1, timeZone)));
						hour = i;
						break;
					}else if(nextRecordDate.getHours()==endTimeHour){
						 popUpRenderer.addXTextLabel(i+60, dateFormatter.format(nextRecordDate));
						 hour = i+60;
						 break;
					}
					 
				}
                DLog.e("SleepFragment", "index: " + hour);

                int m = popUpRenderer.getSeriesRendererCount();
                for (int i = 0; i < m; i++) {
                    XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) popUpRenderer
                            .getSeriesRendererAt(i);
                    seriesRenderer.setLineWidth(30.0f);
                }

                // A y range of 0 to 3 matches the deep-sleep height, the tallest state bar.
                popUpRenderer.setRange(new double[] {
                        0, hour, 0, 3
                });
                // Start and end labels use hour, minute and AM/PM, or 24-hour time when the
                // setting is FORMAT_24.
                SimpleDateFormat formatter = new SimpleDateFormat("h:mma",
                        new Locale(Locale.getDefault().toString()));
                formatter.setTimeZone(timeZone);
            	if (Session.getInstance().settings != null){
    				if (Session.getInstance().settings.timeFormat == Settings.TimeFormat.FORMAT_24){
    					formatter = new SimpleDateFormat("H:mm", new Locale(
                                Locale.getDefault().toString()));
        				formatter.setTimeZone(timeZone);
    				}
                }
                startTimeTextView.setText(formatter.format(sleepRecord.startTime));
                endTimeTextView.setText(formatter.format(nextDate));

                startTimeTextView.setVisibility(View.VISIBLE);
                endTimeTextView.setVisibility(View.VISIBLE);

            }

            // Renderers are fetched by positions 1, 2 and 3 as deep, light and awake; each
            // gradient stop equals that state's bar height.
            SimpleSeriesRenderer deepSleepRenderer = popUpRenderer.getSeriesRendererAt(1);
            deepSleepRenderer.setGradientEnabled(true);
            deepSleepRenderer.setGradientStart(0, Color.parseColor("#065DFF"));
            deepSleepRenderer.setGradientStop(3, Color.parseColor("#00CBFF"));

            SimpleSeriesRenderer lightSleepRenderer = popUpRenderer.getSeriesRendererAt(2);
            lightSleepRenderer.setGradientEnabled(true);
            lightSleepRenderer.setGradientStart(0, Color.parseColor("#00ADEE"));
            lightSleepRenderer.setGradientStop(2, Color.parseColor("#64CDF5"));

            SimpleSeriesRenderer wakeUpRenderer = popUpRenderer.getSeriesRendererAt(3);
            wakeUpRenderer.setGradientEnabled(true);
            wakeUpRenderer.setGradientStart(0, Color.parseColor("#ED1C24"));
            wakeUpRenderer.setGradientStop(1, Color.parseColor("#ED1C24"));

            DLog.e("SleepFragment",
                    "popUpRenderer size: " + popUpRenderer.getSeriesRendererCount());

        } else {
            popUpRenderer.clearXTextLabels();
            startTimeTextView.setVisibility(View.INVISIBLE);
            endTimeTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * One color per x position for the custom chart: black for each of the first startMin
     * positions, then one per minute chosen by using the state value as an ordinal of
     * SleepRecord.State. A value outside the enum's ordinal range throws
     * ArrayIndexOutOfBoundsException.
     */
    private List<Integer> makeColorList() {
        List<Integer> colorList = new ArrayList<Integer>();
        int beginIndex = sleepRecord.startTime.getMinutes();
        for (int i = 0; i < beginIndex; i++) {
            colorList.add(Color.parseColor("#000000"));
        }
        for (Integer displayState : popUpValues) {
            SleepRecord.State tmpState = SleepRecord.State.values()[displayState];
            switch (tmpState) {
                case WAKE_UP:
                    colorList.add(Color.parseColor("#ed1c24"));
                    break;
                case LIGHT_SLEEP:
                    colorList.add(Color.parseColor("#02c4dd"));
                    break;
                case DEEP_SLEEP:
                    colorList.add(Color.parseColor("#0396ff"));
                    break;
                default:
                    colorList.add(Color.parseColor("#000000"));
                    break;
            }
        }

        return colorList;
    }

    @Override
    protected void updatePopUpGraphView() {
        // The pop-up graph is shown only in CURRENT_DAY state, the reverse of updateGraphView.
        if (state == State.CURRENT_DAY) {
            popUpGraphView.repaint();
            popUpGraphLayout.setVisibility(View.VISIBLE);
        } else {
            popUpGraphLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void updateGraphTextViews() {
        super.updateGraphTextViews();

        // The value read is the one at dateIndex, or at indexSteps in DAILY state; the right text
        // repeats sleepTimeTextView, so updateTextViews must run first for it to be current.
        int i = dateIndex;
        DLog.e(getTag(), "i" + i);
        DLog.e(getTag(), "indexSteps" + indexSteps);
        if (values != null) {
            if (indexSteps < values.size()) {
            	int index = dateIndex;
        		if(state==State.DAILY){
        			index = indexSteps;
        		}
        		
                float f = values.get(index);
                long seconds = (long) (f * 60 * 60);
                graphRightTextView.setText(getResources().getText(R.string.avg_sleep) + ":"
                        + sleepTimeTextView.getText());
            }
        }
    }

    @Override
    protected void updateDate() {
        super.updateDate();

        // One extra slot is counted when a day has more than one record, and that last slot shows
        // the whole day. Example: 3 records give 4 slots, indexes 0 to 3.
        noOfCurrentDayRecords = SleepManager.getInstance().getNoOfSleepRecords(
                beginSelectedDate);
        if (noOfCurrentDayRecords > 1) {
            noOfCurrentDayRecords += 1;
        }
    }

    /**
     * Replaces the main graph with the record at index for date: one series of raw state values,
     * hour labels from updatePopUpRenderer, and per-position colors from makeColorList set on
     * customPopUpBarChart before the repaint.
     */
    @Override
    protected void popUpGraphOnDaily(Date date, int index) {
        graphView.setVisibility(View.INVISIBLE);
        popUpDataset.clear();

        sleepRecord = SleepManager.getInstance().getCurrentDaySleepRecord(date, index);
        popUpValues = sleepRecord.values;
        CategorySeries seriesDailySteps = new CategorySeries("");
        for (int k = 0; k < popUpValues.size(); k++) {
            seriesDailySteps.add(popUpValues.get(k));
        }
        popUpDataset.addSeries(seriesDailySteps.toXYSeries());
        updatePopUpRenderer();
        customPopUpBarChart.setColors(makeColorList());
        popUpGraphView.repaint();
        graphStartAnimation(popUpGraphView);
        popUpGraphView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setLastDateToOneDayDate() {
        // Sets oneDayDate to today and stores its record count; unlike updateDate, no extra
        // whole-day slot is added here.
        Date todayDate = AndUtils.getAppDateFromSystemDate(new Date(), timeZone);
        Date normalizedDate = AndUtils.getNormalizedDate(todayDate, timeZone);
        oneDayDate = normalizedDate;

        if (oneDayDate != null) {
            noOfCurrentDayRecords = SleepManager.getInstance().getNoOfSleepRecords(oneDayDate);
        }
    }

    private ImageView sleep_iv;

    private TextView sleepValue;

    private TextView sleepTitle;

    @Override
    protected void setUpCrackerElements() {
        // Looks up the goal-circle image and texts and styles both texts with the boombox2 asset
        // font and a black shadow offset by one pixel.
        sleep_iv = (ImageView) findViewById(R.id.sleepImageView);
        sleepValue = (TextView) findViewById(R.id.sleepValue);
        sleepTitle = (TextView) findViewById(R.id.sleepTitle);

        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/boombox2.ttf");

        sleepValue.setTypeface(tf);
        sleepValue.setShadowLayer(3, 1, 1, Color.BLACK);
        sleepTitle.setTypeface(tf);
        sleepTitle.setShadowLayer(3, 1, 1, Color.BLACK);
        // default all elements are invisible
        sleep_iv.setVisibility(View.INVISIBLE);
        sleepValue.setVisibility(View.INVISIBLE);
        sleepTitle.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void showCrackerElements(Boolean isShowed) {
        // The circle and the pop-up graph area are shown one at a time: showing one hides the
        // other.
        if (isShowed) {
            sleep_iv.setVisibility(View.VISIBLE);
            sleepValue.setVisibility(View.VISIBLE);
            sleepTitle.setVisibility(View.VISIBLE);
            popUpGraphContentLayout.setVisibility(View.INVISIBLE);
        } else {
            sleep_iv.setVisibility(View.INVISIBLE);
            sleepValue.setVisibility(View.INVISIBLE);
            sleepTitle.setVisibility(View.INVISIBLE);
            popUpGraphContentLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void updateCrackerElements() {
        // Does nothing until a day has been chosen.
        if (oneDayDate != null) {
            updateCrackerElements(oneDayDate);
        }

    }

    @Override
    protected void updateCrackerElements(Date date) {
        // Animates between two circle drawables one step apart, switching every 500 ms and
        // looping. Example: 75 uses circle_74 and circle_75, above 100 both are circle_100, and 0
        // keeps both at circle_0. A circle_N drawable must exist for each N from 0 to 100, since
        // getIdentifier returns 0 for a missing name and getDrawable then throws.
        int goal = (int) SleepManager.getInstance().getGoalPercentage(date, 1);
        sleepValue.setText(goal + "%");

        int dd1 = 0;
        int dd2 = 0;

        if (goal > 0 && goal <= 100) {
            dd1 = goal - 1;
            dd2 = goal;
        } else if (goal > 100) {
            dd1 = 100;
            dd2 = 100;
        } else if (goal < 0) {
            dd1 = 0;
            dd2 = 0;
        }

        int i = context.getResources().getIdentifier("circle_" + dd1, "drawable",
                context.getPackageName());

        int j = context.getResources().getIdentifier("circle_" + dd2, "drawable",
                context.getPackageName());

        Drawable d1 = context.getResources().getDrawable(i);
        Drawable d2 = context.getResources().getDrawable(j);

        AnimationDrawable ad = new AnimationDrawable();
        ad.setOneShot(false);

        ad.addFrame(d1, 500);
        ad.addFrame(d2, 500);

        sleep_iv.setImageDrawable(ad);
        ad.start();
    }

    /**
     * The percent comes from updateTextViews; UIUtils.updateCircle returns the image view to keep
     * and is skipped while context is null.
     */
    protected void updateCrackerElements(int percent) {
        int players = percent;
        sleepValue.setText(players + "%");

        if (context != null) {
            sleep_iv = UIUtils.updateCircle(context, sleep_iv, players);
        }
    }

    @Override
    protected void setUpPopUpGraphButtons() {
        // Tags -1 and 1 tell the shared click listener which way to step; both buttons start
        // hidden.
        popUpGraphLeftButton = (Button) findViewById(R.id.popUpGraphLeftButton);
        popUpGraphRightButton = (Button) findViewById(R.id.popUpGraphRightButton);

        popUpGraphLeftButton.setTag(-1);
        popUpGraphRightButton.setTag(1);
        popUpGraphLeftButton.setOnClickListener(popUpGraphButtonClickListener);
        popUpGraphRightButton.setOnClickListener(popUpGraphButtonClickListener);

        popUpGraphLeftButton.setVisibility(View.INVISIBLE);
        popUpGraphRightButton.setVisibility(View.INVISIBLE);
    }

    private View.OnClickListener popUpGraphButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Steps currentDayIndex within 0 to noOfCurrentDayRecords - 1, then reruns update.
            // Example: with 2 records the count is 3, so the right button stops at index 2, the
            // whole-day slot.
            if ((Integer) v.getTag() == -1) {
                if (currentDayIndex > 0) {
                    currentDayIndex--;
                }
            } else {

                if (currentDayIndex + 1 < noOfCurrentDayRecords) {
                    currentDayIndex++;
                }
            }
            update();
        }
    };

}
