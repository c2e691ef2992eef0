/* Stand-in for the achartengine library (not on Maven Central): the series and point found under a touch. */
package org.achartengine.model;

public class SeriesSelection {
	private int seriesIndex;
	private int pointIndex;

	public SeriesSelection(int seriesIndex, int pointIndex) {
		this.seriesIndex = seriesIndex;
		this.pointIndex = pointIndex;
	}

	public int getSeriesIndex() {
		return seriesIndex;
	}

	public int getPointIndex() {
		return pointIndex;
	}
}
