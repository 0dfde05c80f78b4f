package com.fendaza.until;

import android.util.Log;

import com.bluefay.core.BLFile;

import com.qiniu.android.collect.Config;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.Dns;
import com.qiniu.android.storage.Configuration;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Collections;
import java.util.List;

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

	/**
	 * The picture upload service's configuration: with the setting given, uploads go to its host
	 * over plain http and the SDK reports no statistics; without it, the SDK's own defaults.
	 */
	public static Configuration uploadConfiguration() {
		String server = serverUrl("http://upload/");
		if (server.equals("http://upload/")) {
			return new Configuration.Builder().build();
		}
		final String host = server.substring(server.indexOf("://") + 3, server.length() - 1);
		Config.isRecord = false;
		Config.isUpload = false;
		return new Configuration.Builder().zone(new FixedZone(new String[] { host })).useHttps(false)
				.dns(new Dns() {
					@Override
					public List<InetAddress> lookup(String hostname) throws java.net.UnknownHostException {
						return Collections.singletonList(InetAddress.getByName(hostname.split(":")[0]));
					}
				}).build();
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
