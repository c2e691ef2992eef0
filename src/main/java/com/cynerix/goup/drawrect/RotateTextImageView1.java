package com.cynerix.goup.drawrect;

import android.content.Context;
import android.util.AttributeSet;

/*
 * Right label of the workout heart-rate gauge ("BELOW"); draws like RotateTextImageView.
 * */

public class RotateTextImageView1 extends RotateTextImageView {

	public RotateTextImageView1(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
