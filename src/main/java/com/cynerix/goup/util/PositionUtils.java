/*
 * Converts WGS-84 coordinates to BD-09 in two steps. First it goes to GCJ-02 by adding
 * polynomial-and-sine offsets, in metres, scaled to degrees by the Krasovsky ellipsoid's curvature
 * at that latitude; then to BD-09 by a small perturbation of radius and angle plus a fixed shift.
 */
package com.cynerix.goup.util;

// Conversions between the GPS datum (WGS-84) and the Chinese map datums: GCJ-02 and Baidu's BD-09.
public class PositionUtils {

	private static final double PI = Math.PI;
	private static final double X_PI = PI * 3000.0 / 180.0;
	// Krasovsky 1940 ellipsoid
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	// WGS-84 to BD-09
	public static Gps gps84_To_Bd09(double lat, double lon) {
		// The offset is applied to any input, with no bounds test on where the point lies.
		Gps gcj02 = gps84_To_Gcj02(lat, lon);
		return gcj02_To_Bd09(gcj02.getWgLat(), gcj02.getWgLon());
	}

	private static Gps gps84_To_Gcj02(double lat, double lon) {
		// Both polynomials are evaluated relative to 105°E, 35°N.
		double dLat = transformLat(lon - 105.0, lat - 35.0);
		double dLon = transformLon(lon - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		// Converts the metre offset to degrees by dividing by the meridian radius
		// A(1-EE)/(1-EE·sin²φ)^1.5 and multiplying by 180/π.
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI);
		// Uses the parallel radius A/√(1-EE·sin²φ)·cos φ, which is zero at the poles, so the
		// division fails there.
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * PI);
		return new Gps(lat + dLat, lon + dLon);
	}

	private static Gps gcj02_To_Bd09(double lat, double lon) {
		// Treats lon/lat as a plane point, perturbs its radius and angle slightly, then shifts the
		// result by 0.006 north and 0.0065 east.
		double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
		double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * X_PI);
		return new Gps(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * PI) + 40.0 * Math.sin(y / 3.0 * PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * PI) + 320 * Math.sin(y * PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * PI) + 40.0 * Math.sin(x / 3.0 * PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * PI) + 300.0 * Math.sin(x / 30.0 * PI)) * 2.0 / 3.0;
		return ret;
	}
}
