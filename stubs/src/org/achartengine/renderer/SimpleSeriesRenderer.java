/* Stand-in for the achartengine library (not on Maven Central): the colour settings of one series. */
package org.achartengine.renderer;

import android.graphics.Color;

public class SimpleSeriesRenderer {
	private int color = Color.BLUE;
	private boolean gradientEnabled;
	private double gradientStartValue;
	private int gradientStartColor;
	private double gradientStopValue;
	private int gradientStopColor;
	private boolean displayChartValues;

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isGradientEnabled() {
		return gradientEnabled;
	}

	public void setGradientEnabled(boolean enabled) {
		gradientEnabled = enabled;
	}

	public double getGradientStartValue() {
		return gradientStartValue;
	}

	public int getGradientStartColor() {
		return gradientStartColor;
	}

	public void setGradientStart(double start, int color) {
		gradientStartValue = start;
		gradientStartColor = color;
	}

	public double getGradientStopValue() {
		return gradientStopValue;
	}

	public int getGradientStopColor() {
		return gradientStopColor;
	}

	public void setGradientStop(double stop, int color) {
		gradientStopValue = stop;
		gradientStopColor = color;
	}

	public boolean isDisplayChartValues() {
		return displayChartValues;
	}

	public void setDisplayChartValues(boolean display) {
		displayChartValues = display;
	}
}
