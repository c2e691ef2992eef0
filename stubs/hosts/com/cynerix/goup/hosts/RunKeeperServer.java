/*
 * Stand-in for RunKeeper's Health Graph (runkeeper.com/apps/authorize and /apps/token; api.runkeeper.com/user and
 * the fitness-activities resource it names): a plain stand-in on 127.0.0.1 that links the app by OAuthServer and
 * keeps the fitness activities it is sent, for the tests.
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
 * Serves only the OAuth authorize and token paths, a fixed /user document and, once OAuthServer
 * accepts the request, new fitness activities; it checks only the Content-Type and the type,
 * start_time and duration fields, and gives each activity's 1-based place in the list as its
 * Location id.
 */
public class RunKeeperServer {

	public static final OAuthServer oauth = new OAuthServer();
	public static final List<JSONObject> fitnessActivities = new ArrayList<JSONObject>();

	public static void start() {
		Hosts.serve("runKeeper", "/runkeeper", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath().substring("/runkeeper".length());
				if (path.equals("/apps/authorize")) {
					oauth.authorize(exchange);
				} else if (path.equals("/apps/token") && exchange.getRequestMethod().equals("POST")) {
					oauth.token(exchange);
				} else {
					Hosts.reply(exchange, 404, "");
				}
			}
		});
		Hosts.serve("runKeeperApi", "/runkeeper-api", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath().substring("/runkeeper-api".length());
				if (!oauth.authorized(exchange)) {
					return;
				}
				if (path.equals("/user")) {
					Hosts.reply(exchange, 200, "{\"userID\":1,\"fitness_activities\":\"/fitnessActivities\",\"weight\":\"/weight\"}");
				} else if (path.equals("/fitnessActivities") && exchange.getRequestMethod().equals("POST")) {
					addFitnessActivity(exchange);
				} else {
					Hosts.reply(exchange, 404, "");
				}
			}
		});
	}

	private static void addFitnessActivity(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		try {
			JSONObject activity = new JSONObject(Hosts.body(exchange));
			if (!"application/vnd.com.runkeeper.NewFitnessActivity+json".equals(type) || !activity.has("type")
					|| !activity.has("start_time") || !activity.has("duration")) {
				Hosts.reply(exchange, 400, "");
				return;
			}
			int id;
			synchronized (fitnessActivities) {
				fitnessActivities.add(activity);
				id = fitnessActivities.size();
			}
			exchange.getResponseHeaders().set("Location", "/fitnessActivities/" + id);
			Hosts.reply(exchange, 201, "");
		} catch (JSONException e) {
			Hosts.reply(exchange, 400, "");
		}
	}
}
