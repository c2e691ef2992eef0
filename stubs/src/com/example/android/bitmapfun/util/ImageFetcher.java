/* Stand-in for Google's "BitmapFun" training sample (whose ImageFetcher downloaded over HTTP): loads a picture from
 * the app's assets (a relative path such as a food's photo_path) or a file (an absolute path) and decodes it scaled
 * down to about imageSize. */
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

public class ImageFetcher extends ImageWorker {
	private static final String TAG = "ImageFetcher";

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
		File file = new File(data);
		if (file.isAbsolute()) {
			return new FileInputStream(file);
		}
		return context.getAssets().open(data);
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
