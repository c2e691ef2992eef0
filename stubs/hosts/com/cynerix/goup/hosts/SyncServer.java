/*
 * Stand-in for the maker's sync service (https://www.sync-service.example/api: CloudManager POSTs users, profiles,
 * settings, activities, sleeps and workouts there): a small working replacement on 127.0.0.1 that checks each upload
 * (JSON with a user_id; the day records with their start time) and keeps them per user, for the tests to read back.
 */
package com.cynerix.goup.hosts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class SyncServer {

	private static final List<String> KINDS = Arrays.asList("users", "profiles", "settings", "activities", "sleeps", "workouts");
	private static final Map<String, List<JSONObject>> uploads = new HashMap<String, List<JSONObject>>();

	public static void start() {
		Hosts.serve("sync", "/sync", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				String kind = path.startsWith("/sync/") ? path.substring("/sync/".length()) : "";
				if (!KINDS.contains(kind) || !exchange.getRequestMethod().equals("POST")) {
					Hosts.reply(exchange, 404, "{\"error\":\"not found\"}");
					return;
				}
				String type = exchange.getRequestHeaders().getFirst("Content-Type");
				try {
					JSONObject record = new JSONObject(Hosts.body(exchange));
					boolean dayRecord = kind.equals("activities") || kind.equals("sleeps") || kind.equals("workouts");
					if (type == null || !type.startsWith("application/json") || !record.has("user_id")
							|| (dayRecord && !record.has("start_time"))) {
						Hosts.reply(exchange, 400, "{\"error\":\"bad record\"}");
						return;
					}
					synchronized (SyncServer.class) {
						uploads(record.getInt("user_id"), kind).add(record);
					}
					Hosts.reply(exchange, 200, "{\"status\":\"ok\"}");
				} catch (JSONException e) {
					Hosts.reply(exchange, 400, "{\"error\":\"not json\"}");
				}
			}
		});
	}

	// what a user uploaded of a kind ("users", "profiles", "settings", "activities", "sleeps", "workouts"), in order
	public static synchronized List<JSONObject> uploads(int userId, String kind) {
		String key = userId + "/" + kind;
		if (!uploads.containsKey(key)) {
			uploads.put(key, new ArrayList<JSONObject>());
		}
		return uploads.get(key);
	}
}
