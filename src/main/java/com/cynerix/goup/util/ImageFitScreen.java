package com.cynerix.goup.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

// An ImageView that draws its bitmap scaled by the screen's background matrix, placed at a point of that background.
public class ImageFitScreen extends ImageView {

	private Bitmap bitmap;
	private Matrix matrix;

	public ImageFitScreen(Context context) {
		super(context);
	}

	public ImageFitScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageFitScreen(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Draws the bitmap scaled by matrix, with its top-left corner at (x, y) px
	public void setImageBitmap(Bitmap bitmap, float x, float y, Matrix matrix) {
		this.bitmap = bitmap;
		this.matrix = new Matrix(matrix);
		setX(x);
		setY(y);
		requestLayout();
		invalidate();
	}

	// A plain bitmap replaces the fitted one
	@Override
	public void setImageBitmap(Bitmap bm) {
		bitmap = null;
		matrix = null;
		super.setImageBitmap(bm);
	}

	public void releaseImageBItmap() {
		Bitmap old = bitmap;
		setImageBitmap(null);
		if (old != null && !old.isRecycled()) {
			old.recycle();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (bitmap != null) {
			RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
			matrix.mapRect(bounds);
			setMeasuredDimension((int) Math.ceil(bounds.width()), (int) Math.ceil(bounds.height()));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null && !bitmap.isRecycled()) {
			canvas.save();
			canvas.concat(matrix);
			canvas.drawBitmap(bitmap, 0, 0, null);
			canvas.restore();
		} else {
			super.onDraw(canvas);
		}
	}
}
