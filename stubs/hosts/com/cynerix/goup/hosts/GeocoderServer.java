/*
 * Stand-in for the reverse geocoder HttpUtils.getAddress asks (Baidu's geocoder/v2: location=lat,lng&output=json):
 * a plain stand-in on 127.0.0.1 that answers with the address nearest to the position among those the tests give.
 */
package com.cynerix.goup.hosts;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class GeocoderServer {

	private static final Map<String, double[]> addresses = new HashMap<String, double[]>();

	public static synchronized void address(String formattedAddress, double lat, double lng) {
		addresses.put(formattedAddress, new double[] { lat, lng });
	}

	public static void start() {
		Hosts.serve("geocoder", "/geocoder", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> params = Hosts.params(exchange.getRequestURI().getRawQuery(), "UTF-8");
				String[] location = params.get("location") == null ? new String[0] : params.get("location").split(",");
				if (!exchange.getRequestURI().getPath().equals("/geocoder/geocoder/v2/") || location.length != 2) {
					Hosts.reply(exchange, 200, "{\"status\":2,\"message\":\"Parameter Invalid\"}");
					return;
				}
				String address = nearest(Double.parseDouble(location[0]), Double.parseDouble(location[1]));
				if (address == null) {
					Hosts.reply(exchange, 200, "{\"status\":1,\"message\":\"No result\"}");
					return;
				}
				Hosts.reply(exchange, 200, "{\"status\":0,\"result\":{\"formatted_address\":" + JSONObject.quote(address) + "}}");
			}
		});
	}

	private static synchronized String nearest(double lat, double lng) {
		String nearest = null;
		double best = Double.MAX_VALUE;
		for (Map.Entry<String, double[]> e : addresses.entrySet()) {
			double d = Math.pow(e.getValue()[0] - lat, 2) + Math.pow(e.getValue()[1] - lng, 2);
			if (d < best) {
				best = d;
				nearest = e.getKey();
			}
		}
		return nearest;
	}
}
