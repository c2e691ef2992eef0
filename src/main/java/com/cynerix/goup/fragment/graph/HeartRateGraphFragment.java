/*
 * Shows one page of heart-rate readings as a line chart with labels above and below it.
 * onCreateView reads a page index and page size from the fragment arguments and inflates the
 * layout. It then builds the label lists and a time chart that starts with random placeholder
 * points. Next it loads that page of dates and rates for the session user and swaps them into the
 * chart. Last, it rescales the axes and fills the labels. The setup methods must run before the
 * update methods, because the updates use the dataset, renderer, chart view and label lists that
 * the setup methods create.
 */
package com.cynerix.goup.fragment.graph;

import android.graphics.Color;
import android.graphics.Paint.Align;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.fragment.BaseV4Fragment;
import com.cynerix.goup.manager.HeartRateManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer.FillOutsideLine;

public class HeartRateGraphFragment extends BaseV4Fragment {

	/**
	 * Page number from the "pageIndex" argument; multiplied by noOfItems to get the offset of the
	 * first record loaded.
	 */
	private int pageIndex;
	/**
	 * Number of slots on the page, from the "noOfItems" argument; it sets the x positions and the
	 * x range in the update methods.
	 */
	private int noOfItems;

	private RelativeLayout graphContentLayout;
	private GraphicalView lineChart;

	private XYMultipleSeriesRenderer multiRenderer;
	
	private XYMultipleSeriesDataset dataset;
	
	/**
	 * Both stay 0 in this class, so the gray and white placeholder series sit on the zero line.
	 */
	private int maxRate = 0;
	private int minRate = 0;
	/**
	 * The starting Y range is 30 to 120; it is replaced by updateRenderer once readings exist.
	 */
	private int maxY = 120;
	private int minY = 30;
	/**
	 * setXLabels gets maxX + 1, that is 8 labels.
	 */
	private int maxX = 7;
	
	private List<Date> dates;
	private List<Integer> heartRates;
	
	/**
	 * Five views in each list; the update code fills them from the right, so short pages leave the
	 * leftmost views blank.
	 */
	private List<TextView> topTextViews;
	private List<TextView> bottomTextViews;
	
	private void setUpTextViews()
	{
		topTextViews = new ArrayList<TextView>();
		bottomTextViews = new ArrayList<TextView>();
		
		topTextViews.add((TextView)findViewById(R.id.topTextView0));
		topTextViews.add((TextView)findViewById(R.id.topTextView1));
		topTextViews.add((TextView)findViewById(R.id.topTextView2));
		topTextViews.add((TextView)findViewById(R.id.topTextView3));
		topTextViews.add((TextView)findViewById(R.id.topTextView4));
		
		bottomTextViews.add((TextView)findViewById(R.id.bottomTextView0));
		bottomTextViews.add((TextView)findViewById(R.id.bottomTextView1));
		bottomTextViews.add((TextView)findViewById(R.id.bottomTextView2));
		bottomTextViews.add((TextView)findViewById(R.id.bottomTextView3));
		bottomTextViews.add((TextView)findViewById(R.id.bottomTextView4));
	}
	
	protected void setUpGraphView() 
	{
		graphContentLayout = (RelativeLayout) findViewById(R.id.graphContentLayout);
		
		// The third entry sets the grid colour, and only the first and third entries are read.
		int[] colors = new int[] {getResources().getColor(R.color.blue), Color.YELLOW, Color.GRAY};
		
		Date endDate = AndUtils.getNormalizedDate(new Date(), timeZone);
		// Going back six days from the normalised end date gives a span of seven days, inclusive.
		Date startDate = AndUtils.getDateOffsetDay(endDate, -6, timeZone);
		
		DLog.e(TAG, "startDate:"+startDate);
		DLog.e(TAG, "endDate:"+endDate);
		
		int count = 7;
		Date[] dateValues = new Date[count];
		for (int i = 0; i < count; i++) {
			GregorianCalendar gc = new GregorianCalendar(timeZone);
			gc.setTime(startDate);
			gc.add(Calendar.DAY_OF_YEAR, i);
			dateValues[i] = gc.getTime();
		}

		// initial series with random values, replaced by updateGraphView()
		TimeSeries hrSeries = new TimeSeries("");
		TimeSeries graySeries = new TimeSeries("");
		TimeSeries whiteSeries = new TimeSeries("");
		for (int i = 0; i < count; i++) {
			// Each placeholder value lies between 20 and 129, since nextInt(110) yields 0 to 109.
			Random rand = new Random();
			int temp = rand.nextInt(110) + 20;
			hrSeries.add(dateValues[i], temp);	
			graySeries.add(dateValues[i], maxRate);
			whiteSeries.add(dateValues[i], minRate);
		}
		if(maxRate > maxY)
		{
			maxY = maxRate + 40;
		}
		
		// Series are added in the order gray, white, heart rate, and renderers below are added in
		// the same order; the two must match because the chart pairs them by position.
		dataset = new XYMultipleSeriesDataset();
		dataset.addSeries(graySeries);
		dataset.addSeries(whiteSeries);
		dataset.addSeries(hrSeries);
		
		// The gray and white series have transparent lines; only their BOUNDS_ALL fills show, as
		// gray and white bands.
		XYSeriesRenderer maxRenderer = new XYSeriesRenderer();
		maxRenderer.setColor(Color.TRANSPARENT);
		maxRenderer.setPointStyle(PointStyle.POINT);
		maxRenderer.setFillPoints(true);
		maxRenderer.setLineWidth(3);
		
		maxRenderer.setDisplayChartValues(false);
		
		XYSeriesRenderer minRenderer = new XYSeriesRenderer();
		minRenderer.setColor(Color.TRANSPARENT);
		minRenderer.setPointStyle(PointStyle.POINT);
		minRenderer.setFillPoints(true);
		minRenderer.setLineWidth(5);
		minRenderer.setDisplayChartValues(false);
		
		XYSeriesRenderer thridRenderer = new XYSeriesRenderer();
		thridRenderer.setColor(colors[0]);
		thridRenderer.setPointStyle(PointStyle.CIRCLE);
		thridRenderer.setFillPoints(true);
		thridRenderer.setLineWidth(5);
		thridRenderer.setDisplayChartValues(false);
		
		FillOutsideLine fill = new FillOutsideLine(
				FillOutsideLine.Type.BOUNDS_ALL);
		fill.setColor(Color.GRAY);
		maxRenderer.addFillOutsideLine(fill);
		
		FillOutsideLine fill2 = new FillOutsideLine(
				FillOutsideLine.Type.BOUNDS_ALL);
		fill2.setColor(getResources().getColor(R.color.white));
		minRenderer.addFillOutsideLine(fill2);
		
		// Two Y scales are requested; the labels on both are transparent, so only the grid lines
		// show.
		multiRenderer = new XYMultipleSeriesRenderer(2);
		multiRenderer.setXLabels(maxX+1);
		multiRenderer.setChartTitle("");
		multiRenderer.setXTitle("");
		multiRenderer.setYTitle("");
		multiRenderer.setZoomButtonsVisible(false);
		multiRenderer.setZoomEnabled(false, false);
		multiRenderer.setClickEnabled(false);
		multiRenderer.setPanEnabled(false, false);
		multiRenderer.setInScroll(true);
		multiRenderer.setXLabelsAlign(Align.CENTER);
		multiRenderer.setYAxisAlign(Align.LEFT,0);
		multiRenderer.setYLabelsAlign(Align.RIGHT, 0);
		multiRenderer.setYAxisAlign(Align.RIGHT,1);
		multiRenderer.setYLabelsAlign(Align.LEFT, 1);
		multiRenderer.setYLabelsColor(0, Color.TRANSPARENT);
		multiRenderer.setYLabelsColor(1, Color.TRANSPARENT);
		multiRenderer.setYAxisColor(Color.TRANSPARENT);
		multiRenderer.setXAxisColor(Color.TRANSPARENT);
		multiRenderer.setGridColor(colors[2], 0);
		multiRenderer.setGridColor(colors[2], 1);
		multiRenderer.setShowGridX(false);
		multiRenderer.setShowGridY(true);
		multiRenderer.setLabelsTextSize(24);
		
		multiRenderer.setLegendTextSize(22);
		// The margins add 40 pixels above and below the plot and none at the sides.
		multiRenderer.setMargins(new int[] {40, 0, 40, 0});
		multiRenderer.setFitLegend(true);

		// Pushing the end of the range 120 minutes past the last day keeps the last placeholder
		// point from sitting on the right edge.
		endDate = AndUtils.getDateOffsetMinute(endDate, 120, timeZone);
		multiRenderer.setRange(new double[] { startDate.getTime(), endDate.getTime(), minY, maxY });
		multiRenderer.setShowLegend(false);
		
		multiRenderer.addSeriesRenderer(maxRenderer);
		multiRenderer.addSeriesRenderer(minRenderer);
		multiRenderer.addSeriesRenderer(thridRenderer);
		
		multiRenderer.setApplyBackgroundColor(true);
		multiRenderer.setMarginsColor(getResources().getColor(R.color.smart_life_light_blue));
		multiRenderer.setBackgroundColor(getResources().getColor(R.color.smart_life_light_blue));
		multiRenderer.setPointSize(8);
		
		lineChart = ChartFactory.getTimeChartView(context, dataset, multiRenderer, "");

		graphContentLayout.addView(lineChart, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

	}
	
	private void updateData()
	{
		User user = Session.getInstance().user;
		if(user!=null)
		{
			// Both lists start at the same offset, e.g. page 2 with 5 items reads from offset 10,
			// so date i pairs with rate i.
			dates = HeartRateManager.getInstance().getDateList(pageIndex*noOfItems, noOfItems, user.userID);
			heartRates = HeartRateManager.getInstance().getHrList(pageIndex*noOfItems, noOfItems, user.userID);
			
			// Both lists are reversed together, so their pairing is kept while their order is
			// flipped for display.
			Collections.reverse(dates);
			Collections.reverse(heartRates);
		}
		else
		{
			// Without a session user the lists are left empty, so the chart and labels show
			// nothing.
			dates = new ArrayList<Date>();
			heartRates = new ArrayList<Integer>();
		}
	}
	
	private void updateGraphView()
	{		
		dataset.clear();
		
		TimeSeries hrSeries = new TimeSeries("");
		TimeSeries graySeries = new TimeSeries("");
		TimeSeries whiteSeries = new TimeSeries("");
		
		for (int i = 0; i < heartRates.size(); i++) {
			// Points are placed at the right end of the slots, e.g. noOfItems 5 with 3 readings
			// gives x values 2, 3 and 4.
			int date = noOfItems - heartRates.size() + i;
			int hr = heartRates.get(i);
			hrSeries.add(date, hr);	
		}
		
		
		// The gray and white series are added empty here, which keeps the series count and order
		// in line with the three renderers.
		dataset.addSeries(graySeries);
		dataset.addSeries(whiteSeries);
		dataset.addSeries(hrSeries);
		
		lineChart.repaint();
	}
	
	private void updateRenderer()
	{
		// With no readings the range set up in setUpGraphView is kept.
		if(heartRates.size() > 0)
		{
			Integer maxValue = Collections.max(heartRates);
			Integer minValue = Collections.min(heartRates);
			
			float max = maxValue + (float)10;
			float min = minValue - (float)10;
			
			// Padding of half a slot each side centres the slots 0 to noOfItems-1, and 10 bpm of
			// headroom is added, e.g. readings 60 to 95 give a Y range of 50 to 105.
			multiRenderer.setRange(new double[] { -0.5f, noOfItems - 1 + 0.5f, min, max });
		}
	}

	private void updateTextViews()
	{
		// Clears every label first so no text from an earlier fill remains in slots that now have
		// no data.
		for(int i=0; i<bottomTextViews.size(); i++)
		{
			bottomTextViews.get(i).setText("");
		}
		
		for(int i=0; i<bottomTextViews.size(); i++)
		{
			if(i<dates.size())
			{
				// Right-aligns the dates as the chart points are, e.g. 3 dates over 5 views fill
				// views 2 to 4. The index stays in range only while there are no more dates than
				// views.
				int index = bottomTextViews.size() - dates.size() + i;
				// Formats as month and day with no leading zeros, e.g. 3.7.
				SimpleDateFormat dateFormat = new SimpleDateFormat("M.d");
				bottomTextViews.get(index).setText(dateFormat.format(dates.get(i)));
			}
		}
		
		for(int i=0; i<topTextViews.size(); i++)
		{
			topTextViews.get(i).setText("");
		}
		
		for(int i=0; i<topTextViews.size(); i++)
		{
			if(i<heartRates.size())
			{
				// Uses the same right-aligned index as the dates, so each rate sits above its
				// date.
				int index = topTextViews.size() - heartRates.size() + i;
				
				topTextViews.get(index).setText("" + String.valueOf(heartRates.get(i)));
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		// context and view are set before the setup calls, which use them to find views and build
		// the chart.
		context = getActivity();
		pageIndex = getArguments().getInt("pageIndex");
		noOfItems = getArguments().getInt("noOfItems");
		DLog.e(TAG, "pageIndex"+pageIndex);
		DLog.e(TAG, "noOfItems"+noOfItems);
		
		view = inflater.inflate(R.layout.sc_heart_rate_graph, container, false);
		
		setUpTextViews();
		setUpGraphView();
		
		updateData();
		updateGraphView();
		updateRenderer();
		updateTextViews();
		
		return view;
	}
}
