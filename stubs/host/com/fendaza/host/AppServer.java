/*
 * The replacement app server (host glue, not part of the app): stands in for the app's server and
 * for the picture upload service, over HTTP on loopback (JDK com.sun.net.httpserver), with an
 * in-memory store (AppStore). Each X.do?method=Y call is routed through a table to the area class
 * that answers it (AccountApi, ...), in exactly the JSON its caller in the app parses; the upload
 * service is UploadApi. The app reaches it through the one setting, the system property
 * "watchassistant.server" (see startForApp()).
 */
package com.fendaza.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AppServer {

	/** The one setting: the app sends every server and upload call to this URL, keeping path and query. */
	public static final String SETTING = "watchassistant.server";

	/** One area's calls: answers a call with the JSON text that its caller in the app parses. */
	public interface Api {
		String answer(AppCall call) throws Exception;
	}

	private final AppStore store = new AppStore();
	private final Map<String, Api> routes = new HashMap<String, Api>();
	private final UploadApi uploads;
	private final GroupApi groups = new GroupApi(this);
	private final DeviceApi devices = new DeviceApi(this);
	private HttpServer http;

	public AppServer() {
		uploads = new UploadApi(this);
		uploads.addTo(this);
		new AccountApi(this).addTo(this);
		new HomeApi(this).addTo(this);
		new GameApi(this).addTo(this);
		new MomentsApi(this).addTo(this);
		groups.addTo(this);
		devices.addTo(this);
		new PeopleApi(this).addTo(this);
	}

	/** Starts a server on an ephemeral loopback port and points the app's setting at it. */
	public static AppServer startForApp() throws IOException {
		AppServer server = new AppServer();
		server.start();
		System.setProperty(SETTING, server.url());
		return server;
	}

	/**
	 * Routes calls, each named as AppCall.name() gives it (e.g. "/register.do?method=applogin"), to
	 * an area.
	 */
	public void on(Api api, String... calls) {
		for (String call : calls) {
			routes.put(call, api);
		}
	}

	public void start() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		http.start();
		System.out.println("AppServer: listening on " + url());
	}

	/** Stops the server; clears the setting when it still points here. */
	public void stop() {
		if (http == null) {
			return;
		}
		if (url().equals(System.getProperty(SETTING))) {
			System.clearProperty(SETTING);
		}
		http.stop(0);
		http = null;
	}

	/** "http://127.0.0.1:PORT" */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/**
	 * The store. Every call is answered while holding its monitor: hold it too (synchronized) when
	 * reading or changing the store from outside.
	 */
	public AppStore store() {
		return store;
	}

	public UploadApi uploads() {
		return uploads;
	}

	public GroupApi groups() {
		return groups;
	}

	/** The watch calls' state: known watches, firmware releases, QQ-health reports. */
	public DeviceApi devices() {
		return devices;
	}

	/** The last SMS code sent to this phone number and not used yet, or null. */
	public String smsCode(String phone) {
		synchronized (store) {
			return store.smsCodes.get(phone);
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			AppCall call = new AppCall(exchange);
			if ("GET".equals(exchange.getRequestMethod()) && call.path.startsWith(UploadApi.FILES)) {
				uploads.sendFile(exchange, call);
				return;
			}
			Api api = routes.get(call.name());
			if (api == null) {
				System.out.println("AppServer: no answer for " + exchange.getRequestMethod() + " " + call.name());
				send(exchange, 404, "text/plain; charset=utf-8", "no such call: " + call.name());
				return;
			}
			String answer;
			synchronized (store) {
				answer = api.answer(call);
			}
			System.out.println("AppServer: " + exchange.getRequestMethod() + " " + call.name() + " -> " + call.status);
			send(exchange, call.status, "application/json; charset=utf-8", answer);
		} catch (Exception e) {
			System.out.println("AppServer: " + exchange.getRequestURI().getPath() + " failed: " + e);
			e.printStackTrace(System.out);
			send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		send(exchange, status, contentType, text.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		// the upload service's request id, which the Qiniu SDK needs to take a reply as valid
		exchange.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString().replace("-", ""));
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}
}
