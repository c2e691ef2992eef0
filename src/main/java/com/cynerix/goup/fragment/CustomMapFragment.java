package com.cynerix.goup.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.MapFragment;

/**
 * Google map fragment that tells its listener when the map is touched, so a surrounding ScrollView can stop
 * intercepting the gesture and let the map pan.
 */
public class CustomMapFragment extends MapFragment {

	public interface OnTouchListener {
		void onTouch();
	}

	private OnTouchListener listener;

	public void setListener(OnTouchListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mapView = super.onCreateView(inflater, container, savedInstanceState);
		FrameLayout touchableWrapper = new FrameLayout(getActivity()) {
			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				if (listener != null) {
					listener.onTouch();
				}
				return super.dispatchTouchEvent(event);
			}
		};
		touchableWrapper.addView(mapView);
		return touchableWrapper;
	}
}
