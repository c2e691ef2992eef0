package com.cynerix.goup.util;

/**
 * Base URLs of the servers the app talks to (no trailing slash; the callers add the paths).
 * A run or a test points one elsewhere with the system property "goup.url.<name>",
 * e.g. -Dgoup.url.sync=http://127.0.0.1:8080/api
 */
public class ServerUrls {

	// the maker's PHP server: activation codes, users by phone, friend feed
	public static String friends() { return get("friends", "http://203.0.113.10/friends"); }
	// the membership API: register, authenticate, reset-password
	public static String membership() { return get("membership", "http://www.membership.example/api"); }
	// the online manual's site (UseManualFragment)
	public static String manual() { return get("manual", "https://help.manuals-site.example"); }
	// the sync service CloudManager uploads to
	public static String sync() { return get("sync", "https://www.sync-service.example/api"); }
	// the weather queries (YQL)
	public static String weather() { return get("weather", "http://query.yahooapis.com/v1/public/yql"); }
	// the reverse geocoder
	public static String geocoder() { return get("geocoder", "http://api.map.baidu.com"); }
	// Strava: OAuth (/oauth/...) and API (/api/v3/...)
	public static String strava() { return get("strava", "https://www.strava.com"); }
	// RunKeeper OAuth (/apps/...) and Health Graph API
	public static String runKeeper() { return get("runKeeper", "https://runkeeper.com"); }
	public static String runKeeperApi() { return get("runKeeperApi", "https://api.runkeeper.com"); }
	// Under Armour OAuth and API
	public static String underArmour() { return get("underArmour", "https://www.mapmyfitness.com/v7.1"); }
	public static String underArmourApi() { return get("underArmourApi", "https://api.ua.com/v7.1"); }

	private static String get(String name, String defaultUrl) {
		return System.getProperty("goup.url." + name, defaultUrl);
	}
}
