package com.cynerix.goup.activity;

/**
 * A position moved by the tween engine through ViewContainerAccessor.
 */
public class ViewContainer {

	private float x;
	private float y;

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}
}
