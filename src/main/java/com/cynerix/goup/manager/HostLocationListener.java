/*
 * Callback that HostLocationManager invokes each time setXY stores a new coordinate pair.
 */
package com.cynerix.goup.manager;

public interface HostLocationListener {
	public void onLocationUpdated();
}
