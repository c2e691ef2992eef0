/* Stand-in for Google's "BitmapFun" training sample: loads a picture from where its path points (http(s) URL,
 * file:///android_asset/ or a relative asset path, or a file path) and decodes it scaled down to about imageSize. */
package com.example.android.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageFetcher extends ImageWorker {
	private static final String TAG = "ImageFetcher";
	private static final String ASSET_PREFIX = "file:///android_asset/";

	private int imageSize;

	public ImageFetcher(Context context, int imageSize) {
		super(context);
		this.imageSize = imageSize;
	}

	@Override
	protected Bitmap processBitmap(String data) {
		try {
			byte[] bytes = readAll(open(data));
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			options.inSampleSize = 1;
			while (imageSize > 0 && (options.outWidth / (options.inSampleSize * 2) >= imageSize
					|| options.outHeight / (options.inSampleSize * 2) >= imageSize)) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		} catch (IOException e) {
			Log.e(TAG, "cannot load " + data + ": " + e);
			return null;
		}
	}

	private InputStream open(String data) throws IOException {
		if (data.startsWith("http://") || data.startsWith("https://")) {
			HttpURLConnection connection = (HttpURLConnection) new URL(data).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			return connection.getInputStream();
		}
		if (data.startsWith(ASSET_PREFIX)) {
			return context.getAssets().open(data.substring(ASSET_PREFIX.length()));
		}
		String path = data.startsWith("file://") ? data.substring("file://".length()) : data;
		File file = new File(path);
		if (file.isAbsolute()) {
			return new FileInputStream(file);
		}
		return context.getAssets().open(path);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
