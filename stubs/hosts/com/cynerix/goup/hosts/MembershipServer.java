/*
 * Stand-in for the maker's membership API (http://www.membership.example/api, RegistrationManager's e-mail
 * sign-up, log-in and password reset): keeps the accounts it registers and checks e-mails and passwords.
 * POST JSON: register {first_name,last_name,email,password} -> 200 {user_id,email} or 409 (e-mail used);
 * authenticate {email,password} -> 200 {user_id,token,email} or 401; reset-password {email} -> 200 or 404.
 */
package com.cynerix.goup.hosts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class MembershipServer implements HttpHandler {

	// accounts by e-mail
	private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	// e-mails a reset mail was sent to
	private final List<String> resetMails = new ArrayList<String>();

	/** Serves a new, empty API and points the app's "membership" setting at it. */
	public static MembershipServer start() {
		MembershipServer server = new MembershipServer();
		Hosts.serve("membership", "/api", server);
		return server;
	}

	public synchronized List<String> resetMails() {
		return new ArrayList<String>(resetMails);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String call = exchange.getRequestURI().getPath().substring("/api/".length());
		try {
			JSONObject request = new JSONObject(Hosts.body(exchange));
			String email = request.optString("email");
			JSONObject user = users.get(email);
			if (call.equals("register")) {
				if (user != null) {
					Hosts.reply(exchange, 409, "");
					return;
				}
				user = new JSONObject();
				user.put("user_id", users.size() + 1);
				user.put("first_name", request.optString("first_name"));
				user.put("last_name", request.optString("last_name"));
				user.put("email", email);
				user.put("password", request.getString("password"));
				users.put(email, user);
				Hosts.reply(exchange, 200, new JSONObject().put("user_id", user.getInt("user_id")).put("email", email).toString());
			} else if (call.equals("authenticate")) {
				if (user == null || !user.getString("password").equals(request.optString("password"))) {
					Hosts.reply(exchange, 401, "");
					return;
				}
				JSONObject answer = new JSONObject();
				answer.put("user_id", String.valueOf(user.getInt("user_id")));
				answer.put("token", UUID.randomUUID().toString());
				answer.put("email", email);
				Hosts.reply(exchange, 200, answer.toString());
			} else if (call.equals("reset-password")) {
				if (user == null) {
					Hosts.reply(exchange, 404, "");
					return;
				}
				resetMails.add(email);
				Hosts.reply(exchange, 200, new JSONObject().put("email", email).toString());
			} else {
				Hosts.reply(exchange, 404, "");
			}
		} catch (JSONException e) {
			Hosts.reply(exchange, 400, "");
		}
	}
}
