/* Stand-in for Google Play services maps: a platform fragment whose view shows its GoogleMap. */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity()) {
			@Override
			protected void onDraw(Canvas canvas) {
				map.draw(canvas, getWidth(), getHeight());
			}
		};
		map = new GoogleMap(view);
		return view;
	}

	/** The map, or null before the fragment's view is created. */
	public GoogleMap getMap() {
		return map;
	}
}
