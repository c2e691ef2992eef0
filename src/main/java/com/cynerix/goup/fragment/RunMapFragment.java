/*
 * Draws the route of one run, chosen by date and index, as a red polyline on the map and centres
 * the camera on its last point. setRunRecord and onResume post drawLine through a Handler, and
 * onPause removes pending posts. drawLine reads the track data from RunManager and replaces any
 * earlier polyline. When no locations are found, it only removes the old line.
 */
package com.cynerix.goup.fragment;

import android.graphics.Color;
import android.os.Handler;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.model.LocationRecord;
import com.cynerix.goup.model.TrackData;
import com.cynerix.goup.util.DLog;

import java.util.Date;
import java.util.List;

public class RunMapFragment extends CustomMapFragment {

	/**
	 * The date selects the day, and index selects the run within it. The index is valid only below
	 * getNoOfRunRecords for that date.
	 */
	public Date date;
	public int index;
	
	private Polyline polyline;
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Bound to the thread that constructs the fragment, so drawLine is queued there instead of
	 * being run inside the caller.
	 */
	private Handler handler = new Handler();
	private Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			RunMapFragment.this.drawLine();
		}
	};

	public void setRunRecord(Date date, int index){
		this.date = date;
		this.index = index;
		
		// Each call queues a redraw. Repeated calls draw repeatedly, and each draw replaces the
		// previous polyline.
		handler.post(updateRunnable);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		handler.post(updateRunnable);
	}
	
	
	@Override
	public void onPause() {
		// Removed before super.onPause so a queued draw cannot run while the fragment is paused.
		handler.removeCallbacks(updateRunnable);
		super.onPause();
	}


	private void drawLine(){
		List<LocationRecord> locationAry = null;
		
		// locationAry stays null unless date is set, index is in range and both the track data and
		// its locations exist. With two runs that day, indexes 0 and 1 draw, while index 2 falls
		// to the else branch.
		if (this.date != null){
			int noOfRecords = RunManager.getInstance().getNoOfRunRecords(this.date);
			if (this.index < noOfRecords){
				TrackData trackData = RunManager.getInstance().getTrackData(this.date, this.index);
				if (trackData != null){
					if (trackData.locations != null){
						locationAry = trackData.locations;
					}
				}
			}
		}
		
		if ((locationAry != null) && (locationAry.size() > 0)){
			
			// Removing the old line first keeps only one route on the map.
			if (polyline != null){
				polyline.remove();
			}
	        
	        float width = 20.0f;
	        int zoomLevel = 16;
	        
	        PolylineOptions polylineOptions = new PolylineOptions();
	        polylineOptions.width(width).color(Color.RED).geodesic(true);
	        
	        // A placeholder only: the list is non-empty here, so the loop always replaces it with
	        // the last element.
	        LocationRecord lastRecord = new LocationRecord(null, null);
	        
	        for (int x = 0; x < locationAry.size(); x++){
	        	LocationRecord lr = locationAry.get(x);
	        	lastRecord = lr;
	    		
	        	DLog.e(TAG, "latitude:" + lr.location.getLatitude());
	        	DLog.e(TAG, "longitude:" + lr.location.getLongitude());

	        	LatLng latlng = new LatLng(lr.location.getLatitude(), lr.location.getLongitude());
	        	// A point is left out of the line when either coordinate is exactly 0, so (51.5,
	        	// 0.0) is dropped. Such a point still becomes lastRecord and can be the camera
	        	// target.
	        	if ((latlng.latitude != 0) && (latlng.longitude != 0)){
	        		polylineOptions.add(latlng);
	        	}
	        }
	        
	        // Draw polyline
			try{
				// Any exception from getMap or drawing is caught, which leaves the map without the
				// new line or the camera move.
				polyline = getMap().addPolyline(polylineOptions);
				
				// Move camera
				LatLng latlng = new LatLng(lastRecord.location.getLatitude(), lastRecord.location.getLongitude());
				// Centres the camera on the last recorded point at zoom level 16.
				getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, zoomLevel));
				
			} catch (Exception e){
				
			}
			
		}else{
			if (polyline != null){
				polyline.remove();
			}
		}
	}
}
