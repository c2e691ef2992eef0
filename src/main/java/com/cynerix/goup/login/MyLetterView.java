/*
 * Draws a vertical A–Z index in 26 equal rows and reports the letter under the finger to the
 * listener. Touch handling turns the finger's y position into a row, highlights that row, and
 * reports the letter only when it changes. Lifting or cancelling clears the highlight.
 */
package com.cynerix.goup.login;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A-Z side bar: touching or sliding over a letter reports it to the listener.
 */
public class MyLetterView extends View {

	private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	// index of the letter under the finger, -1 when not touched
	private int choose = -1;

	public MyLetterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.GRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics()));
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.onTouchingLetterChangedListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each letter gets an equal slice of the view's height.
		float singleHeight = (float) getHeight() / LETTERS.length;
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == choose ? Color.BLACK : Color.GRAY);
			// The baseline sits at the row's bottom minus half the spare space. With height 520
			// and text size 16, rows are 20 px, so the baseline of "A" is at 18.
			canvas.drawText(LETTERS[i], getWidth() / 2f, singleHeight * (i + 1) - (singleHeight - paint.getTextSize()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// With height 520, y = 130 gives 6.5, which truncates to 6, the letter "G".
			int index = (int) (event.getY() / getHeight() * LETTERS.length);
			// Staying on the same letter while sliding is not reported again. Indices outside
			// 0..25, from a finger dragged well off the view, are ignored.
			if (index != choose && index >= 0 && index < LETTERS.length) {
				choose = index;
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
				}
				invalidate();
			}
			// Consuming ACTION_DOWN keeps the following move and up events coming to this view.
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Resetting lets the next touch report a letter even if it is the same one as before.
			choose = -1;
			invalidate();
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
