/* Stand-in for the Baidu Map SDK: a plain map view (no tiles) that draws its BaiduMap's polylines in a Mercator
 * projection around the map centre, and reports touches to the map's touch listener. */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

/**
 * Only polylines are drawn here; the Baidu SDK's MapView also renders map tiles, markers and its
 * other overlay types.
 */
public class MapView extends FrameLayout {
	private BaiduMap map;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context, AttributeSet attrs) {
		this(context, new BaiduMapOptions(), attrs);
	}

	public MapView(Context context, BaiduMapOptions options) {
		this(context, options, null);
	}

	private MapView(Context context, BaiduMapOptions options, AttributeSet attrs) {
		super(context, attrs);
		map = new BaiduMap(this, options.mapStatus);
		setWillNotDraw(false);
	}

	public BaiduMap getMap() {
		return map;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (map.onMapTouchListener != null) {
			map.onMapTouchListener.onTouch(event);
		}
		super.dispatchTouchEvent(event);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xF2, 0xEF, 0xE9));
		MapStatus status = map.mapStatus;
		double worldSize = 256 * Math.pow(2, status.zoom);
		double centreX = mercatorX(status.target, worldSize);
		double centreY = mercatorY(status.target, worldSize);
		paint.setStyle(Paint.Style.STROKE);
		for (OverlayOptions overlay : map.overlays) {
			if (!(overlay instanceof PolylineOptions)) {
				continue;
			}
			PolylineOptions line = (PolylineOptions) overlay;
			Path path = new Path();
			for (int i = 0; i < line.points.size(); i++) {
				LatLng p = line.points.get(i);
				float x = (float) (mercatorX(p, worldSize) - centreX + getWidth() / 2.0);
				float y = (float) (mercatorY(p, worldSize) - centreY + getHeight() / 2.0);
				if (i == 0) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
			}
			paint.setColor(line.color);
			paint.setStrokeWidth(line.width);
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
