/*
 * Stand-in for Under Armour's MapMyFitness API (authorize page /oauth2/uacf/authorize/, token
 * /oauth2/uacf/access_token/, workouts /workout/): a plain stand-in on 127.0.0.1 that links the app by OAuthServer
 * and keeps the workouts it is sent, for the tests.
 */
package com.cynerix.goup.hosts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Serves authorize on one host, and token and workout POSTs on the other; a workout is kept and
 * echoed with 201 only if OAuthServer accepts it and it carries an Api-Key header, activity_type,
 * start_datetime and aggregates.
 */
public class UnderArmourServer {

	public static final OAuthServer oauth = new OAuthServer();
	public static final List<JSONObject> workouts = new ArrayList<JSONObject>();

	public static void start() {
		Hosts.serve("underArmour", "/ua", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				if (exchange.getRequestURI().getPath().equals("/ua/oauth2/uacf/authorize/")) {
					oauth.authorize(exchange);
				} else {
					Hosts.reply(exchange, 404, "");
				}
			}
		});
		Hosts.serve("underArmourApi", "/ua-api", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath().substring("/ua-api".length());
				boolean post = exchange.getRequestMethod().equals("POST");
				if (path.equals("/oauth2/uacf/access_token/") && post) {
					oauth.token(exchange);
				} else if (path.equals("/workout/") && post) {
					if (oauth.authorized(exchange)) {
						addWorkout(exchange);
					}
				} else {
					Hosts.reply(exchange, 404, "");
				}
			}
		});
	}

	private static void addWorkout(HttpExchange exchange) throws IOException {
		try {
			JSONObject workout = new JSONObject(Hosts.body(exchange));
			if (exchange.getRequestHeaders().getFirst("Api-Key") == null || !workout.has("activity_type")
					|| !workout.has("start_datetime") || !workout.has("aggregates")) {
				Hosts.reply(exchange, 400, "");
				return;
			}
			synchronized (workouts) {
				workouts.add(workout);
			}
			Hosts.reply(exchange, 201, workout.toString());
		} catch (JSONException e) {
			Hosts.reply(exchange, 400, "");
		}
	}
}
