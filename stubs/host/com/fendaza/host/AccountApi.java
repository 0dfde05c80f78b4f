/*
 * The account calls of the replacement app server (host glue, not part of the app): SMS code,
 * register, log in, change password, profile reads and changes, medals, push client id, feedback,
 * avatar and log upload tokens. Each answer holds exactly the keys that its caller in the app reads
 * (named beside each method). Success is code 0 in "RetCode", or in "ErrCode" for applogin and
 * appgetotheruserinfo.
 */
package com.fendaza.host;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountApi implements AppServer.Api {

	static final int OK = 0;
	/** A value is missing or out of range. */
	static final int FAILED = 1;
	/** The SMS code is not the one sent. */
	static final int WRONG_CODE = 2;
	/** No such user or phone number. */
	static final int NO_USER = 3;
	/** The phone number is already registered (GetCodeActivity and RegisterActivity show "exists" for 4). */
	static final int EXISTS = 4;
	static final int WRONG_PASSWORD = 5;

	private static final String[] CALLS = {
		"/register.do?method=appphonecode",
		"/register.do?method=appphonecodechange",
		"/register.do?method=appphonenew",
		"/register.do?method=appchangepass",
		"/register.do?method=applogin",
		"/register.do?method=appclearcurrentmac",
		"/register.do?method=appsetcurrentmac",
		"/register.do?method=appgetotheruserinfo",
		"/push.do?method=submitclientid",
		"/app.do?method=changesex",
		"/app.do?method=changeheight",
		"/app.do?method=changeweight",
		"/app.do?method=changenickname",
		"/app.do?method=changeprovincecity",
		"/app.do?method=changesigntext",
		"/app.do?method=changehobby",
		"/app.do?method=getmedal",
		"/app.do?method=upheadertoken",
		"/wx/feedback.do?method=submit",
		"/log.do?method=loguptoken",
	};

	private final AppServer server;
	private final AppStore store;
	private final Random random = new Random();

	AccountApi(AppServer server) {
		this.server = server;
		this.store = server.store();
	}

	void addTo(AppServer server) {
		server.on(this, CALLS);
	}

	@Override
	public String answer(AppCall call) throws Exception {
		switch (call.name()) {
		case "/register.do?method=appphonecode":
			return sendCode(call, false);
		case "/register.do?method=appphonecodechange":
			return sendCode(call, true);
		case "/register.do?method=appphonenew":
			return register(call);
		case "/register.do?method=appchangepass":
			return changePassword(call);
		case "/register.do?method=applogin":
			return login(call);
		case "/register.do?method=appclearcurrentmac":
			return setCurrentMac(call.number("ffuserid"), "");
		case "/register.do?method=appsetcurrentmac":
			return setCurrentMac(call.number("ffuserid"), call.param("devicemac"));
		case "/register.do?method=appgetotheruserinfo":
			return otherUserInfo(call);
		case "/push.do?method=submitclientid":
			return submitClientId(call);
		case "/app.do?method=changesex":
		case "/app.do?method=changeheight":
		case "/app.do?method=changeweight":
		case "/app.do?method=changenickname":
		case "/app.do?method=changeprovincecity":
			return changeProfile(call);
		case "/app.do?method=changesigntext":
		case "/app.do?method=changehobby":
			return changeText(call);
		case "/app.do?method=getmedal":
			return medals(call);
		case "/app.do?method=upheadertoken":
			return headerToken(call);
		case "/wx/feedback.do?method=submit":
			return feedback(call);
		case "/log.do?method=loguptoken":
			return logToken(call);
		default:
			throw new IllegalStateException("not an account call: " + call.name());
		}
	}

	/*
	 * appphonecode (GetCodeActivity, register): phoneNumber. RetCode 0 code sent, 4 already
	 * registered. appphonecodechange (forgot password): 0 code sent, 3 not registered. The code
	 * goes to the log, as an SMS would go to the phone.
	 */
	private String sendCode(AppCall call, boolean forChange) throws Exception {
		String phone = call.param("phoneNumber");
		if (phone == null || phone.isEmpty()) {
			return ret(FAILED);
		}
		boolean registered = store.userByPhone(phone) != null;
		if (!forChange && registered) {
			return ret(EXISTS);
		}
		if (forChange && !registered) {
			return ret(NO_USER);
		}
		int length = 4 + random.nextInt(3);
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < length; i++) {
			code.append(random.nextInt(10));
		}
		store.smsCodes.put(phone, code.toString());
		System.out.println("SMS to " + phone + ": " + code);
		return ret(OK);
	}

	/*
	 * appphonenew (RegisterActivity): phoneNumber, password1, password2, nickname, phoneCode.
	 * RetCode 0 with the new user's profile (UserId, PhoneNumber, Nickname, Sex, Height, Weight,
	 * stepsTarget, sleepTarget, headImgUrl, healthPoints, medalcount, province, city, totalSteps,
	 * level, data[]); 4 already registered; 2 wrong code; 1 bad password or nickname.
	 */
	private String register(AppCall call) throws Exception {
		String phone = call.param("phoneNumber");
		if (phone == null || phone.isEmpty()) {
			return ret(FAILED);
		}
		if (store.userByPhone(phone) != null) {
			return ret(EXISTS);
		}
		if (!codeMatches(phone, call.param("phoneCode"))) {
			return ret(WRONG_CODE);
		}
		String password = newPassword(call);
		String nickname = call.param("nickname");
		if (password == null || nickname == null || nickname.isEmpty()) {
			return ret(FAILED);
		}
		store.smsCodes.remove(phone);
		AppStore.User user = store.addUser(phone, password, nickname);
		return profile(user).put("RetCode", OK).toString();
	}

	/*
	 * appchangepass (RegisterActivity, forgot password): phoneNumber, password1, password2,
	 * phoneCode. RetCode 0 changed; 3 no such user; 2 wrong code; 1 bad password.
	 */
	private String changePassword(AppCall call) throws Exception {
		String phone = call.param("phoneNumber");
		AppStore.User user = store.userByPhone(phone);
		if (user == null) {
			return ret(NO_USER);
		}
		if (!codeMatches(phone, call.param("phoneCode"))) {
			return ret(WRONG_CODE);
		}
		String password = newPassword(call);
		if (password == null) {
			return ret(FAILED);
		}
		store.smsCodes.remove(phone);
		user.password = password;
		return ret(OK);
	}

	/*
	 * applogin (LoginThread): phoneNumber, password. ErrCode 0 with the profile plus
	 * nextleveldistance, currentMac, admin and data[] (devices, with DeviceModel and SyncTime);
	 * 3 no such user; 5 wrong password.
	 */
	private String login(AppCall call) throws Exception {
		AppStore.User user = store.userByPhone(call.param("phoneNumber"));
		if (user == null) {
			return err(NO_USER);
		}
		if (!user.password.equals(call.param("password"))) {
			return err(WRONG_PASSWORD);
		}
		return profile(user).put("ErrCode", OK).toString();
	}

	/*
	 * appclearcurrentmac (LoginActivity; ffuserid comes twice, the first empty) and appsetcurrentmac
	 * (AboutActivity and the device screens: devicemac, ffuserid): the device in use. Replies are
	 * not read; RetCode 0, 3 no such user.
	 */
	private String setCurrentMac(long userId, String mac) throws Exception {
		AppStore.User user = store.user(userId);
		if (user == null) {
			return ret(NO_USER);
		}
		user.currentMac = mac == null ? "" : mac;
		return ret(OK);
	}

	/*
	 * appgetotheruserinfo (OthersImformationThread): ffuserid (who asks), otherffuserid (whose
	 * profile). ErrCode 0 with the profile as in applogin plus followmecount, ifollowcount,
	 * signText, Hobby, followed (1 when the asker follows this user) and album[] (PicUrl, AlbumId,
	 * oldest first: the caller reverses it); 3 no such user.
	 */
	private String otherUserInfo(AppCall call) throws Exception {
		AppStore.User user = store.user(call.number("otherffuserid"));
		if (user == null) {
			return err(NO_USER);
		}
		JSONObject json = profile(user).put("ErrCode", OK);
		json.put("followmecount", store.followerCount(user.id));
		json.put("ifollowcount", store.followingCount(user.id));
		json.put("signText", user.signText);
		json.put("Hobby", user.hobby);
		json.put("followed", store.follows(call.number("ffuserid"), user.id) ? 1 : 0);
		JSONArray albums = new JSONArray();
		for (AppStore.Album album : user.albums) {
			albums.put(new JSONObject().put("PicUrl", album.picUrl).put("AlbumId", album.albumId));
		}
		json.put("album", albums);
		return json.toString();
	}

	/*
	 * submitclientid (PushSubmitClientIdTask): ffuserid, platform, clientid. RetCode 0 stored; 3 no
	 * such user; 1 no client id.
	 */
	private String submitClientId(AppCall call) throws Exception {
		AppStore.User user = store.user(call.number("ffuserid"));
		if (user == null) {
			return ret(NO_USER);
		}
		String clientId = call.param("clientid");
		if (clientId == null || clientId.isEmpty()) {
			return ret(FAILED);
		}
		user.clientId = clientId;
		return ret(OK);
	}

	/*
	 * changesex (sex 1 male, 2 female), changeheight (height cm), changeweight (weight kg),
	 * changenickname (nickname), changeprovincecity (province, city) — MyInfoActivity and
	 * ChangeImformationActivity through ProcessCommonResThread, user in ffUserId. RetCode 0 changed
	 * (later profile reads show it); 3 no such user; 1 missing or bad value.
	 */
	private String changeProfile(AppCall call) throws Exception {
		AppStore.User user = store.user(call.number("ffUserId"));
		if (user == null) {
			return ret(NO_USER);
		}
		String method = call.method;
		if ("changesex".equals(method)) {
			long sex = call.number("sex");
			if (sex != 1 && sex != 2) {
				return ret(FAILED);
			}
			user.sex = (int) sex;
		} else if ("changeheight".equals(method)) {
			long height = call.number("height");
			if (height <= 0 || height > 300) {
				return ret(FAILED);
			}
			user.height = (int) height;
		} else if ("changeweight".equals(method)) {
			long weight = call.number("weight");
			if (weight <= 0 || weight > 500) {
				return ret(FAILED);
			}
			user.weight = (int) weight;
		} else if ("changenickname".equals(method)) {
			String nickname = call.param("nickname");
			if (nickname == null || nickname.trim().isEmpty()) {
				return ret(FAILED);
			}
			user.nickname = nickname;
		} else { // changeprovincecity
			String province = call.param("province");
			String city = call.param("city");
			if (province == null || city == null) {
				return ret(FAILED);
			}
			user.province = province;
			user.city = city;
		}
		return ret(OK);
	}

	/*
	 * POST changesigntext (SignEditActivity) / changehobby (HobbyEditActivity) through SubmitSignTask:
	 * ffUserId; the body is the text. RetCode 0 changed; 3 no such user.
	 */
	private String changeText(AppCall call) throws Exception {
		AppStore.User user = store.user(call.number("ffUserId"));
		if (user == null) {
			return ret(NO_USER);
		}
		if ("changesigntext".equals(call.method)) {
			user.signText = call.bodyText();
		} else {
			user.hobby = call.bodyText();
		}
		return ret(OK);
	}

	/*
	 * getmedal (Helper.getMedalList): ffUserId. RetCode 0 with UserMedalList[] (createTime,
	 * description, medal {level, description, iconUrl, disableIconUrl, name}); 3 no such user.
	 */
	private String medals(AppCall call) throws Exception {
		AppStore.User user = store.user(call.number("ffUserId"));
		if (user == null) {
			return ret(NO_USER);
		}
		JSONArray list = new JSONArray();
		for (AppStore.Medal medal : user.medals) {
			JSONObject item = new JSONObject();
			item.put("createTime", medal.createTime);
			item.put("description", medal.description);
			item.put("medal", new JSONObject()
					.put("level", medal.level)
					.put("description", medal.medalDescription)
					.put("iconUrl", medal.iconUrl)
					.put("disableIconUrl", medal.disableIconUrl)
					.put("name", medal.name));
			list.put(item);
		}
		return new JSONObject().put("RetCode", OK).put("UserMedalList", list).toString();
	}

	/*
	 * upheadertoken (UploadAppHeaderPicThread): ffUserId. RetCode 0 with Uptoken; the picture
	 * uploaded with it becomes the user's headImgUrl. 3 no such user.
	 */
	private String headerToken(AppCall call) throws Exception {
		final AppStore.User user = store.user(call.number("ffUserId"));
		if (user == null) {
			return ret(NO_USER);
		}
		String token = server.uploads().token("header", new AppStore.UploadTarget() {
			@Override
			public void stored(AppStore.StoredFile file) {
				user.headImgUrl = file.url;
			}
		});
		return new JSONObject().put("RetCode", OK).put("Uptoken", token).toString();
	}

	/*
	 * loguptoken (UploadLogFileThread, on a push message): ffuserid, filename. RetCode 0 with
	 * Uptoken; the log file uploaded with it is kept in the store. 3 no such user.
	 */
	private String logToken(AppCall call) throws Exception {
		final AppStore.User user = store.user(call.number("ffuserid"));
		if (user == null) {
			return ret(NO_USER);
		}
		String token = server.uploads().token("log", new AppStore.UploadTarget() {
			@Override
			public void stored(AppStore.StoredFile file) {
				System.out.println("AppServer: log file " + file.key + " from user " + user.id);
			}
		});
		return new JSONObject().put("RetCode", OK).put("Uptoken", token).toString();
	}

	/*
	 * POST wx/feedback.do submit (SubmitFeedBackTask): ffuserid (textcontent empty); the body is the
	 * text. RetCode 0 kept; 3 no such user; 1 empty text.
	 */
	private String feedback(AppCall call) throws Exception {
		AppStore.User user = store.user(call.number("ffuserid"));
		if (user == null) {
			return ret(NO_USER);
		}
		String text = call.bodyText();
		if (text.trim().isEmpty()) {
			return ret(FAILED);
		}
		AppStore.Feedback feedback = new AppStore.Feedback();
		feedback.userId = user.id;
		feedback.text = text;
		feedback.time = System.currentTimeMillis();
		store.feedback.add(feedback);
		return ret(OK);
	}

	/** The profile keys that applogin, appphonenew and appgetotheruserinfo share, with the devices in data[]. */
	private JSONObject profile(AppStore.User user) throws Exception {
		JSONObject json = new JSONObject();
		json.put("UserId", user.id);
		json.put("PhoneNumber", user.phone);
		json.put("Nickname", user.nickname);
		json.put("Sex", user.sex);
		json.put("Height", user.height);
		json.put("Weight", user.weight);
		json.put("stepsTarget", user.stepsTarget);
		json.put("sleepTarget", user.sleepTarget);
		json.put("headImgUrl", user.headImgUrl);
		json.put("healthPoints", user.healthPoints);
		json.put("medalcount", user.medals.size());
		json.put("province", user.province);
		json.put("city", user.city);
		json.put("totalSteps", user.totalSteps);
		json.put("level", user.level());
		json.put("nextleveldistance", user.nextLevelDistance());
		json.put("currentMac", user.currentMac);
		json.put("admin", user.admin);
		JSONArray devices = new JSONArray();
		for (AppStore.Device device : user.devices) {
			devices.put(new JSONObject()
					.put("DeviceId", device.deviceId)
					.put("Mac", device.mac)
					.put("DeviceGroup", device.deviceGroup)
					.put("FirmVer", device.firmVer)
					.put("CurrentBattery", device.battery)
					.put("DeviceModel", device.model)
					.put("SyncTime", device.syncTime));
		}
		json.put("data", devices);
		return json;
	}

	private boolean codeMatches(String phone, String code) {
		String sent = store.smsCodes.get(phone);
		return sent != null && sent.equals(code);
	}

	/** password1 when it is not empty and password2 is the same, else null. */
	private static String newPassword(AppCall call) {
		String password = call.param("password1");
		if (password == null || password.isEmpty() || !password.equals(call.param("password2"))) {
			return null;
		}
		return password;
	}

	private static String ret(int code) throws Exception {
		return new JSONObject().put("RetCode", code).toString();
	}

	private static String err(int code) throws Exception {
		return new JSONObject().put("ErrCode", code).toString();
	}
}
