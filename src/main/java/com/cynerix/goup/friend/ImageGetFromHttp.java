/*
 * Fetches a picture synchronously with HttpURLConnection and decodes it with BitmapFactory. It
 * waits at most 10 s to connect and 10 s per read. Every failure path logs and returns null, and
 * the connection is released on every path. Android rejects network calls on the main thread, and
 * here that would end as a logged null.
 */
package com.cynerix.goup.friend;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cynerix.goup.util.DLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a friend's picture over HTTP.
 */
public class ImageGetFromHttp {
	private static final String TAG = "ImageGetFromHttp";

	/** The picture at url, or null when it cannot be fetched or decoded. */
	public static Bitmap downloadBitmap(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Any status other than 200, such as a redirect or 404, is treated as a failure.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				DLog.e(TAG, "HTTP " + connection.getResponseCode() + " for " + url);
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				// decodeStream returns null when the bytes are not an image, so bad content also
				// ends as null.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			DLog.e(TAG, "download failed " + url + ": " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
