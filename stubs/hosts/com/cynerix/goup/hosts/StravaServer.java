/*
 * Stand-in for Strava (www.strava.com: OAuth at /oauth/authorize and /oauth/token, activities at /api/v3/activities):
 * a plain stand-in on 127.0.0.1 that links the app by OAuthServer and keeps the activities it is sent, for the tests.
 */
package com.cynerix.goup.hosts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class StravaServer {

	public static final OAuthServer oauth = new OAuthServer();
	// the created activities, as the form fields they were sent with
	public static final List<Map<String, String>> activities = new ArrayList<Map<String, String>>();

	public static void start() {
		Hosts.serve("strava", "/strava", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath().substring("/strava".length());
				if (path.equals("/oauth/authorize")) {
					oauth.authorize(exchange);
				} else if (path.equals("/oauth/token") && exchange.getRequestMethod().equals("POST")) {
					oauth.token(exchange);
				} else if (path.equals("/api/v3/activities") && exchange.getRequestMethod().equals("POST")) {
					if (oauth.authorized(exchange)) {
						createActivity(exchange);
					}
				} else {
					Hosts.reply(exchange, 404, "{\"message\":\"Record Not Found\"}");
				}
			}
		});
	}

	private static void createActivity(HttpExchange exchange) throws IOException {
		Map<String, String> form = Hosts.params(Hosts.body(exchange), "UTF-8");
		if (form.get("name") == null || form.get("type") == null || form.get("start_date_local") == null
				|| form.get("elapsed_time") == null) {
			Hosts.reply(exchange, 400, "{\"message\":\"Bad Request\"}");
			return;
		}
		synchronized (activities) {
			activities.add(form);
		}
		Hosts.reply(exchange, 201, new JSONObject(form).toString());
	}
}
