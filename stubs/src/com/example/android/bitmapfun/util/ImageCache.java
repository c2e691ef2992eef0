/* Stand-in for Google's "BitmapFun" training sample: a memory LruCache of decoded bitmaps, sized in bytes by
 * ImageCacheParams.memCacheSize (the stand-in keeps no disk cache). */
package com.example.android.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageCache {

	public static class ImageCacheParams {
		public int memCacheSize = 1024 * 1024 * 5;

		public ImageCacheParams(String uniqueName) {
		}
	}

	private LruCache<String, Bitmap> memoryCache;

	public ImageCache(Context context, ImageCacheParams params) {
		memoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	void addBitmapToCache(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			memoryCache.put(key, bitmap);
		}
	}

	Bitmap getBitmapFromMemCache(String key) {
		return key == null ? null : memoryCache.get(key);
	}
}
