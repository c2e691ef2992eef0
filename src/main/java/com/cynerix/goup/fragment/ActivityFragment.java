/*
 * Shows one user's activity totals (steps, distance, active and exercise time, calories, goal
 * percentages) for a chosen period and plots them as bar charts. The inherited `state` picks the
 * period (current day, daily, weekly, monthly), which decides which manager queries feed the text
 * views and which chart is visible. `newState.ordinal()` picks the metric: 0 steps, 1 calories, 2
 * distance, 3 exercise time. In daily mode a 31-bar chart takes touches that pick a day, rewrite
 * the selected dates and refresh the totals. For the current day the main chart is hidden and an
 * hourly pop-up chart, or the goal-ring ("cracker") view, is shown instead. The fields `values`,
 * `valueDate`, `popUpValues` and `indexSteps` carry data between the update methods and the touch
 * listeners.
 */
package com.cynerix.goup.fragment;

import android.annotation.SuppressLint;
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
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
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
import com.cynerix.goup.model.RunInfo;
import com.cynerix.goup.model.RunRecord;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.text.NumberFormat;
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
 * Builds on GraphFragment, which supplies the state fields, the button lists, the chart fields and
 * the setUp/update entry points that onCreateView runs.
 */
public class ActivityFragment extends GraphFragment {

	/**
	 * Number of series rebuilt for non-daily charts, and the number of placeholder bars per series
	 * in the initial dataset.
	 */
	private static final int SERIES_NR = 1;
	private static final int SERIES_NR_1 = 2;
	private TextView stepsTextView;
	private TextView distanceTextView;
	private TextView activeTimeTextView;
	private TextView exerciseTimeTextView;
	private TextView totalBurnTextView;
	private TextView exerciseBurnTextView;
	private TextView stepsGoalTextView;
	private TextView caloriesGoalTextView;
	/**
	 * Unit label beside the distance, set to the km or mi string to match the formatted number.
	 */
	private TextView textView_mikm;
	/**
	 * Tooltip view shared by both touch listeners; setUpGraphView and setUpPopUpGraphView each
	 * replace it with their own inflated layout, so whichever runs last supplies the view both
	 * charts use.
	 */
	private View indicator;
	private TextView indicatorTextView;
	private TextView yLabelTextView;

	private ImageView goalStep_iv;
	private ImageView goalCalories_iv;
	private TextView stepValue;
	private TextView step;
	private TextView caloriesValue;
	private TextView calories;
	private RelativeLayout popUpGraphContentLayout;
	private TextView popUpYLabelView;

	protected RunRecord runRecord;
	/**
	 * Per-slot values for the current-day pop-up chart, requested as 24 * intervalHour slots; kept
	 * between calls, so the exercise-time metric reuses the previous list.
	 */
	protected List<Float> popUpValues = new ArrayList<Float>();
	/**
	 * Dates for the daily bars, matched index for index with `values`; the daily touch listener
	 * turns a bar index into a date through this list.
	 */
	protected List<Date> valueDate = new ArrayList<Date>();
	private RelativeLayout layout;
	private RelativeLayout layoutForPop;
	/**
	 * Renderer for series 0, which holds every bar, drawn with a blue gradient whose stop
	 * updateRenderer moves to the chart top.
	 */
	private XYSeriesRenderer r;
	/**
	 * Renderer for series 1, which holds only the highlighted bar at indexSteps, drawn in solid
	 * red.
	 */
	private XYSeriesRenderer rr;

	private DeviceInfo deviceInfo;
	/**
	 * Bars per hour in the pop-up chart: 1 by default, and 4 (15-minute bars, 96 per day) when the
	 * device reports five settings packets.
	 */
	private int intervalHour = 1;

	/**
	 * Seeds the base date with the current moment converted to the app time zone and normalized
	 * there.
	 */
	@Override
	protected void setUpDate() {
		Date d = AndUtils.getAppDateFromSystemDate(new Date(), timeZone);
		d = AndUtils.getNormalizedDate(d, timeZone);
		setUpDate(d);

	}

	/**
	 * The tag and list position of each button must equal the metric ordinal, because
	 * updateScdeButtons and updateButtons index `scdeButtons` by ordinal, with exercise time at
	 * index 3.
	 */
	protected void setUpScdeButtons() {
		Button stepsGroupButton = (Button) findViewById(R.id.stepsGroupButton0);
		Button calGroupButton = (Button) findViewById(R.id.calGroupButton1);
		Button disGroupButton = (Button) findViewById(R.id.disGroupButton2);
		Button exeTGroupButton = (Button) findViewById(R.id.exeTGroupButton3);

		stepsGroupButton.setTag(0);
		calGroupButton.setTag(1);
		disGroupButton.setTag(2);
		exeTGroupButton.setTag(3);

		stepsGroupButton.setOnClickListener(scdeButtonClickListener);
		calGroupButton.setOnClickListener(scdeButtonClickListener);
		disGroupButton.setOnClickListener(scdeButtonClickListener);
		exeTGroupButton.setOnClickListener(scdeButtonClickListener);

		scdeButtons.add(stepsGroupButton);
		scdeButtons.add(calGroupButton);
		scdeButtons.add(disGroupButton);
		scdeButtons.add(exeTGroupButton);
	}

	/**
	 * Marks only the button of the current metric as selected. The current-day view has no
	 * exercise-time chart, so in that state an EXE selection falls back to STEPS and the
	 * exercise-time button stops taking clicks.
	 */
	@SuppressLint("ResourceAsColor")
	protected void updateScdeButtons() {
		for (Button b : scdeButtons) {
			b.setSelected(false);
		}
		scdeButtons.get(newState.ordinal()).setSelected(true);
		if (state == State.CURRENT_DAY) {
			if (newState == NewState.EXE) {
				scdeButtons.get(newState.ordinal()).setSelected(false);
				newState = NewState.STEPS;
				scdeButtons.get(newState.ordinal()).setSelected(true);
			}
			scdeButtons.get(3).setClickable(false);
		} else {
			scdeButtons.get(3).setClickable(true);
		}

		Button testButton = scdeButtons.get(0);
	}

	/**
	 * Configures the main chart. Margins follow the library order top, left, bottom, right, and
	 * the extra right margin appears only in daily mode. The two series renderers must stay in
	 * this order to match series 0 and 1 in the dataset. The range and gradient stop are
	 * placeholders until updateRenderer sets them from the data.
	 */
	@Override
	protected void setUpRenderer() {
		renderer = new XYMultipleSeriesRenderer();

		float left = AndUtils.convertDpToPixels(60.75f, context);
		float right = 0;
		if (state == State.DAILY) {
			right = AndUtils.convertDpToPixels(30f, context);
		}
		float bottom = AndUtils.convertDpToPixels(0f, context);

		DLog.e("", "x:" + left + " bottom:" + bottom);
		float top = AndUtils.convertDpToPixels(5f, context);
		renderer.setMargins(new int[] { (int) top, (int) left, (int) bottom,
				(int) right });
		r = new XYSeriesRenderer();
		r.setColor(Color.parseColor("#0396ff"));
		r.setGradientEnabled(true);
		r.setGradientStart(0f, Color.parseColor("#065DFF"));
		r.setGradientStop(10f, Color.parseColor("#00CBFF"));

		rr = new XYSeriesRenderer();
		rr.setColor(Color.parseColor("#ff0033"));
		rr.setGradientEnabled(true);
		rr.setGradientStart(0f, Color.parseColor("#ff0033"));
		rr.setGradientStop(10f, Color.parseColor("#ff0033"));

		renderer.addSeriesRenderer(r);
		renderer.addSeriesRenderer(rr);
		renderer.setChartTitle("");
		renderer.setBackgroundColor(Color.TRANSPARENT);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.addXTextLabel(0, "0:00");

		DisplayMetrics metrics1 = context.getResources().getDisplayMetrics();
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				14, metrics1);
		renderer.setLabelsTextSize(textSize);
		renderer.setBarSpacing(0.2);
		renderer.setXTitle("");
		renderer.setYTitle("");
		renderer.setShowGrid(true);
		renderer.setGridColor(Color.GRAY);
		renderer.addYTextLabel(0, "");
		// Zero numeric x labels, so only the text labels added with addXTextLabel appear under the
		// bars.
		renderer.setXLabels(0);

		renderer.setRange(new double[] { 0, 100, 0, 100 });
		renderer.setZoomEnabled(false, false);
		renderer.setPanEnabled(false, false);
		renderer.setShowLegend(false);
		renderer.setXLabelsColor(Color.TRANSPARENT);
		// Date labels are readable only in daily mode; in other states they are drawn in
		// transparent.
		if (state == State.DAILY) {
			renderer.setXLabelsColor(Color.WHITE);
		} else {
			renderer.setXLabelsColor(Color.TRANSPARENT);
		}

		renderer.setYAxisColor(Color.TRANSPARENT);
		renderer.setYLabelsColor(0, Color.parseColor("#0c4977"));
		float yPadding = AndUtils.convertDpToPixels(20f, context);
		renderer.setYLabelsPadding(yPadding);
		renderer.setMarginsColor(Color.argb(0, 1, 1, 1));
	}

	/**
	 * Starts with two series of one zero bar each, so the dataset holds as many series as the
	 * renderer has series renderers before any data loads.
	 */
	@Override
	protected void setUpDataset() {
		dataset = new XYMultipleSeriesDataset();
		for (int j = 0; j < 2; j++) {
			CategorySeries series = new CategorySeries("");
			for (int k = 0; k < SERIES_NR; k++) {
				if (j == 1) {
					if (k == 0) {
						series.add(0);
					}
				} else {
					series.add(0);
				}
			}
			dataset.addSeries(j, series.toXYSeries());
		}
	}

	/**
	 * Builds the main chart as a stacked CustomBarChart, so both series share bar positions and
	 * the one-bar series 1 sits over the matching bar of series 0.
	 */
	protected void setUpGraphView() {
		super.setUpGraphView();
		layout = (RelativeLayout) findViewById(R.id.graphContentLayout);
		customBarChart = new CustomBarChart(dataset, renderer, BarChart.Type.STACKED);
		graphView = new GraphicalView(context, customBarChart);

		// The indicator is inflated here but only attached to the layout while a finger is down on
		// a daily bar.
		indicator = View.inflate(context, R.layout.graph_indicator_a, null);
		indicatorTextView = (TextView) indicator
				.findViewById(R.id.indicatorTextView);

		graphView.setOnTouchListener(graphTouchListener1);
		layout.addView(graphView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		yLabelTextView = (TextView) findViewById(R.id.yLabelTextView);
	}

	/**
	 * Configures the hourly pop-up chart with a single series renderer and white x labels in every
	 * state; the result goes into the `popUpRenderer` field, since the local variable shadows the
	 * main `renderer` field.
	 */
	@Override
	protected void setUpPopUpRenderer() {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();

		float left = AndUtils.convertDpToPixels(60f, context);
		float right = AndUtils.convertDpToPixels(30f, context);
		// The bottom margin comes from a helper that adjusts 35 dp for the current context before
		// the dp-to-pixel conversion.
		float bottom = AndUtils.convertDpToPixels(
				AndUtils.dirtyAChartEngineFixBottom(context, 35), context);

		DLog.e("", "left:" + left + " bottom:" + bottom);
		float top = AndUtils.convertDpToPixels(10, context);

		renderer.setMargins(new int[] { (int) top, (int) left, (int) bottom,
				(int) right });
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(Color.parseColor("#ffff0000"));
		renderer.addSeriesRenderer(r);
		renderer.setChartTitle("");
		renderer.setBackgroundColor(Color.TRANSPARENT);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.addXTextLabel(0, "00:00");

		DisplayMetrics metrics1 = context.getResources().getDisplayMetrics();
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				14, metrics1);
		renderer.setLabelsTextSize(textSize);
		renderer.setBarSpacing(0.2);
		renderer.setXTitle("");
		renderer.setYTitle("");
		renderer.setShowGrid(true);
		renderer.setGridColor(Color.GRAY);
		renderer.setXLabels(0);
		renderer.addYTextLabel(0, "");
		renderer.setYAxisColor(Color.TRANSPARENT);
		renderer.setRange(new double[] { 0, 100, 0, 100 });
		renderer.setZoomEnabled(false, false);
		renderer.setPanEnabled(false, false);
		renderer.setShowLegend(false);
		renderer.setXLabelsColor(Color.WHITE);
		renderer.setYLabelsColor(0, Color.parseColor("#0c4977"));
		renderer.setMarginsColor(Color.argb(0, 1, 1, 1));
		float yPadding = AndUtils.convertDpToPixels(20f, context);
		renderer.setYLabelsPadding(yPadding);
		popUpRenderer = renderer;
	}

	/**
	 * Starts the pop-up chart with one series holding a single zero bar, replaced by
	 * updatePopUpDataset.
	 */
	@Override
	protected void setUpPopUpDataset() {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		for (int j = 0; j < 1; j++) {
			CategorySeries series = new CategorySeries("");
			for (int k = 0; k < 1; k++) {
				series.add(0);
			}
			dataset.addSeries(series.toXYSeries());
		}
		popUpDataset = dataset;
	}

	/**
	 * The view kept in `popUpGraphView` wraps `customPopUpBarChart`, which updatePopUpGraphView
	 * later gives per-bar colors. The pop-up y label stays hidden until updatePopUpGraphView shows
	 * it for a signed-in user.
	 */
	protected void setUpPopUpGraphView() {
		super.setUpPopUpGraphView();
		layoutForPop = (RelativeLayout) findViewById(R.id.popUpGraphContentLayout);
		popUpGraphView = ChartFactory.getBarChartView(context, popUpDataset,
				popUpRenderer, BarChart.Type.DEFAULT);
		customPopUpBarChart = new CustomBarChart(popUpDataset, popUpRenderer,
				BarChart.Type.DEFAULT);
		popUpGraphView = new GraphicalView(context, customPopUpBarChart);
		indicator = View.inflate(context, R.layout.graph_indicator_a1, null);
		indicatorTextView = (TextView) indicator
				.findViewById(R.id.indicatorTextView);
		popUpGraphView.setOnTouchListener(graphTouchListener);
		layoutForPop.addView(popUpGraphView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		popUpYLabelView = (TextView) findViewById(R.id.popUpYLabelTextView);
		popUpYLabelView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Enables the exercise-time button, then disables it again for the current day, when no
	 * exercise chart exists.
	 */
	@Override
	protected void updateButtons() {
		super.updateButtons();
		scdeButtons.get(3).setEnabled(true);
		if (state == State.CURRENT_DAY && scdeButtons.size() >= 4) {
			scdeButtons.get(3).setEnabled(false);
		}
	}

	/**
	 * Inflates the layout and chooses intervalHour from the session's device info before setUp and
	 * update run, so the pop-up dataset and renderer already see the slot count. With no device
	 * info it stays at 1.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.sc_activity, container, false);
		if (Session.getInstance().deviceInfo != null) {
			deviceInfo = Session.getInstance().deviceInfo;
			if (deviceInfo.getNoOfSettingsPackets() == 5) {
				intervalHour = 4;
			}
		}
		setUp();
		update();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		DLog.e(TAG, "onDestroy");
		super.onDestroy();
	}

	/**
	 * Binds the summary views; updateTextViews writes to all of them, so this must run first.
	 */
	@Override
	protected void setUpTextViews() {
		stepsTextView = (TextView) findViewById(R.id.stepsTextView);
		distanceTextView = (TextView) findViewById(R.id.distanceTextView);
		activeTimeTextView = (TextView) findViewById(R.id.activeTimeTextView);
		exerciseTimeTextView = (TextView) findViewById(R.id.exerciseTimeTextView);
		totalBurnTextView = (TextView) findViewById(R.id.totalBurnTextView);
		exerciseBurnTextView = (TextView) findViewById(R.id.exerciseBurnTextView);
		stepsGoalTextView = (TextView) findViewById(R.id.stepsGoalTextView);
		caloriesGoalTextView = (TextView) findViewById(R.id.caloriesGoalTextView);
		textView_mikm = (TextView) findViewById(R.id.textView_mikm);
	}

	/**
	 * Collects the totals for the selected period and writes them out. Every total starts at zero,
	 * so a null beginSelectedDate or a null info object shows zeros. Each state uses a different
	 * window. Monthly takes one month, dateIndex months after beginSelectedDate. Current day takes
	 * one day at beginSelectedDate. Weekly takes seven days starting 7 * dateIndex days later; for
	 * example dateIndex 2 starts 14 days on. Daily uses the "1" query variants for the one day at
	 * beginSelectedDate.
	 */
	@Override
	protected void updateTextViews() {
		int steps = 0;
		int goal = 0;
		int goalCalories = 0;
		int distance = 0;
		long activeTime = 0;
		long exerciseTime = 0;
		int calories = 0;
		int exerciseCalories = 0;

		Settings.DistanceUnit distanceUnit = Settings.DistanceUnit.KM;
		Settings settings = Session.getInstance().settings;
		if (settings != null) {
			distanceUnit = settings.distanceUnit;
		}

		if (beginSelectedDate != null) {

			RunInfo runInfo = null;
			ActivityInfo activityInfo = null;

			if (state == State.MONTHLY) {
				Date selectedDate = AndUtils.getDateOffsetMonth(
						beginSelectedDate, dateIndex, timeZone);
				runInfo = RunManager.getInstance().getMonthlyRunInfo(
						selectedDate, 1);
				activityInfo = ActivityManager.getInstance()
						.getMonthlyActivityInfo(selectedDate, 1);
				// The more button is shown only in daily mode; every other branch hides it.
				moreButton.setVisibility(View.INVISIBLE);
			} else if (state == State.CURRENT_DAY) {
				runInfo = RunManager.getInstance().getDailyRunInfo(
						beginSelectedDate, 1);
				activityInfo = ActivityManager.getInstance()
						.getDailyActivityInfo(beginSelectedDate, 1);
				moreButton.setVisibility(View.INVISIBLE);
			} else if (state == State.DAILY || state == State.WEEKLY) {
				int noOfDays = 1;

				if (state == State.WEEKLY) {
					noOfDays = 7;
					moreButton.setVisibility(View.INVISIBLE);
					Date selectedDate = AndUtils.getDateOffsetDay(
							beginSelectedDate, dateIndex * noOfDays, timeZone);

					runInfo = RunManager.getInstance().getDailyRunInfo(
							selectedDate, noOfDays);
					activityInfo = ActivityManager.getInstance()
							.getDailyActivityInfo(selectedDate, noOfDays);
				}
				if (state == State.DAILY) {
					moreButton.setVisibility(View.VISIBLE);
					Date selectedDate = AndUtils.getDateOffsetDay(
							beginSelectedDate, 0, timeZone);

					runInfo = RunManager.getInstance().getDailyRunInfo1(
							selectedDate, noOfDays);
					activityInfo = ActivityManager.getInstance()
							.getDailyActivityInfo1(selectedDate, noOfDays);
				}
			}

			// Exercise time and exercise calories come from run data; everything else comes from
			// activity data.
			if (runInfo != null) {
				exerciseTime = runInfo.exerciseTime;
				exerciseCalories = runInfo.calories;
			}
			if (activityInfo != null) {
				steps = activityInfo.steps;
				goal = activityInfo.goal;
				distance = activityInfo.distance;

				activeTime = activityInfo.activeTime;

				calories = activityInfo.calories;

				goalCalories = activityInfo.goalCalories;
			}
		}

		// A period with no positive step count always shows zero distance, whatever the activity
		// data holds.
		if (steps > 0) {
		} else {
			distance = 0;
		}
		// Divides by 1000 to reach kilometres, e.g. 1500 gives 1.5, shown as "1.50" with exactly
		// two decimals in an English locale, or converted to miles when the setting asks for
		// miles.
		float distanceInKM = 1f * distance / 1000;

		NumberFormat formatter = NumberFormat.getInstance(new Locale(Locale
				.getDefault().toString()));
		formatter.setMaximumFractionDigits(2);
		formatter.setMinimumFractionDigits(2);

		if (distanceUnit == Settings.DistanceUnit.KM) {
			distanceTextView.setText(formatter.format(distanceInKM));
			textView_mikm.setText(R.string.c1_km);
		} else {
			distanceTextView.setText(formatter.format(AndUtils
					.kmCovertToMile(distanceInKM)));
			textView_mikm.setText(R.string.c1_mi);
		}
		formatter.setMaximumFractionDigits(1);
		formatter.setMinimumFractionDigits(1);
		// The last pair of calls wins, so calories and steps print as whole numbers with locale
		// grouping, e.g. 12345 as "12,345" in English.
		formatter.setMaximumFractionDigits(0);
		formatter.setMinimumFractionDigits(0);
		activeTimeTextView.setText(AndUtils
				.stringFromTimeInterval(activeTime));
		exerciseTimeTextView.setText(AndUtils
				.stringFromTimeIntervalWithSecNoPad(exerciseTime));
		totalBurnTextView.setText(formatter.format(calories));
		exerciseBurnTextView.setText(formatter.format(exerciseCalories));
		stepsTextView.setText(formatter.format(steps));
		// Goals are printed as percentages exactly as stored, with no clamping.
		stepsGoalTextView.setText(goal + "%");
		caloriesGoalTextView.setText(goalCalories + "%");

		updateTitle();
	}

	/**
	 * Reloads the chart values for the current state and metric. Daily uses 31 days:
	 * ActivityManager for metrics 0 to 2 and RunManager exercise time for metric 3, plus the
	 * matching 31 dates that the touch listener uses. Weekly and monthly request 7 values each.
	 * The current-day state leaves `values` as it was. The dataset is then rebuilt in the shape
	 * for the state and the graph animates.
	 */
	protected void updateDataset() {
		switch (state) {
		case DAILY:
			if (newState.ordinal() != 3) {
				values = ActivityManager.getInstance().getDailyActivityValues1(
						beginSelectedDate, 31,
						newState.ordinal());
			} else {
				values = RunManager.getInstance().getDailyRunValuesExeTimeBack(
						beginSelectedDate, 31);
			}
			valueDate = ActivityManager.getInstance()
					.getDateActivityValues1(lastSelectedDate,
							31);

			break;
		case WEEKLY:
			values = ActivityManager.getInstance().getWeeklyActivityValues(
					beginSelectedDate, 7,
					newState.ordinal());
			break;
		case MONTHLY:
			values = ActivityManager.getInstance().getMonthlyActivityValues(
					beginSelectedDate, 7,
					newState.ordinal());
			break;
		}

		if (state == State.DAILY) {
			updateDataSetByDaily();
		} else {
			updateDataSetByNoDaily();
		}
		graphStartAnimation(graphView);
	}

	/**
	 * Rebuilds the two daily series. Series 0 gets every value, and series 1 gets only the value
	 * at indexSteps with zeros elsewhere. For example, values [5, 8, 3] with indexSteps 1 give [5,
	 * 8, 3] and [0, 8, 0], so bar 1 is drawn in the red renderer. The touch listener calls this
	 * again after changing indexSteps to move the highlight.
	 */
	private void updateDataSetByDaily() {
		dataset.clear();
		for (int j = 0; j < 2; j++) {
			CategorySeries series = new CategorySeries("");
			for (int k = 0; k < values.size(); k++) {
				if (j == 1) {
					if (k == indexSteps) {
						series.add(values.get(k).floatValue());
					} else {
						series.add(0);
					}
				} else {
					series.add(values.get(k).floatValue());
				}
			}
			dataset.addSeries(j, series.toXYSeries());
		}
	}

	/**
	 * Rebuilds the non-daily chart as SERIES_NR series of every value, with no highlight series.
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

	/**
	 * Compares calendar year, month and day using the device's default time zone, not the
	 * fragment's `timeZone` field.
	 */
	public boolean areSameDay(Date dateA, Date dateB) {
		Calendar calDateA = Calendar.getInstance();
		calDateA.setTime(dateA);
		Calendar calDateB = Calendar.getInstance();
		calDateB.setTime(dateB);
		return calDateA.get(Calendar.YEAR) == calDateB.get(Calendar.YEAR)
				&& calDateA.get(Calendar.MONTH) == calDateB.get(Calendar.MONTH)
				&& calDateA.get(Calendar.DAY_OF_MONTH) == calDateB
						.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Recomputes margins and label color, since the state may have changed since setUpRenderer.
	 * With data present, it labels the bars and fits the axes to the data.
	 * CategorySeries.toXYSeries places bars at x = 1..n, so the x range 0.5 to n + 0.5 frames them
	 * with half a bar on each side.
	 */
	@Override
	protected void updateRenderer() {
		float left = AndUtils.convertDpToPixels(60.75f, context);
		float right = 0;
		if (state == State.DAILY) {
			right = AndUtils.convertDpToPixels(30f, context);
		}
		float bottom = AndUtils.convertDpToPixels(0f, context);

		DLog.e("", "x:" + left + " bottom:" + bottom);
		float top = AndUtils.convertDpToPixels(5, context);
		renderer.setMargins(new int[] { (int) top, (int) left, (int) bottom,
				(int) right });

		if (state == State.DAILY) {
			renderer.setXLabelsColor(Color.WHITE);
		} else {
			renderer.setXLabelsColor(Color.TRANSPARENT);
		}

		if (values.size() > 0) {
			int noOfHours = values.size();
			SimpleDateFormat dateFormatToHour_AM_PMLong = new SimpleDateFormat(
					"ha", new Locale(Locale.getDefault().toString()));
			// Collections.max needs a non-empty list, which the size check above guarantees.
			Float f = Collections.max(values);
			DLog.e("", "f:" + f);
			float max = f;
			for (int i = 1; i <= noOfHours; i++) {
				// The loop moves indexSteps through every bar and leaves it at values.size() - 1,
				// so the last bar becomes the selected one each time this runs.
				indexSteps = i - 1;
				// Only bars 1, 7, 13, 19, 25 and 31 get a "day/month" label. In daily mode the
				// date comes from valueDate; in other states it is today.
				if ((i - 1) % (6) == 0) {
					Date selectedDate = new Date();
					if (state == State.DAILY) {
						selectedDate = valueDate.get(indexSteps);
					}
					// Date.getMonth() is zero-based, so shifting by one month gives the 1-based month number
					Date date = AndUtils.getDateOffsetMonth(selectedDate, 1,
							timeZone);
					// A shifted month of 0 means the source date was in December, so "12" is
					// written; e.g. 5 December shifts to 5 January and is labelled "5/12", while 5
					// March shifts to April and is labelled "5/3".
					if (date.getMonth() == 0)
						renderer.addXTextLabel(
								i,
								selectedDate.getDate()
										+ "/"
										+ "12");
					else
					renderer.addXTextLabel(
							i,
							selectedDate.getDate()
									+ "/"
									+ date.getMonth());
				}

				r.setGradientStart(0f, Color.parseColor("#065DFF"));
				// The gradient stops match the y-axis top set below, so the color runs across the
				// full bar height.
				r.setGradientStop(max * 1.2, Color.parseColor("#00CBFF"));

				rr.setGradientStart(0f, Color.parseColor("#ff0033"));
				rr.setGradientStop(max * 1.2, Color.parseColor("#ff0033"));
			}
			// The y top is 20% above the highest value, e.g. a maximum of 5000 steps gives an axis
			// top of 6000.
			renderer.setRange(new double[] { 0.5, values.size() + 0.5, 0,
					max * 1.2 });
		}
	}

	/**
	 * Hides the main chart for the current day, where the pop-up chart replaces it; otherwise
	 * repaints it and names the plotted metric on the y label.
	 */
	@Override
	protected void updateGraphView() {
		if (state == State.CURRENT_DAY) {
			graphLayout.setVisibility(View.INVISIBLE);
		} else {
			graphView.repaint();
			graphLayout.setVisibility(View.VISIBLE);
			if (newState.ordinal() == 0) {
				yLabelTextView.setText(getResources().getString(R.string.a2_steps));
			} else if (newState.ordinal() == 1) {
				yLabelTextView.setText(getResources().getString(R.string.a2_calories));
			} else if (newState.ordinal() == 2) {
				yLabelTextView.setText(getResources().getString(R.string.a2_distance));
			} else if (newState.ordinal() == 3) {
				yLabelTextView.setText(getResources().getString(R.string.a2_ex_time));
			}
		}
	}

	/**
	 * Writes the "Total" caption for the selected bar: values[indexSteps] in daily mode,
	 * values[dateIndex] in other states. The number is truncated to an int and grouped in US
	 * style, e.g. 12345.6 shows as "12,345" followed by the unit.
	 */
	@Override
	protected void updateGraphTextViews() {
		super.updateGraphTextViews();

		String unitString = "";
		if (values != null && indexSteps < values.size()) {
			if (newState.ordinal() == 0) {
				unitString = getResources().getString(R.string.steps);
			} else if (newState.ordinal() == 1) {
				unitString = getResources().getString(R.string.calories);
			} else if (newState.ordinal() == 2) {
				unitString = getResources().getString(R.string.a2_distance);
			} else if (newState.ordinal() == 3) {
				unitString = getResources().getString(R.string.a2_ex_time);
			}

			int steps = 0;
			if (state == State.DAILY) {
				steps = values.get(indexSteps).intValue();
			} else {
				steps = values.get(dateIndex).intValue();
			}
			NumberFormat formatter = NumberFormat.getInstance(Locale.US);
			graphRightTextView.setText(getResources().getText(R.string.c1_Total) + formatter.format(steps) + " " + unitString);
		}
	}

	/**
	 * Only the current-day state refreshes the pop-up data, requesting 24 slots or 96 when
	 * intervalHour is 4. Exercise time is not requested, so the series is rebuilt from the
	 * previous popUpValues. The animation runs in every state.
	 */
	@Override
	protected void updatePopUpDataset() {
		DLog.e(TAG, "updatePopUpDataset(A)");
		if (state == State.CURRENT_DAY) {
			popUpDataset.clear();
			if (newState.ordinal() != 3) {
				DLog.e(TAG, "updatePopUpDataset(BB)");
				popUpValues = ActivityManager.getInstance()
						.getCurrentDayActivityValues(oneDayDate,
								24 * intervalHour, newState.ordinal());
			}
			CategorySeries series = new CategorySeries("");
			for (int k = 0; k < popUpValues.size(); k++) {
				series.add(popUpValues.get(k).floatValue());
			}
			popUpDataset.addSeries(series.toXYSeries());
		}
		DLog.e("", "updatePopUpDataset(B) " + popUpValues.size());
		popUpGraphStartAnimation();
	}

	/**
	 * Lays out the pop-up x axis. Every 4 * intervalHour bars get an hour label, counted from the
	 * start of today with 60 / intervalHour minutes per bar. With intervalHour 4, bar 17 is 16 *
	 * 15 = 240 minutes in, so it reads "4AM" or "4" in 24-hour format. Between labels,
	 * intervalHour 1 gives each bar a blank label, while intervalHour 4 gives blanks only at bars
	 * 5, 9 and 13, the hour starts between labels.
	 */
	@Override
	protected void updatePopUpRenderer() {
		DLog.e("", "updatePopUpRenderer(A)" + popUpValues.size());
		for (Float f : popUpValues) {
		}

		if (popUpValues.size() > 0) {
			int noOfHours = popUpValues.size();
			popUpRenderer.clearXTextLabels();
			SimpleDateFormat dateFormatToHour_AM_PMLong = new SimpleDateFormat(
					"ha", getAPPLocale());

			// The 24-hour setting swaps the "ha" pattern (hour plus AM/PM marker) for a bare
			// 24-hour "H".
			if (Session.getInstance().settings != null
					&& Session.getInstance().settings.timeFormat == Settings.TimeFormat.FORMAT_24) {
				dateFormatToHour_AM_PMLong = new SimpleDateFormat(
						"H",
						new Locale(Locale.getDefault().toString()));
			}
			DLog.e("", "noOfHours:" + noOfHours);
			int interval = 0;
			for (int i = 1; i <= noOfHours; i++) {
				if ((i - 1) % (4 * intervalHour) == 0) {
					Date d = AndUtils.getAppDateFromSystemDate(new Date(),
							timeZone);
					d = AndUtils.getNormalizedDate(d, timeZone);
					Date date = AndUtils.getDateOffsetMinute(d, 60
							/ intervalHour * (i - 1), timeZone);

					dateFormatToHour_AM_PMLong.setTimeZone(timeZone);
					String formattedDate = dateFormatToHour_AM_PMLong
							.format(date);
					popUpRenderer.addXTextLabel(i, formattedDate);
					interval = 0;
				} else {
					interval++;
					if (intervalHour == 4) {
						if (interval == 4) {
							popUpRenderer.addXTextLabel(i, "");
							interval = 0;
						}
					} else {
						popUpRenderer.addXTextLabel(i, "");
					}
				}
			}
			Float f = Collections.max(popUpValues);
			DLog.e("", "f:" + f);
			double max = f.floatValue();

			// Unlike the main chart, the y top is the exact maximum with no headroom, and the x
			// range starts at -0.5.
			popUpRenderer.setRange(new double[] { -0.5, popUpValues.size() + 0.5, 0,
					max });

			SimpleSeriesRenderer ss = popUpRenderer.getSeriesRendererAt(0);
			ss.setGradientEnabled(true);
			ss.setGradientStart(0f, Color.parseColor("#065DFF"));
			ss.setGradientStop(max, Color.parseColor("#00CBFF"));
			popUpRenderer.addSeriesRenderer(ss);
		}
	}

	/**
	 * Handles touches on the daily chart only; it returns true in every state, so the chart
	 * consumes the whole gesture. Down and move show the indicator with the touched day's date.
	 * Touches left of x 134 snap to the first day, and touches right of the DP_320 dimension snap
	 * to the last day (index 30), both only above the DP_360 dimension. Up removes the indicator,
	 * commits the chosen day to beginSelectedDate, oneDayDate and lastSelectedDate, then redraws
	 * the highlight, label and totals.
	 */
	private View.OnTouchListener graphTouchListener1 = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			if (state == State.DAILY) {
				float selectXCoord = event.getX();
				float selectYCoord = event.getY();
				Point p = new Point(selectXCoord, selectYCoord);
				int dotPosition = 0;
				// Touches left of the first bar or right of the last bar select the first or last day
				int rightEdgeX = (int) getResources().getDimension(R.dimen.DP_320);
				int bottomEdgeY = (int) getResources().getDimension(R.dimen.DP_360);
				SeriesSelection ss = graphView
						.getCurrentSeriesAndPoint(p);
				Settings settings = Session.getInstance().settings;

				if (ss != null) {
					dotPosition = ss.getPointIndex();
					indexSteps = dotPosition;
					// The indicator shows the bar's date moved forward one day, formatted as month
					// and day.
					Date date = AndUtils.getDateOffsetDay(valueDate.get(indexSteps), 1,
							timeZone);
					indicatorTextView.setText(AndUtils
							.stringFromDateMD(date) + "");
				}
				if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					layout.removeView(indicator);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					float width = indicator.getWidth();
					if (ss != null) {
						layout.addView(indicator);
						indicator.setX(selectXCoord - width / 2f);
					}

					if (selectXCoord < 134
							&& selectYCoord < bottomEdgeY) {
						Date date = AndUtils.getDateOffsetDay(valueDate.get(0), 1,
								timeZone);
						indicatorTextView.setText(AndUtils
								.stringFromDateMD(date) + "");
						// The indicator is removed before it is added again, because adding a view
						// that already has a parent throws.
						layout.removeView(indicator);
						layout.addView(indicator);
						indicator.setX(selectXCoord - width / 2f);
						indexSteps = 0;
					} else if (selectXCoord > rightEdgeX
							&& selectYCoord < bottomEdgeY) {
						Date date = AndUtils.getDateOffsetDay(
								valueDate.get(valueDate.size() - 1), 1, timeZone);
						indicatorTextView.setText(AndUtils
								.stringFromDateMD(date) + "");
						layout.removeView(indicator);
						layout.addView(indicator);
						indicator.setX(selectXCoord - width / 2f);
						// Index 30 is the last of the 31 daily bars that updateDataset requests.
						indexSteps = 30;
					}

				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					float width = indicator.getWidth();
					if (ss != null) {
						indicator.setX(selectXCoord - width / 2f);
					}
					if (selectXCoord < 134
							&& selectYCoord < bottomEdgeY) {
						Date date = AndUtils.getDateOffsetDay(valueDate.get(0), 1,
								timeZone);
						indicatorTextView.setText(AndUtils
								.stringFromDateMD(date) + "");
						layout.removeView(indicator);
						layout.addView(indicator);
						indicator.setX(selectXCoord - width / 2f);
						indexSteps = 0;
					} else if (selectXCoord > rightEdgeX
							&& selectYCoord < bottomEdgeY) {
						Date date = AndUtils.getDateOffsetDay(
								valueDate.get(valueDate.size() - 1), 1, timeZone);
						indicatorTextView.setText(AndUtils
								.stringFromDateMD(date) + "");
						layout.removeView(indicator);
						layout.addView(indicator);
						indicator.setX(selectXCoord - width / 2f);
						indexSteps = 30;
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					layout.removeView(indicator);

					if (selectXCoord < 134
							&& selectYCoord < bottomEdgeY) {
						beginSelectedDate = AndUtils.getDateOffsetDay(
								valueDate.get(0), 0, timeZone);
						oneDayDate = valueDate.get(0);
						lastSelectedDate = valueDate.get(0);
					} else if (selectXCoord > rightEdgeX
							&& selectYCoord < bottomEdgeY) {
						beginSelectedDate = AndUtils.getDateOffsetDay(
								valueDate.get(30), 0, timeZone);
						oneDayDate = valueDate.get(30);
						lastSelectedDate = valueDate.get(30);
					} else if (selectYCoord < bottomEdgeY) {
						beginSelectedDate = AndUtils.getDateOffsetDay(
								valueDate.get(dotPosition), 0, timeZone);
						oneDayDate = valueDate.get(dotPosition);
						lastSelectedDate = valueDate.get(dotPosition);
					}

					// The dataset is rebuilt from the already loaded values, not refetched; only
					// the highlight, graph label and text views change.
					updateDataSetByDaily();
					updateGraphView();
					updateTextViews();
					updateGraphTextViews();
				}
			}
			return true;
		}
	};

	/**
	 * Handles touches on the hourly pop-up chart and shows the touched slot's time on the
	 * indicator, which is attached on down, follows the finger on move and is removed on up or
	 * cancel. The slot index becomes clock text; without settings it is shown raw with ":00". In
	 * 12-hour mode with one bar per hour, index 15 gives "3:00PM", index 0 "12:00AM" and index 12
	 * "12:00PM".
	 */
	private View.OnTouchListener graphTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			float selectXCoord = event.getX();
			float selectYCoord = event.getY();
			Point p = new Point(selectXCoord, selectYCoord);
			String minutesText = ":00";
			int dotPosition = 0;
			SeriesSelection ss = popUpGraphView
					.getCurrentSeriesAndPoint(p);
			Settings settings = Session.getInstance().settings;

			if (ss != null) {
				dotPosition = ss.getPointIndex();
				if (settings != null) {
					if (settings.timeFormat == Settings.TimeFormat.FORMAT_12) {
						if (dotPosition % (intervalHour) == 0) {
							if (ss.getPointIndex() >= 12 * intervalHour) {
								minutesText = ":00" + 'P' + 'M';
								dotPosition = dotPosition - 12 * intervalHour;
							} else {
								minutesText = ":00" + 'A' + 'M';
							}
							if (dotPosition == 0) {
								dotPosition = 12;
							} else {
								dotPosition = dotPosition / intervalHour;
							}
						} else if (intervalHour == 4) {
							// With four bars per hour each bar covers 15 minutes
							int reduce = 0;
							if (ss.getPointIndex() > 12 * intervalHour) {
								minutesText = ":"
										+ dotPosition % intervalHour * 15
										+ 'P' + 'M';
								reduce = 12;
							} else {
								minutesText = ":"
										+ dotPosition % intervalHour * 15
										+ 'A' + 'M';
							}
							dotPosition = dotPosition
									- dotPosition % intervalHour;
							if (dotPosition == 48) {
								dotPosition = 12;
							} else if (dotPosition == 0) {
								dotPosition = 12;
							} else {
								dotPosition = (dotPosition / intervalHour)
										- reduce;
							}
						}
					} else {
						// In 24-hour mode the hour is the index divided by intervalHour, e.g.
						// index 54 with four bars per hour gives "13:30" and index 0 gives "0:00".
						if (dotPosition % (intervalHour) == 0) {
							if (dotPosition == 0) {
								dotPosition = 0;
							} else {
								dotPosition = dotPosition / intervalHour;
							}
						} else if (intervalHour == 4) {
							if (ss.getPointIndex() > 12 * intervalHour) {
								minutesText = ":"
										+ dotPosition % intervalHour * 15;
							} else {
								minutesText = ":"
										+ dotPosition % intervalHour * 15;
							}
							dotPosition = dotPosition
									- dotPosition % intervalHour;
							if (dotPosition == 48) {
								dotPosition = 12;
							} else if (dotPosition == 0) {
								dotPosition = 0;
							} else {
								dotPosition = dotPosition / intervalHour;
							}
						}
					}
				}

				indicatorTextView.setText(dotPosition + minutesText);
			}
			if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				layoutForPop.removeView(indicator);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (ss != null) {
					layoutForPop.addView(indicator);
					float width = indicator.getWidth();
					indicator.setX(selectXCoord - width / 2f);
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (ss != null) {
					float width = indicator.getWidth();
					indicator.setX(selectXCoord - width / 2f);
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				layoutForPop.removeView(indicator);
			}
			return true;
		}
	};

	/**
	 * Returns one color per value, in order, so the list lines up with the bars; all three ranges
	 * (below 20, below 80, the rest) map to the same color.
	 */
	private List<Integer> makeColorList(List<Float> values) {
		List<Integer> colors = new ArrayList<Integer>();
		for (Float value : values) {
			if (value < 20) {
				colors.add(Color.parseColor("#02c4dd"));
			} else if (value < 80) {
				colors.add(Color.parseColor("#02c4dd"));
			} else {
				colors.add(Color.parseColor("#02c4dd"));
			}
		}
		return colors;
	}

	/**
	 * With no signed-in user the pop-up chart and its label stay hidden. For the current day it
	 * colors and repaints the bars, names the metric and shows the pop-up layout.
	 * showCrackerElements runs last because it may hide the chart content and label again in
	 * favour of the goal rings.
	 */
	protected void updatePopUpGraphView() {
		if (Session.getInstance().user == null) {
			popUpGraphView.setVisibility(View.INVISIBLE);
			popUpYLabelView.setVisibility(View.INVISIBLE);
		} else {
			popUpGraphView.setVisibility(View.VISIBLE);
			popUpYLabelView.setVisibility(View.VISIBLE);
			if (state == State.CURRENT_DAY) {
				customPopUpBarChart.setColors(makeColorList(popUpValues));
				popUpGraphView.repaint();
				if (newState.ordinal() == 0) {
					popUpYLabelView.setText(getResources().getString(R.string.a2_steps));
				} else if (newState.ordinal() == 1) {
					popUpYLabelView.setText(getResources().getString(R.string.a2_calories));
				} else if (newState.ordinal() == 2) {
					popUpYLabelView.setText(getResources().getString(R.string.a2_distance));
				} else if (newState.ordinal() == 3) {
					popUpYLabelView.setText(getResources().getString(R.string.a2_ex_time));
				}
				popUpGraphLayout.setVisibility(View.VISIBLE);
				showCrackerElements(isCracker);
			} else {
				popUpGraphLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * After the base update, stores the number of sleep records for beginSelectedDate in
	 * noOfCurrentDayRecords.
	 */
	@Override
	protected void updateDate() {
		super.updateDate();
		noOfCurrentDayRecords = SleepManager.getInstance()
				.getNoOfSleepRecords(beginSelectedDate);
	}

	/**
	 * For a signed-in user, attaches a one-second animation that grows the pop-up bars vertically
	 * from zero to full height around a pivot at 80% of the view height. The view is made
	 * invisible before the animation is attached and visible again afterwards.
	 */
	private void popUpGraphStartAnimation() {
		if (Session.getInstance().user != null) {
			popUpGraphView.setVisibility(View.INVISIBLE);

			AnimationSet set = new AnimationSet(true);

			Animation animation = new ScaleAnimation(1f, 1f, 0f, 1f,
					Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF,
					0.80f);
			animation.setFillAfter(true);
			set.addAnimation(animation);

			set.setDuration(1000);
			popUpGraphView.setAnimation(set);

			popUpGraphView.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Resets oneDayDate to the start of today in the app time zone, the day the pop-up chart and
	 * goal rings show.
	 */
	@Override
	protected void setLastDateToOneDayDate() {
		Date d = AndUtils.getAppDateFromSystemDate(new Date(), timeZone);
		d = AndUtils.getNormalizedDate(d, timeZone);
		oneDayDate = d;
	}

	/**
	 * Binds the goal-ring views and their captions, gives the captions the bundled font with a
	 * dark drop shadow, and starts them hidden until showCrackerElements reveals them.
	 */
	@Override
	protected void setUpCrackerElements() {
		goalStep_iv = (ImageView) findViewById(R.id.goalStep);
		goalCalories_iv = (ImageView) findViewById(R.id.goalCalories);
		popUpGraphContentLayout = (RelativeLayout) findViewById(R.id.popUpGraphContentLayout);
		stepValue = (TextView) findViewById(R.id.stepValue);
		step = (TextView) findViewById(R.id.step);
		caloriesValue = (TextView) findViewById(R.id.caloriesValue);
		calories = (TextView) findViewById(R.id.calories);

		Typeface boxFont = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/boombox2.ttf");
		step.setTypeface(boxFont);
		step.setShadowLayer((float) 3.0, (float) 1.0, (float) 1.0,
				Color.BLACK);
		stepValue.setTypeface(boxFont);
		stepValue.setShadowLayer((float) 3.0, (float) 1.0,
				(float) 1.0, Color.BLACK);
		calories.setTypeface(boxFont);
		calories.setShadowLayer((float) 3.0, (float) 1.0,
				(float) 1.0, Color.BLACK);
		caloriesValue.setTypeface(boxFont);
		caloriesValue.setShadowLayer((float) 3.0, (float) 1.0,
				(float) 1.0, Color.BLACK);
		goalStep_iv.setVisibility(View.INVISIBLE);
		goalCalories_iv.setVisibility(View.INVISIBLE);
		step.setVisibility(View.INVISIBLE);
		stepValue.setVisibility(View.INVISIBLE);
		calories.setVisibility(View.INVISIBLE);
		caloriesValue.setVisibility(View.INVISIBLE);
	}

	/**
	 * Switches between the goal rings and the pop-up chart, showing exactly one of them; the rings
	 * are refreshed before they appear. Nothing changes when no user is signed in.
	 */
	@Override
	protected void showCrackerElements(Boolean show) {

		if (Session.getInstance().user != null) {

			if (show) {
				updateCrackerElements();
				goalStep_iv.setVisibility(View.VISIBLE);
				goalCalories_iv.setVisibility(View.VISIBLE);
				step.setVisibility(View.VISIBLE);
				stepValue.setVisibility(View.VISIBLE);
				calories.setVisibility(View.VISIBLE);
				caloriesValue.setVisibility(View.VISIBLE);
				popUpGraphContentLayout.setVisibility(View.INVISIBLE);
				popUpYLabelView.setVisibility(View.INVISIBLE);
			} else {
				goalStep_iv.setVisibility(View.INVISIBLE);
				goalCalories_iv.setVisibility(View.INVISIBLE);
				step.setVisibility(View.INVISIBLE);
				stepValue.setVisibility(View.INVISIBLE);
				calories.setVisibility(View.INVISIBLE);
				caloriesValue.setVisibility(View.INVISIBLE);
				popUpGraphContentLayout.setVisibility(View.VISIBLE);
				popUpYLabelView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Refreshes the goal rings only once oneDayDate has been set.
	 */
	@Override
	protected void updateCrackerElements() {
		if (oneDayDate != null) {
			updateCrackerElements(oneDayDate);
		}
	}

	/**
	 * Shows the step and calorie goal percentages for one day as looping ring animations. Each
	 * value picks two drawables named "circle_" plus a number, alternating every 500 ms. For 1 to
	 * 100 the frames are value - 1 and value, e.g. 73 blinks between circle_72 and circle_73.
	 * Above 100 both frames are circle_100. Zero and negative values show circle_0 steady, so
	 * drawables 0 to 100 must exist.
	 */
	@Override
	protected void updateCrackerElements(Date onDate) {
		ActivityInfo activityinfo = ActivityManager.getInstance()
				.getDailyActivityInfo(onDate, 1);
		int goalStep_Value_Up = activityinfo.goal;
		stepValue.setText(goalStep_Value_Up + "%");
		int goalStep = 0;
		int goalStep_Value_Down = 0;
		if (goalStep_Value_Up > 0 && goalStep_Value_Up <= 100) {
			goalStep = goalStep_Value_Up - 1;
			goalStep_Value_Down = goalStep_Value_Up;
		} else if (goalStep_Value_Up > 100) {
			goalStep = 100;
			goalStep_Value_Down = goalStep;

		} else if (goalStep_Value_Up < 0) {
			goalStep = 0;
			goalStep_Value_Down = goalStep;
		}

		// Blink between the ring one percent below the value and the ring at the value
		int imageResource1 = context.getResources().getIdentifier("circle_"
				+ goalStep, "drawable", context.getPackageName());
		int imageResource2 = context.getResources().getIdentifier(
				"circle_" + goalStep_Value_Down, "drawable",
				context.getPackageName());

		Drawable image1 = context.getResources().getDrawable(
				imageResource1);
		Drawable image2 = context.getResources().getDrawable(
				imageResource2);
		AnimationDrawable ad = new AnimationDrawable();
		ad.setOneShot(false);
		ad.addFrame(image1, 500);
		ad.addFrame(image2, 500);
		goalStep_iv.setImageDrawable(ad);
		ad.start();

		int goalCaloriesPercentage_Up = activityinfo.goalCalories;
		caloriesValue.setText(goalCaloriesPercentage_Up + "%");
		int goalCaloriesPercentage = 0;
		int goalCaloriesPercentage_Down = 0;
		if (goalCaloriesPercentage_Up > 0 && goalCaloriesPercentage_Up <= 100) {
			goalCaloriesPercentage = goalCaloriesPercentage_Up - 1;
			goalCaloriesPercentage_Down = goalCaloriesPercentage_Up;
		} else if (goalCaloriesPercentage_Up > 100) {
			goalCaloriesPercentage = 100;
			goalCaloriesPercentage_Down = goalCaloriesPercentage;

		} else if (goalCaloriesPercentage_Up < 0) {
			goalCaloriesPercentage = 0;
			goalCaloriesPercentage_Down = goalCaloriesPercentage;
		}
		imageResource1 = context.getResources().getIdentifier("circle_"
				+ goalCaloriesPercentage, "drawable", context.getPackageName());
		imageResource2 = context.getResources().getIdentifier("circle_"
				+ goalCaloriesPercentage_Down, "drawable",
				context.getPackageName());
		image1 = context.getResources().getDrawable(imageResource1);
		image2 = context.getResources().getDrawable(imageResource2);
		ad = new AnimationDrawable();
		ad.setOneShot(false);
		ad.addFrame(image1, 500);
		ad.addFrame(image2, 500);
		goalCalories_iv.setImageDrawable(ad);
		ad.start();

	}

	@Override
	protected void setUpForMile() {
		Settings settings = Session.getInstance().settings;

		if (settings != null) {
			if (Session.getInstance().settings.distanceUnit == Settings.DistanceUnit.MILE) {

			} else if (Session.getInstance().settings.distanceUnit == Settings.DistanceUnit.MILE) {
			}
		}
	}

	/**
	 * Shows the pop-up left and right buttons only for the current day; it does nothing until both
	 * buttons exist.
	 */
	@Override
	protected void updatePopUpGraphButtons() {
		if (popUpGraphLeftButton != null && popUpGraphRightButton != null) {
			popUpGraphLeftButton.setVisibility(View.INVISIBLE);
			popUpGraphRightButton.setVisibility(View.INVISIBLE);
			if (state == State.CURRENT_DAY) {
				popUpGraphLeftButton.setVisibility(View.VISIBLE);
				popUpGraphRightButton.setVisibility(View.VISIBLE);
			}
		}
	}

}
