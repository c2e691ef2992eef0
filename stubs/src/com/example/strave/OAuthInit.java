/* Stand-in for the OAuth helper the app took from a Strava sample (com.example.strave, no published artifact):
 * exchanges an authorization code for an access token at the token URL it is given. */
package com.example.strave;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.codehaus.jettison.json.JSONObject;

public class OAuthInit {
	private String clientId;
	private String clientSecret;
	private String redirectUri;

	public OAuthInit(String clientId, String clientSecret, String redirectUri) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.redirectUri = redirectUri;
	}

	// POSTs the code (grant_type=authorization_code); returns "access_token" of the reply, or null on failure
	public String getAccessToken(String code, String tokenUrl) {
		try {
			String body = "client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8")
					+ "&code=" + URLEncoder.encode(code, "UTF-8") + "&grant_type=authorization_code"
					+ "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL(tokenUrl).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			JSONObject json = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
			in.close();
			conn.disconnect();
			return json.optString("access_token", null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
