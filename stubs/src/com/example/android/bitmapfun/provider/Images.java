/* Stand-in for Google's "BitmapFun" training sample: the adapter the app hands to its ImageWorker. The app loads
 * pictures by path, never by position, so this adapter lists no images. */
package com.example.android.bitmapfun.provider;

import com.example.android.bitmapfun.util.ImageWorker.ImageWorkerAdapter;

public class Images {

	public static final ImageWorkerAdapter imageThumbWorkerUrlsAdapter = new ImageWorkerAdapter() {
	};
}
