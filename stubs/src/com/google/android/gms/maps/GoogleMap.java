/* Stand-in for Google Play services maps: keeps the map type, the camera and the polylines; draws the polylines
 * plainly (no tiles) in a Mercator projection around the camera target. */
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	private int mapType = MAP_TYPE_NORMAL;
	private LatLng cameraTarget = new LatLng(0, 0);
	private float cameraZoom = 2;
	private List<Polyline> polylines = new ArrayList<Polyline>();
	private View view;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Runnable redraw = new Runnable() {
		@Override
		public void run() {
			view.postInvalidate();
		}
	};

	GoogleMap(View view) {
		this.view = view;
	}

	/**
	 * The type is only stored and draw ignores it, while the Maps SDK switches between normal,
	 * satellite, terrain and hybrid imagery.
	 */
	public void setMapType(int type) {
		mapType = type;
	}

	public void moveCamera(CameraUpdate update) {
		cameraTarget = update.target;
		cameraZoom = update.zoom;
		redraw.run();
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, polylines, redraw);
		polylines.add(polyline);
		redraw.run();
		return polyline;
	}

	void draw(Canvas canvas, int width, int height) {
		canvas.drawColor(Color.rgb(0xE8, 0xE8, 0xE8));
		double worldSize = 256 * Math.pow(2, cameraZoom);
		double centreX = mercatorX(cameraTarget, worldSize);
		double centreY = mercatorY(cameraTarget, worldSize);
		paint.setStyle(Paint.Style.STROKE);
		for (Polyline polyline : polylines) {
			PolylineOptions line = polyline.getOptions();
			Path path = new Path();
			List<LatLng> points = line.getPoints();
			for (int i = 0; i < points.size(); i++) {
				float x = (float) (mercatorX(points.get(i), worldSize) - centreX + width / 2.0);
				float y = (float) (mercatorY(points.get(i), worldSize) - centreY + height / 2.0);
				if (i == 0) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
			}
			paint.setColor(line.getColor());
			paint.setStrokeWidth(line.getWidth());
			canvas.drawPath(path, paint);
		}
	}

	private static double mercatorX(LatLng p, double worldSize) {
		return (p.longitude + 180) / 360 * worldSize;
	}

	private static double mercatorY(LatLng p, double worldSize) {
		double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, p.latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}
}
