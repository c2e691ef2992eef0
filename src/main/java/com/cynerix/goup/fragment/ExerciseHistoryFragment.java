/*
 * Shows recorded exercise for one day, a run of days, weeks or months: summary numbers in text
 * views, a chart or route map in a child fragment, and a 31-bar pop-up chart of daily values.
 * Every input (period tabs, date buttons, filter buttons, record arrows, chart touches, and window
 * shifts reported by the child chart) only changes shared fields such as state, mode, isPace,
 * dateIndex, oneDayDate, beginSelectedDate, lastSelectedDate and currentDayIndex. It then reruns
 * the update methods, which read those fields and query RunManager. update() derives
 * beginSelectedDate before the texts, date buttons and pop-up chart refresh, and updateGraph swaps
 * a fresh child fragment into the graph container on each call. A share button captures the scroll
 * content to a JPEG and offers it through a send chooser.
 */
package com.cynerix.goup.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.SupportMapFragment;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.cynerix.goup.R;
import com.cynerix.goup.fragment.graph.DailyExerciseFragment;
import com.cynerix.goup.fragment.graph.DailyExerciseFragmentListener;
import com.cynerix.goup.fragment.graph.DayExerciseFragment;
import com.cynerix.goup.fragment.graph.DayExerciseFragmentListener;
import com.cynerix.goup.fragment.graph.HistoryHeartRatePaceFragment;
import com.cynerix.goup.graph.CustomBarChart;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.WorkoutManager;
import com.cynerix.goup.model.LocationRecord;
import com.cynerix.goup.model.RunInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.TrackData;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.Gps;
import com.cynerix.goup.util.PositionUtils;
import com.cynerix.goup.util.TimeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * The fields view, context, timeZone and TAG, and the methods findViewById, setUpTitle,
 * updateTitle and getAPPLocale, are not declared here, so they come from BaseFragment or its
 * ancestors; dumpScreen and sendEmail override its versions.
 */
public class ExerciseHistoryFragment extends BaseFragment{
	
	private ScrollView scrollView;
	private TextView startTimeTextView;
	private TextView endTimeTextView;
	private TextView averagePaceTextView;
	private TextView distanceTextView;
	private TextView exerciseTimeTextView;
	private TextView exerciseBurnTextView;
	private TextView stepsTextView;
	private TextView exerciseTimeGoalTextView;
	private TextView distanceGoalTextView;
	private TextView lapTextView;
	private TextView averageHeartRateTextView;
	private TextView maxSpeedTextView;
	private TextView maxPaceTextView;
	private TextView inZoneTextView;
	private TextView speedTextView;
	
	/**
	 * Three unit labels that updateTextViews switches between the mile and kilometre strings for
	 * pace, distance and speed.
	 */
	private TextView textView_averagePacemikm;
	private TextView textView_wakwupmikm;
	private TextView textView_speedmikm;
	
	/**
	 * Axis captions over the graph area; the right one is shown only in HEART_RATE mode when the
	 * record has heart-rate data.
	 */
	private TextView yLabelTextView;
	private TextView yLabelTextViewRight;
	/**
	 * Only one of mapFragment and baiduSupportMapFragment is created, chosen by setUpMap from
	 * Settings.map, so updateGraph null-checks each.
	 */
	private RunMapFragment mapFragment;
	private DailyExerciseFragment dailyExerciseFragment;
	private HistoryHeartRatePaceFragment historyHeartRatePaceFragment;
	private DayExerciseFragment dayExerciseFragment;
	/**
	 * Shown in place of the map or heart-rate chart when the shown record has no locations or no
	 * heart rates.
	 */
	private View noDataLayout;
	
	/**
	 * layoutForPop hosts popUpGraphView and the touch indicator; popUpGraphView draws
	 * customPopUpBarChart over popUpDataset using popUpRenderer.
	 */
	private RelativeLayout layoutForPop;
	protected GraphicalView popUpGraphView;
	protected XYMultipleSeriesRenderer popUpRenderer;
	protected XYMultipleSeriesDataset popUpDataset;
	protected CustomBarChart customPopUpBarChart;
	/**
	 * Selected period tab; its ordinal indexes the buttons list, and buttonClickListener maps tab
	 * tags back through State.values().
	 */
	protected State state = State.CURRENT_DAY;
	/**
	 * Which of the seven date buttons, 0 to 6, is selected; 6 is the newest slot, and
	 * updateTextViews offsets beginSelectedDate by it in WEEKLY and MONTHLY.
	 */
	protected int dateIndex = 6;
	
	private Button moreButton;
	
	/**
	 * Declaration order is load-bearing: each ordinal equals the tag of groupButton0 to
	 * groupButton3 and the position in buttons.
	 */
	public enum State {
		CURRENT_DAY, DAILY, WEEKLY, MONTHLY
	}
	
	/**
	 * GPS shows the route map, GRAPH the speed or pace chart, HEART_RATE the combined heart-rate
	 * chart; updateGraph only consults it in CURRENT_DAY.
	 */
	private enum Mode {
		GPS, GRAPH, HEART_RATE
	}
	
	private Mode mode;
	
	/**
	 * Period tabs in State order, filled by setUpButtons.
	 */
	protected List<Button> buttons = new ArrayList<Button>();
	/**
	 * The seven date buttons; list index, tag and dateIndex all agree. moreButton is not in this
	 * list.
	 */
	protected List<Button> dateButtons = new ArrayList<Button>();
	protected View graphLayout;
	protected View graphLayoutButtom;
	private View mapLayout;
	protected View dateButtonLayout;
	/**
	 * Position of the shown record among oneDayDate's records, starting at 0;
	 * noOfCurrentDayRecords is that day's record count, set by updateCurrentDay and also reported
	 * back by DayExerciseFragment.
	 */
	protected int currentDayIndex = 0;
	protected int noOfCurrentDayRecords = 0;
	
	private Button gpsButton;
	private Button speedButton;
	private Button paceButton;
	private Button paceHrButton;
	private Button speedHrButton;
	private Button selectButton;
	private Button shareButton;
	
	protected Button graphLeftButton;
	protected Button graphRightButton;
	
	private SupportMapFragment baiduSupportMapFragment;
	
	/**
	 * True when pace rather than speed is charted; it is passed to the child chart fragments and
	 * selects the y-axis caption.
	 */
	private boolean isPace;
	
	/**
	 * Start date behind each date button, rebuilt by updateDateButtons, filled only in DAILY, and
	 * read by dateButtonClickListener.
	 */
	protected List<Date> dates;
	
	/**
	 * oneDayDate is the day shown in CURRENT_DAY and on the first tab; beginSelectedDate and
	 * lastSelectedDate bound the window used by the other states, and updateDate derives the
	 * former from the latter.
	 */
	protected Date oneDayDate;
	protected Date beginSelectedDate;
	protected Date lastSelectedDate;
	
	protected Boolean isOnDaily = false;
	
	/**
	 * Set by updateButtons from the shown record's track data; hasHeartRate decides whether
	 * HEART_RATE mode shows a chart or the no-data layout.
	 */
	boolean hasGps = false;
	boolean hasHeartRate = false;
	
	/**
	 * One bar value per day for the pop-up chart, with valueDate holding each bar's day at the
	 * same index; updatePopUpDataset replaces both in DAILY.
	 */
	protected List<Float> popUpValues = new ArrayList<Float>();
	protected List<Date> valueDate = new ArrayList<Date>();
	/**
	 * r colours series 0, which holds every bar, and rr colours series 1, the highlighted bar;
	 * updatePopUpRenderer stretches both gradients to the current maximum.
	 */
	private XYSeriesRenderer r;
	private XYSeriesRenderer rr;
	
	/**
	 * SERIES_NR_1 is the number of series in the pop-up dataset; SERIES_NR is the number of
	 * placeholder points per series in setUpPopUpDataset.
	 */
	private static final int SERIES_NR = 1;
	private static final int SERIES_NR_1 = 2;
	/**
	 * Index of the highlighted pop-up bar; 30 is the last of 31 daily bars.
	 */
	private int indexSteps = 30;
	
	/**
	 * Resets the selection to today. oneDayDate is today, normalised, and the window runs from 30
	 * days back to today. mode starts as HEART_RATE, which matches setUpGraph putting the
	 * heart-rate fragment in the container first. setLastDateToOneDayDate then sets oneDayDate
	 * again from the app date and counts its records.
	 */
	private void setUpVariables() {
		Date date = new Date();
		dateIndex = 6;
		oneDayDate = AndUtils.getNormalizedDate(date,timeZone);
		beginSelectedDate = AndUtils.getDateOffsetDay(oneDayDate,-30, Session.getInstance().appTimeZone);
		lastSelectedDate = AndUtils.getDateOffsetDay(oneDayDate,0, Session.getInstance().appTimeZone);
		isPace = false;
		setLastDateToOneDayDate();
		isOnDaily = false;
		currentDayIndex = 0;
		mode = Mode.HEART_RATE;
	}
	
	// Touching the pop-up bar chart moves the date indicator; releasing selects that day.
	// Touches left of the first bar or right of the chart width snap to the first or last day.
	private View.OnTouchListener graphTouchListener =  new View.OnTouchListener() {

		// Hit-tests the touch against the bars. When a bar is hit, its index becomes indexSteps
		// and the label shows that bar's date plus one day. Returning true consumes every event,
		// so the chart receives the whole gesture.
		public boolean onTouch(View v, MotionEvent event) {
			
			float x = event.getX();
			float y = event.getY();
			
			Point point = new Point(x, y);
			
			int index = 0;
			// Right edge and bottom limit of the bar area, read from dimension resources; a touch
			// with y at or beyond mheight lies outside the bars.
			int mwidth=(int) getResources().getDimension(R.dimen.DP_320);
			int mheight=(int) getResources().getDimension(R.dimen.DP_360);
			SeriesSelection series =popUpGraphView.getCurrentSeriesAndPoint(point);
			Settings  settings = Session.getInstance().settings;
			Date date;
			if(series != null) {
				index = series.getPointIndex();
				indexSteps = index;
				// Example: hitting bar 5, whose valueDate is day D, labels the indicator with D
				// plus one day.
				date = AndUtils.getDateOffsetDay(valueDate.get(index),1, timeZone);
				indicatorTextView.setText(AndUtils.stringFromDateMD(date)+"");
			}
			// A cancelled gesture only removes the indicator, so the selection is left unchanged.
			if(event.getAction() == MotionEvent.ACTION_CANCEL) {
				layoutForPop.removeView(indicator);
			} else if(event.getAction() == MotionEvent.ACTION_DOWN) {
				float width = (float) indicator.getWidth();
				if (series != null)
				{
					layoutForPop.addView(indicator);
					indicator.setX(x - width / 2);
				}
				// Touches left of x = 134 snap the label to the first bar. The indicator is
				// removed before being added again because a view that already has a parent cannot
				// be added a second time.
				if(x < 134 && y < mheight) {
					date = AndUtils.getDateOffsetDay(valueDate.get(0),1, timeZone);
					indicatorTextView.setText(AndUtils.stringFromDateMD(date)+"");
					layoutForPop.removeView(indicator);
					layoutForPop.addView(indicator);
					indicator.setX(x - width / 2);
				} else if (x > mwidth && y < mheight) {
					date = AndUtils.getDateOffsetDay(valueDate.get(valueDate.size() - 1),1, timeZone);
					indicatorTextView.setText(AndUtils.stringFromDateMD(date)+"");
					layoutForPop.removeView(indicator);
					layoutForPop.addView(indicator);
					indicator.setX(x - width / 2);
				}
				DLog.e(getTag(), "xxxxxxxxxxx"+x);
				DLog.e(getTag(), "yyyyyyyyyyy"+y);
			} else if(event.getAction() == MotionEvent.ACTION_MOVE) {
				float width = (float) indicator.getWidth();
				if (series != null) {
					indicator.setX(x - width / 2);
				}
				if (x < 134 && y < mheight) {
					date = AndUtils.getDateOffsetDay(valueDate.get(0),1, timeZone);
					indicatorTextView.setText(AndUtils.stringFromDateMD(date)+"");
					layoutForPop.removeView(indicator);
					layoutForPop.addView(indicator);
					indicator.setX(x - width / 2);
					// Snapping also moves the highlight: indexSteps becomes 0 on the left edge and
					// 30 on the right, the first and last of 31 bars.
					indexSteps = 0;
				} else if(x > mwidth && y < mheight) {
					date = AndUtils.getDateOffsetDay(valueDate.get(valueDate.size() - 1),1, timeZone);
					indicatorTextView.setText(AndUtils.stringFromDateMD(date)+"");
					layoutForPop.removeView(indicator);
					layoutForPop.addView(indicator);
					indicator.setX(x - width / 2);
					indexSteps = 30;
				}
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				// Lifting the finger commits the selection: the chosen day becomes oneDayDate and
				// both ends of the window, and updateCurrentDay recounts that day's records from
				// index 0.
				layoutForPop.removeView(indicator);
				if(x < 134 && y < mheight) { 
					beginSelectedDate = AndUtils.getDateOffsetDay(valueDate.get(0),0, timeZone);
					oneDayDate =  valueDate.get(0);
					lastSelectedDate = valueDate.get(0);
					updateCurrentDay();
				} else if (x > mwidth && y < mheight) {
					// valueDate.get(30) needs valueDate to hold 31 dates, as requested in
					// updatePopUpDataset; with fewer it throws IndexOutOfBoundsException.
					beginSelectedDate = AndUtils.getDateOffsetDay(valueDate.get(30),0, timeZone);
					oneDayDate =  valueDate.get(30);
					lastSelectedDate = valueDate.get(30);
					updateCurrentDay();
				} else {
				if(y >= mheight)
					
				{
					
				}else if (series != null) {
				beginSelectedDate = AndUtils.getDateOffsetDay(valueDate.get(index),0, timeZone);
				oneDayDate =  valueDate.get(index);
				lastSelectedDate = valueDate.get(index);
				updateCurrentDay();
				}}
				// The state stays DAILY. These calls redraw the summary and child chart, then
				// rebuild the pop-up series from the current popUpValues with the new indexSteps,
				// without fetching new values.
				updateTextViews();
				updateGraph();
				updateDataSetByDaily();
				updatePopUpGraphView();
			} 
		
			return true;
		}
		};
		
		/**
		 * Floating date marker shown while the pop-up chart is touched; it is inflated once in
		 * setUpPopUpGraphView and added to or removed from layoutForPop by the touch listener.
		 */
		private TextView indicatorTextView;
		private View indicator;

	/**
	 * Handles the seven date buttons (tags 0 to 6) and moreButton (tag 7), then reruns the full
	 * refresh.
	 */
	private View.OnClickListener dateButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int tag = (Integer) v.getTag();
			
			// In DAILY, moreButton drills into the current oneDayDate: CURRENT_DAY with the GRAPH
			// chart, starting at its first record. In other states it only resets dateIndex to the
			// newest slot.
			if(tag == 7) {
				if(state == State.DAILY) {
					DLog.e("", "is equal on date button");
					currentDayIndex = 0;
					state = State.CURRENT_DAY;
					mode = Mode.GRAPH;
				}
				dateIndex = 6;
			} else {
				// A second tap on the already selected date button in DAILY opens that day in
				// CURRENT_DAY; dates must already hold a date for this tag, which
				// updateDateButtons supplies in DAILY.
				if(dateIndex == tag && state == State.DAILY) {
					DLog.e("", "is equal on date button");
					currentDayIndex = 0;
					oneDayDate = dates.get(tag);
					updateCurrentDay();
					state = State.CURRENT_DAY;
					mode = Mode.GRAPH;
				}
				dateIndex = (Integer) v.getTag();}
			
			// Button states are set first, then update() recomputes the window and texts, then
			// updateGraph replaces the child chart for the new state.
			updateButtons();
			update();
			updateGraph();
		}
	};
	
	/**
	 * Switches period tabs; the tag is the State ordinal, so tags 0 to 3 map to CURRENT_DAY,
	 * DAILY, WEEKLY and MONTHLY.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int tag = (Integer) v.getTag();
			DLog.e("", "on buttonClickListener, tag:" + tag);
			// The CURRENT_DAY tab always returns to today's first record.
			if(tag == 0) {
				setLastDateToOneDayDate();
				currentDayIndex = 0;
			}
			state = State.values()[tag];
			// DAILY starts at today with the last of the 31 pop-up bars highlighted. The update()
			// call below recomputes beginSelectedDate from lastSelectedDate in updateDate, so the
			// one-day-earlier value set here is replaced.
			if (state == State.DAILY) {
				isOnDaily = true;
				indexSteps = 30;
				oneDayDate = new Date();
				lastSelectedDate = AndUtils.getDateOffsetDay(oneDayDate,0,Session.getInstance().appTimeZone);
				beginSelectedDate = AndUtils.getDateOffsetDay(lastSelectedDate,-1, Session.getInstance().appTimeZone);
				DLog.e(TAG, "buttonClickListener, tag = " + tag + " and date : ");
			} else {
				isOnDaily = false;
			}
			updateButtons();
			update();
			updateGraph();
		}
	};
	
	/**
	 * Share delegates to sendEmail, which captures the screen to a file and opens a send chooser.
	 */
	private View.OnClickListener shareButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			DLog.e(TAG, "share button on click");
			sendEmail();
		}
	};
	
	/**
	 * Maps the five chart filter buttons to mode and isPace. The two heart-rate buttons toggle:
	 * the button's selected state before the click is inverted into the fragment's heart-rate
	 * flag, and mode follows that flag.
	 */
	private View.OnClickListener filterButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Button button = (Button) v;
			switch (v.getId()) {
			case R.id.speedHrButton:
				// Example: speedHrButton is not selected, so setHeartRateOn(true) runs and mode
				// becomes HEART_RATE; a second click passes false and mode falls back to GRAPH.
				historyHeartRatePaceFragment.setHeartRateOn(!button.isSelected());
				if(historyHeartRatePaceFragment.getHeartRateOn()) {
					mode = Mode.HEART_RATE;
				}
				else 
					mode = Mode.GRAPH;
				historyHeartRatePaceFragment.setMode(HistoryHeartRatePaceFragment.Mode.SPEED);
				isPace = false;
				break;
			case R.id.paceHrButton:
				historyHeartRatePaceFragment.setHeartRateOn(!button.isSelected());
				if(historyHeartRatePaceFragment.getHeartRateOn()) {
					mode = Mode.HEART_RATE;
				} else
					mode = Mode.GRAPH;
				historyHeartRatePaceFragment.setMode(HistoryHeartRatePaceFragment.Mode.PACE);
				isPace = true;
				break;
			// Plain speed or pace always leaves GPS for GRAPH, but leaves HEART_RATE only while
			// the heart-rate fragment reports its flag on; otherwise mode keeps its value.
			case R.id.speedButton:
				historyHeartRatePaceFragment.setMode(HistoryHeartRatePaceFragment.Mode.SPEED);
				isPace = false;
				if (mode == Mode.GPS)
				{
					mode = Mode.GRAPH;
				} else if(historyHeartRatePaceFragment.getHeartRateOn())
					mode = Mode.GRAPH;
				break;
			case R.id.paceButton:
				
				historyHeartRatePaceFragment.setMode(HistoryHeartRatePaceFragment.Mode.PACE);
				isPace = true;
				if (mode == Mode.GPS)
				{
					mode = Mode.GRAPH;
				} else if(historyHeartRatePaceFragment.getHeartRateOn())
					mode = Mode.GRAPH;
				break;
			case R.id.gpsButton:
				mode = Mode.GPS;
				
				isPace = false;
				break;

			default:
				break;
			}
			updateButtons();
			update();
			updateGraph();
		}
	};
	
	/**
	 * DayExerciseFragment reports which record of the day it shows and how many there are. Only
	 * the texts and buttons refresh; calling updateGraph here would replace the fragment that sent
	 * the report.
	 */
	private DayExerciseFragmentListener dateFragmentListener = new DayExerciseFragmentListener() {

		@Override
		public void onIndexChanged(int theCurrentIndex,
				int theNoOfRecords) {
			currentDayIndex = theCurrentIndex;
			noOfCurrentDayRecords = theNoOfRecords;
			updateTextViews();
			updateButtons();
		}
		
	};
	
	/**
	 * Called by DailyExerciseFragment to move the whole window by offset steps: days in DAILY,
	 * weeks in WEEKLY, months in MONTHLY.
	 */
	private DailyExerciseFragmentListener dailyExerciseFragmentListener = new DailyExerciseFragmentListener() {
		@Override
		public void onShift(int offset) {
			Date today = new java.util.Date();
			DLog.e(TAG, "graphButtonClickListener, offset:" + offset);
			DLog.e(TAG, "graphButtonClickListener, today:" + today);
			DLog.e(TAG, "graphButtonClickListener, lastSelectedDate:" + lastSelectedDate);
			DLog.e(TAG, "graphButtonClickListener, lastSelectedDate - today:" + (lastSelectedDate.getTime() - today.getTime()));
			// Year, month and day of today and of lastSelectedDate are parsed as numbers in the
			// app time zone, so both are compared on the same calendar.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy",getAPPLocale());
			dateFormat.setTimeZone(timeZone);
			int yearOfNow = Integer.parseInt(dateFormat.format(today));
			int yearOfLast = Integer.parseInt(dateFormat.format(lastSelectedDate));
			
			dateFormat = new SimpleDateFormat("MM",getAPPLocale());
			dateFormat.setTimeZone(timeZone);
			int monthOfNow = Integer.parseInt(dateFormat.format(today));
			int monthOfLast = Integer.parseInt(dateFormat.format(lastSelectedDate));
			
			dateFormat = new SimpleDateFormat("dd",getAPPLocale());
			dateFormat.setTimeZone(timeZone);
			int dateOfNow = Integer.parseInt(dateFormat.format(today));
			int dateOfLast = Integer.parseInt(dateFormat.format(lastSelectedDate));
			switch (state) {
			case DAILY:
				// A forward shift is refused only when every field of lastSelectedDate is at least
				// today's field, compared separately. Example: in the same year, last in month 4
				// day 20 against today in month 5 day 10 fails 4 >= 5, so the window moves.
				// Backward shifts skip the check.
				if (offset == 1) {
					if (yearOfLast >= yearOfNow && monthOfLast >= monthOfNow && dateOfLast >= dateOfNow) {
						return;
					}
				} 
				beginSelectedDate = AndUtils.getDateOffsetDay(beginSelectedDate,offset, timeZone);
				lastSelectedDate = AndUtils.getDateOffsetDay(lastSelectedDate,offset, timeZone);
				break;
			case WEEKLY:
				if (offset == 1) {
					DLog.e(TAG,"graphButtonClickListener, yearOfNow:" + yearOfNow + ", monthOfNow:" + monthOfNow + ", dateOfNow:" + dateOfNow);
					DLog.e(TAG,"graphButtonClickListener, yearOfLast:" + yearOfLast + ", monthOfLast:" + monthOfLast + ", dateOfLast" + dateOfLast);
					if (yearOfLast >= yearOfNow && monthOfLast >= monthOfNow && dateOfLast >= dateOfNow) {
						return;
					}
				}
				// Both ends move by 7 * offset days, which keeps the window length; updateDate in
				// update() then recomputes beginSelectedDate from the new lastSelectedDate.
				beginSelectedDate = AndUtils.getDateOffsetDay(beginSelectedDate, 7 * offset, timeZone);
				lastSelectedDate = AndUtils.getDateOffsetDay(lastSelectedDate, 7 * offset, timeZone);
				break;
			case MONTHLY:
				if (offset == 1) {
					// Only year and month are compared, so any day in the current month blocks a
					// forward shift.
					if (yearOfLast >= yearOfNow && monthOfLast >= monthOfNow) {
						return;
					}
				}
				beginSelectedDate = AndUtils.getDateOffsetMonth(beginSelectedDate, offset, timeZone);
				lastSelectedDate = AndUtils.getDateOffsetMonth(lastSelectedDate, offset, timeZone);
				break;
			default:
				break;
			}
			updateButtons();
			update();
			updateGraph();
		}
	};
	
	/**
	 * Steps through the records of oneDayDate; tag -1 is the left arrow and 1 the right. The index
	 * is clamped at 0 below and may reach noOfCurrentDayRecords above, though updateButtons hides
	 * the right arrow once currentDayIndex + 1 reaches the count.
	 */
	private View.OnClickListener graphButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			DLog.e(TAG, "before currentDayIndex" + currentDayIndex);
			DLog.e(TAG, "before currentDayIndex" + noOfCurrentDayRecords);
			if ((Integer) v.getTag() == -1) {
				if (currentDayIndex > 0) {
					currentDayIndex--;
				}
			} else {
				if (currentDayIndex < noOfCurrentDayRecords) {
					currentDayIndex++;
				}
			}
			
			updateButtons();
		    update();
			updateGraph();
			DLog.e(TAG, "after currentDayIndex" + currentDayIndex);
			DLog.e(TAG, "after currentDayIndex" + noOfCurrentDayRecords);
			
		}
	};
	


	/**
	 * Binds the summary text views and capitalises their titles. It also binds moreButton, so it
	 * must run before setUpDateButtons, which tags it.
	 */
	protected void setUpTextViews() {
		((TextView) findViewById(R.id.startTimeTitleTextView)).setAllCaps(true);
		((TextView) findViewById(R.id.endTimeTitleTextView)).setAllCaps(true);
		((TextView) findViewById(R.id.averageSpeedTitleTextView)).setAllCaps(true);
		((TextView) findViewById(R.id.distanceTitleTextView)).setAllCaps(true);
		((TextView) findViewById(R.id.exerciseTimeTitleTextView)).setAllCaps(true);
		((TextView) findViewById(R.id.caloriesBurnTitleTextView)).setAllCaps(true);
		((TextView) findViewById(R.id.averageSpeedTitleTextView)).setAllCaps(true);
		((TextView) findViewById(R.id.stepsTitleTextView)).setAllCaps(true);
		((TextView) findViewById(R.id.exerciseTimeGoalTitleTextView)).setAllCaps(true);
		
		((TextView) findViewById(R.id.distanceGoalTitleTextView)).setAllCaps(true);
		((TextView) findViewById(R.id.lapTitleTextView)).setAllCaps(true);
		((TextView) findViewById(R.id.averageHeartRateTitleTextView)).setAllCaps(true);
		((TextView) findViewById(R.id.maxSpeedTitleTextView)).setAllCaps(true);
		((TextView) findViewById(R.id.maxPaceTitleTextView)).setAllCaps(true);
		((TextView) findViewById(R.id.inZoneTitleTextView)).setAllCaps(true);
		
		startTimeTextView = (TextView)findViewById(R.id.startTimeTextView);
		endTimeTextView = (TextView)findViewById(R.id.endTimeTextView);
		averagePaceTextView = (TextView)findViewById(R.id.averagePaceTextView);
		distanceTextView = (TextView)findViewById(R.id.distanceTextView);
		exerciseTimeTextView = (TextView)findViewById(R.id.exerciseTimeTextView);
		exerciseBurnTextView = (TextView)findViewById(R.id.exerciseBurnTextView);
		speedTextView = (TextView) findViewById(R.id.speedTextView);
		stepsTextView = (TextView) findViewById(R.id.stepsTextView);
		exerciseTimeGoalTextView = (TextView)findViewById(R.id.exerciseTimeGoalTextView);
		distanceGoalTextView = (TextView) findViewById(R.id.distanceGoalTextView);
		lapTextView = (TextView) findViewById(R.id.lapTextView);
		averageHeartRateTextView = (TextView) findViewById(R.id.averageHeartRateTextView);
		maxSpeedTextView = (TextView) findViewById(R.id.maxSpeedTextView);
		maxPaceTextView = (TextView) findViewById(R.id.maxPaceTextView);
		inZoneTextView = (TextView) findViewById(R.id.inZoneTextView);
		
		
		
		yLabelTextView = (TextView) findViewById(R.id.yLabelTextView);
		yLabelTextViewRight =  (TextView) findViewById(R.id.yLabelTextViewRight);
		
		
		textView_averagePacemikm = (TextView) findViewById(R.id.textView_averagePacemikm);
		textView_wakwupmikm = (TextView) findViewById(R.id.textView_wakwupmikm);
		textView_speedmikm = (TextView) findViewById(R.id.textView_speedmikm);
		
		moreButton = (Button) findViewById(R.id.moreButton);
	}
	
	/**
	 * Tags each period tab with its State ordinal and stores the tabs in that order;
	 * buttonClickListener and updateButtons both rely on list position equalling ordinal.
	 */
	protected void setUpButtons() {
		Button groupButton0 = (Button) findViewById(R.id.groupButton0);
		Button groupButton1 = (Button) findViewById(R.id.groupButton1);
		Button groupButton2 = (Button) findViewById(R.id.groupButton2);
		Button groupButton3 = (Button) findViewById(R.id.groupButton3);
		groupButton0.setTag(0);
		groupButton1.setTag(1);
		groupButton2.setTag(2);
		groupButton3.setTag(3);
		groupButton0.setOnClickListener(buttonClickListener);
		groupButton1.setOnClickListener(buttonClickListener);
		groupButton2.setOnClickListener(buttonClickListener);
		groupButton3.setOnClickListener(buttonClickListener);
		
		buttons.add(groupButton0);
		buttons.add(groupButton1);
		buttons.add(groupButton2);
		buttons.add(groupButton3);
		
		selectButton = (Button) findViewById(R.id.selectButton);
		selectButton.setOnClickListener(selectButtonClickListener);
		
		shareButton = (Button) findViewById(R.id.shareButton);
		shareButton.setOnClickListener(shareButtonClickListener);
		
		gpsButton = (Button) findViewById(R.id.gpsButton);
		speedButton = (Button) findViewById(R.id.speedButton);
		paceButton = (Button) findViewById(R.id.paceButton);
		paceHrButton = (Button) findViewById(R.id.paceHrButton);
		speedHrButton = (Button) findViewById(R.id.speedHrButton);
		
		gpsButton.setAllCaps(true);
		speedButton.setAllCaps(true);
		paceButton.setAllCaps(true);
		paceHrButton.setAllCaps(true);
		speedHrButton.setAllCaps(true);
		
		gpsButton.setOnClickListener(filterButtonClickListener);
		speedButton.setOnClickListener(filterButtonClickListener);
		paceButton.setOnClickListener(filterButtonClickListener);
		paceHrButton.setOnClickListener(filterButtonClickListener);
		speedHrButton.setOnClickListener(filterButtonClickListener);
		
		graphLeftButton = (Button) findViewById(R.id.graphLeftButton);
		graphRightButton = (Button) findViewById(R.id.graphRightButton);
		
		// Tags -1 and 1 tell graphButtonClickListener which direction to step.
		graphLeftButton.setTag(-1);
		graphRightButton.setTag(1);
		
		graphLeftButton.setOnClickListener(graphButtonClickListener);
		graphRightButton.setOnClickListener(graphButtonClickListener);
	}
	
	/**
	 * The seven date buttons get tags 0 to 6, matching their dateButtons index and dateIndex;
	 * moreButton gets 7 so the shared listener can tell it apart.
	 */
	protected void setUpDateButtons() {
		Button date0 = (Button) findViewById(R.id.dateButton0);
		Button date1 = (Button) findViewById(R.id.dateButton1);
		Button date2 = (Button) findViewById(R.id.dateButton2);
		Button date3 = (Button) findViewById(R.id.dateButton3);
		Button date4 = (Button) findViewById(R.id.dateButton4);
		Button date5 = (Button) findViewById(R.id.dateButton5);
		Button date6 = (Button) findViewById(R.id.dateButton6);
		date0.setTag(0);
		date1.setTag(1);
		date2.setTag(2);
		date3.setTag(3);
		date4.setTag(4);
		date5.setTag(5);
		date6.setTag(6);
		moreButton.setTag(7);
		
		date0.setOnClickListener(dateButtonClickListener);
		date1.setOnClickListener(dateButtonClickListener);
		date2.setOnClickListener(dateButtonClickListener);
		date3.setOnClickListener(dateButtonClickListener);
		date4.setOnClickListener(dateButtonClickListener);
		date5.setOnClickListener(dateButtonClickListener);
		date6.setOnClickListener(dateButtonClickListener);
		
		moreButton.setOnClickListener(dateButtonClickListener);
		
		dateButtons.add(date0);
		dateButtons.add(date1);
		dateButtons.add(date2);
		dateButtons.add(date3);
		dateButtons.add(date4);
		dateButtons.add(date5);
		dateButtons.add(date6);
		
		dateButtonLayout = findViewById(R.id.dateButtonLayout);
	}

	
	private void setUpScrollView() {
		scrollView = (ScrollView) findViewById(R.id.scrollView);
	}
	
	/**
	 * Creates the three child chart fragments and puts historyHeartRatePaceFragment in the graph
	 * container first, matching the HEART_RATE mode set by setUpVariables; updateGraph later
	 * replaces the container content with new instances.
	 */
	@SuppressLint("ResourceAsColor")
	private void setUpGraph() {
			DLog.e(TAG, "setUpGraph(A)");
			graphLayout = findViewById(R.id.graphLayout1);
			graphLayoutButtom = findViewById(R.id.graphLayoutButtom); 
			FragmentActivity parentActivity = (FragmentActivity) getActivity();
				
				historyHeartRatePaceFragment = new HistoryHeartRatePaceFragment();
				historyHeartRatePaceFragment.getMode();
				historyHeartRatePaceFragment.setMode(HistoryHeartRatePaceFragment.Mode.SPEED);

				dailyExerciseFragment = new DailyExerciseFragment();
				dayExerciseFragment = new DayExerciseFragment();
				noDataLayout = findViewById(R.id.noDataLayout);
				dayExerciseFragment.setListener(dateFragmentListener);
				DLog.e(TAG, "setUpGraph(B)");
				// dayExerciseFragment was just constructed and is not yet added, so this branch
				// runs on every call.
				if (!dayExerciseFragment.isAdded()) {
					DLog.e(TAG, "setUpGraph(C)");
					graphLayoutButtom.setBackgroundResource(R.color.workout_text_color);
					parentActivity.getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.graphContentFragment, historyHeartRatePaceFragment)
					.commit();
				}
	}
	
	/**
	 * setUpPopUpGraphView builds the chart from popUpDataset and popUpRenderer, so both must exist
	 * before it runs.
	 */
	private void setUpPop() {
		setUpPopUpRenderer();
		setUpPopUpDataset();
		setUpPopUpGraphView();
	}
	
	/**
	 * updatePopUpDataset fills popUpValues and valueDate, which updatePopUpRenderer reads for
	 * labels and range, before the view repaints.
	 */
	private void updateUpPop() {
		updatePopUpDataset();
		updatePopUpRenderer();
		updatePopUpGraphView();
	}
	
	/**
	 * Builds the pop-up renderer with two series renderers, matching the two series in
	 * popUpDataset, plus fixed styling; range, labels and gradients start as placeholders and are
	 * recomputed by updatePopUpRenderer.
	 */
	protected void setUpPopUpRenderer() {
        XYMultipleSeriesRenderer multipleRenderer = new XYMultipleSeriesRenderer();
	    float leftMargin = AndUtils.convertDpToPixels(58, context);
	    float rightMargin = AndUtils.convertDpToPixels(31, context);
	    float bottomMargin = AndUtils.convertDpToPixels(AndUtils.dirtyAChartEngineFixBottom(context,0), context);
	    DLog.e("", "left:" + leftMargin + " bottom:" + bottomMargin);
		float topMargin = AndUtils.convertDpToPixels(38, context);
		// achartengine takes margins in pixels in the order top, left, bottom, right, hence the
		// dp-to-pixel conversions above.
		multipleRenderer.setMargins(new int[]{(int) topMargin, (int)leftMargin, (int)bottomMargin, (int)rightMargin});
        
		r = new XYSeriesRenderer();
		r.setColor(Color.parseColor("#0396ff"));
		r.setGradientEnabled(true);
		r.setGradientStart(0, Color.parseColor("#065DFF"));
		r.setGradientStop(10, Color.parseColor("#00CBFF"));
		
		rr = new XYSeriesRenderer();
		rr.setColor(Color.parseColor("#ff0033"));
		rr.setGradientEnabled(true);
		rr.setGradientStart(0, Color.parseColor("#ff0033"));
		rr.setGradientStop(10, Color.parseColor("#ff0033"));
		
		multipleRenderer.addSeriesRenderer(r);
		multipleRenderer.addSeriesRenderer(rr);
		
		multipleRenderer.setChartTitle("");
		multipleRenderer.setBackgroundColor(Color.TRANSPARENT);
		multipleRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		 DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		    float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, metrics);
		    multipleRenderer.setLabelsTextSize(textSize);
		    multipleRenderer.setBarSpacing(.2);
		    multipleRenderer.setXTitle("");
		    multipleRenderer.setYTitle("");
		    
		    multipleRenderer.setShowGrid(true);
		    
		    multipleRenderer.setGridColor(Color.GRAY);
		    
		    // Numeric x labels are off, so only the day/month text labels added in
		    // updatePopUpRenderer appear.
		    multipleRenderer.setXLabels(0);
		    
		    multipleRenderer.addYTextLabel(0, "");
		    
		    multipleRenderer.setYAxisColor(Color.TRANSPARENT);

		    // Placeholder range until updatePopUpRenderer sets it from the data.
		    multipleRenderer.setRange(new double[] { 0, 100, 0, 100 });

		    // Zoom and pan are off, so the axes stay fixed while a drag selects a bar through
		    // graphTouchListener.
		    multipleRenderer.setZoomEnabled(false, false);
		    
		    multipleRenderer.setPanEnabled(false, false);
		    
		    multipleRenderer.setShowLegend(false);
		    
		    multipleRenderer.setXLabelsColor(Color.WHITE);
		    
		    multipleRenderer.setYLabelsColor(0, Color.parseColor("#0c4977"));
		    
		    multipleRenderer.setMarginsColor(Color.argb(0, 0x01, 0x01, 0x01));
			float idp = 20;
			float marginAxisValue = AndUtils.convertDpToPixels(idp, context);
			multipleRenderer.setYLabelsPadding(marginAxisValue);
		popUpRenderer = multipleRenderer;
	}
	
	/**
	 * Placeholder dataset: two series with one zero value each, so the two series renderers have
	 * matching series before any data is loaded.
	 */
	protected void setUpPopUpDataset() {
		XYMultipleSeriesDataset multipleDataset = new XYMultipleSeriesDataset();
		for (int i = 0; i < SERIES_NR_1; i++) {
            CategorySeries cateSeries = new CategorySeries("");
            for (int k = 0; k < SERIES_NR; k++) {
            	if (i == 1) {
            		if (k == 0) {
            			 cateSeries.add(0);
            		}
				} else  {
					cateSeries.add(0);
				}               
            }
            multipleDataset.addSeries(i, cateSeries.toXYSeries());
        }
		popUpDataset = multipleDataset;
	}
	
	/**
	 * The view returned by ChartFactory is immediately replaced by a GraphicalView drawing
	 * CustomBarChart over the same dataset and renderer, and repaint() draws that chart. STACKED
	 * puts both series at the same x positions, so series 1 draws its one bar over series 0.
	 */
	protected void setUpPopUpGraphView() {
		
			layoutForPop = (RelativeLayout) findViewById(R.id.popUpGraphContentLayout);
			popUpGraphView = ChartFactory.getBarChartView(context, popUpDataset, popUpRenderer, BarChart.Type.STACKED);
			customPopUpBarChart = new CustomBarChart(popUpDataset, popUpRenderer, BarChart.Type.STACKED);
			popUpGraphView = new GraphicalView(context, customPopUpBarChart);
			
			indicator = View.inflate(context, R.layout.graph_indicator, null);
			indicatorTextView = (TextView) indicator.findViewById(R.id.indicatorTextView);
			popUpGraphView.setOnTouchListener(graphTouchListener);
			layoutForPop.addView(popUpGraphView, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		
	}
	
	/**
	 * Only DAILY fetches new values: popUpValues asks for 31 values from mdate, 30 days before
	 * beginSelectedDate, and valueDate comes from getDailyDateValues2 starting at
	 * beginSelectedDate. Other states keep the current lists, and updatePopUpGraphView hides the
	 * chart outside DAILY.
	 */
	protected void updatePopUpDataset() {
		DLog.e("", "updatePopUpDataset(A)");
		  Date mdate = AndUtils.getDateOffsetDay(beginSelectedDate,-30,timeZone);
 			if (state == State.DAILY) {
 				popUpValues = RunManager.getInstance().getDailyRunValuesWithDistance(mdate,31);
				valueDate = RunManager.getInstance().getDailyDateValues2(beginSelectedDate, 31);
			}
		 if (state == State.DAILY)  {
			updateDataSetByDaily();
		} else {
			updateDataSetByNoDaily();
		}
		 DLog.e("", "updatePopUpDataset(B) " + popUpValues.size());
		 // The grow animation replays after every dataset refresh.
		 popUpGraphStartAnimation();
	} 
	
	// Series 0 holds every value; series 1 only the selected day, drawn stacked in the highlight colour.
	private void updateDataSetByDaily() {
		// Clearing first drops both series, so addSeries at indexes 0 and 1 rebuilds them in
		// order.
		popUpDataset.clear();
		DLog.e(TAG, "daily values: " + popUpValues);
		for (int i = 0; i < SERIES_NR_1; i++) {
            CategorySeries cateSeries = new CategorySeries("");
            for (int k = 0; k < popUpValues.size(); k++) {
            	if (i == 1) {
					if (k == indexSteps) {
						cateSeries.add(popUpValues.get(k));
					} else {
						cateSeries.add(0);
					}
				} else {
					cateSeries.add(popUpValues.get(k));
				}  
                
            }
            popUpDataset.addSeries(i, cateSeries.toXYSeries());
        }
		
	}
	
	/**
	 * For non-daily states the values go into a single series, so rr has no series to colour.
	 */
	private void updateDataSetByNoDaily() {
		popUpDataset.clear();
		CategorySeries cateSeries = new CategorySeries("");
		for (int i = 0; i < popUpValues.size(); i++) {
			cateSeries.add(popUpValues.get(i));
		}
		popUpDataset.addSeries(cateSeries.toXYSeries());
	}
	
	
	/**
	 * Labels every sixth bar with day/month text and sets the y range and gradients from the
	 * largest value; an empty list leaves the renderer unchanged.
	 */
	protected void updatePopUpRenderer() {
		DLog.e("", "updatePopUpRenderer(A)" + popUpValues.size());
		for (Float value : popUpValues) {
		}
		if (popUpValues.size() > 0) {
			// x = i matches CategorySeries.toXYSeries, which places value i - 1 at x = i. Example
			// with 31 values: labels at x = 1, 7, 13, 19, 25 and 31.
			for (int i = 1; i <= popUpValues.size(); i++) {
				if ((i - 1) % 6 == 0) {
					    Date mettariday=valueDate.get(i-1);
					    // getMonth() is zero-based; shifting one month ahead yields the displayed month number
				        mettariday=AndUtils.getDateOffsetMonth(mettariday, 1, timeZone);
				        // Example: a bar in month index 11 shifts to index 0, so its label ends in
				        // 12; a bar in month index 0 shifts to index 1, so its label ends in 1.
				        if(mettariday.getMonth()==0){
				        	
				        	popUpRenderer.addXTextLabel(i,valueDate.get(i-1).getDate()+"/"+(12));
				        }else{
				        	popUpRenderer.addXTextLabel(i,valueDate.get(i-1).getDate()+"/"+(mettariday.getMonth()));
				        }
					    
					
				}
			}
			// Example: a largest value of 4.2 gives ceil 5 plus 1, so maxValue is 6 and both
			// gradients end there.
			Float max = Collections.max(popUpValues);
			DLog.e(getTag(), "f:" + max);
			double maxValue = Math.ceil(max) + 1;
			r.setGradientStart(0, Color.parseColor("#065DFF"));
			r.setGradientStop(maxValue, Color.parseColor("#00CBFF"));
			
			rr.setGradientStart(0, Color.parseColor("#ff0033"));
			rr.setGradientStop(maxValue, Color.parseColor("#ff0033"));
			if (isPace) {
				// x spans -0.5 to size + 0.5 so bars at x = 1 to size fit inside; for 31 bars that
				// is -0.5 to 31.5, with y from 0 to maxValue.
				popUpRenderer.setRange(new double[] {-0.5,(double)popUpValues.size() + .5, 0, maxValue});
			} else {
				popUpRenderer.setRange(new double[] {-0.5,(double)popUpValues.size() + .5, 0, maxValue});
			}
		}
		
	}
	
	/**
	 * With no Session user the chart stays hidden; otherwise the pop-up layout appears only in
	 * DAILY.
	 */
	protected void updatePopUpGraphView() {
		if (Session.getInstance().user == null) {
			popUpGraphView.setVisibility(View.INVISIBLE);
		} else if (state == State.DAILY) {
			popUpGraphView.repaint();
			layoutForPop.setVisibility(View.VISIBLE);
		} else {
			layoutForPop.setVisibility(View.INVISIBLE);
		} 
	}
	
	
	
	/**
	 * Adds a SupportMapFragment under the tag map_fragment, centred at 0,0 with zoom 15 and the
	 * zoom, overlook, rotate and scale controls off; updateGraph later clears it, draws the route
	 * and moves the camera.
	 */
	private void setUpBaiduMap() {
		DLog.e(TAG, "setUpBaiduMap");
		mapLayout = findViewById(R.id.mapLayout);
		FragmentActivity parentActivity = (FragmentActivity) getActivity();
	FragmentManager manager = parentActivity.getSupportFragmentManager();
		LatLng p = new LatLng(0,0);
		BaiduMapOptions bo = new BaiduMapOptions().mapStatus(new MapStatus.Builder().target(p).zoom(15.0f).build());
		bo.zoomControlsEnabled(false);
		bo.overlookingGesturesEnabled(false);
		bo.rotateGesturesEnabled(false);
		bo.scaleControlEnabled(false);
		baiduSupportMapFragment = SupportMapFragment.newInstance(bo);
		manager.beginTransaction().add(R.id.mapContentFragment, baiduSupportMapFragment, "map_fragment").commit();
	}
	
	/**
	 * Adds RunMapFragment through the activity's platform fragment manager, not the support
	 * manager used elsewhere. Its touch callback stops the ScrollView from taking the gesture, so
	 * the map can be dragged.
	 */
	public void setUpGoogleMap() {
		mapLayout = findViewById(R.id.mapLayout);
		FragmentActivity parentActivity = (FragmentActivity) getActivity();
		parentActivity.getSupportFragmentManager();
	
		mapFragment = new RunMapFragment();
		parentActivity.getFragmentManager().beginTransaction().add(R.id.mapContentFragment, mapFragment).commit();
		mapFragment.setListener(new CustomMapFragment.OnTouchListener() {

			@Override
			public void onTouch() {
				scrollView.requestDisallowInterceptTouchEvent(true);
			}
		});
	}
	
	
	/**
	 * Chooses the map from Settings.map, defaulting to GOOGLE when there are no settings; exactly
	 * one of the two setup methods runs.
	 */
	private void setUpMap () {
		Settings.Map map = Settings.Map.GOOGLE;
		Settings setting = Session.getInstance().settings;
		if (setting != null) {
			map = setting.map;
		}
		if (map == Settings.Map.GOOGLE) {
			setUpGoogleMap();
		} else {
			setUpBaiduMap();
		}
		graphLayoutButtom = findViewById(R.id.graphLayoutButtom);
	}
	
	/**
	 * Derives beginSelectedDate from lastSelectedDate for the current state, and leaves it
	 * unchanged in CURRENT_DAY. If lastSelectedDate is null, beginSelectedDate becomes null, and
	 * updateTextViews then skips its lookups.
	 */
	protected void updateDate() {
		Date beginDate = null;
		switch (state) {
		case DAILY:
			if (lastSelectedDate != null) {
				// In DAILY, every update resets oneDayDate to today and, through updateCurrentDay,
				// the record index to 0.
				oneDayDate = AndUtils.getNormalizedDate(new java.util.Date(),timeZone);
				beginDate = AndUtils.getNormalizedDate(lastSelectedDate, timeZone);
				beginSelectedDate = beginDate;
				updateCurrentDay();
			} else {
				beginSelectedDate = lastSelectedDate;
			}
			break;
		case WEEKLY:
			
			if (lastSelectedDate != null) {
				// The seven weekly buttons end with lastSelectedDate's week. Button 0 starts 42
				// days before that week's start, and button i covers begin + 7i to begin + 7i + 6,
				// so button 6 is the week itself.
				beginDate = AndUtils.getNormalizedWeek(lastSelectedDate, timeZone);
				beginSelectedDate = AndUtils.getDateOffsetDay(beginDate, -42, timeZone);
			} else {
				beginSelectedDate = lastSelectedDate;
			}
			break;
		case MONTHLY:
			if (lastSelectedDate != null) {
				beginDate = AndUtils.getNormalizedMonth(lastSelectedDate, timeZone);
				// Going six months back from lastSelectedDate's month start makes button 6 of
				// seven that month.
				beginSelectedDate = AndUtils.getDateOffsetMonth(beginDate, -6, timeZone);
			} else {
				beginSelectedDate = lastSelectedDate;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Hides the chart, attaches a one-second vertical scale from zero to full height pivoting at
	 * 80% of its height, then shows it so the animation plays; fillAfter keeps the final full-size
	 * frame.
	 */
	private void popUpGraphStartAnimation() {
		if (Session.getInstance().user == null) {
		} else {
			popUpGraphView.setVisibility(View.INVISIBLE);
			AnimationSet set = new AnimationSet(true);
			ScaleAnimation viewGrowAnim = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF,
					1.0f, Animation.RELATIVE_TO_SELF, 0.8f);
			viewGrowAnim.setFillAfter(true);
			set.addAnimation(viewGrowAnim);
			set.setDuration(1000);
			popUpGraphView.setAnimation(set);
			popUpGraphView.setVisibility(View.VISIBLE);
		}
	}
	

	/**
	 * Fills every summary field from one RunInfo chosen by state and the selection fields. With no
	 * settings it assumes kilometres and 12-hour time, and with no RunInfo every value stays zero
	 * or empty.
	 */
	protected void updateTextViews() {
		float averagePace = 0f;
		long exerciseTime = 0;
		int burnCalories = 0;
		int stepTimes = 0;
		int goalPercentageTime = 0;
		int goalPercentageDistance = 0;
		Date startTime = null;
		Date endTime = null;
		int distance = 0;
		float averageHeartRate = 0;  
		float maxSpeed = 0;
		double maxPace = 0;
		long inZoneTime = 0;
		
		Settings settings = Session.getInstance().settings;
		Settings.DistanceUnit unit = Settings.DistanceUnit.KM;
		Settings.TimeFormat format = Settings.TimeFormat.FORMAT_12;
		DLog.e("", "settings is null : " + (settings == null) );
		
		if (settings != null) {
			unit = settings.distanceUnit;
			format = settings.timeFormat;
			
		}
		if (unit == Settings.DistanceUnit.MILE) {
			
			
			textView_averagePacemikm.setText(R.string.c1_min_mi);
			textView_wakwupmikm.setText(R.string.c1_miles);
			textView_speedmikm.setText(R.string.c1_mi_hr);
			
		}else{
			textView_averagePacemikm.setText(R.string.c1_min_km);
			textView_wakwupmikm.setText(R.string.c1_km);
			textView_speedmikm.setText(R.string.c1_km_hr);
		}
		
		if (beginSelectedDate != null) {
			RunInfo runInfo = null;
			// MONTHLY summarises the month at dateIndex; CURRENT_DAY the record at
			// currentDayIndex, or getDailyRunInfo for the day once the index passes the record
			// count; WEEKLY the seven days at dateIndex; DAILY one day from beginSelectedDate.
			// moreButton is visible only in DAILY.
			if (state == State.MONTHLY) {
				Date selectedDate = AndUtils.getDateOffsetMonth(beginSelectedDate, dateIndex, timeZone);
				runInfo = RunManager.getInstance().getMonthlyRunInfo(selectedDate, 1);
				moreButton.setVisibility(View.INVISIBLE);
			} else if (state == State.CURRENT_DAY) {
				// Because of the != 0 test, index 0 on a day with no records still uses the
				// per-index lookup.
				if (currentDayIndex >= noOfCurrentDayRecords && currentDayIndex != 0) {
					runInfo = RunManager.getInstance().getDailyRunInfo(oneDayDate, 1);
				} else {
					runInfo = RunManager.getInstance().getDailyRunInfoByIndex(oneDayDate, currentDayIndex);
				}
				moreButton.setVisibility(View.INVISIBLE);
			} else if (state == State.DAILY || state == State.WEEKLY) {
				int days = 1;
				if (state == State.WEEKLY) {
					days = 7;
					moreButton.setVisibility(View.INVISIBLE);
					Date selectedDate = AndUtils.getDateOffsetDay(beginSelectedDate, days * dateIndex, timeZone);
					runInfo = RunManager.getInstance().getDailyRunInfo(selectedDate, days);
				}
				if (state == State.DAILY) {
					moreButton.setVisibility(View.VISIBLE);
					runInfo = RunManager.getInstance().getDailyRunInfo1(beginSelectedDate, days);
				}
			}
			
			if (runInfo != null){
				averagePace = runInfo.pace;
				exerciseTime = runInfo.exerciseTime;
				burnCalories = runInfo.calories;
				stepTimes = runInfo.steps;
				goalPercentageDistance = runInfo.goalDistancePercentage;
				goalPercentageTime  = runInfo.goalExercisePercentage;
				distance = runInfo.distance;
				startTime = runInfo.startTime;
				endTime = runInfo.endTime;
				maxSpeed = runInfo.maxSpeed;
				float maxHr = runInfo.maxHr;
				averageHeartRate  = runInfo.avgHr;
				inZoneTime = runInfo.inZoneTime;
				// The stored maxSpeed is divided by 10 here and again below before display; for
				// example, a stored 125 shows as 12.5.
				maxPace = AndUtils.paceFromSpeed(maxSpeed / 10);
			} 
		}
		float speed = 0;
		
		// The zero check keeps speed at 0 instead of dividing by zero. Example: averagePace 5
		// gives 1 / (5 / 60) = 12.
		if (averagePace > 0) { 
			speed = 1/(averagePace/60);
		}
		
		maxSpeed = maxSpeed * 1.0f /10;
		float distanceInKM = distance * 1.0f/1000;
		SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm", getAPPLocale());
		dateFormatter.setTimeZone(timeZone);
		// Start and end clocks are shown only in the day states; other states show the N/A string.
		// The 24-hour text is set first and replaced when 12-hour format is chosen.
		if (state == State.CURRENT_DAY || state == State.DAILY) {
			if (startTime != null) {
				startTimeTextView.setText(dateFormatter.format(startTime));
				if (format == Settings.TimeFormat.FORMAT_12) {
					startTimeTextView.setText(AndUtils.dateStringFromCustomFormat(startTime,timeZone));
				}
			} else {
				startTimeTextView.setText("00:00");
				if (format == Settings.TimeFormat.FORMAT_12) {
					startTimeTextView.setText("0:00");
				}
			}
			if (endTime != null) {
				endTimeTextView.setText(dateFormatter.format(endTime));
				if (format == Settings.TimeFormat.FORMAT_12) {
					endTimeTextView.setText(AndUtils.dateStringFromCustomFormat(endTime,timeZone));
				}
			} else {
				endTimeTextView.setText("00:00");
				if (format == Settings.TimeFormat.FORMAT_12) {
					endTimeTextView.setText("0:00");
				}
			}
		} else {
			startTimeTextView.setText("" + getResources().getText(R.string.na_in_upper));
			endTimeTextView.setText("" + getResources().getText(R.string.na_in_upper));
		}
		
		// Locale.US fixes '.' as the decimal separator and ',' for grouping; FLOOR truncates, so
		// 3.456 shows as 3.45.
		NumberFormat frmat = NumberFormat.getInstance(Locale.US);
		frmat.setMaximumFractionDigits(2);
		frmat.setMinimumFractionDigits(2);
		frmat.setRoundingMode(RoundingMode.FLOOR);
		distanceTextView.setText(frmat.format(java.math.BigDecimal.valueOf(distance, 3))); // exact km: FLOOR of the float showed 3300 m as 3.29
		// averagePace times 3600, truncated to a whole number; averagePace 5 gives 18000.
		long paceSecond = (int) (averagePace * 60 * 60);
		
		// For miles, the distance text, speed, pace seconds, max speed and max pace are all
		// converted after the kilometre values are computed.
		if (unit == Settings.DistanceUnit.MILE) {
			distanceTextView.setText(frmat.format(AndUtils.kmCovertToMile(distanceInKM)));
			if (averagePace > 0) {
				speed = AndUtils.kmCovertToMile(1)/(averagePace/60);
			}
 			paceSecond = (long)AndUtils.mileCovertToKm((paceSecond * 1.0f));
 			maxSpeed = AndUtils.kmCovertToMile(maxSpeed);
 			maxPace = AndUtils.paceMileFromPaceKm(maxPace);
		}
		speedTextView.setText(frmat.format(speed));
		// Zero fraction digits for the integer counts below, which still get grouping: 12345 steps
		// shows as 12,345.
		frmat.setMaximumFractionDigits(0);
		frmat.setMinimumFractionDigits(0);
		averagePaceTextView.setText(AndUtils.stringFromTimeInterval(paceSecond));
		exerciseTimeTextView.setText(AndUtils.stringFromTimeIntervalWithSecNoPad(exerciseTime));
		exerciseBurnTextView.setText(frmat.format(burnCalories));
		stepsTextView.setText(frmat.format(stepTimes));
		exerciseTimeGoalTextView.setText(goalPercentageTime+"%");
		distanceGoalTextView.setText(goalPercentageDistance+"%");
		DLog.e(TAG, "" + AndUtils.stringFromDouble(WorkoutManager.getInstance().getMaxSpeed(), 2));
		
		// Lap time and the logged max speed come from WorkoutManager, not from the RunInfo.
		lapTextView.setText(TimeUtil.secondFormHMS(WorkoutManager.getInstance().getLapTime()));
		 
		averageHeartRateTextView.setText(averageHeartRate+"");
		maxSpeedTextView.setText(AndUtils.stringFromDouble(maxSpeed, 2));
		maxPaceTextView.setText(AndUtils.stringFromDouble(maxPace, 2) + "");
		
		inZoneTextView.setText(AndUtils.stringFromTimeIntervalWithSec(inZoneTime));
		
		updateTitle();
	}
	
	@SuppressLint("ResourceAsColor")
	protected void updateButtons() {
		DLog.e(TAG, "updateButtons(A)" + oneDayDate + " " + currentDayIndex);
		TrackData trackData = RunManager.getInstance().getTrackData(oneDayDate, currentDayIndex);
		if (trackData != null) {
			if (trackData.locations != null && trackData.locations.size() > 0) {
				hasGps = true;
			} else {
				hasGps = false;
			}
			if (trackData.heartRates != null && trackData.heartRates.size() > 0) {
				hasHeartRate = true;
			} else {
				hasHeartRate = false;
			}
		} 
		
		for (Button groupButton : buttons) {
			groupButton.setSelected(false);
		}
		// Relies on buttons being in State order.
		buttons.get(state.ordinal()).setSelected(true);
		Button currentDateButton = buttons.get(0);
		if (oneDayDate != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMM-dd",getAPPLocale());
			dateFormat.setTimeZone(timeZone);
			if (Session.getInstance().settings != null && Session.getInstance().settings.dateFormat == Settings.DateFormat.FORMAT_DDMM) {
				dateFormat = new SimpleDateFormat("dd-MMM", getAPPLocale());
			}
			currentDateButton.setText(dateFormat.format(oneDayDate));
		} else {
			currentDateButton.setText("" + getResources().getText(R.string.nil));
		}
		
		gpsButton.setSelected(false);
		speedButton.setSelected(false);
		paceButton.setSelected(false);
		paceHrButton.setSelected(false);
		speedHrButton.setSelected(false);
		
		// Filter selection follows mode. In HEART_RATE the heart-rate button matching the
		// fragment's speed or pace mode is lit, and the bottom graph strip gets the workout
		// colour.
		if (mode == Mode.GPS) {
			gpsButton.setSelected(true);
		} else if (mode == Mode.GRAPH) {
			speedButton.setSelected(!isPace);
			paceButton.setSelected(isPace);
			graphLayoutButtom.setBackgroundResource(R.color.transparent);
		} else if (mode == Mode.HEART_RATE) {
			DLog.e(TAG, "updateButtons(B)");
			HistoryHeartRatePaceFragment.Mode mode = historyHeartRatePaceFragment.getMode();
			if (mode == HistoryHeartRatePaceFragment.Mode.SPEED) {
				DLog.e(TAG, "updateButtons(C)");
				speedButton.setSelected(false);
				paceButton.setSelected(false);
				speedHrButton.setSelected(true);
				graphLayoutButtom.setBackgroundResource(R.color.workout_text_color);
				paceHrButton.setSelected(false);
			} else if (mode == HistoryHeartRatePaceFragment.Mode.PACE) {
				DLog.e(TAG, "updateButtons(D)");
				paceHrButton.setSelected(true);
				speedHrButton.setSelected(false);
				speedButton.setSelected(false);
				graphLayoutButtom.setBackgroundResource(R.color.workout_text_color);
				paceButton.setSelected(false);
			}
		}
		
		// In DAILY all five filter buttons are made unclickable and deselected, whatever mode
		// holds.
		if (state == State.DAILY) {
			gpsButton.setClickable(false);
			speedButton.setClickable(false);
			paceButton.setClickable(false);
			paceHrButton.setClickable(false);
			speedHrButton.setClickable(false);
			gpsButton.setSelected(false);
			speedButton.setSelected(false);
			paceButton.setSelected(false);
			speedHrButton.setSelected(false);
			paceHrButton.setSelected(false);
		} else {
			speedButton.setText(getResources().getString(R.string.e2_speed));
			gpsButton.setClickable(true);
			speedButton.setClickable(true);
			paceButton.setClickable(true);
			paceHrButton.setClickable(true);
			speedHrButton.setClickable(true);
		}
		 
		graphLeftButton.setVisibility(View.INVISIBLE);
		graphRightButton.setVisibility(View.INVISIBLE);
		
		// Each arrow shows only when a record exists on that side. Example with 3 records: index 0
		// shows only the right arrow, index 1 both, index 2 only the left.
		if (currentDayIndex > 0) {
			graphLeftButton.setVisibility(View.VISIBLE);
		}
		
		if (currentDayIndex + 1 < noOfCurrentDayRecords) {
			graphRightButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Highlights the date button at dateIndex, which must be 0 to 6, and writes each button's
	 * label for the period. The row is hidden in CURRENT_DAY and DAILY, though DAILY still fills
	 * dates for dateButtonClickListener.
	 */
	protected void updateDateButtons() {
		for (Button groupButton : dateButtons) {
			groupButton.setSelected(false);
		}
		dateButtons.get(dateIndex).setSelected(true);
		if(state == State.CURRENT_DAY) {
			dateButtonLayout.setVisibility(View.INVISIBLE);
		} else {
			dateButtonLayout.setVisibility(View.VISIBLE);
			// dates is replaced on every call and only DAILY adds to it, so in WEEKLY and MONTHLY
			// it stays empty.
			dates = new ArrayList<Date>();
			for (int i = 0; i < dateButtons.size(); i++) {
				String dateString = "";
				Button date = dateButtons.get(i);
				if (state == State.DAILY) {
					dateButtonLayout.setVisibility(View.INVISIBLE);
					SimpleDateFormat dateFormat = new SimpleDateFormat("d/MMM\nE",getAPPLocale());
					dateFormat.setTimeZone(timeZone);
					Date targetDate = AndUtils.getDateOffsetDay(beginSelectedDate, i, timeZone);
					dates.add(targetDate);
					dateString = dateFormat.format(targetDate);
					date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				} else if (state == State.WEEKLY) {
					Date startDate = AndUtils.getDateOffsetDay(beginSelectedDate, i*7, timeZone);
					Date endDate = AndUtils.getDateOffsetDay(beginSelectedDate, (i*7+6), timeZone);
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd",getAPPLocale());
					dateFormat.setTimeZone(timeZone);
					String endDateString = dateFormat.format(endDate);
					// The end day is spliced into the pattern as digits, which SimpleDateFormat
					// copies as literal text; a week from day 3 to day 9 shows 03-09 above the
					// start date's month.
					String formatString = String.format("dd-%s\nMMM", endDateString);
					dateFormat = new SimpleDateFormat(formatString,getAPPLocale());
					dateFormat.setTimeZone(timeZone);
					dateString = dateFormat.format(startDate);
					date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				} else if (state == State.MONTHLY) {
					SimpleDateFormat dateFormat = new SimpleDateFormat("MMM",getAPPLocale());
					dateFormat.setTimeZone(timeZone);
					Date targetDate = AndUtils.getDateOffsetMonth(beginSelectedDate, i, timeZone);
					dateString = dateFormat.format(targetDate);
					date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				}
				date.setText(dateString);
			}
		}

	}
	
	/**
	 * Shows the chart or map for the current state, creating a fresh child fragment on each call
	 * and committing it into graphContentFragment with replace. CURRENT_DAY picks by mode; the
	 * other three states use DailyExerciseFragment.
	 */
	private void updateGraph() {
		Settings settings = Session.getInstance().settings;
		Settings.DistanceUnit unit = Settings.DistanceUnit.KM;
		if (settings != null) {
			unit = settings.distanceUnit;
		}
		
		if (state == State.CURRENT_DAY) {
			if (mode == Mode.GPS) {
				DLog.e(TAG, "updateGraph()=mode:"+mode);
				yLabelTextViewRight.setVisibility(View.INVISIBLE);
				yLabelTextView.setVisibility(View.INVISIBLE);
				// The shown record's track data feeds the route below; RunMapFragment receives the
				// date and index and looks up the record itself.
				TrackData data = RunManager.getInstance().getTrackData(oneDayDate, currentDayIndex);
				
				if (mapFragment != null) {
					mapFragment.setRunRecord(oneDayDate, currentDayIndex);
				}
				
				DLog.e(TAG, "updateGraph(A)");
				if (baiduSupportMapFragment != null){
					BaiduMap baiduMap = baiduSupportMapFragment.getBaiduMap();
					if (baiduMap != null) {
						DLog.e(TAG, "updateGraph(B)");
						// Old overlays are cleared and the touch listener reset before redrawing,
						// so repeated calls do not stack routes.
						baiduMap.clear();
						baiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {

							@Override
							public void onTouch(MotionEvent motionEvent) {
								scrollView.requestDisallowInterceptTouchEvent(true);
							}
						});
						if (data != null && data.locations != null && data.locations.size() > 0){
							DLog.e(TAG, new StringBuilder("updateGraph(B1)").append(data).toString());
						
							
							DLog.e(TAG, "updateGraph(B2)" + data.locations);
							DLog.e(TAG, "updateGraph(B3)" + data.locations.size());
							DLog.e(TAG, "updateGraph(C)" );
							List<LatLng> points = new ArrayList<LatLng>();
							MapStatusUpdate mapUpdate = null;
							
							for (LocationRecord locationRecord : data.locations) {
								DLog.e(TAG, "updateGraph(D)" );
								LatLng pt = new LatLng(locationRecord.getLatitude(), locationRecord.getLongitude());
								// Points with a zero latitude or longitude are skipped; the rest
								// are converted from GPS coordinates by CoordinateConverter before
								// being added, and the first kept point becomes the map centre.
								if (pt.latitude != 0 && pt.longitude != 0) {
									CoordinateConverter converter  = new CoordinateConverter(); 
									converter.coord(pt); 
									converter.from(CoordinateConverter.CoordType.GPS); 
									pt = converter.convert(); 
									
									
									DLog.e(TAG, new StringBuilder("before x:").append(locationRecord.getLatitude()).append("y:").append(locationRecord.getLongitude()).toString());
									Gps wgs84Gps = PositionUtils.gps84_To_Bd09(locationRecord.getLatitude(), locationRecord.getLongitude());
									DLog.e(TAG, new StringBuilder("after x:").append(wgs84Gps.getWgLat()).append("y:").append(wgs84Gps.getWgLon()).toString());
									Gps gps = new Gps(wgs84Gps.getWgLat(),wgs84Gps.getWgLon());
									
									if (gps != null)
									{
										DLog.e(TAG, "updateGraph(E)" );
										points.add(pt);
										
										if (mapUpdate == null)
										{
											DLog.e(TAG, "updateGraph(F)" );
											mapUpdate  = MapStatusUpdateFactory.newLatLng(pt);
										}
									
										
									}	
								}
								
							}
							
							// A polyline is drawn only for 2 to 10000 points; a single point moves
							// the camera but draws no line.
							if(points.size() >= 2 && points.size() <= 10000) {
				                OverlayOptions ooPolyline = new PolylineOptions().width(10).color(0xAAFF0000).points(points);
				                baiduMap.addOverlay(ooPolyline);
				            } 
							
							if (mapUpdate != null)
							{
								baiduMap.setMapStatus(mapUpdate);
							}
							
							
						}
					} 
				}
				
				// The map layout shows only when the record has locations; otherwise the no-data
				// layout replaces it.
				if (data != null && data.locations != null && data.locations.size() > 0) {
					mapLayout.setVisibility(View.VISIBLE);
					noDataLayout.setVisibility(View.INVISIBLE );
				} else {
					mapLayout.setVisibility(View.INVISIBLE);
					noDataLayout.setVisibility(View.VISIBLE);
				}
				graphLayout.setVisibility(View.INVISIBLE);
			} else if (mode == Mode.GRAPH) {
				DLog.e(TAG, "updateGraph()=mode:"+mode);
				mapLayout.setVisibility(View.INVISIBLE);
				graphLayout.setVisibility(View.VISIBLE);
				
				yLabelTextView.setVisibility(View.VISIBLE);
				if (unit == Settings.DistanceUnit.MILE) {
					if (!isPace) {
						yLabelTextView.setText(getResources().getString(R.string.speed) + "\n" + getResources().getString(R.string.c1_mi_hr));
					} else {
						yLabelTextView.setText(getResources().getString(R.string.pace) + "\n" + getResources().getString(R.string.c1_min_mi));
					}
				} else {
					if (!isPace) {
						yLabelTextView.setText(getResources().getString(R.string.speed) + "\n" + getResources().getString(R.string.c1_km_hr));
					} else {
						yLabelTextView.setText(getResources().getString(R.string.pace) + "\n" + getResources().getString(R.string.c1_min_km));
					}
				}
				yLabelTextViewRight.setVisibility(View.INVISIBLE);
				FragmentActivity parentActivity = (FragmentActivity) getActivity();
				
				// A new DayExerciseFragment receives date, isPace and index, and reports its index
				// and record count back through dateFragmentListener.
				dayExerciseFragment = new DayExerciseFragment();
				dayExerciseFragment.setListener(dateFragmentListener);
				Bundle b = new Bundle();
				b.putSerializable("date", oneDayDate);
				b.putBoolean("isPace", isPace);
				b.putInt("index", currentDayIndex);
				dayExerciseFragment.setArguments(b);
				parentActivity.getSupportFragmentManager()
				.beginTransaction().replace(R.id.graphContentFragment, dayExerciseFragment).commit();
				
			} else if (mode == Mode.HEART_RATE) {
				DLog.e(TAG, "updateGraph()=mode:"+ mode);
				mapLayout.setVisibility(View.INVISIBLE);
				FragmentActivity parentActivity = (FragmentActivity) getActivity();
					if (!hasHeartRate) {
						yLabelTextViewRight.setVisibility(View.INVISIBLE);
						yLabelTextView.setVisibility(View.INVISIBLE);
						noDataLayout.setVisibility(View.VISIBLE);
						graphLayout.setVisibility(View.INVISIBLE);
					} else {
						graphLayout.setVisibility(View.VISIBLE);
						yLabelTextViewRight.setVisibility(View.VISIBLE);
						yLabelTextView.setVisibility(View.VISIBLE);
						noDataLayout.setVisibility(View.INVISIBLE );
						// This local mode shadows the field. It is read from the old
						// historyHeartRatePaceFragment before a new one replaces the field, so the
						// speed or pace choice carries over.
						HistoryHeartRatePaceFragment.Mode  mode = historyHeartRatePaceFragment.getMode();
						if (mode == HistoryHeartRatePaceFragment.Mode.SPEED) {
							yLabelTextView.setText(getResources().getString(R.string.speed));
						} else {
							yLabelTextView.setText(getResources().getString(R.string.pace));
						}
						yLabelTextViewRight.setText(getResources().getString(R.string.hrm));
						
						DLog.e(TAG, new StringBuilder("current mode:").append(mode).toString());
						Bundle b = new Bundle();
						b.putSerializable("date", oneDayDate);
						b.putInt("index", currentDayIndex);
						b.putSerializable("mode",mode);
						historyHeartRatePaceFragment = new HistoryHeartRatePaceFragment();
						historyHeartRatePaceFragment.setArguments(b);
						parentActivity
						.getSupportFragmentManager().beginTransaction()
						.replace(R.id.graphContentFragment, historyHeartRatePaceFragment)
						.commit();
					}
				
				
			}
			// The strip under the graph shows only in CURRENT_DAY.
			graphLayoutButtom.setVisibility(View.VISIBLE);
		} else {
			mapLayout.setVisibility(View.INVISIBLE);
			graphLayout.setVisibility(View.VISIBLE);
			graphLayoutButtom.setVisibility(View.INVISIBLE);
			
			yLabelTextViewRight.setVisibility(View.INVISIBLE);
			if (unit == Settings.DistanceUnit.MILE) {
				if (!isPace) {
					if (state == State.DAILY) {
						yLabelTextView.setText(getResources().getString(R.string.c1_mi));
					} else {
						yLabelTextView.setText(getResources().getString(R.string.speed) + "\n" + getResources().getString(R.string.c1_mi_hr));
					}
				} else {
					yLabelTextView.setText(getResources().getString(R.string.pace) + "\n" + getResources().getString(R.string.c1_min_mi));
				}
			} else {
				if (!isPace) {
					// DAILY bars carry distance, so the caption is only the distance unit.
					if (state == State.DAILY) {
						yLabelTextView.setText(getResources().getString(R.string.c1_km));
					} else {
						yLabelTextView.setText(getResources().getString(R.string.speed) + "\n" + getResources().getString(R.string.c1_km_hr));
					}
				} else {
					yLabelTextView.setText(getResources().getString(R.string.pace) + "\n" + getResources().getString(R.string.c1_min_km));
				}
			}
			yLabelTextViewRight.setVisibility(View.INVISIBLE);
			FragmentActivity parentActivity = (FragmentActivity) getActivity();
			
			// Maps this fragment's State to DailyExerciseFragment.State; CURRENT_DAY never reaches
			// this branch, so the default case means DAILY.
			DailyExerciseFragment.State fragmentState = DailyExerciseFragment.State.DAILY;
			switch (state) {
			case WEEKLY:
				fragmentState = DailyExerciseFragment.State.WEEKLY;
				break;
			case MONTHLY:
				fragmentState = DailyExerciseFragment.State.MONTHLY;
				break;
				
			default:
				fragmentState = DailyExerciseFragment.State.DAILY;
				break;
			}
			// The new fragment gets dateIndex, its state, lastSelectedDate and isPace, and reports
			// window shifts through dailyExerciseFragmentListener.
			dailyExerciseFragment = new DailyExerciseFragment();
			dailyExerciseFragment.setListener(dailyExerciseFragmentListener);
			Bundle b = new Bundle();
			b.putInt("dateIndex", dateIndex);
			b.putSerializable("state", fragmentState);
			b.putSerializable("date", lastSelectedDate);
			b.putBoolean("isPace", isPace);
			dailyExerciseFragment.setArguments(b);
			DLog.e(TAG, "updateGraph(C)");
			parentActivity
			.getSupportFragmentManager().beginTransaction()
			.replace(R.id.graphContentFragment, dailyExerciseFragment)
			.commit();
			DLog.e(TAG, "updateGraph(D)");
		}
	}
	
	/**
	 * Callers must set oneDayDate first; the index restarts at the first record.
	 */
	private void updateCurrentDay() {
		currentDayIndex = 0;
		noOfCurrentDayRecords = RunManager.getInstance().getNoOfRunRecords(oneDayDate);
	}
	
	
	/**
	 * updateDate runs first because the text views, date buttons and pop-up chart all read the
	 * beginSelectedDate it computes.
	 */
	private void update(){
		updateDate();
		updateTextViews();
		updateDateButtons();
		updateUpPop();
	}
	
	/**
	 * The commits in the setup and update methods are asynchronous; executing them here keeps them
	 * from still being queued while the fragment is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		FragmentActivity parentActivity = (FragmentActivity) getActivity();
		parentActivity.getSupportFragmentManager().executePendingTransactions();
	}
	
	/**
	 * Setup order matters. context is set before the pop-up renderer uses it, and setUpTextViews
	 * binds moreButton before setUpDateButtons tags it. setUpGraph creates
	 * historyHeartRatePaceFragment and graphLayoutButtom before updateButtons reads them, setUpMap
	 * binds mapLayout before updateGraph, and setUpPop creates the dataset before update()
	 * refreshes it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.sc_exercise_history,
				container, false);
		// The application context, not the activity, is what the pop-up chart, renderer and
		// indicator are built with.
		context = getActivity().getApplicationContext();
		
		
		setUpTitle();
		setUpVariables();
		setUpScrollView();
		setUpTextViews();
		setUpButtons();
		setUpDateButtons();
		setUpGraph();
		
		updateTitle();
		updateButtons();
		
		setUpMap();
		setUpPop();
		updateGraph();
		update();
	
		return view;
	}
	
	@Override
	public void onDestroy() {
		DLog.e(TAG, "onDestroy");
		
		super.onDestroy();
	}
	
	
	/**
	 * Converts the current system time to the app date, normalises it to a day, and recounts that
	 * day's records.
	 */
	protected void setLastDateToOneDayDate() {
		Date appDate = AndUtils.getAppDateFromSystemDate(new Date(), timeZone);
		Date date =  AndUtils.getNormalizedDate(appDate, timeZone);
		oneDayDate = date;
		updateCurrentDay();
	}
	
	@Override
	protected File dumpScreen() {
		ScrollView rootView =  (ScrollView) findViewById(R.id.scrollView); 
		int rootWidth = rootView.getChildAt(0).getWidth();
	    int rootHigth = rootView.getChildAt(0).getHeight();
	    ViewGroup.LayoutParams la = rootView.getLayoutParams();  
	    // Laying the ScrollView out at its child's full size lets draw() cover content that is
	    // scrolled out of view.
	    rootView.layout(0, 0, rootWidth, rootHigth);
	  	Bitmap captureBmp = Bitmap.createBitmap(rootWidth, rootHigth,
	            Bitmap.Config.RGB_565);
	    Canvas canvas = new Canvas(captureBmp);
	  	rootView.draw(canvas);
	  	rootView.setLayoutParams(la);
	  	String fileName = "screen_dump";
		File picPath = AndUtils.getPictureExternalPathByString(context, fileName);
	  	if (picPath.exists()) {
	  		picPath.delete();
	  	}
	  	if (captureBmp != null) {
	          try {
	              OutputStream fout = new FileOutputStream(picPath);
	              captureBmp.compress(Bitmap.CompressFormat.JPEG, 100, fout);
	              fout.flush();
	              fout.close();
	          } catch (Exception ex) {
	              ex.printStackTrace();
	          }
	      }
	  	return picPath;
	}
	
	@Override
	protected void sendEmail() {
		try {
	      Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	      emailIntent.setType("image/*");
	      emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
	      emailIntent.putExtra(Intent.EXTRA_SUBJECT, "a screen capture");
	      emailIntent.putExtra(Intent.EXTRA_TEXT, "Hi~");
	      Uri uri = Uri.fromFile(dumpScreen());
	      emailIntent.putExtra(Intent.EXTRA_STREAM, uri); 
	      startActivity(Intent.createChooser(emailIntent, "" + getResources().getText(R.string.send_mail)));
	  } catch(Exception ex) {
	      ex.printStackTrace();
	  }
	}
}
