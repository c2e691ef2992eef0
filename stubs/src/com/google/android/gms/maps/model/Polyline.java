/* Stand-in for Google Play services maps: a line shown on a GoogleMap until removed. */
package com.google.android.gms.maps.model;

import java.util.List;

public class Polyline {
	private PolylineOptions options;
	private List<Polyline> shownOn;
	private Runnable onChange;

	/** Made by GoogleMap.addPolyline: shown while it is in shownOn; onChange redraws the map. */
	public Polyline(PolylineOptions options, List<Polyline> shownOn, Runnable onChange) {
		this.options = options;
		this.shownOn = shownOn;
		this.onChange = onChange;
	}

	public PolylineOptions getOptions() {
		return options;
	}

	public void remove() {
		shownOn.remove(this);
		onChange.run();
	}
}
