/*
 * Keeps the host's latest latitude and longitude in a process-wide singleton that is fed by
 * Android location callbacks. After setApplicationContext supplies a context, start registers the
 * network listener. Each fix it receives flows through setXY into the two fields and then out to
 * every HostLocationListener in the list. Until the first fix arrives, getX and getY return NaN.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.List;

public class HostLocationManager {

	public static final String TAG = "HostLocationManager";

	private static HostLocationManager instance;

	/**
	 * Lazily creates the shared instance; synchronized so two threads calling at once cannot each
	 * build one.
	 */
	public static synchronized HostLocationManager getInstance() {
		if (instance == null) {
			instance = new HostLocationManager();
		}
		return instance;
	}

	/**
	 * Must be set through setApplicationContext before start, which dereferences it without a null
	 * check.
	 */
	private Context context;
	/**
	 * x holds latitude and y holds longitude, as the callbacks pass them to setXY; both stay NaN
	 * until the first fix, so callers can test them with Double.isNaN.
	 */
	private double x = Double.NaN;
	private double y = Double.NaN;

	public void start() {
		// Registration happens only when the package manager reports the GPS feature; otherwise
		// start returns having registered nothing.
		boolean hasGps = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);

		Log.e(TAG, "hasGps? :" + hasGps);

		if (hasGps) {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

			// The network provider must also be enabled. A minimum time and distance of 0 ask for
			// every update it produces. With no Looper argument, Android delivers callbacks on the
			// calling thread's looper, so start needs a thread that has one.
			if (lm != null && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkLocationListener);
			}
		}

	}

	LocationListener gpsLocationListener = new MyLocationListener();
	LocationListener networkLocationListener = new NetworkLocationListener();
	/**
	 * Notified in list order by setXY.
	 */
	private List<HostLocationListener> listeners = new ArrayList<HostLocationListener>();

	public void setApplicationContext(Context context) {
		this.context = context;
	}

	/**
	 * Both coordinates are stored before any listener runs, so a listener reading getX and getY
	 * sees a matching pair; listeners run synchronously on the caller's thread.
	 */
	public void setXY(double x, double y) {
		this.x = x;
		this.y = y;
		for (HostLocationListener listener : listeners) {
			listener.onLocationUpdated();
		}
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	/**
	 * Logs every callback, but only onLocationChanged alters state, by passing the fix to setXY.
	 */
	private final class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			DLog.e(TAG, " onGPSLocationChanged:" + location.getProvider() + " la:" + location.getLatitude() + " lo:"
					+ location.getLongitude());

			HostLocationManager.getInstance().setXY(location.getLatitude(), location.getLongitude());

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			DLog.e(TAG, " onGPSStatusChanged");

		}

		@Override
		public void onProviderEnabled(String provider) {
			DLog.e(TAG, "onGPSProviderEnabled:" + provider);

		}

		@Override
		public void onProviderDisabled(String provider) {
			DLog.e(TAG, "onProviderDisabled:" + provider);

		}

	}

	private final class NetworkLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			DLog.e(TAG, " onNetworkLocationChanged:" + location.getProvider() + " la:" + location.getLatitude() + " lo:"
					+ location.getLongitude());

			// Each network fix overwrites both coordinates on the singleton and triggers listener
			// notification.
			HostLocationManager.getInstance().setXY(location.getLatitude(), location.getLongitude());

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			DLog.e(TAG, " onNetworkStatusChanged");

		}

		@Override
		public void onProviderEnabled(String provider) {
			DLog.e(TAG, "onNetworkProviderEnabled:" + provider);

		}

		@Override
		public void onProviderDisabled(String provider) {
			DLog.e(TAG, "onNetworkProviderDisabled:" + provider);
		}
	}

}
