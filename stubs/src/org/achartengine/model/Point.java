/* Stand-in for the achartengine library (not on Maven Central): a screen point given to GraphicalView.getCurrentSeriesAndPoint. */
package org.achartengine.model;

public class Point {
	private float x;
	private float y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
