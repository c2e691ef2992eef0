/*
 * Keeps decoded pictures in an LruCache keyed by URL and weighted by bitmap byte count, so the
 * least recently used pictures are dropped once the total passes the limit.
 */
package com.cynerix.goup.friend;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of friends' pictures by URL, sized to an eighth of the app's memory class.
 */
public class ImageMemoryCache {

	private LruCache<String, Bitmap> cache;

	public ImageMemoryCache(Context context) {
		int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// getMemoryClass is in megabytes; a class of 64 gives 64 MiB / 8 = 8,388,608 bytes.
		int cacheSize = 1024 * 1024 * memClass / 8;
		cache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Must be in bytes to match the unit of cacheSize.
				return value.getByteCount();
			}
		};
	}

	public Bitmap getBitmapFromCache(String url) {
		// LruCache throws on a null key, hence this guard.
		if (url == null) {
			return null;
		}
		return cache.get(url);
	}

	public void addBitmapToCache(String url, Bitmap bitmap) {
		if (url != null && bitmap != null) {
			cache.put(url, bitmap);
		}
	}
}
