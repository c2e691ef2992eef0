/*
 * Draws a circular goal ring centred in the view's largest square. A grey full circle is drawn
 * first, then an arc covering progress/max of the turn on top of it. Colours and ring width come
 * from the RoundProgressBar styled attributes, and subclasses can choose the default progress
 * colour. The setters and onDraw share one lock, so a max and a progress set together from another
 * thread are drawn as a pair.
 */
package com.cynerix.goup.drawrect;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cynerix.goup.R;

/*
 * Goal ring
 *
 * A full ring in roundColor with the reached part (progress / max, at most the whole ring)
 * drawn clockwise from the top in roundProgressColor. The percentage text is a separate TextView.
 * */

public class RoundProgressBar extends View {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();

	protected int roundColor;
	protected int roundProgressColor;
	protected float roundWidth;

	private int max = 100;
	private int progress;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		// The public constructor supplies dark blue as the default progress colour; the protected
		// one lets a subclass supply another.
		this(context, attrs, Color.parseColor("#0c4977"));
	}

	protected RoundProgressBar(Context context, AttributeSet attrs, int defaultProgressColor) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.parseColor("#DDDDDD"));
		roundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, defaultProgressColor);
		// The default width is 6 dp, converted to pixels with the screen density.
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth,
				6 * context.getResources().getDisplayMetrics().density);
		// recycle returns the TypedArray to the framework; it must not be read after this.
		a.recycle();
	}

	public synchronized void setMax(int max) {
		this.max = max;
		postInvalidate();
	}

	public synchronized void setProgress(int progress) {
		// Negative values become 0. Values above max are kept, and onDraw caps them at a full
		// ring.
		this.progress = Math.max(0, progress);
		postInvalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float half = roundWidth / 2;
		float size = Math.min(getWidth(), getHeight());
		float left = (getWidth() - size) / 2;
		float top = (getHeight() - size) / 2;
		// Insetting by half the stroke width keeps the ring's outer edge inside the square.
		oval.set(left + half, top + half, left + size - half, top + size - half);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setColor(roundColor);
		canvas.drawArc(oval, 0, 360, false, paint);

		// The max > 0 check avoids dividing by zero, and nothing is drawn for zero progress.
		if (max > 0 && progress > 0) {
			// progress 30 with max 120 sweeps 90°; progress 150 with max 100 is capped to 360°.
			float sweep = 360f * Math.min(progress, max) / max;
			paint.setColor(roundProgressColor);
			// A start angle of -90 is twelve o'clock, and a positive sweep runs clockwise.
			canvas.drawArc(oval, -90, sweep, false, paint);
		}
	}
}
