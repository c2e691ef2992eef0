/* Stand-in for the Baidu Map SDK: a support-library fragment showing a MapView built from its options. */
package com.baidu.mapapi.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private BaiduMapOptions options = new BaiduMapOptions();
	private MapView mapView;

	public static SupportMapFragment newInstance(BaiduMapOptions options) {
		SupportMapFragment fragment = new SupportMapFragment();
		fragment.options = options;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = new MapView(getActivity(), options);
		return mapView;
	}

	/** The map, or null before the fragment's view is created. */
	public BaiduMap getBaiduMap() {
		return mapView != null ? mapView.getMap() : null;
	}
}
