/* Stand-in for the Baidu Map SDK: the initial status and control switches of a map. */
package com.baidu.mapapi.map;

/**
 * Each setter stores its argument and returns this for chaining; all four switches start enabled.
 */
public class BaiduMapOptions {
	MapStatus mapStatus = new MapStatus.Builder().build();
	boolean zoomControlsEnabled = true;
	boolean overlookingGesturesEnabled = true;
	boolean rotateGesturesEnabled = true;
	boolean scaleControlEnabled = true;

	public BaiduMapOptions mapStatus(MapStatus status) {
		mapStatus = status;
		return this;
	}

	public BaiduMapOptions zoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
		return this;
	}

	public BaiduMapOptions overlookingGesturesEnabled(boolean enabled) {
		overlookingGesturesEnabled = enabled;
		return this;
	}

	public BaiduMapOptions rotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
		return this;
	}

	public BaiduMapOptions scaleControlEnabled(boolean enabled) {
		scaleControlEnabled = enabled;
		return this;
	}
}
