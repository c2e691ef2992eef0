/*
 * Stand-in for the OAuth 2 steps that Strava, RunKeeper and Under Armour share (authorize page, code for token,
 * Bearer check of the API calls): the authorize page offers "allow" and "deny" links back to the app's redirect
 * address; an allowed code, sent once with its client id, gives a token; the API calls must carry a token given here.
 */
package com.cynerix.goup.hosts;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

public class OAuthServer {

	private final Map<String, String> codes = new HashMap<String, String>(); // code -> client id
	private final Set<String> tokens = new HashSet<String>();

	// GET ...authorize?client_id&redirect_uri[&state]: the page the user allows or denies the app on
	public synchronized void authorize(HttpExchange exchange) throws IOException {
		Map<String, String> query = Hosts.params(exchange.getRequestURI().getRawQuery(), "UTF-8");
		String clientId = query.get("client_id");
		String redirect = query.get("redirect_uri");
		if (clientId == null || redirect == null || !"code".equals(query.get("response_type"))) {
			Hosts.reply(exchange, 400, "{\"error\":\"invalid_request\"}");
			return;
		}
		String code = UUID.randomUUID().toString().replace("-", "");
		codes.put(code, clientId);
		String state = query.get("state") == null ? "" : "&state=" + URLEncoder.encode(query.get("state"), "UTF-8");
		String back = redirect + (redirect.contains("?") ? "&" : "?");
		String page = "<html><body><p>Allow " + clientId + " to upload your activities?</p>"
				+ "<a id=\"allow\" href=\"" + back + "code=" + code + state + "\">Authorize</a> "
				+ "<a id=\"deny\" href=\"" + back + "error=access_denied" + state + "\">Cancel</a></body></html>";
		byte[] bytes = page.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	// POST form client_id, code, grant_type=authorization_code -> {"access_token"}; a code serves once
	public synchronized void token(HttpExchange exchange) throws IOException {
		Map<String, String> form = Hosts.params(Hosts.body(exchange), "UTF-8");
		String clientId = codes.remove(form.get("code") == null ? "" : form.get("code"));
		if (clientId == null || !clientId.equals(form.get("client_id")) || !"authorization_code".equals(form.get("grant_type"))) {
			Hosts.reply(exchange, 400, "{\"error\":\"invalid_grant\"}");
			return;
		}
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		Hosts.reply(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\"}");
	}

	// whether the call carries a token given here; else answers 401
	public synchronized boolean authorized(HttpExchange exchange) throws IOException {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("Bearer ") && tokens.contains(header.substring(7))) {
			return true;
		}
		Hosts.reply(exchange, 401, "{\"error\":\"unauthorized\"}");
		return false;
	}

	// the page at url, fetched as the app's WebView would load it
	public static String open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
		String page = scanner.hasNext() ? scanner.next() : "";
		conn.disconnect();
		return page;
	}

	// the address a link of the authorize page ("allow" or "deny") leads to, as a user's tap would follow it
	public static String link(String page, String id) {
		Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]*)\"").matcher(page);
		return m.find() ? m.group(1) : null;
	}
}
