/*
 * The picture upload service of the replacement app server (host glue, not part of the app): stands
 * in for the Qiniu upload host. The app's UploadManager, set to a fixed zone on this server's host,
 * posts a multipart form (key, token, x: parameters, crc32, file) to the root "/"; the answer is 200
 * with an X-Reqid header and {"RetCode":0,"PicUrl":...,"PicId":...}, and the file is then served at
 * PicUrl. Tokens are issued here, in the form the SDK checks (three ':' parts, the third URL-safe
 * Base64 of JSON with scope and deadline), each tied to what the upload is for.
 */
package com.fendaza.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class UploadApi implements AppServer.Api {

	/** Path prefix under which stored files are served. */
	static final String FILES = "/pic/";
	/** How long a token stays good (s). */
	private static final long TOKEN_LIFE = 3600;

	private final AppServer server;
	private final SecureRandom random = new SecureRandom();

	UploadApi(AppServer server) {
		this.server = server;
	}

	void addTo(AppServer server) {
		server.on(this, "/");
	}

	/** A new upload token for the bucket "scope"; "target" runs when a file arrives with it. */
	public String token(String scope, AppStore.UploadTarget target) throws Exception {
		AppStore.Upload upload = new AppStore.Upload();
		upload.scope = scope;
		upload.deadline = System.currentTimeMillis() / 1000 + TOKEN_LIFE;
		upload.target = target;
		byte[] sign = new byte[20];
		random.nextBytes(sign);
		String policy = new JSONObject().put("scope", scope).put("deadline", upload.deadline).toString();
		String token = "appserver:" + base64(sign) + ":" + base64(policy.getBytes(StandardCharsets.UTF_8));
		server.store().uploads.put(token, upload);
		return token;
	}

	@Override
	public String answer(AppCall call) throws Exception {
		Map<String, Part> parts = parts(call);
		Part tokenPart = parts.get("token");
		AppStore.Upload upload = tokenPart == null ? null : server.store().uploads.get(tokenPart.text());
		if (upload == null) {
			call.status = 401;
			return new JSONObject().put("error", "bad token").toString();
		}
		if (System.currentTimeMillis() / 1000 > upload.deadline) {
			call.status = 401;
			return new JSONObject().put("error", "expired token").toString();
		}
		Part filePart = parts.get("file");
		if (filePart == null) {
			call.status = 400;
			return new JSONObject().put("error", "file not specified").toString();
		}
		Part keyPart = parts.get("key");
		AppStore.StoredFile file = server.store().addFile(keyPart == null ? null : keyPart.text(),
				filePart.contentType, filePart.data);
		for (Part part : parts.values()) {
			if (part.name.startsWith("x:")) {
				file.params.put(part.name, part.text());
			}
		}
		file.url = server.url() + FILES + URLEncoder.encode(file.key, "UTF-8").replace("+", "%20");
		upload.target.stored(file);
		return new JSONObject().put("RetCode", 0).put("PicUrl", file.url).put("PicId", file.id).toString();
	}

	/** Serves a stored file at its url, or 404. */
	void sendFile(HttpExchange exchange, AppCall call) throws IOException {
		AppStore.StoredFile file;
		synchronized (server.store()) {
			file = server.store().files.get(call.path.substring(FILES.length()));
		}
		if (file == null) {
			System.out.println("AppServer: no file " + call.path);
			AppServer.send(exchange, 404, "text/plain; charset=utf-8", "no such file");
			return;
		}
		String type = URLConnection.guessContentTypeFromName(file.key);
		if (type == null) {
			type = file.contentType == null ? "application/octet-stream" : file.contentType;
		}
		AppServer.send(exchange, 200, type, file.data);
	}

	private static String base64(byte[] data) {
		return Base64.getUrlEncoder().encodeToString(data);
	}

	/** One part of a multipart form. */
	static class Part {
		String name;
		String contentType;
		byte[] data;

		String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
	private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");

	/** The parts of a multipart/form-data body, by name. */
	static Map<String, Part> parts(AppCall call) {
		Map<String, Part> parts = new HashMap<String, Part>();
		Matcher boundary = BOUNDARY.matcher(call.contentType == null ? "" : call.contentType);
		if (!boundary.find()) {
			return parts;
		}
		byte[] body = call.body;
		byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int from = at + delimiter.length;
			if (from + 1 < body.length && body[from] == '-' && body[from + 1] == '-') {
				break; // the closing delimiter
			}
			from += 2; // CRLF after the delimiter
			int next = indexOf(body, delimiter, from);
			int headersEnd = indexOf(body, blank, from);
			if (next < 0 || headersEnd < 0 || headersEnd > next) {
				break;
			}
			Part part = new Part();
			String headers = new String(body, from, headersEnd - from, StandardCharsets.UTF_8);
			for (String line : headers.split("\r\n")) {
				String lower = line.toLowerCase();
				if (lower.startsWith("content-disposition:")) {
					Matcher name = NAME.matcher(line);
					if (name.find()) {
						part.name = name.group(1);
					}
				} else if (lower.startsWith("content-type:")) {
					part.contentType = line.substring("content-type:".length()).trim();
				}
			}
			part.data = Arrays.copyOfRange(body, headersEnd + blank.length, next - 2); // CRLF before the delimiter
			if (part.name != null) {
				parts.put(part.name, part);
			}
			at = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = from; i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}
}
