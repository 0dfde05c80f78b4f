/*
 * The replacement app server's in-memory store (host glue, not part of the app): users (by id and
 * by phone number) with their devices, albums and medals, who follows whom, SMS codes, push client
 * ids, feedback, uploaded files and upload tokens. Plain fields, no locking of its own: the server
 * holds this object's monitor while it answers a call; hold it too when using the store from outside.
 */
package com.fendaza.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppStore {

	/** An account. Sex: 1 male, 2 female; height in cm, weight in kg, sleep target in minutes. */
	public static class User {
		public final long id;
		public String phone;
		public String password;
		public String nickname;
		public int sex = 1;
		public int height = 170;
		public int weight = 60;
		public int stepsTarget = 10000;
		public int sleepTarget = 480;
		public String headImgUrl = "";
		public int healthPoints;
		public String province = "";
		public String city = "";
		public String signText = "";
		public String hobby = "";
		public long totalSteps;
		public int admin;
		/** Mac of the device in use, "" for none. */
		public String currentMac = "";
		/** Push (Getui) client id, or null. */
		public String clientId;
		public final List<Device> devices = new ArrayList<Device>();
		/** In the order added. */
		public final List<Album> albums = new ArrayList<Album>();
		public final List<Medal> medals = new ArrayList<Medal>();

		User(long id) {
			this.id = id;
		}

		/** Level n lasts until 5000·n·(n+1) total steps: level 2 from 10000, level 3 from 30000, ... */
		public int level() {
			int level = 1;
			while (totalSteps >= stepsForLevelAfter(level)) {
				level++;
			}
			return level;
		}

		/** The total steps at which the next level starts. */
		public long nextLevelDistance() {
			return stepsForLevelAfter(level());
		}

		private static long stepsForLevelAfter(int level) {
			return 5000L * level * (level + 1);
		}
	}

	/** A watch bound to a user. */
	public static class Device {
		public String deviceId = "";
		public String mac = "";
		public String deviceGroup = "";
		public String firmVer = "";
		public int battery;
		public String model = "";
		public long syncTime;
	}

	public static class Album {
		public long albumId;
		public String picUrl;
	}

	public static class Medal {
		/** When the user got it (ms). */
		public long createTime;
		/** What the user got it for. */
		public String description = "";
		public int level;
		public String medalDescription = "";
		public String iconUrl = "";
		public String disableIconUrl = "";
		public String name = "";
	}

	public static class Feedback {
		public long userId;
		public String text;
		public long time;
	}

	/** A file that came through the upload service, served at url. */
	public static class StoredFile {
		public long id;
		public String key;
		public String contentType;
		public byte[] data;
		/** The upload's "x:" parameters. */
		public final Map<String, String> params = new HashMap<String, String>();
		public String url;
	}

	/** What happens when a file arrives with an upload token. */
	public interface UploadTarget {
		void stored(StoredFile file);
	}

	/** An upload token's policy and what it is for. */
	public static class Upload {
		public String scope;
		/** Seconds since 1970. */
		public long deadline;
		public UploadTarget target;
	}

	public final Map<Long, User> users = new LinkedHashMap<Long, User>();
	public final Map<String, User> usersByPhone = new HashMap<String, User>();
	/** Who each user follows, by user id. */
	public final Map<Long, Set<Long>> following = new HashMap<Long, Set<Long>>();
	/** The last SMS code sent to each phone number, until it is used. */
	public final Map<String, String> smsCodes = new HashMap<String, String>();
	public final List<Feedback> feedback = new ArrayList<Feedback>();
	/** Uploaded files by key. */
	public final Map<String, StoredFile> files = new HashMap<String, StoredFile>();
	public final Map<String, Upload> uploads = new HashMap<String, Upload>();
	/** The moments, Q&A board posts and banner rows (MomentsApi), read by the people calls too. */
	public final MomentsApi.Data moments = new MomentsApi.Data();
	private long nextUserId = 10001;
	private long nextFileId = 1;

	public User addUser(String phone, String password, String nickname) {
		User user = new User(nextUserId++);
		user.phone = phone;
		user.password = password;
		user.nickname = nickname;
		users.put(user.id, user);
		usersByPhone.put(phone, user);
		return user;
	}

	/** The user, or null. */
	public User user(long id) {
		return users.get(id);
	}

	/** The user with this phone number, or null. */
	public User userByPhone(String phone) {
		return phone == null ? null : usersByPhone.get(phone);
	}

	public boolean follows(long from, long to) {
		Set<Long> set = following.get(from);
		return set != null && set.contains(to);
	}

	public int followingCount(long id) {
		Set<Long> set = following.get(id);
		return set == null ? 0 : set.size();
	}

	public int followerCount(long id) {
		int count = 0;
		for (Set<Long> set : following.values()) {
			if (set.contains(id)) {
				count++;
			}
		}
		return count;
	}

	/** Stores a file under its key (a file with the same key is replaced) and gives it a new id. */
	public StoredFile addFile(String key, String contentType, byte[] data) {
		StoredFile file = new StoredFile();
		file.id = nextFileId++;
		file.key = key == null ? "file_" + file.id : key;
		file.contentType = contentType;
		file.data = data;
		files.put(file.key, file);
		return file;
	}
}
