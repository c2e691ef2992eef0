/* Stand-in for Google's "BitmapFun" training sample: loads a bitmap for an ImageView off the UI thread, showing the
 * loading image meanwhile and keeping results in the ImageCache. Subclasses say how data becomes a bitmap. */
package com.example.android.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class ImageWorker {

	/** Source of image data by position; the app loads by path and passes it through only. */
	public static abstract class ImageWorkerAdapter {
	}

	protected Context context;
	private ImageWorkerAdapter adapter;
	private ImageCache imageCache;
	private int loadingImageResId;
	/** The data each view is waiting for, so a recycled row does not get a stale picture. */
	private Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();

	protected ImageWorker(Context context) {
		this.context = context;
	}

	public void setAdapter(ImageWorkerAdapter adapter) {
		this.adapter = adapter;
	}

	public void setLoadingImage(int resId) {
		loadingImageResId = resId;
	}

	public void setImageCache(ImageCache cache) {
		imageCache = cache;
	}

	public void loadImage(Object data, final ImageView imageView) {
		final String key = data == null ? null : String.valueOf(data);
		Bitmap cached = imageCache != null ? imageCache.getBitmapFromMemCache(key) : null;
		if (cached != null) {
			pending.remove(imageView);
			imageView.setImageBitmap(cached);
			return;
		}
		if (loadingImageResId != 0) {
			imageView.setImageResource(loadingImageResId);
		}
		if (key == null || key.length() == 0) {
			pending.remove(imageView);
			return;
		}
		pending.put(imageView, key);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return processBitmap(key);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap == null) {
					return;
				}
				if (imageCache != null) {
					imageCache.addBitmapToCache(key, bitmap);
				}
				if (key.equals(pending.get(imageView))) {
					pending.remove(imageView);
					imageView.setImageBitmap(bitmap);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** Decodes the bitmap for data (called off the UI thread); null when it cannot be loaded. */
	protected abstract Bitmap processBitmap(String data);
}
