/* Stand-in for the Baidu Map SDK (not reachable from Maven Central here; needs native libraries and a key):
 * nothing to initialise for the plain map views. */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	public static void initialize(Context context) {
	}
}
