/*
 * Immutable latitude/longitude pair; PositionUtils returns GCJ-02 and BD-09 results in it too, so
 * the wg prefix says nothing about the datum.
 */
package com.cynerix.goup.util;

// A latitude/longitude pair in degrees.
public class Gps {

	private double wgLat;
	private double wgLon;

	public Gps(double wgLat, double wgLon) {
		this.wgLat = wgLat;
		this.wgLon = wgLon;
	}

	public double getWgLat() {
		return wgLat;
	}

	public double getWgLon() {
		return wgLon;
	}
}
