/*
 * Stand-in for the Yahoo YQL weather queries WeatherService makes (query.yahooapis.com/v1/public/yql, retired in
 * 2019): a small working replacement on 127.0.0.1 that answers "select woeid from geo.places where text='(lat,lng)'"
 * with the nearest place it knows, and "select item.condition from weather.forecast where woeid=N AND u='c'" with
 * that place's condition code and temperature, in YQL's JSON shape. Places and conditions are given by the tests.
 */
package com.cynerix.goup.hosts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class WeatherServer {

	private static final Pattern PLACE = Pattern.compile("select woeid from geo\\.places where text='\\((-?[0-9.]+),(-?[0-9.]+)\\)'");
	private static final Pattern CONDITION = Pattern.compile("select item\\.condition from weather\\.forecast where woeid=([0-9]+) AND u='c'");

	private static final Map<Integer, double[]> places = new HashMap<Integer, double[]>(); // woeid -> lat, lng
	private static final Map<Integer, int[]> conditions = new HashMap<Integer, int[]>(); // woeid -> code, temp (C)
	// the positions looked up, as the query gave them
	public static final List<String> positions = new ArrayList<String>();

	public static synchronized void place(int woeid, double lat, double lng) {
		places.put(woeid, new double[] { lat, lng });
	}

	public static synchronized void condition(int woeid, int code, int tempC) {
		conditions.put(woeid, new int[] { code, tempC });
	}

	public static void start() {
		Hosts.serve("weather", "/yql", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> params = Hosts.params(exchange.getRequestURI().getRawQuery(), "UTF-8");
				String q = params.get("q") == null ? "" : params.get("q");
				if (!"json".equals(params.get("format"))) {
					Hosts.reply(exchange, 400, "{\"error\":{\"description\":\"format\"}}");
					return;
				}
				Matcher place = PLACE.matcher(q);
				Matcher condition = CONDITION.matcher(q);
				if (place.matches()) {
					Hosts.reply(exchange, 200, placeAnswer(Double.parseDouble(place.group(1)), Double.parseDouble(place.group(2))));
				} else if (condition.matches()) {
					Hosts.reply(exchange, 200, conditionAnswer(Integer.parseInt(condition.group(1))));
				} else {
					Hosts.reply(exchange, 400, "{\"error\":{\"description\":\"Query syntax error(s)\"}}");
				}
			}
		});
	}

	private static synchronized String placeAnswer(double lat, double lng) {
		positions.add(lat + "," + lng);
		Integer nearest = null;
		double best = Double.MAX_VALUE;
		for (Map.Entry<Integer, double[]> e : places.entrySet()) {
			double d = Math.pow(e.getValue()[0] - lat, 2) + Math.pow(e.getValue()[1] - lng, 2);
			if (d < best) {
				best = d;
				nearest = e.getKey();
			}
		}
		if (nearest == null) {
			return "{\"query\":{\"count\":0,\"results\":null}}";
		}
		return "{\"query\":{\"count\":1,\"results\":{\"place\":{\"woeid\":\"" + nearest + "\"}}}}";
	}

	private static synchronized String conditionAnswer(int woeid) {
		int[] c = conditions.get(woeid);
		if (c == null) {
			return "{\"query\":{\"count\":0,\"results\":null}}";
		}
		return "{\"query\":{\"count\":1,\"results\":{\"channel\":{\"item\":{\"condition\":{\"code\":\"" + c[0]
				+ "\",\"temp\":\"" + c[1] + "\"}}}}}}";
	}
}
