/*
 * Stand-in for the servers the app talks to (the maker's servers and the third-party services, which can't be
 * had here): one HTTP server on 127.0.0.1 for the tests and the start. Each replacement registers its paths on
 * it, and point() sets the app's server setting (util.ServerUrls, system property "goup.url.<name>") to it.
 */
package com.cynerix.goup.hosts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class Hosts {

	private static HttpServer server;

	public static synchronized HttpServer start() {
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			server.start();
		}
		return server;
	}

	public static String url(String path) {
		return "http://127.0.0.1:" + start().getAddress().getPort() + path;
	}

	// serves path with handler, and points the app's setting name at it
	public static synchronized void serve(String name, String path, HttpHandler handler) {
		HttpServer s = start();
		try {
			s.removeContext(path);
		} catch (IllegalArgumentException e) {
			// not served yet
		}
		s.createContext(path, handler);
		if (name != null) {
			System.setProperty("goup.url." + name, url(path));
		}
	}

	public static String body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	// the query's (or a form body's) parameters, decoded with the given charset
	public static Map<String, String> params(String query, String charset) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (query == null) {
			return params;
		}
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				params.put(URLDecoder.decode(pair.substring(0, i), charset), URLDecoder.decode(pair.substring(i + 1), charset));
			}
		}
		return params;
	}

	public static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
