/*
 * The moments calls of the replacement app server (host glue, not part of the app): the 圈子 feed
 * (moments.do), the Q&A boards (moments2.do, each board a "showtype" n >= 1, whose posts, likes and
 * comments stay on that board), the feed's banner rows (gettopshow) and the tokens for uploading a
 * moment's pictures (storage.do). Each answer holds exactly the keys that its caller in the app reads
 * (named beside each method); success is RetCode 0.
 * The state is a MomentsApi.Data kept in the shared store as AppStore.moments, so that the people
 * calls (a user's moments, replies) read the same moments: they skip deleted ones, and mark the
 * comments addressed to a user as read when they show them to that user (Comment.read).
 */
package com.fendaza.host;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MomentsApi implements AppServer.Api {

	static final int OK = 0;
	/** A value is missing or out of range (an empty post among them). */
	static final int FAILED = 1;
	/** No such user. */
	static final int NO_USER = 3;
	/** No such moment, a deleted one, or one of another board. */
	static final int NO_MOMENT = 6;
	static final int ALREADY_LIKED = 7;
	/** Deleting a moment that is not one's own (delmoments), or without being an admin (check). */
	static final int NOT_ALLOWED = 8;
	/** The reply of addMomentNew has room for this many picture URLs (pic_0 ... pic_9). */
	static final int MAX_PICTURES = 10;

	/** One moment; showType 0 is the feed, n >= 1 the Q&A board n. */
	public static class Moment {
		public long id;
		public long userId;
		public int showType;
		public String text;
		public long createTime;
		public boolean deleted;
		/** In the order posted: the picture of picIndex i is pictures.get(i - 1). */
		public final List<Picture> pictures = new ArrayList<Picture>();
		/** Ids of the users who liked it. */
		public final Set<Long> likes = new LinkedHashSet<Long>();
		/** Oldest first. */
		public final List<Comment> comments = new ArrayList<Comment>();
	}

	/** A picture of a moment: named when posted, served at url once uploaded (id then set). */
	public static class Picture {
		public String name;
		public String url;
		/** The stored file's id; 0 until the picture is uploaded. */
		public long id;
	}

	/** A comment on a moment, to its owner, or a reply (replyCommentId != 0) to another comment's writer. */
	public static class Comment {
		public long id;
		public long fromUserId;
		public long toUserId;
		public long replyCommentId;
		public String text;
		public long createTime;
		/** Whether toUserId has seen it; unread ones make the feed's bell count. */
		public boolean read;
	}

	/** A banner row above the feed: showType 1 opens link in a web page, 2 the Q&A board 2. */
	public static class TopShow {
		public int showType;
		public String title = "";
		public String subTitle = "";
		public String imageUrl = "";
		public String link = "";
	}

	/** All the moments calls' state. */
	public static class Data {
		/** Oldest first, deleted ones included (flagged). */
		public final List<Moment> list = new ArrayList<Moment>();
		/** The banner rows, in order, as the operators publish them. */
		public final List<TopShow> topShows = new ArrayList<TopShow>();
		private long nextMomentId = 1;
		private long nextCommentId = 1;
		private long lastTime;

		/** The moment with this id, deleted or not, or null. */
		public Moment find(long id) {
			for (Moment moment : list) {
				if (moment.id == id) {
					return moment;
				}
			}
			return null;
		}

		/** A new moment of the user on board showType (0 the feed), posted now. */
		public Moment add(long userId, int showType, String text) {
			Moment moment = new Moment();
			moment.id = nextMomentId++;
			moment.userId = userId;
			moment.showType = showType;
			moment.text = text;
			moment.createTime = time();
			list.add(moment);
			return moment;
		}

		/** Now in ms, later than any time given before, so that times order the moments and comments. */
		long time() {
			lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
			return lastTime;
		}
	}

	private static final String[] CALLS = {
		"/moments.do?method=getmoments",
		"/moments2.do?method=getmoments2",
		"/moments.do?method=getmomentsextra",
		"/moments.do?method=gettopshow",
		"/moments.do?method=addMomentNew",
		"/moments2.do?method=addMoment2New",
		"/storage.do?method=picuptoken",
		"/storage.do?method=picuptoken2",
		"/moments.do?method=likemoment",
		"/moments2.do?method=likemoment2",
		"/moments.do?method=delmoments",
		"/moments2.do?method=delmoments2",
		"/moments.do?method=check",
		"/moments2.do?method=check2",
		"/moments.do?method=getmomentdetail",
		"/moments2.do?method=getmomentdetail2",
		"/moments.do?method=addcomment",
		"/moments2.do?method=addcomment2",
	};

	private final AppServer server;
	private final AppStore store;
	private final Data data;

	MomentsApi(AppServer server) {
		this.server = server;
		this.store = server.store();
		this.data = store.moments;
	}

	void addTo(AppServer server) {
		server.on(this, CALLS);
	}

	@Override
	public String answer(AppCall call) throws Exception {
		String method = call.method;
		// moments2.do and picuptoken2 name the board in "showtype"; the feed is 0
		int board = 0;
		if (call.path.startsWith("/moments2.do") || "picuptoken2".equals(method)) {
			board = (int) call.number("showtype");
			if (board < 1) {
				return ret(FAILED);
			}
			method = "addMoment2New".equals(method) ? "addMomentNew" : method.substring(0, method.length() - 1);
		}
		if ("getmoments".equals(method)) {
			return moments(call, board);
		} else if ("getmomentsextra".equals(method)) {
			return extra(call);
		} else if ("gettopshow".equals(method)) {
			return topShows();
		} else if ("addMomentNew".equals(method)) {
			return add(call, board);
		} else if ("picuptoken".equals(method)) {
			return pictureToken(call, board);
		} else if ("likemoment".equals(method)) {
			return like(call, board);
		} else if ("delmoments".equals(method) || "check".equals(method)) {
			return delete(call, board, "check".equals(method));
		} else if ("getmomentdetail".equals(method)) {
			return detail(call, board);
		} else if ("addcomment".equals(method)) {
			return comment(call, board);
		}
		throw new IllegalStateException("not a moments call: " + call.name());
	}

	/*
	 * getmoments / getmoments2 (DownloadComentsTask): ffUserId, searchtime, direction, downloadlimit.
	 * Direction 1: the latest moments older than searchtime; 2: the moments newer than searchtime,
	 * the oldest of them first taken. At most downloadlimit, newest first, as moments[] (momentsId,
	 * ffUserId, textContent, Nickname, level, headImgUrl, createTime, comment[], like[], Liked,
	 * pic[] of the uploaded pictures {picUrl, picIndex, picId}). 3 no such user; 1 bad values.
	 */
	private String moments(AppCall call, int board) throws Exception {
		AppStore.User asker = store.user(call.number("ffUserId"));
		if (asker == null) {
			return ret(NO_USER);
		}
		List<Moment> shown = new ArrayList<Moment>();
		for (Moment moment : data.list) {
			if (shown(moment, board)) {
				shown.add(0, moment);
			}
		}
		List<Moment> found = call.page(shown, moment -> moment.createTime);
		if (found == null) {
			return ret(FAILED);
		}
		JSONArray list = new JSONArray();
		for (Moment moment : found) {
			list.put(momentJson(moment, asker.id));
		}
		return new JSONObject().put("RetCode", OK).put("moments", list).toString();
	}

	/*
	 * POST getmomentsextra (GetMomentsExtraThread): ffUserId; body {"data":[{"MomentsId":id},...]}.
	 * The user's healthPoints, followmecount, ifollowcount, level and unreadCount (comments on the
	 * feed's moments to the user by others not yet read), with data[] {MomentsId, Commentcount,
	 * Likecount, Deleted (1 for a deleted or unknown moment)} for the ids sent. 3 no such user; 1
	 * bad body.
	 */
	private String extra(AppCall call) throws Exception {
		AppStore.User user = store.user(call.number("ffUserId"));
		if (user == null) {
			return ret(NO_USER);
		}
		JSONArray ids;
		try {
			ids = new JSONObject(call.bodyText()).getJSONArray("data");
		} catch (Exception e) {
			return ret(FAILED);
		}
		JSONArray list = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			long id = ids.getJSONObject(i).getLong("MomentsId");
			Moment moment = data.find(id);
			boolean gone = moment == null || moment.deleted;
			list.put(new JSONObject()
					.put("MomentsId", id)
					.put("Commentcount", gone ? 0 : moment.comments.size())
					.put("Likecount", gone ? 0 : moment.likes.size())
					.put("Deleted", gone ? 1 : 0));
		}
		int unread = 0;
		for (Moment moment : data.list) {
			for (Comment comment : moment.comments) {
				if (shown(moment, 0) && comment.toUserId == user.id && comment.fromUserId != user.id && !comment.read) {
					unread++;
				}
			}
		}
		JSONObject json = new JSONObject().put("RetCode", OK);
		json.put("healthPoints", user.healthPoints);
		json.put("followmecount", store.followerCount(user.id));
		json.put("ifollowcount", store.followingCount(user.id));
		json.put("level", user.level());
		json.put("unreadCount", unread);
		json.put("data", list);
		return json.toString();
	}

	/* gettopshow (GetTopShowThread): data[] {showType, title, subTitle, imageUrl, link}. */
	private String topShows() throws Exception {
		JSONArray list = new JSONArray();
		for (TopShow show : data.topShows) {
			list.put(new JSONObject()
					.put("showType", show.showType)
					.put("title", show.title)
					.put("subTitle", show.subTitle)
					.put("imageUrl", show.imageUrl)
					.put("link", show.link));
		}
		return new JSONObject().put("RetCode", OK).put("data", list).toString();
	}

	/*
	 * POST addMomentNew / addMoment2New (SubmitWriteRecordTask): ffUserId; body {"text_content":...,
	 * "pic":[{"name":...},...]}, the pictures to come through the upload. MomentId, CreateTime and
	 * pic_0 ... pic_9: where each named picture will be served ("" for none). 3 no such user; 1 bad
	 * body, more than 10 pictures, or neither text nor pictures.
	 */
	private String add(AppCall call, int board) throws Exception {
		AppStore.User user = store.user(call.number("ffUserId"));
		if (user == null) {
			return ret(NO_USER);
		}
		String text;
		JSONArray pictures;
		try {
			JSONObject body = new JSONObject(call.bodyText());
			text = body.getString("text_content");
			pictures = body.getJSONArray("pic");
		} catch (Exception e) {
			return ret(FAILED);
		}
		if (pictures.length() > MAX_PICTURES || (text.trim().isEmpty() && pictures.length() == 0)) {
			return ret(FAILED);
		}
		List<Picture> named = new ArrayList<Picture>();
		for (int i = 0; i < pictures.length(); i++) {
			Picture picture = new Picture();
			picture.name = pictures.getJSONObject(i).optString("name");
			if (picture.name.isEmpty()) {
				return ret(FAILED);
			}
			picture.url = server.url() + UploadApi.FILES + URLEncoder.encode(picture.name, "UTF-8").replace("+", "%20");
			named.add(picture);
		}
		Moment moment = data.add(user.id, board, text);
		moment.pictures.addAll(named);
		JSONObject json = new JSONObject().put("RetCode", OK);
		json.put("MomentId", moment.id);
		json.put("CreateTime", moment.createTime);
		for (int i = 0; i < MAX_PICTURES; i++) {
			json.put("pic_" + i, i < moment.pictures.size() ? moment.pictures.get(i).url : "");
		}
		return json.toString();
	}

	/*
	 * picuptoken / picuptoken2 (UploadComentsPicThread): ffuserid, momentid, picIndex (1-based).
	 * Uptoken for that picture of one's own moment; the file uploaded with it becomes the picture.
	 * 3 no such user; 6 no such moment; 8 not one's own; 1 no such picture.
	 */
	private String pictureToken(AppCall call, int board) throws Exception {
		AppStore.User user = store.user(call.number("ffuserid"));
		if (user == null) {
			return ret(NO_USER);
		}
		Moment moment = moment(call, board);
		if (moment == null) {
			return ret(NO_MOMENT);
		}
		if (moment.userId != user.id) {
			return ret(NOT_ALLOWED);
		}
		long index = call.number("picIndex");
		if (index < 1 || index > moment.pictures.size()) {
			return ret(FAILED);
		}
		final Picture picture = moment.pictures.get((int) index - 1);
		String token = server.uploads().token("moments", new AppStore.UploadTarget() {
			@Override
			public void stored(AppStore.StoredFile file) {
				picture.url = file.url;
				picture.id = file.id;
			}
		});
		return new JSONObject().put("RetCode", OK).put("Uptoken", token).toString();
	}

	/* likemoment / likemoment2 (SubmitMomentLikeTask): ffUserId, momentid. 3; 6; 7 liked already. */
	private String like(AppCall call, int board) throws Exception {
		AppStore.User user = store.user(call.number("ffUserId"));
		if (user == null) {
			return ret(NO_USER);
		}
		Moment moment = moment(call, board);
		if (moment == null) {
			return ret(NO_MOMENT);
		}
		if (!moment.likes.add(user.id)) {
			return ret(ALREADY_LIKED);
		}
		return ret(OK);
	}

	/*
	 * delmoments / delmoments2 (DeleteComentsTask): ffUserId deletes own moment momentid.
	 * check / check2 (CheckComentsTask): an admin (ffUserId) takes down anyone's moment.
	 * 3 no such user; 6 no such moment; 8 not own / not an admin.
	 */
	private String delete(AppCall call, int board, boolean byAdmin) throws Exception {
		AppStore.User user = store.user(call.number("ffUserId"));
		if (user == null) {
			return ret(NO_USER);
		}
		Moment moment = moment(call, board);
		if (moment == null) {
			return ret(NO_MOMENT);
		}
		if (byAdmin ? user.admin != 1 : moment.userId != user.id) {
			return ret(NOT_ALLOWED);
		}
		moment.deleted = true;
		return ret(OK);
	}

	/*
	 * getmomentdetail / getmomentdetail2 (GetMomentDetailTask): ffUserId, momentid. moments[] holding
	 * the one moment as in getmoments, its comment[] in full (CommentId, FromNickname,
	 * FromHeadImgUrl, FromFfUserId, ToNickname, ToHeadImgUrl, ToFfUserId, textContent, createTime,
	 * ReplyCommentId), oldest first. 3 no such user; 6 no such moment.
	 */
	private String detail(AppCall call, int board) throws Exception {
		AppStore.User user = store.user(call.number("ffUserId"));
		if (user == null) {
			return ret(NO_USER);
		}
		Moment moment = moment(call, board);
		if (moment == null) {
			return ret(NO_MOMENT);
		}
		JSONArray list = new JSONArray().put(momentJson(moment, user.id));
		return new JSONObject().put("RetCode", OK).put("moments", list).toString();
	}

	/*
	 * POST addcomment / addcomment2 (SubmitcommentsTask): momentid, fromuserid, touserid,
	 * replycommentid (0, or the comment answered); the body is the text. A touserid of 0 (a comment
	 * opened from a reply row) goes to the moment's owner. CreateTime.
	 * 3 no such user; 6 no such moment; 1 empty text or no such comment to answer.
	 */
	private String comment(AppCall call, int board) throws Exception {
		Moment moment = moment(call, board);
		long toId = call.number("touserid");
		AppStore.User from = store.user(call.number("fromuserid"));
		AppStore.User to = store.user(toId == 0 && moment != null ? moment.userId : toId);
		if (from == null || to == null) {
			return ret(NO_USER);
		}
		if (moment == null) {
			return ret(NO_MOMENT);
		}
		String text = call.bodyText();
		long reply = call.number("replycommentid");
		if (text.trim().isEmpty() || reply < 0 || (reply != 0 && !hasComment(moment, reply))) {
			return ret(FAILED);
		}
		Comment comment = new Comment();
		comment.id = data.nextCommentId++;
		comment.fromUserId = from.id;
		comment.toUserId = to.id;
		comment.replyCommentId = reply;
		comment.text = text;
		comment.createTime = data.time();
		moment.comments.add(comment);
		return new JSONObject().put("RetCode", OK).put("CreateTime", comment.createTime).toString();
	}

	static boolean shown(Moment moment, int board) {
		return !moment.deleted && moment.showType == board;
	}

	/** The moment of "momentid" on this board, not deleted, or null. */
	private Moment moment(AppCall call, int board) {
		Moment moment = data.find(call.number("momentid"));
		return moment != null && shown(moment, board) ? moment : null;
	}

	private static boolean hasComment(Moment moment, long id) {
		for (Comment comment : moment.comments) {
			if (comment.id == id) {
				return true;
			}
		}
		return false;
	}

	/** A moment as getmoments and getmomentdetail give it; Liked is for the asking user. */
	private JSONObject momentJson(Moment moment, long askerId) throws Exception {
		AppStore.User user = store.user(moment.userId);
		JSONObject json = new JSONObject();
		json.put("momentsId", moment.id);
		json.put("ffUserId", moment.userId);
		json.put("textContent", moment.text);
		json.put("Nickname", user.nickname);
		json.put("level", user.level());
		json.put("headImgUrl", user.headImgUrl);
		json.put("createTime", moment.createTime);
		JSONArray comments = new JSONArray();
		for (Comment comment : moment.comments) {
			AppStore.User from = store.user(comment.fromUserId);
			AppStore.User to = store.user(comment.toUserId);
			comments.put(new JSONObject()
					.put("CommentId", comment.id)
					.put("FromNickname", from.nickname)
					.put("FromHeadImgUrl", from.headImgUrl)
					.put("FromFfUserId", from.id)
					.put("ToNickname", to.nickname)
					.put("ToHeadImgUrl", to.headImgUrl)
					.put("ToFfUserId", to.id)
					.put("textContent", comment.text)
					.put("createTime", comment.createTime)
					.put("ReplyCommentId", comment.replyCommentId));
		}
		json.put("comment", comments);
		json.put("like", new JSONArray(moment.likes));
		json.put("Liked", moment.likes.contains(askerId) ? 1 : 0);
		JSONArray pictures = new JSONArray();
		for (int i = 0; i < moment.pictures.size(); i++) {
			Picture picture = moment.pictures.get(i);
			if (picture.id != 0) {
				pictures.put(new JSONObject().put("picUrl", picture.url).put("picIndex", i + 1).put("picId", picture.id));
			}
		}
		json.put("pic", pictures);
		return json;
	}

	private static String ret(int code) throws Exception {
		return new JSONObject().put("RetCode", code).toString();
	}
}
