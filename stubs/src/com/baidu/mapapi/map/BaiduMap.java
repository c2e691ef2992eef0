/* Stand-in for the Baidu Map SDK: keeps the map status, the overlays added to it and the touch listener; its
 * MapView draws them. */
package com.baidu.mapapi.map;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMapTouchListener {
		void onTouch(MotionEvent event);
	}

	MapStatus mapStatus;
	List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
	OnMapTouchListener onMapTouchListener;
	private View view;

	BaiduMap(View view, MapStatus status) {
		this.view = view;
		this.mapStatus = status;
	}

	public void clear() {
		overlays.clear();
		view.postInvalidate();
	}

	public void setOnMapTouchListener(OnMapTouchListener listener) {
		onMapTouchListener = listener;
	}

	public void setMapStatus(MapStatusUpdate update) {
		mapStatus = update.applyTo(mapStatus);
		view.postInvalidate();
	}

	/**
	 * Returns nothing here, unlike Baidu's addOverlay, which returns the Overlay it adds.
	 */
	public void addOverlay(OverlayOptions options) {
		overlays.add(options);
		view.postInvalidate();
	}
}
