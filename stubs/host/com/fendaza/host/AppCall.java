/*
 * One call to the replacement app server (host glue, not part of the app): path, the query's
 * "method", the other query parameters (decoded) and the request body.
 */
package com.fendaza.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

public class AppCall {

	public final String path;
	/** The query parameter "method", or null. */
	public final String method;
	public final byte[] body;
	/** The request's Content-Type header, or null. */
	public final String contentType;
	/** The reply's HTTP status; an area sets it when it answers other than 200. */
	public int status = 200;
	private final Map<String, String> params;

	AppCall(HttpExchange exchange) throws IOException {
		path = exchange.getRequestURI().getPath();
		params = parseQuery(exchange.getRequestURI().getRawQuery());
		method = params.get("method");
		body = exchange.getRequestBody().readAllBytes();
		contentType = exchange.getRequestHeaders().getFirst("Content-Type");
	}

	/** The call's name in the routing table: path, plus "?method=" and the method when there is one. */
	public String name() {
		return method == null ? path : path + "?method=" + method;
	}

	/** A query parameter, or null when absent. A name given twice keeps its last value. */
	public String param(String name) {
		return params.get(name);
	}

	/** A query parameter as a number, or -1 when absent or not a number. */
	public long number(String name) {
		try {
			return Long.parseLong(params.get(name).trim());
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * The page of items (newest first, each at its time) that searchtime, direction and
	 * downloadlimit ask for, newest first: direction 1 the latest older than searchtime, 2 the
	 * oldest newer than it, at most downloadlimit of them; null for bad values.
	 */
	public <T> List<T> page(List<T> newestFirst, ToLongFunction<T> time) {
		long searchTime = number("searchtime");
		long direction = number("direction");
		long limit = number("downloadlimit");
		if ((direction != 1 && direction != 2) || limit < 1) {
			return null;
		}
		List<T> items = new ArrayList<T>();
		for (T item : newestFirst) {
			if (direction == 1 ? time.applyAsLong(item) < searchTime : time.applyAsLong(item) > searchTime) {
				items.add(item);
			}
		}
		return direction == 1 ? items.subList(0, (int) Math.min(limit, items.size()))
				: items.subList((int) Math.max(0, items.size() - limit), items.size());
	}

	public String bodyText() {
		return new String(body, StandardCharsets.UTF_8);
	}

	/*
	 * The server reads the request line byte by byte into chars, so the raw query is turned back
	 * into bytes first; then %XX escapes and '+' are decoded and the bytes read as UTF-8.
	 */
	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw == null) {
			return map;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(decode(name), decode(value));
		}
		return map;
	}

	private static String decode(String text) {
		byte[] in = text.getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < in.length; i++) {
			if (in[i] == '+') {
				out.write(' ');
			} else if (in[i] == '%' && i + 2 < in.length && hex(in[i + 1]) >= 0 && hex(in[i + 2]) >= 0) {
				out.write(hex(in[i + 1]) * 16 + hex(in[i + 2]));
				i += 2;
			} else {
				out.write(in[i]);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static int hex(byte b) {
		return Character.digit(b, 16);
	}
}
