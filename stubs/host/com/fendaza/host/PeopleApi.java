/*
 * The people calls of the replacement app server (host glue, not part of the app): follow and
 * unfollow with the lists of who a user follows and who follows them, album pictures (upload token,
 * delete), and relatives: asking to become someone's relative (from their QR code), approving or
 * rejecting, the relatives list with their days (the day summaries their phones uploaded, read from
 * HomeApi), remarks, care messages and cancelling; and a user's own moments and replies, read
 * from the moments that MomentsApi keeps (AppStore.moments): those of the feed (showtype 0) only,
 * deleted ones left out. Each answer holds exactly the keys that its caller in the app reads (named
 * beside each method). Success is RetCode 0, except delalbum, whose caller takes RetCode 1 as
 * success.
 */
package com.fendaza.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeopleApi implements AppServer.Api {

	static final int OK = 0;
	/** A value is missing or out of range, or there is nothing to act on. */
	static final int FAILED = 1;
	/** No such user (or album, or relative). */
	static final int NO_SUCH = 3;
	/** The user has no moment, or wrote no reply, to show (getlatestmoments, getlatestreply). */
	static final int NONE = 6;
	/** The request to become a relative was sent before, or is granted already (AddRelativeTask shows "你已发送请求"). */
	static final int ALREADY = 8;
	/** delalbum's success code (OtherDeleteAlbumThread takes 1, not 0, as deleted). */
	static final int ALBUM_DELETED = 1;

	/** Relative messages (MessageType, as RelativeListAdapter reads it). */
	static final int MESSAGE_TEXT = 0;
	static final int MESSAGE_APPLY = 1;
	static final int MESSAGE_APPROVED = 2;
	static final int MESSAGE_REJECTED = 3;
	static final int MESSAGE_DELETED = 4;
	static final int MESSAGE_MASTER_APPROVED = 5;

	private static final String[] CALLS = {
		"/follow.do?method=follow",
		"/follow.do?method=unfollow",
		"/follow.do?method=gettolist",
		"/follow.do?method=getfollowlist",
		"/album.do?method=picuptoken",
		"/album.do?method=delalbum",
		"/relative.do?method=addrelative",
		"/relative.do?method=getuserinfo",
		"/relative.do?method=getmessages",
		"/relative.do?method=approve",
		"/relative.do?method=reject",
		"/relative.do?method=getrelatives",
		"/relative.do?method=getuserdata",
		"/relative.do?method=changeremark",
		"/relative.do?method=sendmessage",
		"/relative.do?method=cancelrelative",
		"/moments.do?method=getownmoments",
		"/moments.do?method=getlatestmoments",
		"/moments.do?method=getlatestreply",
		"/moments.do?method=getsentreplycontent",
		"/moments.do?method=getownreplycontent",
	};

	/** owner sees the days of user, under remark (empty: user's nickname). */
	static class Relative {
		long id;
		long owner;
		long user;
		String remark = "";
	}

	/** A comment on a moment, with the comment it answers (or null). */
	static class Reply {
		MomentsApi.Moment moment;
		MomentsApi.Comment comment;
		MomentsApi.Comment answered;
	}

	/** A message in a user's relative messages, from another user. */
	static class Message {
		long from;
		int type;
		String text = "";
		long time;
	}

	private final AppServer server;
	private final AppStore store;
	/** In the order made. */
	private final List<Relative> relatives = new ArrayList<Relative>();
	/** Each user's relative messages by user id, oldest first. */
	private final Map<Long, List<Message>> messages = new HashMap<Long, List<Message>>();
	private long nextRelativeId = 1;

	PeopleApi(AppServer server) {
		this.server = server;
		this.store = server.store();
	}

	void addTo(AppServer server) {
		server.on(this, CALLS);
	}

	@Override
	public String answer(AppCall call) throws Exception {
		switch (call.name()) {
		case "/follow.do?method=follow":
			return follow(call, true);
		case "/follow.do?method=unfollow":
			return follow(call, false);
		case "/follow.do?method=gettolist":
			return userList(call.number("fromuserid"), true);
		case "/follow.do?method=getfollowlist":
			return userList(call.number("touserid"), false);
		case "/album.do?method=picuptoken":
			return albumToken(call);
		case "/album.do?method=delalbum":
			return deleteAlbum(call);
		case "/relative.do?method=addrelative":
			return addRelative(call);
		case "/relative.do?method=getuserinfo":
			return userInfo(call);
		case "/relative.do?method=getmessages":
			return messages(call);
		case "/relative.do?method=approve":
			return answerRequest(call, true);
		case "/relative.do?method=reject":
			return answerRequest(call, false);
		case "/relative.do?method=getrelatives":
			return relatives(call);
		case "/relative.do?method=getuserdata":
			return userData(call);
		case "/relative.do?method=changeremark":
			return changeRemark(call);
		case "/relative.do?method=sendmessage":
			return sendMessage(call);
		case "/relative.do?method=cancelrelative":
			return cancelRelative(call);
		case "/moments.do?method=getownmoments":
			return ownMoments(call);
		case "/moments.do?method=getlatestmoments":
			return latestMoment(call);
		case "/moments.do?method=getlatestreply":
			return latestReply(call);
		case "/moments.do?method=getsentreplycontent":
			return replies(call, true);
		case "/moments.do?method=getownreplycontent":
			return replies(call, false);
		default:
			throw new IllegalStateException("not a people call: " + call.name());
		}
	}

	/*
	 * follow / unfollow (FollowThread, OthersHomeActivity): fromuserid, touserid. RetCode 0 done
	 * (also when it was so already); 3 no such user; 1 following oneself.
	 */
	private String follow(AppCall call, boolean follow) throws Exception {
		long from = call.number("fromuserid");
		long to = call.number("touserid");
		if (store.user(from) == null || store.user(to) == null) {
			return ret(NO_SUCH);
		}
		if (from == to) {
			return ret(FAILED);
		}
		Set<Long> set = store.following.get(from);
		if (follow) {
			if (set == null) {
				set = new LinkedHashSet<Long>();
				store.following.put(from, set);
			}
			set.add(to);
		} else if (set != null) {
			set.remove(to);
		}
		return ret(OK);
	}

	/*
	 * gettolist (FollowActivity through Helper.getFollowList): fromuserid, the users they follow, in
	 * the order followed. getfollowlist (FollowMeActivity through GetFollowMeThread): touserid, the
	 * users who follow them. RetCode 0 with userlist[] (Id, headImgUrl, signText, nickname); 3 no
	 * such user.
	 */
	private String userList(long id, boolean following) throws Exception {
		if (store.user(id) == null) {
			return ret(NO_SUCH);
		}
		List<Long> ids = new ArrayList<Long>();
		if (following) {
			Set<Long> set = store.following.get(id);
			if (set != null) {
				ids.addAll(set);
			}
		} else {
			for (AppStore.User user : store.users.values()) {
				if (store.follows(user.id, id)) {
					ids.add(user.id);
				}
			}
		}
		JSONArray list = new JSONArray();
		for (long userId : ids) {
			AppStore.User user = store.user(userId);
			list.put(new JSONObject()
					.put("Id", user.id)
					.put("headImgUrl", user.headImgUrl)
					.put("signText", user.signText)
					.put("nickname", user.nickname));
		}
		return new JSONObject().put("RetCode", OK).put("userlist", list).toString();
	}

	/*
	 * album.do picuptoken (UploadAlbumThread, from CameraActivity "myalbum"): ffuserid. RetCode 0
	 * with Uptoken; the picture uploaded with it is added to the user's album, its id being the
	 * PicId the upload answers. 3 no such user.
	 */
	private String albumToken(AppCall call) throws Exception {
		final AppStore.User user = store.user(call.number("ffuserid"));
		if (user == null) {
			return ret(NO_SUCH);
		}
		String token = server.uploads().token("album", new AppStore.UploadTarget() {
			@Override
			public void stored(AppStore.StoredFile file) {
				AppStore.Album album = new AppStore.Album();
				album.albumId = file.id;
				album.picUrl = file.url;
				user.albums.add(album);
			}
		});
		return new JSONObject().put("RetCode", OK).put("Uptoken", token).toString();
	}

	/* album.do delalbum (OtherDeleteAlbumThread): albumid. RetCode 1 deleted; 3 no such album. */
	private String deleteAlbum(AppCall call) throws Exception {
		long id = call.number("albumid");
		for (AppStore.User user : store.users.values()) {
			for (int i = 0; i < user.albums.size(); i++) {
				if (user.albums.get(i).albumId == id) {
					user.albums.remove(i);
					return ret(ALBUM_DELETED);
				}
			}
		}
		return ret(NO_SUCH);
	}

	/*
	 * POST addrelative (AddRelativeTask, from RelativeScanQRImageResultActivity): ffuserid asks to
	 * become a relative of the user in the body, the scanned QR text {"signtext":..,"uid":N}; the
	 * user gets an apply message. RetCode 0 sent; 8 asked before or already a relative; 3 no such
	 * user; 1 no uid in the body, or oneself.
	 */
	private String addRelative(AppCall call) throws Exception {
		long from = call.number("ffuserid");
		long to;
		try {
			to = new JSONObject(call.bodyText()).getLong("uid");
		} catch (JSONException e) {
			return ret(FAILED);
		}
		if (store.user(from) == null || store.user(to) == null) {
			return ret(NO_SUCH);
		}
		if (from == to) {
			return ret(FAILED);
		}
		if (relative(from, to) != null || pendingRequest(to, from) != null) {
			return ret(ALREADY);
		}
		addMessage(to, from, MESSAGE_APPLY, "");
		return ret(OK);
	}

	/*
	 * getuserinfo (RelativeGetUserInfoTask): the profile of touserid as ffuserid sees it. RetCode 0
	 * with UserId, HeadImgUrl, Nickname, SignText and Relative (1 when ffuserid has touserid as a
	 * relative); 3 no such user.
	 */
	private String userInfo(AppCall call) throws Exception {
		long asker = call.number("ffuserid");
		AppStore.User user = store.user(call.number("touserid"));
		if (store.user(asker) == null || user == null) {
			return ret(NO_SUCH);
		}
		return new JSONObject()
				.put("RetCode", OK)
				.put("UserId", user.id)
				.put("HeadImgUrl", user.headImgUrl)
				.put("Nickname", user.nickname)
				.put("SignText", user.signText)
				.put("Relative", relative(asker, user.id) != null ? 1 : 0)
				.toString();
	}

	/*
	 * getmessages (RelativeGetMessageTask, RelatvieNewsActivity): ffuserid. RetCode 0 with
	 * messages[] (UserId, headImgUrl, Nickname of the sender, MessageType, UpdateTime, MessageText),
	 * oldest first: the caller shows them newest first. 3 no such user.
	 */
	private String messages(AppCall call) throws Exception {
		long id = call.number("ffuserid");
		if (store.user(id) == null) {
			return ret(NO_SUCH);
		}
		JSONArray list = new JSONArray();
		for (Message message : messagesOf(id)) {
			AppStore.User from = store.user(message.from);
			list.put(new JSONObject()
					.put("UserId", from.id)
					.put("headImgUrl", from.headImgUrl)
					.put("Nickname", from.nickname)
					.put("MessageType", message.type)
					.put("UpdateTime", message.time)
					.put("MessageText", message.text));
		}
		return new JSONObject().put("RetCode", OK).put("messages", list).toString();
	}

	/*
	 * approve / reject (RelativeApproveTask, from RelatvieNewsActivity's rows): ffuserid answers the
	 * open request of requestuserid. Approving makes ffuserid a relative of the requester; the
	 * request shows as approved (or rejected) and the requester gets a message saying so. RetCode 0
	 * done; 1 no open request.
	 */
	private String answerRequest(AppCall call, boolean approve) throws Exception {
		long id = call.number("ffuserid");
		long requester = call.number("requestuserid");
		Message request = pendingRequest(id, requester);
		if (request == null) {
			return ret(FAILED);
		}
		request.type = approve ? MESSAGE_MASTER_APPROVED : MESSAGE_REJECTED;
		request.time = System.currentTimeMillis();
		if (approve) {
			Relative relative = new Relative();
			relative.id = nextRelativeId++;
			relative.owner = requester;
			relative.user = id;
			relatives.add(relative);
		}
		addMessage(requester, id, approve ? MESSAGE_APPROVED : MESSAGE_REJECTED, "");
		return ret(OK);
	}

	/*
	 * getrelatives (GetRelativeTask, MyFriends): ffuserid. RetCode 0 with relatives[] (RelativeId,
	 * UserId, headImgUrl, Nickname, Remark, UpdateTime: the newest day the relative's phone uploaded
	 * (summary.do, HomeApi), TodaySteps and SleepTime: today's steps and whole hours of sleep), in
	 * the order granted; 3 no such user.
	 */
	private String relatives(AppCall call) throws Exception {
		long id = call.number("ffuserid");
		if (store.user(id) == null) {
			return ret(NO_SUCH);
		}
		JSONArray list = new JSONArray();
		for (Relative relative : relatives) {
			if (relative.owner != id) {
				continue;
			}
			AppStore.User user = store.user(relative.user);
			List<Long> days = days(user.id);
			JSONObject today = HomeApi.of(server).day(user.id, System.currentTimeMillis());
			list.put(new JSONObject()
					.put("RelativeId", relative.id)
					.put("UserId", user.id)
					.put("headImgUrl", user.headImgUrl)
					.put("Nickname", user.nickname)
					.put("Remark", relative.remark)
					.put("UpdateTime", days.isEmpty() ? 0 : days.get(days.size() - 1))
					.put("TodaySteps", today == null ? 0 : today.optInt("day_steps"))
					.put("SleepTime", today == null ? 0 : (int) today.optDouble("sleep_duration", 0)));
		}
		return new JSONObject().put("RetCode", OK).put("relatives", list).toString();
	}

	/*
	 * getuserdata (RelativeGetUserDataTask, RelativeHistoryActivity): ffuserid (the relative),
	 * begintag, endtag (ms). RetCode 0 with data[], oldest first, for the days the relative's phone
	 * uploaded (summary.do, HomeApi) whose start lies between the tags: TimeTag (the day's start),
	 * Steps, SleepBegin and SleepEnd (minutes from the day's start; below 0 the evening before) and
	 * LightSleep (minutes); 3 no such user.
	 */
	private String userData(AppCall call) throws Exception {
		AppStore.User user = store.user(call.number("ffuserid"));
		if (user == null) {
			return ret(NO_SUCH);
		}
		long begin = call.number("begintag");
		long end = call.number("endtag");
		JSONArray list = new JSONArray();
		for (long time : days(user.id)) {
			if (time < begin || time > end) {
				continue;
			}
			JSONObject day = HomeApi.of(server).day(user.id, time);
			long sleepBegin = day.optLong("sleep_begin_time");
			long sleepEnd = day.optLong("sleep_end_time");
			list.put(new JSONObject()
					.put("TimeTag", time)
					.put("Steps", day.optInt("day_steps"))
					.put("SleepEnd", sleepEnd == 0 ? 0 : (int) ((sleepEnd - time) / 60000))
					.put("SleepBegin", sleepBegin == 0 ? 0 : (int) ((sleepBegin - time) / 60000))
					.put("LightSleep", (int) Math.round(day.optDouble("walk_sleep_duration", 0) * 60)));
		}
		return new JSONObject().put("RetCode", OK).put("data", list).toString();
	}

	/*
	 * POST changeremark (RelativeChangeRemarkTask, ChangeRemarkActivity): relativeid; the body is the
	 * remark (empty: the nickname shows again). RetCode 0 changed; 3 no such relative.
	 */
	private String changeRemark(AppCall call) throws Exception {
		long id = call.number("relativeid");
		for (Relative relative : relatives) {
			if (relative.id == id) {
				relative.remark = call.bodyText();
				return ret(OK);
			}
		}
		return ret(NO_SUCH);
	}

	/*
	 * POST sendmessage (RelativeSendMessageTask, RelativeSendMessageActivity): ffuserid writes to
	 * touserid, one of their relatives; the body is the text. RetCode 0 sent; 3 not a relative; 1
	 * empty text.
	 */
	private String sendMessage(AppCall call) throws Exception {
		long from = call.number("ffuserid");
		long to = call.number("touserid");
		if (relative(from, to) == null) {
			return ret(NO_SUCH);
		}
		String text = call.bodyText();
		if (text.trim().isEmpty()) {
			return ret(FAILED);
		}
		addMessage(to, from, MESSAGE_TEXT, text);
		return ret(OK);
	}

	/*
	 * cancelrelative (CancelrelativeTask, RelativeHistoryActivity): ffuserid stops being a relative
	 * of touserid, who gets a message saying so. RetCode 0 done; 3 not a relative.
	 */
	private String cancelRelative(AppCall call) throws Exception {
		long from = call.number("ffuserid");
		long to = call.number("touserid");
		Relative relative = relative(from, to);
		if (relative == null) {
			return ret(NO_SUCH);
		}
		relatives.remove(relative);
		addMessage(to, from, MESSAGE_DELETED, "");
		return ret(OK);
	}

	/*
	 * getownmoments (GetOwnMomentsTask, MyMomentsActivity): ffUserId (whose moments), searchtime,
	 * direction (1 older than searchtime, newest first; 2 newer), downloadlimit. RetCode 0 with the
	 * user's ifollowcount, followmecount, healthPoints, level and moments[] of the feed as getmoments
	 * gives them, but with commentCount and likeCount (Liked: the user's own like); 3 no such user;
	 * 1 bad values.
	 */
	private String ownMoments(AppCall call) throws Exception {
		AppStore.User user = store.user(call.number("ffUserId"));
		if (user == null) {
			return ret(NO_SUCH);
		}
		List<MomentsApi.Moment> found = call.page(momentsOf(user.id), moment -> moment.createTime);
		if (found == null) {
			return ret(FAILED);
		}
		JSONArray list = new JSONArray();
		for (MomentsApi.Moment moment : found) {
			JSONArray pictures = new JSONArray();
			for (int i = 0; i < moment.pictures.size(); i++) {
				MomentsApi.Picture picture = moment.pictures.get(i);
				if (picture.id != 0) {
					pictures.put(new JSONObject().put("picUrl", picture.url).put("picIndex", i + 1).put("picId", picture.id));
				}
			}
			list.put(new JSONObject()
					.put("momentsId", moment.id)
					.put("ffUserId", user.id)
					.put("textContent", moment.text)
					.put("Nickname", user.nickname)
					.put("level", user.level())
					.put("headImgUrl", user.headImgUrl)
					.put("createTime", moment.createTime)
					.put("commentCount", moment.comments.size())
					.put("likeCount", moment.likes.size())
					.put("Liked", moment.likes.contains(user.id) ? 1 : 0)
					.put("pic", pictures));
		}
		JSONObject json = new JSONObject().put("RetCode", OK);
		json.put("ifollowcount", store.followingCount(user.id));
		json.put("followmecount", store.followerCount(user.id));
		json.put("healthPoints", user.healthPoints);
		json.put("level", user.level());
		json.put("moments", list);
		return json.toString();
	}

	/*
	 * getlatestmoments (GetLastMomentsThread, OthersHomeActivity): ffUserId. RetCode 0 with the
	 * user's newest moment of the feed (MomentsId, MomentsContent, pic[] {picUrl} of its uploaded
	 * pictures) and totalmomentscount; 6 no moment yet; 3 no such user.
	 */
	private String latestMoment(AppCall call) throws Exception {
		AppStore.User user = store.user(call.number("ffUserId"));
		if (user == null) {
			return ret(NO_SUCH);
		}
		List<MomentsApi.Moment> moments = momentsOf(user.id);
		if (moments.isEmpty()) {
			return ret(NONE);
		}
		MomentsApi.Moment moment = moments.get(0);
		JSONArray pictures = new JSONArray();
		for (MomentsApi.Picture picture : moment.pictures) {
			if (picture.id != 0) {
				pictures.put(new JSONObject().put("picUrl", picture.url));
			}
		}
		return new JSONObject()
				.put("RetCode", OK)
				.put("MomentsId", moment.id)
				.put("MomentsContent", moment.text)
				.put("totalmomentscount", moments.size())
				.put("pic", pictures)
				.toString();
	}

	/*
	 * getlatestreply (GetLastReplyThread, OthersHomeActivity): ffUserId. RetCode 0 with the newest
	 * comment the user wrote, as in getsentreplycontent, and totalreplycount (all the user wrote);
	 * 6 none yet; 3 no such user.
	 */
	private String latestReply(AppCall call) throws Exception {
		AppStore.User user = store.user(call.number("ffUserId"));
		if (user == null) {
			return ret(NO_SUCH);
		}
		List<Reply> sent = comments(user.id, true);
		if (sent.isEmpty()) {
			return ret(NONE);
		}
		return reply(sent.get(0)).put("RetCode", OK).put("totalreplycount", sent.size()).toString();
	}

	/*
	 * getsentreplycontent (the comments the user wrote) and getownreplycontent (the comments others
	 * wrote to the user, which are then read: the feed's bell stops counting them) — GetReplycontentTask,
	 * ReCallActivity: ffUserId, searchtime, direction (1 older than searchtime, newest first; 2
	 * newer), downloadlimit. RetCode 0 with data[] (MomentsId, MomentsContent, CreateTime,
	 * CommentContent, From/To FfUserId, Nickname, HeadImgUrl, ReplyCommentId, ReplyCommentContent:
	 * the text of the comment answered, "" for none); 3 no such user; 1 bad values.
	 */
	private String replies(AppCall call, boolean sent) throws Exception {
		AppStore.User user = store.user(call.number("ffUserId"));
		if (user == null) {
			return ret(NO_SUCH);
		}
		List<Reply> found = call.page(comments(user.id, sent), reply -> reply.comment.createTime);
		if (found == null) {
			return ret(FAILED);
		}
		JSONArray list = new JSONArray();
		for (Reply reply : found) {
			list.put(reply(reply));
			if (!sent) {
				reply.comment.read = true;
			}
		}
		return new JSONObject().put("RetCode", OK).put("data", list).toString();
	}

	/** A comment as the reply calls give it. */
	private JSONObject reply(Reply reply) throws Exception {
		MomentsApi.Comment comment = reply.comment;
		MomentsApi.Moment moment = reply.moment;
		AppStore.User from = store.user(comment.fromUserId);
		AppStore.User to = store.user(comment.toUserId);
		return new JSONObject()
				.put("MomentsId", moment.id)
				.put("MomentsContent", moment.text)
				.put("CreateTime", comment.createTime)
				.put("CommentContent", comment.text)
				.put("FromFfUserId", from.id)
				.put("FromNickname", from.nickname)
				.put("FromHeadImgUrl", from.headImgUrl)
				.put("ToFfUserId", to.id)
				.put("ToNickname", to.nickname)
				.put("ToHeadImgUrl", to.headImgUrl)
				.put("ReplyCommentId", comment.replyCommentId)
				.put("ReplyCommentContent", reply.answered == null ? "" : reply.answered.text);
	}

	/** The user's moments of the feed, not deleted, newest first. */
	private List<MomentsApi.Moment> momentsOf(long id) {
		List<MomentsApi.Moment> moments = new ArrayList<MomentsApi.Moment>();
		for (MomentsApi.Moment moment : store.moments.list) {
			if (moment.userId == id && MomentsApi.shown(moment, 0)) {
				moments.add(0, moment);
			}
		}
		return moments;
	}

	/**
	 * The comments on the feed's moments not deleted that the user wrote (sent), or that others
	 * wrote to the user, newest first.
	 */
	private List<Reply> comments(long id, boolean sent) {
		List<Reply> comments = new ArrayList<Reply>();
		for (MomentsApi.Moment moment : store.moments.list) {
			if (!MomentsApi.shown(moment, 0)) {
				continue;
			}
			for (MomentsApi.Comment comment : moment.comments) {
				if (sent ? comment.fromUserId == id : comment.toUserId == id && comment.fromUserId != id) {
					Reply reply = new Reply();
					reply.moment = moment;
					reply.comment = comment;
					for (MomentsApi.Comment other : moment.comments) {
						if (comment.replyCommentId != 0 && other.id == comment.replyCommentId) {
							reply.answered = other;
						}
					}
					comments.add(reply);
				}
			}
		}
		Collections.sort(comments, new Comparator<Reply>() {
			@Override
			public int compare(Reply a, Reply b) {
				return Long.compare(b.comment.createTime, a.comment.createTime);
			}
		});
		return comments;
	}

	/** owner's relative user, or null. */
	private Relative relative(long owner, long user) {
		for (Relative relative : relatives) {
			if (relative.owner == owner && relative.user == user) {
				return relative;
			}
		}
		return null;
	}

	/** The open request of from to become a relative of id, or null. */
	private Message pendingRequest(long id, long from) {
		for (Message message : messagesOf(id)) {
			if (message.from == from && message.type == MESSAGE_APPLY) {
				return message;
			}
		}
		return null;
	}

	private List<Message> messagesOf(long id) {
		List<Message> list = messages.get(id);
		if (list == null) {
			list = new ArrayList<Message>();
			messages.put(id, list);
		}
		return list;
	}

	private void addMessage(long to, long from, int type, String text) {
		Message message = new Message();
		message.from = from;
		message.type = type;
		message.text = text;
		message.time = System.currentTimeMillis();
		messagesOf(to).add(message);
	}

	/** The starts of the days whose summaries the user's phone uploaded, oldest first. */
	private List<Long> days(long id) {
		List<Long> days = new ArrayList<Long>();
		HomeApi.Uploads uploads = HomeApi.of(server).uploads(id);
		if (uploads != null) {
			days.addAll(uploads.days.keySet());
			Collections.sort(days);
		}
		return days;
	}

	private static String ret(int code) throws Exception {
		return new JSONObject().put("RetCode", code).toString();
	}
}
