/*
 * Draws a battery icon sized to the view: a stroked body, a solid cap in the rightmost tenth, and
 * an inner fill whose width follows the charge. The setters store the value and call
 * postInvalidate, so they may be called from any thread.
 */
package com.cynerix.goup.drawrect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/*
 * Battery icon
 *
 * An outlined body with a cap on the right, filled from the left to power percent in mBatteryColor.
 * */

public class BatteryView extends View {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private float mPower;
	private int mBatteryColor = Color.parseColor("#0c4977");

	public BatteryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Charge level, 0..100. */
	public void setPower(float power) {
		// Out-of-range input is clamped, so 130 draws a full battery and -5 draws an empty one.
		mPower = Math.max(0, Math.min(100, power));
		postInvalidate();
	}

	public void setmBatteryColor(int color) {
		mBatteryColor = color;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float width = getWidth();
		float height = getHeight();
		// The stroke is a tenth of the height and at least 1 px; a 40 px tall view gets a 4 px
		// stroke.
		float stroke = Math.max(1, height / 10);
		float capWidth = width / 10;
		float bodyRight = width - capWidth;

		// outline and cap
		paint.setColor(mBatteryColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		// Insetting by half the stroke keeps the whole outline inside the view.
		canvas.drawRect(stroke / 2, stroke / 2, bodyRight - stroke / 2, height - stroke / 2, paint);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(bodyRight, height / 4, width, height * 3 / 4, paint);

		// charge
		float inset = stroke * 2;
		// For example, with width 100 and height 40: cap 10, bodyRight 90, stroke 4, inset 8, so
		// fullWidth is 74, and 50 % power fills from 8 to 45.
		float fullWidth = bodyRight - 2 * inset;
		canvas.drawRect(inset, inset, inset + fullWidth * mPower / 100f, height - inset, paint);
	}
}
