/*
 * Draws 24 hourly slots of activity readings as stacked bars and highlights the slot the user
 * touches. initValue fills two 24-value arrays, one per activity type, and setUpDataset turns
 * every array in values into a chart series that pairs with the series renderer at the same index.
 * A touch on a bar rebuilds values with two extra series holding only that slot. It adds two red
 * renderers for them, replaces the chart view and passes the slot index to the listener.
 */
package com.cynerix.goup.fragment.graph;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.cynerix.goup.R;
import com.cynerix.goup.activity.StartActivity;
import com.cynerix.goup.fragment.BaseV4Fragment;
import com.cynerix.goup.model.ElderlyInfo;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.List;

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

public class DailyActivityFragment extends BaseV4Fragment {

	/**
	 * Receives the touched slot index; it must be set before a touch lands on a bar, because
	 * onTouch calls it without a null check.
	 */
	DailyActivityFragmentListener listener;

	String TAG = "DailyActivityFragment";
	private Button rightbButton;
	private Button leftButton;

	/**
	 * Bar heights per slot: value1 holds type 1 readings and value2 holds type 0 readings, and
	 * initValue leaves at most one of them non-zero for a slot.
	 */
	int[] value1 = new int[24];
	int[] value2 = new int[24];

	protected GraphicalView graphView;
	protected XYMultipleSeriesRenderer renderer;
	protected XYMultipleSeriesDataset dataset;
	protected List<int[]> values = new ArrayList<int[]>();
	SimpleSeriesRenderer r;
	SimpleSeriesRenderer rr;

	public void setListener(DailyActivityFragmentListener listener) {
		this.listener = listener;
	}

	View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			float x = event.getX();
			float y = event.getY();

			Point point = new Point(x, y);
			SeriesSelection seriesSelection = graphView.getCurrentSeriesAndPoint(point);

			DLog.e(TAG, "onClickListener(AAAAA)");

			int[] value3 = new int[24];
			int[] value4 = new int[24];

			// A touch that misses every bar only logs; a hit acts only on ACTION_DOWN, not on MOVE
			// or UP.
			if (seriesSelection == null) {
				DLog.e(TAG, "onClickListener(BBBBB)");
			} else

			if(event.getAction() == MotionEvent.ACTION_DOWN){
				updateRenderer();
				updateGraphView();
				DLog.e(TAG, "onClickListener(CCCCC)" + seriesSelection.getSeriesIndex());						
				
				// Keep only the touched hour so it can be drawn highlighted on top
				for (int i = 0; i < 24; i++) {
					if (i == seriesSelection.getPointIndex()) {
						value3[i] = value1[i];
						value4[i] = value2[i];
					} else {
						value3[i] = 0;
						value4[i] = 0;
					}
				}
				
				// Rebuilds the list as base, base, highlight, highlight, so series 0 and 1 stay
				// the full data and series 2 and 3 carry the touched slot.
				values.clear();
				initData(value1);
				initData(value2);
				// Drops the red pair added by an earlier touch, bringing the count back to 2
				// before a new pair is added, so the renderers keep matching the four series.
				while (renderer.getSeriesRendererCount() > 2) {
					renderer.removeSeriesRenderer(renderer.getSeriesRendererAt(2));
				}
				// Example: touching slot 5 with value1[5] = 40 and value2[5] = 0 gives value3 with
				// 40 at index 5 and zeros elsewhere, so only that bar is drawn again in red.
				initData(value3);
				initData(value4);
				setUpDataset();
				
				XYSeriesRenderer s = new XYSeriesRenderer();
				XYSeriesRenderer ss = new XYSeriesRenderer();
				s.setColor(Color.parseColor("#ed1c24"));
				ss.setColor(Color.parseColor("#ed1c24"));
				renderer.addSeriesRenderer(s);
				renderer.addSeriesRenderer(ss);
				
				DLog.e(TAG,"SimpleSeriesRenderer" + renderer.getSeriesRendererCount());
				
				// A new view is needed because setUpDataset replaced the dataset object.
				setUpGraphView();
				
				listener.onTouch(seriesSelection.getPointIndex());
				// Returning false lets the chart view's own touch handling run after this
				// listener.
				return false;
			} 
			return false;

		}

	};

	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.view = inflater.inflate(R.layout.com_daily_activity, container, false);
		this.context = this.getActivity();

		setUpButtons();
		initValue();
		initData(value1);
		initData(value2);

		setUpDataset();
		setUpRenderer();
		setUpGraphView();

		updateRenderer();
		updateGraphView();

		return this.view;
	}

	/**
	 * The position of each activity in the list is its slot. Type 1 values 0, 1 and anything else
	 * become heights 60, 40 and 20 in value1. Type 0 values are divided by 50 into value2, and
	 * other types leave both at 0.
	 */
	private void initValue() {

		try {
			List<ElderlyInfo.Activities> activities = StartActivity.elderlyInfo.getActivities();

			for (int i = 0; i < activities.size(); i++) {

				if (activities.get(i).getType() == 1) {

					if (activities.get(i).getValue() == 0) {
						value1[i] = 60;
					} else if (activities.get(i).getValue() == 1) {
						value1[i] = 40;
					} else {
						value1[i] = 20;
					}

					value2[i] = 0;
				} else if (activities.get(i).getType() == 0) {

					value1[i] = 0;
					// Integer division: 149 gives 2, and anything below 50 gives 0.
					value2[i] = activities.get(i).getValue() / 50;

				}
			}
		} catch (Exception e) {
			// Any exception ends the loop quietly and keeps the slots already filled, for example
			// more than 24 entries or absent elderly info.
			;
		}
	}

	private void setUpButtons() {

		leftButton = (Button) findViewById(R.id.buttonLeft);
		rightbButton = (Button) findViewById(R.id.buttonRight);

	}

	private void initData(int[] value) {
		values.add(value);

	}

	/**
	 * Sets y from 0 to 60, the largest height initValue gives, then styles the last two renderers:
	 * a blue gradient across 0 to 60 for the second-to-last and orange for the last.
	 */
	private void updateRenderer() {
		if (values.size() > 0) {
			int max = 60;
			renderer.setRange(new double[] { 1, 24, 0, max});

			r = renderer.getSeriesRendererAt(renderer.getSeriesRendererCount()-2);
			r.setGradientEnabled(true);
			r.setGradientStart(0, Color.parseColor("#065eff"));
			r.setGradientStop(max, Color.parseColor("#00caff"));
			
			rr = renderer.getSeriesRendererAt(renderer.getSeriesRendererCount()-1);
			rr.setColor(Color.parseColor("#f7931e"));
			
		}
	}

	private void updateGraphView() {
		graphView.repaint();
	}

	private void setUpRenderer() {
		renderer = new XYMultipleSeriesRenderer();

		float x = AndUtils.convertDpToPixels(30, context);
		float bottom = AndUtils.convertDpToPixels(-20, context);

		DLog.e("", "x:" + x + " bottom:" + bottom);

		float top = AndUtils.convertDpToPixels(10, context);
		renderer.setMargins(new int[] { (int) top, (int) x, (int) bottom, (int) x });

		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(Color.parseColor("#0396ff"));

		XYSeriesRenderer rr = new XYSeriesRenderer();
		rr.setColor(Color.parseColor("#f7931e"));
		renderer.addSeriesRenderer(r);
		renderer	.addSeriesRenderer(rr);

		renderer.setChartTitle("");
		renderer.setBackgroundColor(Color.TRANSPARENT);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float val = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, metrics);

		renderer.setLabelsTextSize(val);
		renderer.setBarSpacing(0.2);
		renderer.setXTitle("");
		renderer.setYTitle("");
		renderer.setShowGrid(false);
		// With zero automatic labels on both axes, only the empty text label at y 0 remains, so no
		// axis numbers are drawn.
		renderer.setYLabels(0);
		renderer.setGridColor(Color.GRAY);

		renderer.addYTextLabel((double) 0, "");
		renderer.setXLabels(0);
		// x from 1 to 24 spans the 24 slots of each category series.
		renderer.setRange(new double[] { 1, 24,  0,60 });
		renderer.setZoomEnabled(false, false);
		renderer.setZoomRate(1.2f);
		renderer.setPanEnabled(false, false);
		renderer.setShowLegend(false);
		renderer.setYAxisColor(Color.TRANSPARENT);
		renderer.setYLabelsColor(0, Color.parseColor("#0c4977"));
		float padding = AndUtils.convertDpToPixels(20, context);
		renderer.setYLabelsPadding(padding);
		renderer.setMarginsColor(Color.argb(0, 0x01, 0x01, 0x01));
		renderer.setInScroll(true);

	}

	/**
	 * Builds a fresh dataset from values in list order, reading 24 entries from each array.
	 */
	public void setUpDataset() {

		dataset = new XYMultipleSeriesDataset();

		for (int i = 0; i < values.size(); i++) {
			CategorySeries series = new CategorySeries("");
			for (int k = 0; k < 24; k++) {
				series.add(values.get(i)[k]);
			}

			dataset.addSeries(series.toXYSeries());
		}
		DLog.e(TAG, "setUpDataset" + values.size());

	}

	private void setUpGraphView() {
		RelativeLayout graphContentLayout = (RelativeLayout) findViewById(R.id.graphContentLayout);
		// The old view is removed first so that repeated touches don't pile up chart views in the
		// layout.
		if (graphView != null) {
			graphContentLayout.removeView(graphView);
		}
		graphView = ChartFactory.getBarChartView(context, dataset, renderer, BarChart.Type.STACKED);
		graphContentLayout.addView(graphView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		
		// Each call creates a new view, so the listener has to be attached again.
		graphView.setOnTouchListener(onTouchListener);
	}

}
