package com.fendaza.until;

import android.util.Log;

import com.bluefay.core.BLFile;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET requests to the app server. Also the one place that reads the server setting: the JVM
 * system property "watchassistant.server" (e.g. http://127.0.0.1:43210).
 */
public class HttpChannel {
	private static final String TAG = "HttpChannel";
	private static HttpChannel sInstance;

	public static synchronized HttpChannel getInstance() {
		if (sInstance == null) {
			sInstance = new HttpChannel();
		}
		return sInstance;
	}

	/**
	 * With the setting "watchassistant.server" given, url's scheme://host[:port] is replaced by it,
	 * keeping path and query; without it, url is returned as it is.
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty("watchassistant.server");
		if (server == null || server.isEmpty() || url == null) {
			return url;
		}
		int start = url.indexOf("://");
		if (start < 0) {
			return url;
		}
		int end = start + 3;
		while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
			end++;
		}
		if (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		return server + url.substring(end);
	}

	/** Callers put plain text (Chinese names) in the query: sent as UTF-8 percent escapes, as on the phone. */
	private static String encode(String url) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes("UTF-8")) {
			if (b < 0x21 || b > 0x7e) {
				sb.append(String.format("%%%02X", b & 0xff));
			} else {
				sb.append((char) b);
			}
		}
		return sb.toString();
	}

	/**
	 * The reply body, or null when the request fails or the server does not answer 200. extra is
	 * not used (null at every call).
	 */
	public String get(String url, Object extra) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(encode(serverUrl(url))).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Log.d(TAG, "get " + url + " answered " + code);
				return null;
			}
			return new String(BLFile.getData(conn.getInputStream()), "UTF-8");
		} catch (Exception e) {
			Log.d(TAG, "get " + url + " failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
