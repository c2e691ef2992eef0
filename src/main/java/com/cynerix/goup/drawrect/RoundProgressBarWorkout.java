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
 * Heart-rate zone gauge of the workout screen
 *
 * A 270 degree arc open at the bottom, running from the lower right ("BELOW") up over the top
 * to the lower left ("OVER"). WorkoutFragment maps the zone to 25..75 of max, so the middle half
 * of the arc is the zone; the marker shows the current progress.
 * */

public class RoundProgressBarWorkout extends View {

	/**
	 * Canvas angles are in degrees, clockwise from 3 o'clock. 45 is the lower right, and the
	 * negative sweep runs counter-clockwise up to 135, the lower left.
	 */
	private static final float START_ANGLE = 45;
	private static final float SWEEP_ANGLE = -270;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();

	private float roundWidth;
	private int belowColor = Color.parseColor("#00ADEE");
	private int zoneColor = Color.parseColor("#8CC63F");
	private int overColor = Color.parseColor("#ED1C24");

	private int max = 100;
	private int progress;

	public RoundProgressBarWorkout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth,
				10 * context.getResources().getDisplayMetrics().density);
		a.recycle();
	}

	/**
	 * Synchronized with onDraw, and postInvalidate lets the setters be called from any thread.
	 */
	public synchronized void setMax(int max) {
		this.max = max;
		postInvalidate();
	}

	public synchronized int getProgress() {
		return progress;
	}

	public synchronized void setProgress(int progress) {
		this.progress = progress;
		postInvalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float inset = roundWidth;
		float size = Math.min(getWidth(), getHeight());
		float left = (getWidth() - size) / 2;
		float top = (getHeight() - size) / 2;
		// Insetting by the stroke width keeps both the stroke and the marker (radius roundWidth)
		// inside the view.
		oval.set(left + inset, top + inset, left + size - inset, top + size - inset);

		// below, in zone and over segments, pale
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		// quarter = -67.5. Below runs 45 to -22.5, the zone -22.5 to -157.5, over -157.5 to -225.
		float quarter = SWEEP_ANGLE / 4;
		paint.setColor(belowColor);
		// setColor resets alpha, so alpha is set after each color. The later solid parts get full
		// alpha from the opaque colors.
		paint.setAlpha(80);
		canvas.drawArc(oval, START_ANGLE, quarter, false, paint);
		paint.setColor(zoneColor);
		paint.setAlpha(80);
		canvas.drawArc(oval, START_ANGLE + quarter, 2 * quarter, false, paint);
		paint.setColor(overColor);
		paint.setAlpha(80);
		canvas.drawArc(oval, START_ANGLE + 3 * quarter, quarter, false, paint);

		// With no usable max only the segments are drawn, which also avoids dividing by zero.
		if (max <= 0) {
			return;
		}
		// E.g. max 100, progress 60 gives 0.6: zone color, marker at 45 - 162 = -117 degrees.
		float fraction = Math.max(0, Math.min(progress, max)) / (float) max;
		int color = fraction < 0.25f ? belowColor : (fraction > 0.75f ? overColor : zoneColor);

		// reached part, solid, and a marker at its end
		paint.setColor(color);
		canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE * fraction, false, paint);
		double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * fraction);
		float cx = oval.centerX() + (float) (Math.cos(angle) * oval.width() / 2);
		float cy = oval.centerY() + (float) (Math.sin(angle) * oval.height() / 2);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(cx, cy, roundWidth, paint);
	}
}
