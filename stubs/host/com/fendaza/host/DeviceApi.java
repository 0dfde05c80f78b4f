/*
 * The watch calls of the replacement app server (host glue, not part of the app): the watches the
 * server knows (by mac, upper case without ':'), who has bound which, the firmware releases per
 * model with their files, and the QQ-health step reports that the app sends to the Tencent open
 * API (/v3/health/report_steps, reached through the one setting like every other host). A watch
 * becomes known when the factory lists it (addWatch), or else gets a serial when a user binds it or
 * the app asks firmware for it; queryrom keeps its model, firmware and battery. The bound watches
 * are the users' AppStore.Device rows (a row a test puts there is a known watch too), so the
 * profile of applogin lists them. Each answer holds exactly the keys that its caller in the app
 * reads (named beside each method).
 */
package com.fendaza.host;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DeviceApi implements AppServer.Api {

	static final int OK = 0;
	/** A value is missing. */
	static final int FAILED = 1;
	/** No such user. */
	static final int NO_USER = 3;
	/** appbinddevice: another user holds the watch; appunbind: the user does not hold it. */
	static final int NOT_YOURS = 5;
	/** queryrom and getdeviceid answer 1 when they found what was asked, 0 when not. */
	static final int FOUND = 1;
	static final int NOT_FOUND = 0;

	/** The host named in the firmware urls; the app reaches it through the setting. */
	private static final String ROM_HOST = "http://firmware.vendor.example";

	private static final String[] CALLS = {
		"/app.do?method=queryrom",
		"/app.do?method=getdeviceid",
		"/wx/app.do?method=isbind",
		"/register.do?method=appbinddevice",
		"/register.do?method=appunbind",
		"/v3/health/report_steps",
	};

	/** A firmware release. */
	public static class Rom {
		public String model;
		public int version;
		public String desc;
		public long createTime;
		public String url;
	}

	private final AppStore store;
	/** The watches the server knows, by mac. */
	private final Map<String, AppStore.Device> watches = new LinkedHashMap<String, AppStore.Device>();
	/** The newest release of each model. */
	private final Map<String, Rom> roms = new HashMap<String, Rom>();
	/** The QQ-health reports, each as its form fields. */
	private final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
	private long nextDeviceId = 1;

	DeviceApi(AppServer server) {
		this.store = server.store();
	}

	void addTo(AppServer server) {
		server.on(this, CALLS);
	}

	/** A watch made in the factory: the server knows its serial and model before anyone binds it. */
	public AppStore.Device addWatch(String mac, String deviceId, String model) {
		synchronized (store) {
			AppStore.Device watch = watch(mac);
			watch.deviceId = deviceId;
			watch.model = model;
			return watch;
		}
	}

	/** Publishes a firmware: queryrom offers it for the model from now on. */
	public Rom addRom(String model, int version, String desc, byte[] image) throws Exception {
		synchronized (store) {
			Rom rom = new Rom();
			rom.model = model;
			rom.version = version;
			rom.desc = desc;
			rom.createTime = System.currentTimeMillis();
			AppStore.StoredFile file = store.addFile("rom_" + model + "_" + version + ".bin", "application/octet-stream", image);
			rom.url = ROM_HOST + UploadApi.FILES + URLEncoder.encode(file.key, "UTF-8");
			roms.put(model, rom);
			return rom;
		}
	}

	/** The QQ-health reports received so far, oldest first. */
	public List<Map<String, String>> reports() {
		synchronized (store) {
			return new ArrayList<Map<String, String>>(reports);
		}
	}

	@Override
	public String answer(AppCall call) throws Exception {
		switch (call.name()) {
		case "/app.do?method=queryrom":
			return queryRom(call);
		case "/app.do?method=getdeviceid":
			return deviceId(call);
		case "/wx/app.do?method=isbind":
			return isBound(call);
		case "/register.do?method=appbinddevice":
			return bind(call);
		case "/register.do?method=appunbind":
			return unbind(call);
		case "/v3/health/report_steps":
			return reportSteps(call);
		default:
			throw new IllegalStateException("not a watch call: " + call.name());
		}
	}

	/*
	 * queryrom (CheckDeviceVersionTask): devicemac, model, version, power. The watch's state is
	 * kept. RetCode 1 with Info {Version, Url, RomDesc, CreateTime} of the model's newest release
	 * (the app compares the version); 0 when the model has none.
	 */
	private String queryRom(AppCall call) throws Exception {
		String mac = call.param("devicemac");
		String model = call.param("model");
		if (mac != null && !mac.isEmpty()) {
			AppStore.Device watch = watch(mac);
			if (model != null && !model.isEmpty()) {
				watch.model = model;
			}
			if (call.param("version") != null) {
				watch.firmVer = call.param("version");
			}
			if (call.number("power") >= 0) {
				watch.battery = (int) call.number("power");
			}
		}
		Rom rom = model == null ? null : roms.get(model);
		if (rom == null) {
			return ret(NOT_FOUND);
		}
		JSONObject info = new JSONObject()
				.put("Version", rom.version)
				.put("Url", rom.url)
				.put("RomDesc", rom.desc)
				.put("CreateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(rom.createTime)));
		return new JSONObject().put("RetCode", FOUND).put("Info", info).toString();
	}

	/* getdeviceid (GetDeviceSerialTask2): devicemac. RetCode 1 with Info.DeviceId; 0 not known. */
	private String deviceId(AppCall call) throws Exception {
		AppStore.Device watch = known(key(call.param("devicemac")));
		if (watch == null || watch.deviceId.isEmpty()) {
			return ret(NOT_FOUND);
		}
		return new JSONObject().put("RetCode", FOUND).put("Info", new JSONObject().put("DeviceId", watch.deviceId)).toString();
	}

	/* isbind (IsBindThread): devicemac. retCode 0 with binded (1 bound) and userid (the holder, or 0). */
	private String isBound(AppCall call) throws Exception {
		AppStore.User holder = holder(key(call.param("devicemac")));
		return new JSONObject().put("retCode", OK).put("binded", holder == null ? 0 : 1)
				.put("userid", holder == null ? 0 : holder.id).toString();
	}

	/*
	 * appbinddevice (BindThread): ffuserid, devicemac. The watch becomes the user's and the one in
	 * use. RetCode 0 with DeviceId, Mac, DeviceGroup, FirmVer, CurrentBattery, DeviceModel
	 * ("unknown" until the watch's model is known); 5 another user holds it; 3 no such user; 1 no mac.
	 */
	private String bind(AppCall call) throws Exception {
		AppStore.User user = store.user(call.number("ffuserid"));
		if (user == null) {
			return ret(NO_USER);
		}
		String mac = key(call.param("devicemac"));
		if (mac.isEmpty()) {
			return ret(FAILED);
		}
		AppStore.User holder = holder(mac);
		if (holder != null && holder != user) {
			return ret(NOT_YOURS);
		}
		AppStore.Device watch = watch(mac);
		if (holder == null) {
			user.devices.add(watch);
		}
		user.currentMac = watch.mac;
		return new JSONObject().put("RetCode", OK)
				.put("DeviceId", watch.deviceId)
				.put("Mac", watch.mac)
				.put("DeviceGroup", watch.deviceGroup)
				.put("FirmVer", watch.firmVer)
				.put("CurrentBattery", watch.battery)
				.put("DeviceModel", watch.model.isEmpty() ? "unknown" : watch.model).toString();
	}

	/*
	 * appunbind (UnBindThread): ffuserid, devicemac. RetCode 0 unbound (no longer the one in use
	 * either); 5 the user does not hold it; 3 no such user.
	 */
	private String unbind(AppCall call) throws Exception {
		AppStore.User user = store.user(call.number("ffuserid"));
		if (user == null) {
			return ret(NO_USER);
		}
		AppStore.Device watch = known(key(call.param("devicemac")));
		if (watch == null || !user.devices.remove(watch)) {
			return ret(NOT_YOURS);
		}
		if (user.currentMac.equalsIgnoreCase(watch.mac)) {
			user.currentMac = "";
		}
		return ret(OK);
	}

	/*
	 * POST v3/health/report_steps (PostDataToTencentThread), a form: access_token, oauth_consumer_key,
	 * openid, pf, time, distance, steps, duration, calories. "ret" 0 kept; 1 no token or openid.
	 */
	private String reportSteps(AppCall call) throws Exception {
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : call.bodyText().split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		if (isEmpty(form.get("access_token")) || isEmpty(form.get("openid"))) {
			return new JSONObject().put("ret", FAILED).put("msg", "access_token and openid needed").toString();
		}
		reports.add(form);
		return new JSONObject().put("ret", OK).put("msg", "ok").toString();
	}

	/** The known watch with this mac, or null. */
	private AppStore.Device known(String mac) {
		AppStore.Device watch = watches.get(mac);
		if (watch == null) {
			AppStore.User holder = holder(mac);
			if (holder != null) {
				for (AppStore.Device device : holder.devices) {
					if (key(device.mac).equals(mac)) {
						watch = device;
						watches.put(mac, watch);
					}
				}
			}
		}
		return watch;
	}

	/** The known watch with this mac, made known now if it was not. */
	private AppStore.Device watch(String mac) {
		String key = key(mac);
		AppStore.Device watch = known(key);
		if (watch == null) {
			watch = new AppStore.Device();
			watch.mac = key;
			watch.deviceId = "W" + (nextDeviceId++);
			watches.put(key, watch);
		}
		return watch;
	}

	/** The user who holds the watch, or null. */
	private AppStore.User holder(String mac) {
		for (AppStore.User user : store.users.values()) {
			for (AppStore.Device device : user.devices) {
				if (key(device.mac).equals(mac)) {
					return user;
				}
			}
		}
		return null;
	}

	private static String key(String mac) {
		return mac == null ? "" : mac.replace(":", "").toUpperCase();
	}

	private static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	private static String ret(int code) throws Exception {
		return new JSONObject().put("RetCode", code).toString();
	}
}
