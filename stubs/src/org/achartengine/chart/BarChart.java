/* Stand-in for the achartengine library (not on Maven Central): draws each series as bars from the zero line.
 * STACKED puts the series' bars at the same x, in series order; DEFAULT puts them side by side. */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class BarChart extends XYChart {

	public enum Type {
		DEFAULT, STACKED
	}

	protected Type type;

	public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
		super(dataset, renderer);
		this.type = type;
	}

	@Override
	protected void drawSeries(Canvas canvas, Paint paint, XYSeries series, SimpleSeriesRenderer seriesRenderer, int seriesIndex) {
		int scale = scaleOf(series);
		int seriesCount = type == Type.STACKED ? 1 : Math.max(1, drawnSeriesCount());
		float halfWidth;
		if (renderer.getBarWidth() > 0) {
			halfWidth = renderer.getBarWidth() / 2f;
		} else {
			halfWidth = (float) (halfStep(series) / (seriesCount * (1 + renderer.getBarSpacing())));
		}
		float offset = type == Type.STACKED ? 0 : (2 * seriesIndex - (seriesCount - 1)) * halfWidth;
		float zero = zeroLineY(scale);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(seriesRenderer.getColor());
		if (seriesRenderer.isGradientEnabled()) {
			paint.setShader(new LinearGradient(0, toScreenY(seriesRenderer.getGradientStopValue(), scale),
					0, toScreenY(seriesRenderer.getGradientStartValue(), scale),
					seriesRenderer.getGradientStopColor(), seriesRenderer.getGradientStartColor(), Shader.TileMode.CLAMP));
		} else {
			paint.setShader(null);
		}
		for (int k = 0; k < series.getItemCount(); k++) {
			if (series.getY(k) == 0) {
				continue;
			}
			float x = toScreenX(series.getX(k)) + offset;
			drawBar(canvas, x - halfWidth, toScreenY(series.getY(k), scale), x + halfWidth, zero, seriesIndex, k, paint);
		}
		paint.setShader(null);
		if (seriesRenderer.isDisplayChartValues()) {
			paint.setColor(seriesRenderer.getColor());
			drawValues(canvas, paint, series, scale);
		}
	}

	/** Draws the bar of point pointIndex of series seriesIndex between the two screen y values. */
	protected void drawBar(Canvas canvas, float left, float top, float right, float bottom, int seriesIndex, int pointIndex, Paint paint) {
		canvas.drawRect(left, Math.min(top, bottom), right, Math.max(top, bottom), paint);
	}
}
