/* Stand-in for the achartengine library (not on Maven Central): keeps the chart-wide settings (ranges per Y scale,
 * labels, colours, margins, switches) and the series renderers it is given. */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint.Align;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
	private List<SimpleSeriesRenderer> seriesRenderers = new ArrayList<SimpleSeriesRenderer>();
	private SortedMap<Double, String> xTextLabels = new TreeMap<Double, String>();
	private SortedMap<Double, String> yTextLabels = new TreeMap<Double, String>();

	private String chartTitle = "";
	private String xTitle = "";
	private String yTitle = "";

	private int backgroundColor = Color.BLACK;
	private boolean applyBackgroundColor;
	private int marginsColor = Color.TRANSPARENT;
	private int xAxisColor = Color.LTGRAY;
	private int yAxisColor = Color.LTGRAY;
	private int xLabelsColor = Color.LTGRAY;
	private int[] yLabelsColor;
	private int[] gridColor;

	private int[] margins = new int[] { 20, 30, 10, 20 };
	private float labelsTextSize = 10;
	private float legendTextSize = 12;
	private float yLabelsPadding;
	private int xLabels = 5;
	private int yLabels = 5;
	private float pointSize = 3;

	private boolean showLegend = true;
	private boolean fitLegend;
	private boolean showGridX;
	private boolean showGridY;
	private boolean showAxes = true;
	private boolean showLabels = true;

	private Align xLabelsAlign = Align.CENTER;
	private Align[] yLabelsAlign;
	private Align[] yAxisAlign;

	/**
	 * While neither setRange nor setXAxisMin has run, getXAxisMin returns 0 and isMinXSet returns
	 * false; achartengine instead returns MathHelper.NULL_VALUE (Double.MAX_VALUE) from the getter
	 * and derives isMinXSet from that value. The same holds for xMax and for the per-scale yMin
	 * and yMax.
	 */
	private double xMin;
	private double xMax;
	private boolean xMinSet;
	private boolean xMaxSet;
	private double[] yMin;
	private double[] yMax;
	private boolean[] yMinSet;
	private boolean[] yMaxSet;
	private double barSpacing;
	private float barWidth = -1;

	private boolean zoomXEnabled = true;
	private boolean zoomYEnabled = true;
	private boolean panXEnabled = true;
	private boolean panYEnabled = true;
	private boolean zoomButtonsVisible;
	private float zoomRate = 1.5f;
	private boolean clickEnabled;
	private boolean inScroll;

	public XYMultipleSeriesRenderer() {
		this(1);
	}

	public XYMultipleSeriesRenderer(int scaleNumber) {
		yLabelsColor = new int[scaleNumber];
		gridColor = new int[scaleNumber];
		yLabelsAlign = new Align[scaleNumber];
		yAxisAlign = new Align[scaleNumber];
		yMin = new double[scaleNumber];
		yMax = new double[scaleNumber];
		yMinSet = new boolean[scaleNumber];
		yMaxSet = new boolean[scaleNumber];
		for (int i = 0; i < scaleNumber; i++) {
			yLabelsColor[i] = Color.LTGRAY;
			gridColor[i] = Color.argb(75, 200, 200, 200);
			yLabelsAlign[i] = Align.CENTER;
			yAxisAlign[i] = Align.LEFT;
		}
	}

	public int getScalesCount() {
		return yMin.length;
	}

	// series renderers
	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		seriesRenderers.add(renderer);
	}

	public void removeSeriesRenderer(SimpleSeriesRenderer renderer) {
		seriesRenderers.remove(renderer);
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return seriesRenderers.get(index);
	}

	public int getSeriesRendererCount() {
		return seriesRenderers.size();
	}

	// text labels
	public synchronized void addXTextLabel(double x, String text) {
		xTextLabels.put(x, text);
	}

	public synchronized void removeXTextLabel(double x) {
		xTextLabels.remove(x);
	}

	public synchronized void clearXTextLabels() {
		xTextLabels.clear();
	}

	public synchronized SortedMap<Double, String> getXTextLabels() {
		return new TreeMap<Double, String>(xTextLabels);
	}

	public synchronized void addYTextLabel(double y, String text) {
		yTextLabels.put(y, text);
	}

	public synchronized void clearYTextLabels() {
		yTextLabels.clear();
	}

	public synchronized SortedMap<Double, String> getYTextLabels() {
		return new TreeMap<Double, String>(yTextLabels);
	}

	// titles
	public String getChartTitle() {
		return chartTitle;
	}

	public void setChartTitle(String title) {
		chartTitle = title;
	}

	public void setXTitle(String title) {
		xTitle = title;
	}

	public void setYTitle(String title) {
		yTitle = title;
	}

	// colours
	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public boolean isApplyBackgroundColor() {
		return applyBackgroundColor;
	}

	public void setApplyBackgroundColor(boolean apply) {
		applyBackgroundColor = apply;
	}

	public int getMarginsColor() {
		return marginsColor;
	}

	public void setMarginsColor(int color) {
		marginsColor = color;
	}

	public void setAxesColor(int color) {
		xAxisColor = color;
		yAxisColor = color;
	}

	public int getXAxisColor() {
		return xAxisColor;
	}

	public void setXAxisColor(int color) {
		xAxisColor = color;
	}

	public int getYAxisColor() {
		return yAxisColor;
	}

	public void setYAxisColor(int color) {
		yAxisColor = color;
	}

	public int getXLabelsColor() {
		return xLabelsColor;
	}

	public void setXLabelsColor(int color) {
		xLabelsColor = color;
	}

	public int getYLabelsColor(int scale) {
		return yLabelsColor[scale];
	}

	public void setYLabelsColor(int scale, int color) {
		yLabelsColor[scale] = color;
	}

	public int getGridColor(int scale) {
		return gridColor[scale];
	}

	public void setGridColor(int color) {
		setGridColor(color, 0);
	}

	public void setGridColor(int color, int scale) {
		gridColor[scale] = color;
	}

	// sizes
	public int[] getMargins() {
		return margins;
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public float getLabelsTextSize() {
		return labelsTextSize;
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	public void setLegendTextSize(float size) {
		legendTextSize = size;
	}

	public float getYLabelsPadding() {
		return yLabelsPadding;
	}

	public void setYLabelsPadding(float padding) {
		yLabelsPadding = padding;
	}

	public int getXLabels() {
		return xLabels;
	}

	public void setXLabels(int count) {
		xLabels = count;
	}

	public int getYLabels() {
		return yLabels;
	}

	public void setYLabels(int count) {
		yLabels = count;
	}

	public float getPointSize() {
		return pointSize;
	}

	public void setPointSize(float size) {
		pointSize = size;
	}

	// shown parts
	public void setShowLegend(boolean show) {
		showLegend = show;
	}

	public void setFitLegend(boolean fit) {
		fitLegend = fit;
	}

	public void setShowGrid(boolean show) {
		showGridX = show;
		showGridY = show;
	}

	public boolean isShowGridX() {
		return showGridX;
	}

	public void setShowGridX(boolean show) {
		showGridX = show;
	}

	public boolean isShowGridY() {
		return showGridY;
	}

	public void setShowGridY(boolean show) {
		showGridY = show;
	}

	public boolean isShowAxes() {
		return showAxes;
	}

	public void setShowAxes(boolean show) {
		showAxes = show;
	}

	public boolean isShowLabels() {
		return showLabels;
	}

	public void setShowLabels(boolean show) {
		showLabels = show;
	}

	// alignment
	public Align getXLabelsAlign() {
		return xLabelsAlign;
	}

	public void setXLabelsAlign(Align align) {
		xLabelsAlign = align;
	}

	public Align getYLabelsAlign(int scale) {
		return yLabelsAlign[scale];
	}

	public void setYLabelsAlign(Align align) {
		setYLabelsAlign(align, 0);
	}

	public void setYLabelsAlign(Align align, int scale) {
		yLabelsAlign[scale] = align;
	}

	public Align getYAxisAlign(int scale) {
		return yAxisAlign[scale];
	}

	public void setYAxisAlign(Align align, int scale) {
		yAxisAlign[scale] = align;
	}

	// ranges and bars
	public void setRange(double[] range) {
		setXAxisMin(range[0]);
		setXAxisMax(range[1]);
		setYAxisMin(range[2], 0);
		setYAxisMax(range[3], 0);
	}

	public boolean isMinXSet() {
		return xMinSet;
	}

	public double getXAxisMin() {
		return xMin;
	}

	/**
	 * Unlike achartengine, where setXAxisMin is public, this setter is private, so callers can set
	 * the lower x bound only through setRange.
	 */
	private void setXAxisMin(double min) {
		xMin = min;
		xMinSet = true;
	}

	public boolean isMaxXSet() {
		return xMaxSet;
	}

	public double getXAxisMax() {
		return xMax;
	}

	public void setXAxisMax(double max) {
		xMax = max;
		xMaxSet = true;
	}

	public boolean isMinYSet(int scale) {
		return yMinSet[scale];
	}

	public double getYAxisMin(int scale) {
		return yMin[scale];
	}

	public void setYAxisMin(double min, int scale) {
		yMin[scale] = min;
		yMinSet[scale] = true;
	}

	public boolean isMaxYSet(int scale) {
		return yMaxSet[scale];
	}

	public double getYAxisMax(int scale) {
		return yMax[scale];
	}

	public void setYAxisMax(double max, int scale) {
		yMax[scale] = max;
		yMaxSet[scale] = true;
	}

	public double getBarSpacing() {
		return barSpacing;
	}

	public void setBarSpacing(double spacing) {
		barSpacing = spacing;
	}

	/** The bar width in pixels, or -1 to size the bars from the spacing. */
	public float getBarWidth() {
		return barWidth;
	}

	public void setBarWidth(float width) {
		barWidth = width;
	}

	// interaction (the stand-in view neither zooms nor pans; the settings are kept)
	public void setZoomEnabled(boolean enabled) {
		zoomXEnabled = enabled;
		zoomYEnabled = enabled;
	}

	public void setZoomEnabled(boolean x, boolean y) {
		zoomXEnabled = x;
		zoomYEnabled = y;
	}

	public void setPanEnabled(boolean enabled) {
		panXEnabled = enabled;
		panYEnabled = enabled;
	}

	public void setPanEnabled(boolean x, boolean y) {
		panXEnabled = x;
		panYEnabled = y;
	}

	public void setZoomButtonsVisible(boolean visible) {
		zoomButtonsVisible = visible;
	}

	public void setZoomRate(float rate) {
		zoomRate = rate;
	}

	public void setClickEnabled(boolean enabled) {
		clickEnabled = enabled;
	}

	public void setInScroll(boolean inScroll) {
		this.inScroll = inScroll;
	}
}
