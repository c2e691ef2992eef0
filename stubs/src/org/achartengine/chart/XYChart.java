/* Stand-in for the achartengine library (not on Maven Central): draws an XYMultipleSeriesDataset plainly with its
 * XYMultipleSeriesRenderer (background, grid, axes, text or numeric labels, one line per series) and finds the point
 * nearest to a screen coordinate. Subclasses draw the series differently (BarChart). */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.RectF;

import org.achartengine.model.Point;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Concrete here, and every series is drawn as a line unless a subclass overrides drawSeries;
 * achartengine's XYChart is abstract and leaves the drawing to LineChart, BarChart and its other
 * chart types.
 */
public class XYChart {
	protected XYMultipleSeriesDataset dataset;
	protected XYMultipleSeriesRenderer renderer;
	/** Format of the numeric x labels of a time chart, null for plain numbers. */
	private String dateFormat;

	// ranges resolved for the current draw or hit test
	protected double minX;
	protected double maxX;
	protected double[] minY;
	protected double[] maxY;
	protected RectF plot = new RectF();

	public XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		this.dataset = dataset;
		this.renderer = renderer;
	}

	/**
	 * achartengine's XYChart has no such constructor; time labels there come from TimeChart and
	 * its setDateFormat.
	 */
	public XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String dateFormat) {
		this(dataset, renderer);
		this.dateFormat = dateFormat;
	}

	/** Series that have a renderer are drawn; extra series are ignored. */
	protected int drawnSeriesCount() {
		return Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
	}

	protected int scaleOf(XYSeries series) {
		return Math.min(series.getScaleNumber(), renderer.getScalesCount() - 1);
	}

	/** Lays the plot area out in width x height and takes the ranges from the renderer, else from the data. */
	protected void layout(int width, int height) {
		int[] m = renderer.getMargins();
		plot.set(m[1], m[0], width - m[3], height - m[2]);

		int scales = renderer.getScalesCount();
		minX = Double.MAX_VALUE;
		maxX = -Double.MAX_VALUE;
		minY = new double[scales];
		maxY = new double[scales];
		for (int s = 0; s < scales; s++) {
			minY[s] = Double.MAX_VALUE;
			maxY[s] = -Double.MAX_VALUE;
		}
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			XYSeries series = dataset.getSeriesAt(i);
			int s = scaleOf(series);
			for (int k = 0; k < series.getItemCount(); k++) {
				minX = Math.min(minX, series.getX(k));
				maxX = Math.max(maxX, series.getX(k));
				minY[s] = Math.min(minY[s], series.getY(k));
				maxY[s] = Math.max(maxY[s], series.getY(k));
			}
		}
		if (renderer.isMinXSet() || minX == Double.MAX_VALUE) {
			minX = renderer.getXAxisMin();
		}
		if (renderer.isMaxXSet() || maxX == -Double.MAX_VALUE) {
			maxX = renderer.getXAxisMax();
		}
		for (int s = 0; s < scales; s++) {
			if (renderer.isMinYSet(s) || minY[s] == Double.MAX_VALUE) {
				minY[s] = renderer.getYAxisMin(s);
			}
			if (renderer.isMaxYSet(s) || maxY[s] == -Double.MAX_VALUE) {
				maxY[s] = renderer.getYAxisMax(s);
			}
		}
	}

	protected float toScreenX(double x) {
		double span = maxX - minX;
		if (span == 0) {
			span = 1;
		}
		return (float) (plot.left + (x - minX) * plot.width() / span);
	}

	protected float toScreenY(double y, int scale) {
		double span = maxY[scale] - minY[scale];
		if (span == 0) {
			span = 1;
		}
		return (float) (plot.bottom - (y - minY[scale]) * plot.height() / span);
	}

	/** The screen y of value 0 (where bars and fills start), kept inside the plot. */
	protected float zeroLineY(int scale) {
		float y = toScreenY(0, scale);
		return Math.max(plot.top, Math.min(plot.bottom, y));
	}

	public void draw(Canvas canvas, int width, int height, Paint paint) {
		layout(width, height);
		paint.setAntiAlias(true);
		paint.setShader(null);
		paint.setStyle(Paint.Style.FILL);

		// margins, then the plot background
		paint.setColor(renderer.getMarginsColor());
		canvas.drawRect(0, 0, width, plot.top, paint);
		canvas.drawRect(0, plot.bottom, width, height, paint);
		canvas.drawRect(0, plot.top, plot.left, plot.bottom, paint);
		canvas.drawRect(plot.right, plot.top, width, plot.bottom, paint);
		if (renderer.isApplyBackgroundColor()) {
			paint.setColor(renderer.getBackgroundColor());
			canvas.drawRect(plot, paint);
		}

		drawGridAndLabels(canvas, paint);

		canvas.save();
		canvas.clipRect(plot);
		for (int i = 0; i < drawnSeriesCount(); i++) {
			XYSeries series = dataset.getSeriesAt(i);
			if (series.getItemCount() > 0) {
				drawSeries(canvas, paint, series, renderer.getSeriesRendererAt(i), i);
			}
		}
		canvas.restore();

		if (renderer.isShowAxes()) {
			paint.setShader(null);
			paint.setStrokeWidth(1);
			paint.setColor(renderer.getXAxisColor());
			canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
			paint.setColor(renderer.getYAxisColor());
			canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
		}

		String title = renderer.getChartTitle();
		if (title != null && title.length() > 0) {
			paint.setColor(renderer.getXLabelsColor());
			paint.setTextAlign(Align.CENTER);
			canvas.drawText(title, width / 2f, plot.top / 2f + renderer.getLabelsTextSize() / 2f, paint);
		}
	}

	private void drawGridAndLabels(Canvas canvas, Paint paint) {
		paint.setStrokeWidth(1);
		paint.setTextSize(renderer.getLabelsTextSize());
		boolean labels = renderer.isShowLabels();

		// x: the text labels, else evenly spaced values
		Map<Double, String> xText = renderer.getXTextLabels();
		if (xText.isEmpty() && renderer.getXLabels() > 0) {
			int n = renderer.getXLabels();
			for (int k = 0; k <= n; k++) {
				double x = minX + (maxX - minX) * k / n;
				xText.put(x, formatX(x));
			}
		}
		for (Map.Entry<Double, String> e : xText.entrySet()) {
			float sx = toScreenX(e.getKey());
			if (sx < plot.left - 1 || sx > plot.right + 1) {
				continue;
			}
			if (renderer.isShowGridX()) {
				paint.setColor(renderer.getGridColor(0));
				canvas.drawLine(sx, plot.top, sx, plot.bottom, paint);
			}
			if (labels) {
				paint.setColor(renderer.getXLabelsColor());
				paint.setTextAlign(renderer.getXLabelsAlign());
				canvas.drawText(e.getValue(), sx, plot.bottom + renderer.getLabelsTextSize() * 4 / 3, paint);
			}
		}

		// y: the text labels of scale 0, else evenly spaced values on every scale
		for (int s = 0; s < renderer.getScalesCount(); s++) {
			Map<Double, String> yText = s == 0 ? renderer.getYTextLabels() : new java.util.TreeMap<Double, String>();
			if (yText.isEmpty() && renderer.getYLabels() > 0) {
				int n = renderer.getYLabels();
				for (int k = 0; k <= n; k++) {
					double y = minY[s] + (maxY[s] - minY[s]) * k / n;
					yText.put(y, formatNumber(y));
				}
			}
			boolean right = renderer.getYAxisAlign(s) == Align.RIGHT;
			float axisX = right ? plot.right : plot.left;
			float pad = renderer.getYLabelsPadding();
			for (Map.Entry<Double, String> e : yText.entrySet()) {
				float sy = toScreenY(e.getKey(), s);
				if (sy < plot.top - 1 || sy > plot.bottom + 1) {
					continue;
				}
				if (renderer.isShowGridY()) {
					paint.setColor(renderer.getGridColor(s));
					canvas.drawLine(plot.left, sy, plot.right, sy, paint);
				}
				if (labels) {
					paint.setColor(renderer.getYLabelsColor(s));
					paint.setTextAlign(renderer.getYLabelsAlign(s));
					canvas.drawText(e.getValue(), right ? axisX + pad : axisX - pad, sy - 2, paint);
				}
			}
		}
	}

	private String formatX(double x) {
		if (dateFormat == null) {
			return formatNumber(x);
		}
		String format = dateFormat.length() > 0 ? dateFormat : "HH:mm";
		return new SimpleDateFormat(format).format(new Date((long) x));
	}

	private static String formatNumber(double value) {
		if (value == Math.rint(value)) {
			return String.valueOf((long) value);
		}
		return String.format("%.1f", value);
	}

	/** Draws one series as a line through its points, with its fills and point marks. */
	protected void drawSeries(Canvas canvas, Paint paint, XYSeries series, SimpleSeriesRenderer seriesRenderer, int seriesIndex) {
		int scale = scaleOf(series);
		int n = series.getItemCount();
		Path line = new Path();
		for (int k = 0; k < n; k++) {
			float x = toScreenX(series.getX(k));
			float y = toScreenY(series.getY(k), scale);
			if (k == 0) {
				line.moveTo(x, y);
			} else {
				line.lineTo(x, y);
			}
		}

		XYSeriesRenderer xyRenderer = seriesRenderer instanceof XYSeriesRenderer ? (XYSeriesRenderer) seriesRenderer : null;
		if (xyRenderer != null) {
			float zero = zeroLineY(scale);
			for (XYSeriesRenderer.FillOutsideLine fill : xyRenderer.getFillOutsideLines()) {
				Path area = new Path(line);
				area.lineTo(toScreenX(series.getX(n - 1)), zero);
				area.lineTo(toScreenX(series.getX(0)), zero);
				area.close();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(fill.getColor());
				canvas.drawPath(area, paint);
			}
		}

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(seriesRenderer.getColor());
		paint.setStrokeWidth(xyRenderer != null ? xyRenderer.getLineWidth() : 1);
		canvas.drawPath(line, paint);

		if (xyRenderer != null && xyRenderer.getPointStyle() == PointStyle.CIRCLE) {
			paint.setStyle(xyRenderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
			for (int k = 0; k < n; k++) {
				canvas.drawCircle(toScreenX(series.getX(k)), toScreenY(series.getY(k), scale), renderer.getPointSize(), paint);
			}
		}
		paint.setStyle(Paint.Style.FILL);
		if (seriesRenderer.isDisplayChartValues()) {
			drawValues(canvas, paint, series, scale);
		}
	}

	protected void drawValues(Canvas canvas, Paint paint, XYSeries series, int scale) {
		paint.setShader(null);
		paint.setTextAlign(Align.CENTER);
		paint.setTextSize(renderer.getLabelsTextSize());
		for (int k = 0; k < series.getItemCount(); k++) {
			canvas.drawText(formatNumber(series.getY(k)), toScreenX(series.getX(k)),
					toScreenY(series.getY(k), scale) - 4, paint);
		}
	}

	/** The point whose x is nearest to the screen coordinate; among series with a point there, the first with a
	 * non-zero value. Null when the coordinate is outside the view or no point is within half a step. */
	public SeriesSelection getSeriesAndPointForScreenCoordinate(Point point, int width, int height) {
		// The ranges are laid out afresh, so a hit resolves even before the first draw;
		// achartengine instead matches the point against the clickable areas stored by its last
		// draw.
		layout(width, height);
		if (point.getY() < 0 || point.getY() > height) {
			return null;
		}
		int bestSeries = -1;
		int bestIndex = -1;
		float bestDistance = Float.MAX_VALUE;
		boolean bestNonZero = false;
		for (int i = 0; i < drawnSeriesCount(); i++) {
			XYSeries series = dataset.getSeriesAt(i);
			for (int k = 0; k < series.getItemCount(); k++) {
				float distance = Math.abs(toScreenX(series.getX(k)) - point.getX());
				boolean nonZero = series.getY(k) != 0;
				if (distance < bestDistance - 0.5f || (Math.abs(distance - bestDistance) <= 0.5f && nonZero && !bestNonZero)) {
					bestDistance = distance;
					bestSeries = i;
					bestIndex = k;
					bestNonZero = nonZero;
				}
			}
		}
		if (bestSeries < 0 || bestDistance > halfStep(dataset.getSeriesAt(bestSeries))) {
			return null;
		}
		return new SeriesSelection(bestSeries, bestIndex);
	}

	/** Half the mean screen distance between the points of a series (the whole plot width for one point). */
	protected float halfStep(XYSeries series) {
		int n = series.getItemCount();
		if (n < 2) {
			return plot.width() / 2f;
		}
		return Math.abs(toScreenX(series.getX(n - 1)) - toScreenX(series.getX(0))) / (n - 1) / 2f;
	}
}
