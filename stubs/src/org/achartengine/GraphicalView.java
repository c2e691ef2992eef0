/* Stand-in for the achartengine library (not on Maven Central): a View that draws its chart plainly and answers
 * which series and point lie under a screen point. */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.XYChart;
import org.achartengine.model.Point;
import org.achartengine.model.SeriesSelection;

public class GraphicalView extends View {
	private XYChart chart;
	private Paint paint = new Paint();

	public GraphicalView(Context context, XYChart chart) {
		super(context);
		this.chart = chart;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		chart.draw(canvas, getWidth(), getHeight(), paint);
	}

	/** Redraws after the dataset or renderer changed; callable from any thread. */
	public void repaint() {
		postInvalidate();
	}

	public SeriesSelection getCurrentSeriesAndPoint(Point point) {
		return chart.getSeriesAndPointForScreenCoordinate(point, getWidth(), getHeight());
	}
}
