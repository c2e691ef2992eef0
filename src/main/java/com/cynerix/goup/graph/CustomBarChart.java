package com.cynerix.goup.graph;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.List;

/**
 * Bar chart whose bars each take their own colour: bar i (the i-th point of a series) is painted with colors[i]
 * (e.g. the sleep state of that minute), bars beyond the list keep the series renderer's colour.
 */
public class CustomBarChart extends BarChart {

	private List<Integer> colors;

	public CustomBarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
		super(dataset, renderer, type);
	}

	public void setColors(List<Integer> colors) {
		this.colors = colors;
	}

	@Override
	protected void drawBar(Canvas canvas, float left, float top, float right, float bottom, int seriesIndex,
			int pointIndex, Paint paint) {
		if (colors != null && pointIndex < colors.size()) {
			Paint barPaint = new Paint(paint);
			barPaint.setShader(null);
			barPaint.setColor(colors.get(pointIndex));
			super.drawBar(canvas, left, top, right, bottom, seriesIndex, pointIndex, barPaint);
		} else {
			super.drawBar(canvas, left, top, right, bottom, seriesIndex, pointIndex, paint);
		}
	}
}
