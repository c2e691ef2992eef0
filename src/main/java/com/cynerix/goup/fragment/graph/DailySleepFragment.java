/*
 * Shows seven days of sleep as stacked bars, one bar per day, ending at the normalized date from
 * the arguments, with a date range caption. onCreateView builds the renderer, a placeholder
 * dataset and the chart view, in that order. updateDataset then fetches the daily records from
 * SleepManager and refills the same dataset in place, so the existing chart view draws them.
 * updateRenderer sets the axis range and the day and hour labels, and updateTextViews writes the
 * caption.
 */
package com.cynerix.goup.fragment.graph;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.fragment.BaseV4Fragment;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SleepManager;
import com.cynerix.goup.model.SleepInfo;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class DailySleepFragment extends BaseV4Fragment {

    protected TextView dateTextView;

    protected TextView unitTextView;

    protected GraphicalView graphView;
    protected XYMultipleSeriesRenderer renderer;
    protected XYMultipleSeriesDataset dataset;

    protected Date date;

    private View graphLayout;

    private List<SleepInfo> sleepInfos;

    /**
     * One series per sleep state; setUpRenderer adds its three renderers in the order deep, light,
     * wake-up, which pairs with series 0, 1 and 2.
     */
    private static final int SERIES_NR = 3;

    private int pageIndex;


    private void setUpVariables() {
        sleepInfos = new ArrayList<SleepInfo>();
    }

    private void setUpTextViews() {
        dateTextView = (TextView) findViewById(R.id.dateTextView);
        unitTextView = (TextView) findViewById(R.id.unitTextView);
        unitTextView.setText(this.context.getString(R.string.c1_hr));
    }

    protected void setUpRenderer() {

        renderer = new XYMultipleSeriesRenderer();

        float x = AndUtils.convertDpToPixels(60.75f, context);
        float bottom = AndUtils.convertDpToPixels(24f, context);
        DLog.e("", "x:" + x + " bottom:" + bottom);

        float top = AndUtils.convertDpToPixels(15f, context);

        // Margins run top, left, bottom, right; only the left one is set, to minus 24dp in pixels.
        renderer.setMargins(new int[]{0, (int) -bottom, 0, 0});

        XYSeriesRenderer deepSleepRenderer = new XYSeriesRenderer();
        deepSleepRenderer.setColor(this.getResources().getColor(R.color.smart_life_deep_sleep));
        deepSleepRenderer.setLineWidth(0.1f);

        XYSeriesRenderer lightSleepRenderer = new XYSeriesRenderer();
        lightSleepRenderer.setColor(this.getResources().getColor(R.color.smart_life_light_sleep));
        lightSleepRenderer.setLineWidth(0.5f);

        XYSeriesRenderer wakeUpRenderer = new XYSeriesRenderer();
        wakeUpRenderer.setColor(this.getResources().getColor(R.color.smart_life_wake_up));
        wakeUpRenderer.setLineWidth(0.5f);

        renderer.addSeriesRenderer(deepSleepRenderer);
        renderer.addSeriesRenderer(lightSleepRenderer);
        renderer.addSeriesRenderer(wakeUpRenderer);

        renderer.setChartTitle("");
        renderer.setBackgroundColor(Color.GREEN);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.addXTextLabel(0, "00:00");

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float val = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, metrics);

        renderer.setLabelsTextSize(val);
        renderer.setBarSpacing(0.5);
        renderer.setXTitle("");
        renderer.setYTitle("");
        renderer.setShowGrid(false);
        renderer.setGridColor(Color.GRAY);
        renderer.addYTextLabel((double) 0, "");
        renderer.setXLabels(0);
        renderer.setRange(new double[]{0, 100, 0, 100});
        renderer.setZoomEnabled(false, false);
        renderer.setPanEnabled(false, false);
        renderer.setShowLegend(false);
        renderer.setYAxisColor(Color.TRANSPARENT);
        renderer.setYLabelsColor(0, Color.BLACK);

        // Replaces the 14sp label size set above with 12dp converted to pixels.
        renderer.setLabelsTextSize(AndUtils.convertDpToPixels(12, context));
        float padding = AndUtils.convertDpToPixels(20, context);
        renderer.setYLabelsPadding(padding);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setMarginsColor(Color.argb(0, 0x01, 0x01, 0x01));
    }

    /**
     * Placeholder bars with heights 3 to 9 let the chart view be built before real records are
     * loaded.
     */
    protected void setUpDataset() {
        dataset = new XYMultipleSeriesDataset();

        for (int i = 0; i < SERIES_NR; i++) {
            CategorySeries series = new CategorySeries("");
            for (int k = 0; k < 7; k++) {
                series.add(k + 3);
            }

            dataset.addSeries(series.toXYSeries());
        }

    }

    /**
     * The view is added once; later data changes reach it through the shared dataset and repaint.
     */
    protected void setUpGraphView() {
        RelativeLayout graphContentLayout = (RelativeLayout) findViewById(R.id.graphLayout);
        graphView = ChartFactory.getBarChartView(context, dataset, renderer, BarChart.Type.STACKED);
        graphContentLayout.addView(graphView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
    }

    private void updateDataset() {
        // The window starts six days before date, covering day -6 to day 0, seven days in all.
        Date beginDate = AndUtils.getDateOffsetDay(date, -6, Session.getInstance().appTimeZone);

        sleepInfos = SleepManager.getInstance().getDailySleepInfos(beginDate, 7) ;

        // Clearing and refilling this dataset object keeps it shared with graphView, which is not
        // rebuilt here.
        dataset.clear();

        // Stacked bars: each series holds the cumulative total of its own and the following sleep types
        for (int i = 0; i < SERIES_NR; i++) {
            CategorySeries series = new CategorySeries("");
            // The bar count follows how many records SleepManager returns, not a fixed seven.
            for (int k = 0; k < sleepInfos.size(); k++) {
                if (i == 0) {
                    // Example: deep 7200, light 3600 and wake 1800 give series values 12600, 5400
                    // and 1800. Drawn over one another in series order, the bar shows wake at the
                    // bottom, light above it and deep on top.
                    long sleepTime = sleepInfos.get(k).deepSleepTime + sleepInfos.get(k).lightSleepTime;
                    long wakeUpTime = sleepInfos.get(k).wakeUpTime + sleepTime;

                    series.add(wakeUpTime);
                } else if (i == 1) {
                    long wakeUpTime = sleepInfos.get(k).wakeUpTime;
                    long lightSleepTime = sleepInfos.get(k).lightSleepTime;
                    series.add(wakeUpTime + lightSleepTime);
                } else if (i == 2) {
                    long wakeUpTime = sleepInfos.get(k).wakeUpTime;
                    series.add(wakeUpTime);
                }
            }

            dataset.addSeries(series.toXYSeries());
        }
    }

    private void updateTextViews() {
        // The caption is the first and last day of the window in month/day form, computed in the
        // app time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
        sdf.setTimeZone(Session.getInstance().appTimeZone);
        String endDate = sdf.format(date);

        String beginDate = sdf.format(AndUtils.getDateOffsetDay(date, -6, Session.getInstance().appTimeZone));
        dateTextView.setText(beginDate+"-"+endDate);

        SleepManager sleepManager = SleepManager.getInstance();

        sleepManager.getDailySleepInfo(date, 1);
    }

    private void updateGraphView() {
        graphView.repaint();
    }

    /**
     * A y range up to 45000, with labels 5 and 10 at 18000 and 36000, presents the values as
     * seconds labelled in hours. x from 0 to 7.5 fits bars at x 1 to 7. With no records, the 0 to
     * 100 range from setUpRenderer stays.
     */
    private void updateRenderer() {
        if (sleepInfos.size() > 0) {
            renderer.setRange(new double[]{0, 7.5, 0, 45000});
        }
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");

        renderer.clearXTextLabels();
        for (int i = 1; i < 8; i++) {
            // Slot i is labelled with the day 7 - i days before date: i = 1 is six days back, and
            // i = 7 is date itself.
            String dateString = sdf.format(AndUtils.getDateOffsetDay(date, -(6 - (i - 1)), Session.getInstance().appTimeZone));
            renderer.addXTextLabel(i, dateString + "");

        }
        renderer.clearYTextLabels();
        renderer.addYTextLabel(5 * 3600, "5");
        renderer.addYTextLabel(10 * 3600, "10");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without arguments, the page index is 0 and the date is now; the date is then normalized
        // in the app time zone before any window or label uses it.
        this.pageIndex = (getArguments() != null) ? getArguments().getInt("pageIndex") : 0;
        this.date = (getArguments() != null) ? (Date) getArguments().getSerializable("date") : new Date();

        this.view = inflater.inflate(R.layout.com_daily_sleep, container, false);
        this.context = this.getActivity();

        this.date = AndUtils.getNormalizedDate(date, Session.getInstance().appTimeZone);

        // sleepInfos must exist before updateRenderer checks its size, and setUpGraphView needs
        // both the renderer and the dataset built first.
        setUpVariables();

        setUpTextViews();

        setUpRenderer();
        setUpDataset();
        setUpGraphView();

        updateDataset();
        updateGraphView();
        updateRenderer();
        updateTextViews();
        return this.view;
    }

}
