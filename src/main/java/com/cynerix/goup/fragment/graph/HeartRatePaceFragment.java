/*
 * Draws a live line chart of heart rate against speed or pace over elapsed workout time, using
 * AChartEngine. When the view is created it builds the dataset and renderer once. After that, a
 * Handler loop re-reads the samples from WorkoutManager every interval while the fragment is
 * resumed, rebuilds the series and rescales the axes. Sample i is plotted at x = i *
 * secondsToUpdateGPS, so all series share one time axis in seconds. Speed or pace uses y scale 0
 * and heart rate uses scale 1, with a second heart-rate series on scale 2 when Session reports an
 * HRM.
 */
package com.cynerix.goup.fragment.graph;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cynerix.goup.R;
import com.cynerix.goup.fragment.BaseV4Fragment;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.WorkoutManager;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class HeartRatePaceFragment extends BaseV4Fragment {

    /**
     * Decides how the x axis grows in updateRenderer: REAL_TIME leaves a quarter of headroom,
     * HISTORY fits the data exactly.
     */
    public enum Type {REAL_TIME, HISTORY}

    /**
     * NONE still plots pace values but paints that line white, so it does not show on the white
     * background.
     */
    public enum Mode {NONE, SPEED, PACE}

    /**
     * Starting top of the speed scale; the heart-rate scales start at MIN_MAX_Y_2 with a bottom of
     * 30.
     */
    private final double MIN_MAX_Y = 10;
    private final double MIN_MAX_Y_2 = 80;

    private RelativeLayout graphContentLayout;

    private XYMultipleSeriesDataset dataset;
    XYSeriesRenderer firstRenderer;
    private GraphicalView lineChart;
    private XYMultipleSeriesRenderer multiRenderer;

    /**
     * Starting x extent in seconds: 480 s with 60 s ticks gives minute marks 0 to 8;
     * updateRenderer uses a local of the same name instead.
     */
    private Integer maxX = 480;
    /**
     * Current tops of the heart-rate and speed axes; updateRenderer only ever raises them, up to a
     * cap of 160.
     */
    private Integer maxY2 = 80;
    private Integer maxY1 = 10;
    private Integer xTimeInterval = 60;
    /**
     * Smallest x span in seconds that updateRenderer will show.
     */
    private Integer intervalToAdd = 480;
    /**
     * Both the spacing between samples on the x axis and the refresh period; updateData overwrites
     * it from WorkoutManager.interval.
     */
    private Integer secondsToUpdateGPS = 5;

    private Type type;

    private List<Integer> hrAry = new ArrayList<>();
    private List<Integer> hrAry2 = new ArrayList<>();
    /**
     * Rebuilt from speedAry on every updateData call; read by updateRenderer for the pace axis.
     */
    private List<Double> paceAry = new ArrayList<>();
    private List<Double> speedAry = new ArrayList<>();
    private List<Double> distAry = new ArrayList<>();

    private Handler handler = new Handler();
    /**
     * Reschedules itself after each redraw, so a new interval read in updateData takes effect on
     * the next tick; onResume starts the chain and onPause breaks it.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {

            updateData();
            updateGraphView();

            handler.postDelayed(updateRunnable, secondsToUpdateGPS * 1000);
        }
    };

    private Mode mode = Mode.SPEED;

    private boolean isMiles = false;

    private boolean heartRateOn = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setUpGraphView needs both context, for dp conversion, and the inflated view, to find
        // graphContentLayout, so these come first.
        context = getActivity();
        view = inflater.inflate(R.layout.sc_heart_rate_graph, container, false);

        // The chart must exist before updateData and updateGraphView, because they fill dataset,
        // multiRenderer and lineChart.
        setUpVariables();
        setUpGraphView();
        updateData();
        updateGraphView();

        return view;
    }

    private void setUpVariables() {
        type = Type.REAL_TIME;

        Bundle bundle = getArguments();

        if (bundle != null) {
            // If the bundle lacks the key this sets type to null, and updateRenderer then sizes
            // the x axis as for HISTORY.
            type = (Type) bundle.getSerializable("type");
        }
    }

    private void setUpGraphView() {

        // Index 0 is the speed line and scale-0 labels, 1 is heart rate, 2 makes grid lines
        // invisible even though setShowGrid(true) is on.
        int[] colors = new int[]{Color.BLACK, Color.RED, Color.TRANSPARENT};

        String secondTitle;
        if (mode == Mode.SPEED) {
            secondTitle = getResources().getString(R.string.e1_speed);
        } else {
            secondTitle = getResources().getString(R.string.e1_pace);
        }

        // The last constructor argument is the y scale: heart rates use scales 1 and 2, speed uses
        // 0.
        XYSeries heartRateSeries2 = new XYSeries(getResources().getString(R.string.e1_heart_rate), 2);
        XYSeries heartRateSeries = new XYSeries(getResources().getString(R.string.e1_heart_rate), 1);
        XYSeries secondSeries = new XYSeries(secondTitle, 0);

        // A single (0,0) point gives each series data before the first update.
        heartRateSeries.add(0, 0);
        secondSeries.add(0, 0);
        heartRateSeries2.add(0, 0);

        dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(secondSeries);
        dataset.addSeries(heartRateSeries);

        // first dataset render
        firstRenderer = new XYSeriesRenderer();
        firstRenderer.setColor(colors[0]);
        firstRenderer.setPointStyle(PointStyle.POINT);
        firstRenderer.setFillPoints(true);
        firstRenderer.setLineWidth(3);
        firstRenderer.setDisplayChartValues(false);

        // second dataset render
        XYSeriesRenderer secondRenderer = new XYSeriesRenderer();
        secondRenderer.setColor(colors[1]);
        secondRenderer.setPointStyle(PointStyle.POINT);
        secondRenderer.setFillPoints(true);
        secondRenderer.setLineWidth(3);
        secondRenderer.setDisplayChartValues(false);

        // third dataset render
        XYSeriesRenderer thirdRenderer = new XYSeriesRenderer();
        thirdRenderer.setColor(Color.GREEN);
        thirdRenderer.setPointStyle(PointStyle.POINT);
        thirdRenderer.setFillPoints(true);
        thirdRenderer.setLineWidth(3);
        thirdRenderer.setDisplayChartValues(false);

        // The scale count must match the number of series added below, so the third scale exists
        // only with an HRM.
        if (Session.getInstance().hasHrm) {
            multiRenderer = new XYMultipleSeriesRenderer(3);
        } else {
            multiRenderer = new XYMultipleSeriesRenderer(2);
        }
        multiRenderer.setXLabels(0);
        multiRenderer.setChartTitle("");
        multiRenderer.setXTitle("");
        multiRenderer.setYTitle("");
        multiRenderer.setZoomButtonsVisible(false);
        multiRenderer.setZoomEnabled(false, false);
        multiRenderer.setClickEnabled(false);
        multiRenderer.setPanEnabled(false, false);

        multiRenderer.setXLabelsAlign(Paint.Align.CENTER);

        multiRenderer.setXLabelsColor(Color.BLACK);

        multiRenderer.setAxesColor(Color.BLACK);
        // Scale 0 gets its axis on the left and scale 1 on the right, so the two units do not
        // overlap.
        multiRenderer.setYAxisAlign(Paint.Align.LEFT, 0);
        multiRenderer.setYLabelsAlign(Paint.Align.RIGHT, 0);
        multiRenderer.setYAxisAlign(Paint.Align.RIGHT, 1);
        multiRenderer.setYLabelsAlign(Paint.Align.LEFT, 1);
        multiRenderer.setYLabelsColor(0, colors[0]);
        multiRenderer.setYLabelsColor(1, colors[1]);

        multiRenderer.setGridColor(colors[2], 0);
        multiRenderer.setGridColor(colors[2], 1);

        multiRenderer.setBackgroundColor(Color.WHITE);
        multiRenderer.setShowGrid(true);
        multiRenderer.setLabelsTextSize(AndUtils.convertDpToPixels(14, context));
        multiRenderer.setLegendTextSize(AndUtils.convertDpToPixels(12, context));
        int m1 = (int) AndUtils.convertDpToPixels(30, context);
        int m2 = (int) AndUtils.convertDpToPixels(13, context);
        int m3 = (int) AndUtils.convertDpToPixels(33, context);
        // AChartEngine reads margins as top, left, bottom, right.
        multiRenderer.setMargins(new int[]{m2, m1, m3, m1});
        multiRenderer.setMarginsColor(Color.WHITE);

        multiRenderer.setFitLegend(true);
        multiRenderer.setRange(new double[]{0, maxX, 0, MIN_MAX_Y, 0, MIN_MAX_Y});

        // Minutes 0 to 8 are visited, and since maxX is even only minutes 0, 2, 4, 6 and 8 get
        // labels; the first updateRenderer clears and replaces them.
        for (int i = 0; i <= maxX; i += xTimeInterval) {
            int minute = i / xTimeInterval;
            if ((maxX - minute) % 2 == 0) {
                multiRenderer.addXTextLabel(i, "00:0" + minute);
            }
        }

        // Heart-rate scale 1 starts at 30 to 80; updateRenderer raises the top as readings grow.
        multiRenderer.setYAxisMin(30, 1);
        multiRenderer.setYAxisMax(MIN_MAX_Y_2, 1);

        // Renderers pair with series by index: speed black, heart rate red, the second heart rate
        // green.
        multiRenderer.addSeriesRenderer(firstRenderer);
        multiRenderer.addSeriesRenderer(secondRenderer);

        if (Session.getInstance().hasHrm) {
            // add third data set
            dataset.addSeries(heartRateSeries2);

            multiRenderer.setYLabelsColor(2, Color.TRANSPARENT);
            multiRenderer.setGridColor(colors[2], 2);

            multiRenderer.setYAxisMin(30, 2);
            multiRenderer.setYAxisMax(MIN_MAX_Y_2, 2);

            multiRenderer.addSeriesRenderer(thirdRenderer);
        }

        lineChart = ChartFactory.getTimeChartView(context, dataset, multiRenderer, "");
        lineChart.setBackgroundColor(Color.WHITE);

        graphContentLayout = (RelativeLayout) findViewById(R.id.graphContentLayout);
        graphContentLayout.addView(lineChart, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        lineChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private void updateData() {
        // The lists become the WorkoutManager lists themselves, with null replaced by empty.
        // Without a user, heart rates are emptied but speedAry keeps its last value.
        User user = Session.getInstance().user;
        paceAry = new ArrayList<>();

        if (user != null) {
            hrAry = WorkoutManager.getInstance().heartRates;
            hrAry2 = WorkoutManager.getInstance().heartRates1;
            speedAry = WorkoutManager.getInstance().speeds;

            secondsToUpdateGPS = WorkoutManager.getInstance().interval;

            if (hrAry == null) {
                hrAry = new ArrayList<>();
            }

            if (hrAry2 == null) {
                hrAry2 = new ArrayList<>();
            }

            if (speedAry == null) {
                speedAry = new ArrayList<>();
            }

            for (double sp : speedAry) {
                paceAry.add(AndUtils.paceFromSpeedInDouble(sp));
            }

        } else {
            hrAry = new ArrayList<>();
            hrAry2 = new ArrayList<>();
        }

        for (int i : hrAry) {
        }
    }

    private void updateDataset() {
        String secondTitle;
        if (mode == Mode.SPEED) {
            secondTitle = getResources().getString(R.string.e1_speed);
        } else {
            secondTitle = getResources().getString(R.string.e1_pace);
        }

        // The dataset is rebuilt every tick, and series order must stay speed, heart rate, second
        // heart rate to match the renderers.
        dataset.clear();

        XYSeries heartRateSeries2 = new XYSeries(getResources().getString(R.string.e1_heart_rate), 2);
        XYSeries heartRateSeries = new XYSeries(getResources().getString(R.string.e1_heart_rate), 1);
        // With no scale argument this series goes on scale 0.
        XYSeries secondSeries = new XYSeries(secondTitle);

        if (heartRateOn) {
            // Both heart-rate lists are read with the same index, so hrAry2 needs at least
            // hrAry.size() entries. When heart rate is off and samples exist, both series stay
            // empty.
            for (int i = 0; i < hrAry.size(); i++) {
                // With a 5 s interval, sample 12 lands at x = 60, the one-minute mark.
                heartRateSeries.add(secondsToUpdateGPS * i, hrAry.get(i));
                heartRateSeries2.add(secondsToUpdateGPS * i, hrAry2.get(i));
            }
        }

        if (mode == Mode.SPEED) {
            for (int i = 0; i < speedAry.size(); i++) {
                secondSeries.add(secondsToUpdateGPS * i, speedAry.get(i));
            }
        } else {
            for (int i = 0; i < speedAry.size(); i++) {
                secondSeries.add(secondsToUpdateGPS * i, AndUtils.paceFromSpeedInDouble(speedAry.get(i)));
            }
        }

        // Empty lists still get a (0,0) placeholder so every series has a point.
        if (speedAry.size() == 0) {
            secondSeries.add(0, 0);
        }

        if (hrAry.size() == 0) {
            heartRateSeries.add(0, 0);
            heartRateSeries2.add(0, 0);
        }

        dataset.addSeries(secondSeries);
        dataset.addSeries(1, heartRateSeries);

        if (mode == Mode.NONE) {
            firstRenderer.setColor(Color.WHITE);
        } else {
            firstRenderer.setColor(Color.BLACK);
        }

        // Added only with an HRM, so the series count matches the renderer count set in
        // setUpGraphView.
        if (Session.getInstance().hasHrm) {
            dataset.addSeries(2, heartRateSeries2);
        }
    }

    private void updateGraphView() {
        // Series first, then axis ranges computed from the same lists, then a repaint.
        updateDataset();

        updateRenderer();

        lineChart.repaint();
    }

    private void updateRenderer() {

        // Locals hold the largest readings; the fields of the same name hold the current axis
        // tops.
        int maxY2 = 0;

        int maxY22 = 0;

        if (hrAry.size() > 0) {
            maxY2 = Collections.max(hrAry);
        }

        if (hrAry2.size() > 0) {
            maxY22 = Collections.max(hrAry2);
        }

        // The checks fall through to the highest matching step: a maximum of 95 against a top of
        // 80 sets 90, then 100, giving 100.
        if (maxY2 > this.maxY2) {
            if (maxY2 > 80) this.maxY2 = 90;
            if (maxY2 > 90) this.maxY2 = 100;
            if (maxY2 > 100) this.maxY2 = 110;
            if (maxY2 > 110) this.maxY2 = 120;
            if (maxY2 > 120) this.maxY2 = 150;
            if (maxY2 > 150) this.maxY2 = 160;

            multiRenderer.setYAxisMax(this.maxY2, 1);
            // Scale 2 exists only when three renderers were added.
            if (multiRenderer.getSeriesRendererCount() > 2) {
                multiRenderer.setYAxisMax(this.maxY2, 2);
            }

        }

        // The second heart-rate list runs the same steps against the same top, so both heart-rate
        // scales share one maximum.
        if (maxY22 > this.maxY2) {
            if (maxY22 > 80) this.maxY2 = 90;
            if (maxY22 > 90) this.maxY2 = 100;
            if (maxY22 > 100) this.maxY2 = 110;
            if (maxY22 > 110) this.maxY2 = 120;
            if (maxY22 > 120) this.maxY2 = 150;
            if (maxY22 > 150) this.maxY2 = 160;

            multiRenderer.setYAxisMax(this.maxY2, 1);
            if (multiRenderer.getSeriesRendererCount() > 2) {
                multiRenderer.setYAxisMax(this.maxY2, 2);
            }

        }

        double maxY1 = 0;

        if (speedAry.size() > 0) {
            maxY1 = Collections.max(speedAry);
        }

        // Every mode except SPEED, including NONE, sizes scale 0 by the largest pace.
        if (mode != Mode.SPEED) {
            if (paceAry.size() > 0) {
                maxY1 = Collections.max(paceAry);
            } else {
                maxY1 = 0;
            }
        }

        if (isMiles)
            maxY1 = AndUtils.kmCovertToMile((float) maxY1);

        // A maximum of 25 passes the 10 and 20 steps and ends at 40. The else branch reapplies the
        // current top unchanged.
        if (maxY1 > this.maxY1) {
            if (maxY1 > 10) this.maxY1 = 20;
            if (maxY1 > 20) this.maxY1 = 40;
            if (maxY1 > 40) this.maxY1 = 80;
            if (maxY1 > 80) this.maxY1 = 160;

            multiRenderer.setYAxisMax(this.maxY1, 0);
        } else {
            multiRenderer.setYAxisMax(this.maxY1, 0);
        }

        // The time covered is sample count times interval: 100 samples at 5 s is 500 s.
        int seconds = speedAry.size() * secondsToUpdateGPS;
        int maxX;
        if (type == Type.REAL_TIME) {
            // Below 360 s the axis stays at 480. Past that, 500 s gives 666, so the newest point
            // sits three quarters along.
            maxX = seconds < (intervalToAdd * 3 / 4) ? intervalToAdd : seconds * 4 / 3;
        } else {
            // History fits the data exactly, never under 480 s.
            maxX = seconds < intervalToAdd ? intervalToAdd : seconds;
        }

        multiRenderer.setXAxisMax(maxX);

        // label positions at 0, 1/4, 1/2, 3/4 and the end of the x axis
        int x1 = maxX / 4 / xTimeInterval;
        // Integer division rounds each mark down to a whole minute: maxX 666 gives minutes 2, 5, 8
        // and 11.
        int x2 = maxX / 2 / xTimeInterval;
        int x3 = (maxX * 3 / 4) / xTimeInterval;
        int x4 = maxX / xTimeInterval;

        multiRenderer.setXAxisMax(maxX);
        // Old labels must be cleared first, or they would build up across ticks.
        multiRenderer.clearXTextLabels();

        for (int i = 0; i <= maxX; i += xTimeInterval) {
            int minute = i / xTimeInterval;

            if (minute == 0 || minute == x1 || minute == x2 || minute == x3 || minute == x4) {
                int hour = minute / 60;
                minute -= hour * 60;
                // The label text comes from the position i in seconds, formatted by AndUtils.
                multiRenderer.addXTextLabel(i, AndUtils.stringFromTimeInterval(i));

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting without delay draws at once, then the runnable repeats on its own.
        handler.post(updateRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        DLog.e(TAG, "onPause");
        // Removing the pending runnable stops the loop, so no redraws run while paused.
        handler.removeCallbacks(updateRunnable);
    }

    /**
     * Redraws at once, so it needs onCreateView to have built the chart.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
        updateGraphView();
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Redraws at once; the heart-rate axis tops are still computed from the data when it is off.
     */
    public void setHeartRateOn(boolean on) {
        heartRateOn = on;
        updateGraphView();
    }

    public boolean getHeartRateOn() {
        return heartRateOn;
    }
}
