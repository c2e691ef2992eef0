/*
 * Stand-in for the friend feed of the maker's PHP server (http://203.0.113.10/friends/list_updates.php, and the
 * users' pictures it links): a small working replacement on 127.0.0.1 that keeps the users and the updates they post
 * (0 text, 1 route with its map, 2 daily medal, 3 lifetime medal; given by the tests, as no caller posts) and lists
 * them newest first in the shape FriendFragment's feed parser reads. Serves only its own paths under "/friends",
 * beside FriendsServer (the phone sign-up part of the same server).
 */
package com.cynerix.goup.hosts;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class FriendFeedServer {

	private static final List<JSONObject> users = new ArrayList<JSONObject>();
	private static final List<JSONObject> updates = new ArrayList<JSONObject>();

	public static void start() {
		Hosts.serve(null, "/friends/list_updates.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					Hosts.reply(exchange, 200, feed().toString());
				} catch (JSONException e) {
					Hosts.reply(exchange, 500, "");
				}
			}
		});
		Hosts.serve(null, "/friends/pictures/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				picture(exchange);
			}
		});
		// the same address FriendsServer gives the setting, so that the feed is found with or without it
		System.setProperty("goup.url.friends", Hosts.url("/friends"));
	}

	// a user of the server; returns the user's id
	public static synchronized int addUser(String firstName, String lastName, String email, String phone, int gender,
			double heightCm, double weightKg) {
		try {
			int id = users.size() + 1;
			JSONObject user = new JSONObject();
			user.put("user_id", id);
			user.put("first_name", firstName);
			user.put("last_name", lastName);
			user.put("esn", "");
			user.put("picture_url", Hosts.url("/friends/pictures/" + id + ".png"));
			user.put("date_of_birth", "1980-01-01");
			user.put("password", "");
			user.put("email", email);
			user.put("phone", phone);
			user.put("gender", String.valueOf(gender));
			user.put("height_cm", heightCm);
			user.put("weight_kg", weightKg);
			user.put("height_in", Math.round(heightCm / 2.54 * 100) / 100.0);
			user.put("weight_lb", Math.round(weightKg * 2.2046226 * 100) / 100.0);
			users.add(user);
			return id;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// an update a user posts: type 0 text; 1 route (detail "map": distance_mile, distance_m, path "[[lat,lng],...]");
	// 2 daily medal and 3 lifetime medal (detail "daily_medal" / "life_medal": medal_type)
	public static synchronized void post(int userId, int type, String info, JSONObject detail) {
		String[] details = { null, "map", "daily_medal", "life_medal" };
		if (userId < 1 || userId > users.size() || type < 0 || type > 3 || (type > 0 && detail == null)) {
			throw new IllegalArgumentException("no such user or update type");
		}
		try {
			String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
			JSONObject update = new JSONObject();
			update.put("update_id", updates.size() + 1);
			update.put("user_id", userId);
			update.put("update_type", type);
			update.put("update_info", info);
			update.put("create_on", now);
			update.put("update_on", now);
			update.put("ip", "127.0.0.1");
			if (type > 0) {
				update.put(details[type], detail);
			}
			updates.add(update);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized void clear() {
		users.clear();
		updates.clear();
	}

	// the updates, newest first, each with its poster's profile
	private static synchronized JSONArray feed() throws JSONException {
		JSONArray feed = new JSONArray();
		for (int i = updates.size() - 1; i >= 0; i--) {
			JSONObject update = new JSONObject(updates.get(i).toString());
			JSONObject user = users.get(update.getInt("user_id") - 1);
			for (java.util.Iterator<String> keys = user.keys(); keys.hasNext();) {
				String key = keys.next();
				update.put(key, user.get(key));
			}
			feed.put(update);
		}
		return feed;
	}

	// a user's picture: a small PNG in a colour of its own
	private static void picture(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/friends/pictures/".length());
		int id;
		try {
			id = Integer.parseInt(name.replace(".png", ""));
		} catch (NumberFormatException e) {
			id = 0;
		}
		synchronized (FriendFeedServer.class) {
			if (id < 1 || id > users.size()) {
				Hosts.reply(exchange, 404, "");
				return;
			}
		}
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {
				image.setRGB(x, y, id * 0x3355AA);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, out.size());
		exchange.getResponseBody().write(out.toByteArray());
		exchange.close();
	}
}
