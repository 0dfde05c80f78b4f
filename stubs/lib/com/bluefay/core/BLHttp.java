/*
 * Replacement of the bluefay library's com.bluefay.core.BLHttp: only the members this app calls.
 * post1 sends the body as given over HttpURLConnection to the app server, through the one server
 * setting (HttpChannel.serverUrl), and gives back the reply body, or null on any failure.
 */
package com.bluefay.core;

import com.fendaza.until.HttpChannel;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BLHttp {

	public static String post1(String url, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(HttpChannel.serverUrl(url)).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			byte[] data = (body == null ? "" : body).getBytes("UTF-8");
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				BLLog.d("BLHttp.post1 " + url + " answered " + code);
				return null;
			}
			return new String(BLFile.getData(conn.getInputStream()), "UTF-8");
		} catch (Exception e) {
			BLLog.d("BLHttp.post1 " + url + " failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
