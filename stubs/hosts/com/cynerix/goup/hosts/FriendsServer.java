/*
 * Stand-in for the maker's PHP server (http://203.0.113.10/friends, RegistrationManager's phone sign-up and
 * log-in): GET <name>.php?k=v (GB2312). It makes an activation code for each phone that asks for one (no SMS
 * is sent: tests read it with code(phone)), checks it, and keeps the users it creates by phone or e-mail.
 * The friend feed (list_updates.php) is served by its own stand-in.
 */
package com.cynerix.goup.hosts;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class FriendsServer implements HttpHandler {

	private final Random random = new Random();
	// the last activation code sent to each phone
	private final Map<String, String> codes = new HashMap<String, String>();
	// user ids by phone and by e-mail; passwords by e-mail
	private final Map<String, Integer> phoneUsers = new HashMap<String, Integer>();
	private final Map<String, Integer> emailUsers = new HashMap<String, Integer>();
	private final Map<String, String> passwords = new HashMap<String, String>();
	private int lastUserId = 0;

	/** Serves a new, empty server and points the app's "friends" setting at it. */
	public static FriendsServer start() {
		FriendsServer server = new FriendsServer();
		Hosts.serve("friends", "/friends", server);
		return server;
	}

	/** The activation code the phone was sent, or null. */
	public synchronized String code(String phone) {
		return codes.get(phone);
	}

	public synchronized boolean hasPhoneUser(String phone) {
		return phoneUsers.containsKey(phone);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String call = exchange.getRequestURI().getPath().substring("/friends/".length());
		Map<String, String> p = Hosts.params(exchange.getRequestURI().getRawQuery(), "GB2312");
		String phone = p.get("phone");
		String email = p.get("email");
		boolean validCode = phone != null && codes.containsKey(phone) && codes.get(phone).equals(p.get("code"));
		if (call.equals("request_activation_code.php") && phone != null) {
			codes.put(phone, String.format("%06d", random.nextInt(1000000)));
			Hosts.reply(exchange, 200, "{\"success\":\"true\"}");
		} else if (call.equals("validate_activation_code.php")) {
			Hosts.reply(exchange, 200, "{\"success\":\"" + validCode + "\"}");
		} else if (call.equals("get_user_id_by_phone.php")) {
			// "3": wrong code, "1": a user has this phone, "0": none
			Hosts.reply(exchange, 200, !validCode ? result("3", null) : result(phoneUsers.containsKey(phone) ? "1" : "0", phoneUsers.get(phone)));
		} else if (call.equals("create_user_by_phone.php")) {
			// "0": created, "1": the phone is used, "3": wrong code
			if (!validCode) {
				Hosts.reply(exchange, 200, result("3", null));
			} else if (phoneUsers.containsKey(phone)) {
				Hosts.reply(exchange, 200, result("1", phoneUsers.get(phone)));
			} else {
				phoneUsers.put(phone, ++lastUserId);
				Hosts.reply(exchange, 200, result("0", lastUserId));
			}
		} else if (call.equals("get_user_id_by_email.php") && email != null) {
			boolean known = emailUsers.containsKey(email) && passwords.get(email).equals(p.get("password"));
			Hosts.reply(exchange, 200, known ? result("1", emailUsers.get(email)) : result("0", null));
		} else if (call.equals("create_user_by_email.php") && email != null && p.get("password") != null) {
			if (emailUsers.containsKey(email)) {
				Hosts.reply(exchange, 200, result("1", emailUsers.get(email)));
			} else {
				emailUsers.put(email, ++lastUserId);
				passwords.put(email, p.get("password"));
				Hosts.reply(exchange, 200, result("0", lastUserId));
			}
		} else {
			Hosts.reply(exchange, 404, "");
		}
	}

	private static String result(String result, Integer userId) {
		return "{\"result\":\"" + result + "\"" + (userId == null ? "" : ",\"user_id\":\"" + userId + "\"") + "}";
	}
}
