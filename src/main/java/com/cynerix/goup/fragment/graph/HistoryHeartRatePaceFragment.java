/*
 * Draws one stored run's speed or pace, plus its heart rate, as a multi-axis line chart.
 * onCreateView reads the date, index and mode from the fragment arguments and builds an empty
 * chart with placeholder points. It then loads the run's samples from RunManager into the lists,
 * rebuilds the dataset, rescales the axes and repaints. Speed or pace uses scale 0 on the left
 * axis and the first heart-rate series uses scale 1 on the right. A second heart-rate series uses
 * scale 2, but only when the session reports a heart-rate monitor. Each sample sits at its index
 * times the track interval in seconds.
 */
package com.cynerix.goup.fragment.graph;

import android.graphics.Color;
import android.graphics.Paint.Align;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.cynerix.goup.R;
import com.cynerix.goup.fragment.BaseV4Fragment;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.Settings.DistanceUnit;
import com.cynerix.goup.model.TrackData;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class HistoryHeartRatePaceFragment extends BaseV4Fragment {

	// XYChart Start
	private XYMultipleSeriesDataset dataset; // Holds the data to draw
	private XYMultipleSeriesRenderer multiRenderer; // Holds design of drawing
	private GraphicalView lineChart; // View of drawing
	private RelativeLayout graphContentLayout;

	/**
	 * Only SPEED draws speed; every other value, NONE included, draws pace.
	 */
	private Mode mode;
	private boolean heartRateOn;
	/**
	 * Set from the session's distance unit; when true, speeds are converted to miles before speed
	 * and pace are stored.
	 */
	private boolean isMiles;
	/**
	 * Together with index, selects the track passed to RunManager.getTrackDataS.
	 */
	private Date date;
	private int index;

	/**
	 * Starting top of the speed/pace axis and the base unit of its doubling steps (20, 40, 80,
	 * 160).
	 */
	private final double MIN_MAX_Y = 10;
	/**
	 * Top of the heart-rate axes at setup; their bottom is fixed at 30.
	 */
	private final double MIN_MAX_Y_2 = 80;
	/**
	 * X-axis length in seconds: 480 for the setup labels, then recomputed from the heart-rate
	 * sample count.
	 */
	private Integer maxX = 480;
	/**
	 * Current heart-rate axis top; it only rises, in the steps chosen by updateRenderer.
	 */
	private Integer maxY2 = 80;
	/**
	 * Current speed/pace axis top; like maxY2 it is never lowered.
	 */
	private Integer maxY1 = 10;
	/**
	 * Seconds between samples, used as the x spacing; 5 unless the track supplies its own
	 * interval.
	 */
	private Integer secondsToUpdateGPS = 5;
	/**
	 * One minute in seconds; x labels fall only on multiples of it.
	 */
	private Integer xTimeInterval = 60;
	private Integer intervalToAdd = 480;

	/**
	 * Samples of the first heart-rate series.
	 */
	private List<Integer> hrAry = new ArrayList<Integer>();
	/**
	 * Samples of the second heart-rate series, drawn only when a monitor is present.
	 */
	private List<Integer> hrAry1 = new ArrayList<Integer>();
	/**
	 * Pace derived from each stored speed; it is used only to size the axis in pace mode.
	 */
	private List<Double> paceAry = new ArrayList<Double>();
	private List<Double> speedAry = new ArrayList<Double>();

	private Handler handler = new Handler();

	/**
	 * Set up the variables.
	 */
	private void setUpVariables() {
		// Defaults used when the fragment has no arguments.
		mode = Mode.SPEED;
		DistanceUnit distanceUnit = DistanceUnit.KM;
		if(Session.getInstance().settings != null)
			distanceUnit = Session.getInstance().settings.distanceUnit;
		if(distanceUnit == DistanceUnit.KM){
			isMiles = false;
		}else{
			isMiles = true;
		}
		heartRateOn = true;
		index = 0;
		date = new Date();

		Bundle bundle = getArguments();
		DLog.e(TAG, "setUpVariables(A)");
		if (bundle != null) {
			DLog.e(TAG, "setUpVariables(B)");
			date = (Date) bundle.getSerializable("date");
			index = bundle.getInt("index");
			// Replaces the SPEED default with whatever the arguments hold under "mode"; if that
			// key is absent the value is null, which draws pace.
			mode = (Mode) bundle.getSerializable("mode");
		}
		DLog.e(TAG, date + "date");
		DLog.e(TAG, index + "index");
		DLog.e(TAG, mode + "mode");
	}

	/**
	 * Set up the graph.
	 */
	private void setUpGraphView() {
		// The grid color is left at 0
		int[] color = new int[] { Color.BLACK, Color.RED, 0 };
		String modeText;
		if (mode == Mode.SPEED)
			modeText = getResources().getString(R.string.e1_speed);
		else
			modeText = getResources().getString(R.string.e1_pace);
		// The integer in each XYSeries is its y-axis scale, and it matches the renderer added at
		// the same position.
		XYSeries seriesFor3rdHRM = new XYSeries(getResources().getString(
				R.string.e1_heart_rate), 2);
		XYSeries seriesForHR = new XYSeries(getResources().getString(
				R.string.e1_heart_rate), 1);
		XYSeries seriesForSpeed = new XYSeries(modeText, 0);
		// A single (0,0) point gives each series something to draw before any data is loaded.
		seriesFor3rdHRM.add(0, 0);
		seriesForHR.add(0, 0);
		seriesForSpeed.add(0, 0);
		dataset = new XYMultipleSeriesDataset();
		dataset.addSeries(seriesForSpeed);
		dataset.addSeries(seriesForHR);
		XYSeriesRenderer r1 = new XYSeriesRenderer();
		r1.setColor(color[0]);
		r1.setPointStyle(PointStyle.POINT);
		r1.setFillPoints(true);
		r1.setLineWidth(3);
		r1.setDisplayChartValues(false);
		XYSeriesRenderer r2 = new XYSeriesRenderer();
		r2.setColor(color[1]);
		r2.setPointStyle(PointStyle.POINT);
		r2.setFillPoints(true);
		r2.setLineWidth(3);
		r2.setDisplayChartValues(false);
		XYSeriesRenderer r3 = new XYSeriesRenderer();
		r3.setColor(Color.GREEN);
		r3.setPointStyle(PointStyle.POINT);
		r3.setFillPoints(true);
		r3.setLineWidth(3);
		r3.setDisplayChartValues(false);
		if (Session.getInstance().hasHrm) {
			// The scale count must cover the optional third series added further down.
			multiRenderer = new XYMultipleSeriesRenderer(3);
		} else {
			multiRenderer = new XYMultipleSeriesRenderer(2);
		}
		multiRenderer.setXLabels(0);
		multiRenderer.setChartTitle("");
		multiRenderer.setXTitle("");
		multiRenderer.setYTitle("");
		// NOT SHOW TITLE OF AXES
		multiRenderer.setZoomButtonsVisible(false); // NOT SHOW ZOOM BUTTON
		multiRenderer.setZoomEnabled(false, false);
		multiRenderer.setClickEnabled(false);
		multiRenderer.setPanEnabled(false, false);
		multiRenderer.setShowLegend(false); // HIDE LEGEND TEXT
		multiRenderer.setXLabelsAlign(Align.CENTER);
		multiRenderer.setXLabelsColor(Color.BLACK);
		multiRenderer.setAxesColor(Color.BLACK);
		multiRenderer.setYAxisAlign(Align.LEFT, 0);
		multiRenderer.setYLabelsAlign(Align.RIGHT, 0);
		multiRenderer.setYAxisAlign(Align.RIGHT, 1);
		multiRenderer.setYLabelsAlign(Align.LEFT, 1);
		multiRenderer.setYLabelsColor(0, color[0]);
		multiRenderer.setYLabelsColor(1, color[1]);

		// LINE COLOR OF GRID
		multiRenderer.setGridColor(color[2], 0);
		multiRenderer.setGridColor(color[2], 1);
		multiRenderer.setBackgroundColor(Color.WHITE);
		multiRenderer.setShowGrid(true);
		multiRenderer
				.setLabelsTextSize(AndUtils.convertDpToPixels(14, context));
		multiRenderer.setLegendTextSize(AndUtils
				.convertDpToPixels(12, context));
		int right = (int) AndUtils.convertDpToPixels(30, context);
		int top = (int) AndUtils.convertDpToPixels(35, context);
		int bottom = (int) AndUtils.convertDpToPixels(15, context);
		multiRenderer.setMargins(new int[] { top, right, bottom, right });
		multiRenderer.setMarginsColor(Color.WHITE);
		multiRenderer.setFitLegend(true);
		// Sets the x range from 0 to maxX and the first y axis from 0 to MIN_MAX_Y.
		multiRenderer.setRange(new double[] { 0, maxX, 0, MIN_MAX_Y, 0,
				MIN_MAX_Y });

		// X Axis Text Label
		for (int i = 0; i <= maxX; i += xTimeInterval) {
			int min = i / xTimeInterval;
			if ((maxX - min) % 2 == 0)
				multiRenderer.addXTextLabel(i, "00:0" + min);
		}
		multiRenderer.setYAxisMin(30, 1);
		multiRenderer.setYAxisMax(MIN_MAX_Y_2, 1);
		multiRenderer.addSeriesRenderer(r1);
		multiRenderer.addSeriesRenderer(r2);
		if (Session.getInstance().hasHrm) {
			dataset.addSeries(seriesFor3rdHRM);
			multiRenderer.setYLabelsColor(2, color[2]);
			multiRenderer.setYAxisMin(30, 2);
			multiRenderer.setYAxisMax(MIN_MAX_Y_2, 2);
			multiRenderer.setGridColor(color[2], 2);
			multiRenderer.addSeriesRenderer(r3);
		}
		lineChart = ChartFactory.getTimeChartView(context, dataset,
				multiRenderer, "");
		lineChart.setBackgroundColor(Color.WHITE);
		graphContentLayout = (RelativeLayout) findViewById(R.id.graphContentLayout);
		graphContentLayout.addView(lineChart,
				new LayoutParams(LayoutParams.MATCH_PARENT, getResources()
						.getDimensionPixelSize(R.dimen.DP_200)));
		// Draws the chart view with a software layer.
		lineChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * Update data.
	 */

	private void updateData() {
		User user = Session.getInstance().user;
		// Null when no track matches; the lists then stay empty and the interval stays at 5.
		TrackData trackData = RunManager.getInstance().getTrackDataS(date, index);
		// Fresh lists on every call, so data from an earlier load never carries over.
		hrAry = new ArrayList<Integer>();
		hrAry1 = new ArrayList<Integer>();
		speedAry = new ArrayList<Double>();
		paceAry = new ArrayList<Double>();
		secondsToUpdateGPS = 5;
		if (user != null && trackData != null) {
			secondsToUpdateGPS = trackData.interval;
			List<Integer> trackHeartRates = trackData.heartRates;
			List<Integer> trackHeartRates1 = trackData.heartRates1;
			DLog.e(TAG, "trackHeartRates: " + trackHeartRates);
			if (trackHeartRates != null) {
				DLog.e(TAG, "trackHeartRates:" + trackHeartRates.size());
				for (Integer hr : trackHeartRates) {
					hrAry.add(hr);
				}
			}
			if (trackHeartRates1 != null) {
				DLog.e(TAG, "trackHeartRates1:" + trackHeartRates1.size());
				for (Integer hr : trackHeartRates1) {
					hrAry1.add(hr);
				}
			}
			List<Double> trackSpeeds = trackData.speeds;
			DLog.e(TAG, "trackSpeeds: " + trackSpeeds);
			if (trackSpeeds != null) {
				DLog.e(TAG, "trackSpeeds:" + trackSpeeds.size());
				for (Double speed : trackSpeeds) {
					if (isMiles) {
						// Pace on the next line is computed from the converted speed, so it
						// follows the selected unit.
						speed = (double) AndUtils.kmCovertToMile(speed.floatValue());
					}
					speedAry.add(speed);
					paceAry.add(AndUtils.paceFromSpeedInDouble(speed));
				}
			} else {
				return;
			}
		}
	}

	/**
	 * Update data to draw next to graph's series.
	 */
	private void updateDataset() {
		String seriesTitle;

		if (mode == Mode.SPEED)
			seriesTitle = "Speed(km/hr)";
		else
			seriesTitle = "Pace(min/hr)";

		// The series are rebuilt from scratch each time rather than appended to.
		dataset.clear();
		XYSeries seriesFor3rdHRM = new XYSeries("Heart Rate(bps)", 2);
		XYSeries seriesForHR = new XYSeries("Heart Rate(bps)", 1);
		// No scale argument, so this series uses scale 0.
		XYSeries seriesForSpeed = new XYSeries(seriesTitle);
		// When off, heart-rate series are left empty unless the zero-fill below adds a (0,0)
		// point.
		if (heartRateOn) {
			DLog.e(TAG, "hrAry: " + hrAry);
			DLog.e(TAG, "speedAry: " + speedAry);
			// HeartRate
			for (int i = 0; i < hrAry.size(); i++) {
				// Example: with a 5-second interval, sample 12 is placed at x = 60.
				seriesForHR.add(i * secondsToUpdateGPS, hrAry.get(i));
			}
			for (int i = 0; i < hrAry1.size(); i++) {
				seriesFor3rdHRM.add(i * secondsToUpdateGPS, hrAry1.get(i));
			}
		}
		// Speed || Pace
		if (mode == Mode.SPEED) {
			// Speed
			for (int i = 0; i < speedAry.size(); i++) {
				seriesForSpeed.add(i * secondsToUpdateGPS, speedAry.get(i));
			}
		} else {
			// Pace
			for (int i = 0; i < speedAry.size(); i++) {
				seriesForSpeed.add(i * secondsToUpdateGPS,
						AndUtils.paceFromSpeedInDouble(speedAry.get(i)));
			}
		}
		// Fill Zero Data
		if (speedAry.size() == 0) {
			seriesForSpeed.add(0, 0);
		}
		if (hrAry.size() == 0) {
			seriesForHR.add(0, 0);
		}
		if (hrAry1.size() == 0) {
			seriesFor3rdHRM.add(0, 0);
		}
		dataset.addSeries(seriesForSpeed);
		// Inserted at fixed positions so that series n uses renderer n.
		dataset.addSeries(1, seriesForHR);
		// The third series is added only when setUpGraphView created three scales.
		if (Session.getInstance().hasHrm) {
			dataset.addSeries(2, seriesFor3rdHRM);
		}
	}

	/**
	 * Update graph after updating data.
	 */
	private void updateGraphView() {
		updateDataset();
		updateRenderer();
		lineChart.repaint();
	}

	/**
	 * Update data range to draw next to render's parameter.
	 */
	private void updateRenderer() {
		// Both stay 0 for an empty list, which leaves maxY2 unchanged.
		int hrMAx = 0;
		int hrMAx1 = 0;
		if (hrAry.size() > 0) {
			hrMAx = Collections.max(hrAry);
		}
		if (hrAry1.size() > 0) {
			hrMAx1 = Collections.max(hrAry1);
		}
		// Heart Rate
		if(hrMAx>maxY2){
			// The tests run in order and each later match overwrites the earlier one. Example: 135
			// passes every test up to 120, giving 150. Anything above 160 uses the value itself.
			if (hrMAx > 80) {
				maxY2 = 90;
			}
			if (hrMAx > 90) {
				maxY2 = 100;
			}
			if (hrMAx > 100) {
				maxY2 = 110;
			}
			if (hrMAx > 110) {
				maxY2 = 120;
			}
			if (hrMAx > 120) {
				maxY2 = 150;
			}
			if (hrMAx > 150) {
				maxY2 = 160;
			}
			if (hrMAx > maxY2) {
				maxY2 = hrMAx;
			}
			multiRenderer.setYAxisMax(maxY2, 1);
			if (multiRenderer.getSeriesRendererCount() > 2) {
				multiRenderer.setYAxisMax(maxY2, 2);
			}
		}
		// Compared against maxY2 as already raised by the first series, so the larger of the two
		// maxima sets both heart-rate axes.
		if(hrMAx1>maxY2){
			if (hrMAx1 > 80) {
				maxY2 = 90;
			}
			if (hrMAx1 > 90) {
				maxY2 = 100;
			}
			if (hrMAx1 > 100) {
				maxY2 = 110;
			}
			if (hrMAx1 > 110) {
				maxY2 = 120;
			}
			if (hrMAx1 > 120) {
				maxY2 = 150;
			}
			if (hrMAx1 > 150) {
				maxY2 = 160;
			}
			if (hrMAx1 > maxY2) {
				maxY2 = hrMAx1;
			}
			multiRenderer.setYAxisMax(maxY2, 1);
			if (multiRenderer.getSeriesRendererCount() > 2) {
				multiRenderer.setYAxisMax(maxY2, 2);
			}
			DLog.e(TAG, "multiRenderer.setYAxisMax(maxY2, 2);");
		}

		// Speed or Pace
		double maxMY = 0.0;
		if (speedAry.size() > 0) {
			maxMY = Collections.max(speedAry);
		}
		// In pace mode the axis is sized from paceAry instead of speedAry.
		if (mode != Mode.SPEED) {
			maxMY = 0;
			if (paceAry.size() > 0) {
				maxMY = Collections.max(paceAry);
			}
		}
		DLog.e(TAG, "newMaxY>>>>>>>" + maxMY);
		// Doubling steps capped at 160. Example: 25 exceeds 10 and 20 but not 40, so maxY1 becomes
		// 40. Values above 160 still get 160.
		if (maxMY > maxY1) {
			if (maxMY > MIN_MAX_Y)
				maxY1 = (int) (MIN_MAX_Y * 2);
			if (maxMY > MIN_MAX_Y * 2)
				maxY1 = (int) (MIN_MAX_Y * 4);
			if (maxMY > MIN_MAX_Y * 4)
				maxY1 = (int) (MIN_MAX_Y * 8);
			if (maxMY > MIN_MAX_Y * 8)
				maxY1 = (int) (MIN_MAX_Y * 16);
			multiRenderer.setYAxisMax(maxY1, 0);
		} else {
			DLog.e(TAG, "else:"+maxY1);
			multiRenderer.setYAxisMax(maxY1, 0);
		}
		// min -> min & second
		// X Axis labels only at 0, 1/4, 1/2, 3/4 and the end of the range
		maxX = hrAry.size() * secondsToUpdateGPS;
		// Whole minutes, rounded down. Example: 240 samples × 5 s = 1200 s gives 5, 10, 15 and 20,
		// so labels fall at 300, 600, 900 and 1200 s.
		int quarter = (maxX / 4) / xTimeInterval;
		int half = (maxX / 2) / xTimeInterval;
		int threeQuarters = (maxX * 3 / 4) / xTimeInterval;
		int end = maxX / xTimeInterval;
		multiRenderer.setXAxisMax(maxX);
		multiRenderer.clearXTextLabels();
		for (int i = 0; i <= maxX; i += xTimeInterval) {
			int min = i / xTimeInterval;
			// Marks that land on the same minute give one label; for a 120-second run, half and
			// three quarters both give minute 1.
			if (min == 0 || min == quarter || min == half || min == threeQuarters || min == end) {
				// The minute count is printed as hours and minutes, so 75 minutes becomes 01:15.
				int hr = min / 60;
				min -= hr * 60;
				multiRenderer.addXTextLabel(i,
						String.format("%02d:%02d", hr, min));
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// context and view must be set before setup, because setUpGraphView uses context and looks
		// up graphContentLayout.
		context = getActivity();
		view = inflater.inflate(R.layout.sc_heart_rate_graph, container, false);
		// Variables first: the mode picks the series title, and the date and index pick the track
		// that updateData loads before the chart is redrawn.
		setUpVariables();
		setUpGraphView();
		updateData();
		updateGraphView();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		DLog.e(TAG, "onPause");
	}

	/**
	 * Set the graph's mode
	 * 
	 * @param mode
	 *            mode used to draw
	 */
	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/**
	 * Get the current graph's mode
	 * 
	 * @return mode used to draw
	 */
	public Mode getMode() {
		return mode;
	}

	/**
	 * Set the heart rate on off.
	 * 
	 * @param heartRateOn
	 *            whether the heart rate series are drawn
	 */
	public void setHeartRateOn(boolean heartRateOn) {
		this.heartRateOn = heartRateOn;
	}

	public boolean getHeartRateOn() {
		return heartRateOn;
	}

	/**
	 * The mode for drawing graph.
	 */
	public enum Mode {
		NONE, SPEED, PACE
	}
}
