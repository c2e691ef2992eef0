/*
 * Two static helpers: one turns a version string into a number, and one asks the reverse geocoder
 * over HTTP for an address text.
 */
package com.cynerix.goup.util;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public class HttpUtils {

	private static final String TAG = "HttpUtils";

	private Context context;

	public HttpUtils(Context context) {
		this.context = context;
	}

	// The digits of a firmware version as one number, e.g. "V1.05" -> 105; 0 when there are none
	public static int stringSubByBle(String version) {
		if (version == null) {
			return 0;
		}
		// Every non-digit is dropped, so "V1.05" and "V10.5" both give 105; more digits than an
		// int holds make parseInt throw NumberFormatException.
		String digits = version.replaceAll("[^0-9]", "");
		if (digits.length() == 0) {
			return 0;
		}
		return Integer.parseInt(digits);
	}

	// The address at a position, from the reverse geocoder (Baidu's geocoder/v2 form); null when it has none
	public static String getAddress(double lat, double lng)
			throws ClientProtocolException, URISyntaxException, IOException, JSONException {
		// %f with Locale.US prints six decimals with a dot, so 22.5, 114.1 becomes
		// location=22.500000,114.100000.
		String url = String.format(Locale.US, "%s/geocoder/v2/?location=%f,%f&output=json", ServerUrls.geocoder(),
				lat, lng);
		DLog.e(TAG, "getAddress:" + url);
		// A blocking call, so it cannot run on Android's main thread; network failures surface as
		// the declared exceptions.
		HttpResponse response = new DefaultHttpClient().execute(new HttpGet(new URI(url)));
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			return null;
		}
		JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		// A non-zero status in the JSON body means no result; a missing key throws JSONException
		// instead.
		if (json.getInt("status") != 0) {
			return null;
		}
		return json.getJSONObject("result").getString("formatted_address");
	}
}
