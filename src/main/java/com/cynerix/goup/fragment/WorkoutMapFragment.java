/*
 * Draws the workout route from WorkoutManager's location records as a red polyline on the map and
 * keeps redrawing it every five seconds while the fragment is resumed. onResume posts
 * updateRunnable at once, the runnable reschedules itself after each drawLine, and onPause removes
 * it so no redraw runs while paused.
 */
package com.cynerix.goup.fragment;

import android.graphics.Color;
import android.os.Handler;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.cynerix.goup.manager.WorkoutManager;
import com.cynerix.goup.model.LocationRecord;
import com.cynerix.goup.util.DLog;

import java.util.List;

public class WorkoutMapFragment extends CustomMapFragment {
	
	/**
	 * The last drawn line, removed before each redraw so that lines do not pile up on the map.
	 */
	private Polyline polyline;
	
	private final String TAG = getClass().getSimpleName();
	
	private Handler handler = new Handler();
	
	private Runnable updateRunnable = new Runnable() {
		
		@Override
		public void run() {
			drawLine();
			handler.postDelayed(this, 5000);
		}
	};
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	handler.post(updateRunnable);
    }
    
    @Override
    public void onPause() {
    	handler.removeCallbacks(updateRunnable);
    	super.onPause();
    }
    
    private void drawLine() {
    	List<LocationRecord> locationAry = WorkoutManager.getInstance().locationRecords;
    	
    	// With no records, the previous line and camera position stay as they are.
    	if (locationAry == null || locationAry.size() <= 0) {
    		return;
    	}
    	
    	if (polyline!=null) {
			polyline.remove();
		}
		
    	float width = 5;
		int color = Color.RED;
		int zoomLevel = 16;
    	PolylineOptions polylineOptions = new PolylineOptions();
		polylineOptions.width(width).color(color).geodesic(true);
		
		// Placeholder only; the list is non-empty here, so the loop always replaces it with the
		// final record.
		LocationRecord lastRecord = new LocationRecord(null, null);
		
		for (int x =0 ; x < locationAry.size(); x++) {
			LocationRecord lr = locationAry.get(x);
			lastRecord = lr;
			
            LatLng latlng = new LatLng(lr.location
            		.getLatitude(), lr.location.getLongitude());
            
            DLog.e(TAG, "x:" + lr.location.getLatitude() + " y:" + lr.location.getLongitude());
            
            // Points with a zero latitude or longitude are left out of the line, but the camera
            // below still uses the last record whatever its coordinates.
            if (latlng.latitude != 0 && latlng.longitude != 0) {
            	polylineOptions.add(latlng);
            }
    	}

		GoogleMap map = getMap();
		// When getMap returns null nothing is drawn, even though the old line has already been
		// removed.
		if (map != null) {
			polyline = map.addPolyline(polylineOptions);
			LatLng latlng = new LatLng(lastRecord.location
					.getLatitude(), lastRecord.location.getLongitude());
			// Re-centres on the newest point at zoom 16 on every tick, which overrides any pan or
			// zoom the user made.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, zoomLevel));
		}
    }
}
