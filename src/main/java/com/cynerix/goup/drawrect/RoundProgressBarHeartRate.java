package com.cynerix.goup.drawrect;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/*
 * Ring around the heart-rate button: a RoundProgressBar (max 100) drawn in red by default.
 * */

public class RoundProgressBarHeartRate extends RoundProgressBar {

	public RoundProgressBarHeartRate(Context context, AttributeSet attrs) {
		super(context, attrs, Color.parseColor("#ED1C24"));
	}
}
