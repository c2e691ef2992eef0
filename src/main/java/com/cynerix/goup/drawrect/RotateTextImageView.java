package com.cynerix.goup.drawrect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/*
 * Left label of the workout heart-rate gauge ("OVER")
 *
 * Draws its text centred and turned by angle degrees (clockwise), the text shawHeight pixels high,
 * over whatever image it shows.
 * */

public class RotateTextImageView extends ImageView {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private String text = "";
	private int angle;

	public RotateTextImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
	}

	public void setTextColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	/** Height of the text in pixels. */
	public void setShawHeight(int height) {
		paint.setTextSize(height);
		invalidate();
	}

	public void setAngle(int angle) {
		this.angle = angle;
		invalidate();
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		canvas.save();
		canvas.rotate(angle, cx, cy);
		canvas.drawText(text, cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
		canvas.restore();
	}
}
