/*
 * Android view that draws a sleep record as a strip of vertical bars, in design units multiplied
 * by the width and height scales given to the constructor. onDraw reads the deep, light and
 * wake-up durations from the BLEData_Sleep instance and spends them five minutes per bar, from
 * left to right, so each phase appears as a run of bars with its own color and height.
 */
package com.cynerix.goup.drawrect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.cynerix.goup.ble.BLEData_Sleep;

/* 
 * Sleep view
 * 
 * Draws deep sleep, light sleep and wake-up time as bars,
 * one 3-unit bar per 5 minutes
 * */

public class DrawRectView_Sleep extends View {

	private BLEData_Sleep sleep_data;
	private float draw_scale_height;
	private float draw_scale_width;

	public DrawRectView_Sleep(Context context, float scale_height,
			float scale_width, BLEData_Sleep sleep_data) {

		super(context);
		draw_scale_height = scale_height;
		draw_scale_width = scale_width;

		this.sleep_data = sleep_data;
	}

	/**
	 * The counters are local copies, so each redraw starts again from the stored durations. The
	 * loop has 174 three-unit slots, with x from 36 to 555, covering at most 870 minutes; any time
	 * beyond that is not drawn.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint myPaint = new Paint();
		myPaint.setStrokeWidth(0);

		byte temp_deep_sleep_hour = sleep_data.Get_deep_sleep_time_hour();
		byte temp_deep_sleep_min = sleep_data.Get_deep_sleep_time_min();
		byte temp_light_sleep_hour = sleep_data.Get_light_sleep_time_hour();
		byte temp_light_sleep_min = sleep_data.Get_light_sleep_time_min();
		byte temp_wake_up_hour = sleep_data.Get_wake_up_time_hour();
		byte temp_wake_up_min = sleep_data.Get_wake_up_time_min();
		
		for (float i = 36; i < 556; i += 3) {
			if(temp_deep_sleep_hour!=0||temp_deep_sleep_min!=0)
			{
				// A negative remainder borrows an hour, and with no hour left the phase is zeroed,
				// so a final partial block still gets a full bar: 12 minutes goes to 7, then 2,
				// then -3 cleared to 0, giving three bars.
				temp_deep_sleep_min-=5;
				
				if(temp_deep_sleep_min<0)
				{
					if(temp_deep_sleep_hour>0){
						temp_deep_sleep_hour--;
						temp_deep_sleep_min+=60;
					}
					else
						temp_deep_sleep_hour=temp_deep_sleep_min=0;
				}
				
				myPaint.setColor(getResources().getColor(
						android.R.color.holo_blue_dark));

				// Deep sleep bars span 100 to 400, light sleep bars 175 to 400 and wake-up bars
				// 325 to 400, so all share the bottom edge and deep sleep bars are the tallest.
				canvas.drawRect(i * draw_scale_width, 100 * draw_scale_height,
						(3 + i) * draw_scale_width, 400 * draw_scale_height,
						myPaint);
			}
			else if(temp_light_sleep_hour!=0||temp_light_sleep_min!=0)
			{
				temp_light_sleep_min-=5;
				
				if(temp_light_sleep_min<0)
				{
					if(temp_light_sleep_hour>0){
						temp_light_sleep_hour--;
						temp_light_sleep_min+=60;
					}
					else
						temp_light_sleep_hour=temp_light_sleep_min=0;
				}

				myPaint.setColor(getResources().getColor(
						android.R.color.holo_blue_light));

				canvas.drawRect(i * draw_scale_width, 175 * draw_scale_height,
						(3 + i) * draw_scale_width, 400 * draw_scale_height,
						myPaint);

			}
			else if(temp_wake_up_hour!=0||temp_wake_up_min!=0)
			{
				temp_wake_up_min-=5;
				
				if(temp_wake_up_min<0)
				{
					if(temp_wake_up_hour>0){
						temp_wake_up_hour--;
						temp_wake_up_min+=60;
					}
					else
						temp_wake_up_hour=temp_wake_up_min=0;
				}

				myPaint.setColor(getResources().getColor(
						android.R.color.holo_orange_light));

				canvas.drawRect(i * draw_scale_width, 325 * draw_scale_height,
						(3 + i) * draw_scale_width, 400 * draw_scale_height,
						myPaint);
			}
		}

	}
}
