/*
 * Keeps friends' pictures as PNG files in GoUp/friendImages on external storage, each named after
 * the hex hash of its URL. getImage and saveBitmap both resolve the file through fileForUrl, so
 * both do nothing when the URL is null or the storage is not mounted. A file that no longer
 * decodes is removed when it is read.
 */
package com.cynerix.goup.friend;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.cynerix.goup.util.DLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * File cache of friends' pictures on external storage, one PNG per URL.
 */
public class ImageFileCache {
	private static final String TAG = "ImageFileCache";
	private static final String CACHE_DIR = "GoUp/friendImages";

	public Bitmap getImage(String url) {
		File file = fileForUrl(url);
		if (file == null || !file.exists()) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bitmap == null) {
			// Deleting an undecodable file makes the next lookup report a miss instead of failing
			// to decode it again.
			file.delete();
		}
		return bitmap;
	}

	public void saveBitmap(Bitmap bitmap, String url) {
		File file = fileForUrl(url);
		if (bitmap == null || file == null) {
			return;
		}
		File dir = file.getParentFile();
		// mkdirs creates the whole chain, GoUp and friendImages, in one call.
		if (!dir.exists() && !dir.mkdirs()) {
			DLog.e(TAG, "cannot create " + dir);
			return;
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			DLog.e(TAG, "cannot save " + file + ": " + e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** The cache file for a URL, or null when there is no URL or external storage is not mounted. */
	private File fileForUrl(String url) {
		if (url == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), CACHE_DIR);
		// Distinct URLs with equal hashCode map to the same file; a hash of -1 gives
		// "ffffffff.png".
		return new File(dir, Integer.toHexString(url.hashCode()) + ".png");
	}
}
