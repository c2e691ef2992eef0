/*
 * Shows one day's exercise as a stacked bar chart, with one bar per value of either a single run
 * record or the day's combined record. onCreateView inflates the layout, reads the arguments,
 * builds the dataset, renderer and chart view, and then calls update. update reloads the values
 * from RunManager, converts them to speed and miles as the settings ask, rebuilds the axis labels
 * and range, and repaints. The step buttons move currentDayIndex between 0 and
 * noOfCurrentDayRecords, refresh the chart and report the new index to the listener.
 */
package com.cynerix.goup.fragment.graph;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.fragment.BaseV4Fragment;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.RunRecord;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class DayExerciseFragment extends BaseV4Fragment {
	private final String TAG = getClass().getSimpleName();
	private TimeZone timeZone = Session.getInstance().appTimeZone;
	private static final int SERIES_NR = 1;
	protected XYMultipleSeriesDataset dataset;
	protected GraphicalView graphView;
	protected XYMultipleSeriesRenderer renderer;
	private TextView	indicatorTextView;
	private View		indicator;
	private Date		startTimeForIndicator;
	private int			index;
	private boolean 	isPace;
	public	 Date		date;
	protected boolean	isKm = true;
	protected List<Float> values = new ArrayList<Float>();
	protected TextView	graphLeftTextView;
	protected TextView	graphRightTextView;
	protected Button	graphLeftButton;
	protected Button	graphRightButton;
	int mNum;
	
	protected int		currentDayIndex = 0;
	protected int		noOfCurrentDayRecords = 0;
	private RunRecord   runRecord;
	
	private View.OnClickListener graphButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DLog.e(TAG,"before currentDayIndex" + currentDayIndex);
			DLog.e(TAG,"before currentDayIndex" + noOfCurrentDayRecords);
			// The left button is tagged -1 and the right one 1. The index is held to
			// 0..noOfCurrentDayRecords, where the top value selects the combined graph. With 3
			// records, indexes 0-2 show single runs and 3 shows the combined one.
			if ((Integer) v.getTag() == - 1) {
				if (currentDayIndex > 0)
					currentDayIndex--;
				
			} else {
				if (currentDayIndex < noOfCurrentDayRecords)
					currentDayIndex++;
			}
			DayExerciseFragment.this.update();
			DLog.e(TAG,"after currentDayIndex" + currentDayIndex);
			DLog.e(TAG,"after currentDayIndex" + noOfCurrentDayRecords);
			if (listener != null) {
				listener.onIndexChanged(currentDayIndex, noOfCurrentDayRecords);
			}
		}
	};
	
	protected XYMultipleSeriesDataset	weeklyDataset;
	protected	boolean			performSync;
	protected	boolean			needConnect;
	protected	boolean			goToSignUp;
	protected	boolean			hasPairError;
	protected	int				 retry;
	public	DayExerciseFragmentListener	listener;

	
	private View v;
	private Context context;
	private void setUpVariables() {
		DLog.e(TAG,"setUpVariables(A)");
		this.isPace = false;
		this.index = 0;
		this.currentDayIndex = 0;

		Bundle bundle = getArguments();
		if (bundle != null) {
			DLog.e(TAG,"setUpVariables(B)");
			// A missing "date" argument leaves date null, so the default below applies.
			this.date   		 =  (Date) bundle.getSerializable("date");
			this.isPace 		 =  bundle.getBoolean("isPace");
			this.currentDayIndex =  bundle.getInt("index");
			DLog.e(TAG,"setUpVariables(B) isPace" + isPace);
		}
		if (this.date == null) {
			this.date = new Date();
		}
		
		// The date is normalized in the app time zone before it is used as the key for the
		// RunManager lookups.
		this.date   = AndUtils.getNormalizedDate(date, timeZone);
		// This reads the inflated view, so it must run after inflation in onCreateView.
		this.v = this.view;
		this.context = this.getActivity();
		isKm = true;
		Settings settings = Session.getInstance().settings;
		if (settings != null) {
			if (settings.distanceUnit == Settings.DistanceUnit.MILE) {
				isKm = false;
			}
		}
		// This count is the upper bound the click listener and updateDataset check against.
		noOfCurrentDayRecords = RunManager.getInstance().getNoOfRunRecords(date);
		DLog.e(TAG, "noOfCurrentDayRecords:" + noOfCurrentDayRecords);
	}

	private void setUpTextViews() {
		graphLeftTextView  = (TextView)findViewById(R.id.graphLeftTextView);
		graphRightTextView = (TextView)findViewById(R.id.graphRightTextView);
		
		graphLeftTextView.setVisibility(View.INVISIBLE);
		graphRightTextView.setVisibility(View.INVISIBLE);
		
		
	}
	
	private void setUpButtons() {
		graphLeftButton = (Button)findViewById(R.id.graphLeftButton);
		graphRightButton = (Button)findViewById(R.id.graphRightButton);

		graphLeftButton.setTag(-1);
		graphRightButton.setTag(1);

		graphLeftButton.setVisibility(View.INVISIBLE);				
		graphRightButton.setVisibility(View.INVISIBLE);				
		
		
		View dateButtonLayout = findViewById(R.id.dateButtonLayout);
		dateButtonLayout.setVisibility(View.INVISIBLE);
	}

	
	protected void setUpRenderer() {
		XYMultipleSeriesRenderer renderer;
		renderer = new XYMultipleSeriesRenderer();


		final float leading = AndUtils.convertDpToPixels(60.75f, context);
		final float trailing = AndUtils.convertDpToPixels(30f, context);
		final float bottom = AndUtils.convertDpToPixels(AndUtils.dirtyAChartEngineFixBottom(context,28f), context);
		DLog.e("", "left:"+leading + " bottom:"+bottom );
		final float top = AndUtils.convertDpToPixels(15, context);

		// achartengine takes the margins as top, left, bottom, right.
		renderer.setMargins(new int[] {(int)top, (int)leading, (int)bottom, (int)trailing });
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(Color.parseColor("#ffff0000"));
		renderer.addSeriesRenderer(r);
		renderer.setChartTitle("");
		renderer.setBackgroundColor(Color.TRANSPARENT);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.addXTextLabel(0.0, "13:33");

		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final float val = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, metrics);
		
		
		renderer.setLabelsTextSize(val);
		renderer.setBarSpacing(0.2);
		renderer.setXTitle("");
		renderer.setYTitle("");
		renderer.setShowGrid(true);
		renderer.setGridColor(Color.GRAY);
		// Zero numeric x labels leaves only the text labels that updateRenderer adds.
		renderer.setXLabels(0);
		renderer.addYTextLabel(0, "");
		renderer.setYAxisColor(0);
		
		// This placeholder range is replaced by updateRenderer on the first update.
		renderer.setRange(new double[]{0,100,0,100});
		renderer.setZoomEnabled(false, false);
		renderer.setPanEnabled(false, false);
		renderer.setShowLegend(false);
		renderer.setXLabelsColor(Color.WHITE);
		renderer.setMarginsColor(Color.argb(0, 1, 1, 1));
		renderer.setYLabelsColor(0, Color.parseColor("#0c4977"));
		float pixels = AndUtils.convertDpToPixels(20f, context);
		renderer.setYLabelsPadding(pixels);
		
		
		
		this.renderer = renderer;
		
		
	}
	
	public void setListener(DayExerciseFragmentListener	listener) {
		this.listener = listener;
	}
	
	protected void setUpDataset() {
		// A single zero-valued series gives the chart factory data to build from before the first
		// update fills in real values.
		XYMultipleSeriesDataset xyMultipleDataset = new XYMultipleSeriesDataset();
		for (int i = 0; i<SERIES_NR; i++) {
			CategorySeries series = new CategorySeries("");
			for (int k = 0; k<1; k++) {
                series.add(0);

			}
			xyMultipleDataset.addSeries(series.toXYSeries());
		}
		
		this.dataset = xyMultipleDataset;
	}
	
	protected void setUpGraphView() {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.graphContentLayout);
		// Needs dataset and renderer already built. Later updates change these same objects, so a
		// repaint is enough to redraw.
		graphView = ChartFactory.getBarChartView(context, dataset, renderer, BarChart.Type.STACKED);
		layout.addView(graphView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	private void updateTextViews(){
		
	}

	private void updateButtons() {
		graphLeftButton.setVisibility  (View.INVISIBLE);				
		graphRightButton.setVisibility  (View.INVISIBLE);				
		
	}

	protected void updateDataset() {
		Settings settings = Session.getInstance().settings;
		
		Settings.DistanceUnit distanceUnit = Settings.DistanceUnit.KM;
		if (settings != null)
			distanceUnit = settings.distanceUnit;
		
		// The series is cleared and rebuilt on each update, so the dataset holds only the current
		// selection.
		dataset.clear();

		
			// An index one past the last record selects the day's combined graph
			if (noOfCurrentDayRecords > 1 && currentDayIndex == noOfCurrentDayRecords) {
				runRecord = RunManager.getInstance().getCurrentDayRunRecord(date);



				values	  = runRecord.values;
				DLog.e(TAG, "on updatePopUpDataset, sum graph" + runRecord.values.size());

			} else {
				// This covers any index below the count, and also the top index when the day has
				// at most one record.
				runRecord = RunManager.getInstance().getCurrentDayRunRecord(date,currentDayIndex);

				values	  = runRecord.values;
				DLog.e(TAG, ">>>>>>>>>>>>>"+runRecord.values.size());

	
			}
			
		
			// When isPace is false, each value is turned into a speed in place in the list held by
			// the record.
			if (!isPace) {
				for (int i = 0; i < values.size(); i++) {
					values.set(i,AndUtils.speedFromPace(values.get(i)));
				}
			}
			
			// In mile mode, pace values go through mileCovertToKm and speed values through
			// kmCovertToMile.
			if (distanceUnit == Settings.DistanceUnit.MILE) {
				if (isPace) {
					for (int i = 0; i < values.size(); i++) {
						values.set(i,AndUtils.mileCovertToKm(values.get(i)));
						DLog.e(TAG, AndUtils.mileCovertToKm(values.get(i)) +">>>>>>>>>>");

					}
				} else {
					for (int i = 0; i < values.size(); i++) {
						values.set(i,AndUtils.kmCovertToMile(values.get(i)));
						DLog.e(TAG, AndUtils.kmCovertToMile(values.get(i)) +">>>>>>>>>>");

					}
				}
			}
		
		
		
			CategorySeries series = new CategorySeries("");
			// CategorySeries places bar i at x = i + 1, so n values fill x = 1..n.
			for (int i = 0; i<values.size(); i++) {
				series.add(values.get(i));
			}
			
			
			dataset.addSeries(series.toXYSeries());
	}
	
	protected void updateRenderer() {
		double maxVlaues = 0;
		double minVlaues = 0;
		if (values.size() > 0) {
			if (runRecord != null) {
				
				// Each value counts as one minute, which sets the end time shown on the axis.
				int noOfMinutes = values.size();
				renderer.clearXTextLabels();	

				// A 12-hour pattern is the default. It is replaced below when the settings ask for
				// 24-hour time.
				SimpleDateFormat sdf = new SimpleDateFormat("H:mma", new Locale(Locale.getDefault().toString()));

				if (Session.getInstance().settings != null) {
					Settings settings = Session.getInstance().settings;
					if (settings.timeFormat == Settings.TimeFormat.FORMAT_24) {
						sdf = new SimpleDateFormat("H:mm", new Locale(Locale.getDefault().toString()));
					}

					sdf.setTimeZone(timeZone);
					// For a start of 7:00 with 30 values, the end label reads 7:30.
					Date endTime = AndUtils.getDateOffsetMinute(runRecord.startTime,noOfMinutes,timeZone);
					// Labels at 0.5 and n + 0.5 sit at the outer edges of the first and last bars.
					renderer.addXTextLabel(0.5, sdf.format(runRecord.startTime));
					renderer.addXTextLabel(values.size()+0.5, sdf.format(endTime));
					
					// empty tick labels every 15 minutes
					for (int i = 15;i<noOfMinutes-1;i+=15) {
						// With 30 minutes the loop runs while i < 29, so it adds a blank tick only
						// at 15.
						renderer.addXTextLabel(i, "");
					}
				}
			}
			Float max = Collections.max(values);
			Float min = Collections.min(values);
			
			maxVlaues = max*1.0f;
			// The floor is 90% of the smallest value, so the shortest bar still shows. A minimum
			// of 5 puts the axis floor at 4.5.
			minVlaues = (min*0.9f);
			renderer.setRange(new double[]{0,values.size()+1,minVlaues,maxVlaues});
		} else {
			renderer.clearXTextLabels();	
			// With no values, both y bounds are 0.
			renderer.setRange(new double[]{-0.5,2,0,0});
		}
		
		// The gradient spans the same min and max as the y range, so colour follows bar height.
		SimpleSeriesRenderer ss = renderer.getSeriesRendererAt(SERIES_NR - 1);
		ss.setGradientEnabled(true);
		ss.setGradientStart(minVlaues, Color.parseColor("#00CBFF"));
		ss.setGradientStop(maxVlaues, Color.parseColor("#065DFF"));
		renderer.addSeriesRenderer(ss);
		
	}

	private void updateGraph() {
		graphView.repaint();
	}
	
	public void update() {
		this.updateTextViews();
		// updateDataset must run before updateRenderer, which reads the values and runRecord set
		// here.
		this.updateDataset();
		this.updateRenderer();
		this.updateButtons();
		this.updateGraph();
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.com_day_exercise, container, false);
		// setUpVariables sets context and the date, which the later setup steps and update depend
		// on.
		this.setUpVariables();
		this.setUpTextViews();
		this.setUpButtons();
		this.setUpDataset();
		this.setUpRenderer();
		this.setUpGraphView();
		this.update();
		return this.view;
	}
}
