/*
 * Exercises a user's page (OthersHomeActivity) and the screens reached from it, against the test
 * server. Other users act through otherPhone calls and the post and comment helpers, while the app
 * is driven as Ann from the friends feed or the Me tab. Assertions read both the screens and
 * server.store(), always under the store's lock when a value may still change. bobsPage and pageOf
 * find a user's row in the feed and open that user's page from its avatar; bobsPage also keeps the
 * feed in feedTab for later taps. Waits go through Session.waitFor conditions or the idle helper,
 * because screens update only after server replies.
 */
package com.fendaza.watchassistant;

import static com.fendaza.watchassistant.PeopleScreens.otherPhone;
import static com.fendaza.watchassistant.PeopleScreens.row;
import static com.fendaza.watchassistant.PeopleScreens.rowOf;
import static com.fendaza.watchassistant.PeopleScreens.tab;
import static com.fendaza.watchassistant.WatchTests.open;
import static com.fendaza.watchassistant.WatchTests.shown;
import static com.fendaza.watchassistant.WatchTests.tapOpen;
import static com.fendaza.watchassistant.WatchTests.text;
import static com.fendaza.watchassistant.WatchTests.waitForText;
import static com.fendaza.watchassistant.WatchTests.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.fendaza.host.AppStore;
import com.fendaza.host.AppTest;
import com.fendaza.host.MomentsApi;
import com.fendaza.host.Session;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A user's page: from the feed and the Me tab, following, their moments, who they follow and who follows them, replies. */
@RunWith(RobolectricTestRunner.class)
public class PeopleHomeTest extends AppTest {

	/**
	 * The three users registered in setUp; tab("13900003001", ...) signs in as Ann.
	 */
	private AppStore.User ann;
	private AppStore.User bob;
	private AppStore.User cid;
	/** Ann's 圈子 tab, once bobsPage() has opened it. */
	private Activity feedTab;

	@Before
	public void setUp() throws Exception {
		ann = Session.register(server, "13900003001", "Ann");
		bob = Session.register(server, "13900003002", "Bob");
		cid = Session.register(server, "13900003003", "Cid");
	}

	@Test
	public void userPageFromFeedAvatarThenFollowAndUnfollow() throws Exception {
		// Bob posts, Ann comments, and Bob answers Ann's comment (replycommentid = cheer), so
		// Bob's page shows his reply together with the comment it answers.
		long run = post(bob, "晨跑10公里");
		long cheer = comment(ann, bob, run, 0, "加油");
		comment(bob, ann, run, cheer, "谢谢");
		synchronized (server.store()) {
			// Two album entries are written straight into the store; the page's picture strip then
			// reports 3 adapter items for them.
			for (int i = 1; i <= 2; i++) {
				AppStore.Album album = new AppStore.Album();
				album.albumId = i;
				album.picUrl = server.url() + "/pic/bob" + i + ".jpg";
				bob.albums.add(album);
			}
		}
		synchronized (server.store()) {
			// Different points for Ann and Bob show whether the page displays the viewed user's
			// value and leaves Ann's stored value alone.
			ann.healthPoints = 120;
			bob.healthPoints = 900;
		}
		Activity feed = tab("13900003001", "friends");
		ListView moments = list(feed, R.id.friends_container);
		// Row 0 is Bob's only moment; tapping its avatar opens his page.
		rowOf(moments, 0).findViewById(R.id.coments_header).performClick();
		OthersHomeActivity page = open(feed, OthersHomeActivity.class);
		waitForText(page, R.id.others_nick_name, "Bob");
		// Bob's points show on his page; one's own stay
		assertEquals("900", text(page, R.id.ohters_txt_money));
		assertEquals(120, User.getHealthPoint(page));
		waitForText(page, R.id.others_huati, "晨跑10公里");
		waitForText(page, R.id.others_report, "谢谢");
		// One moment ("huati") and one reply ("recall") by Bob.
		assertEquals("1", text(page, R.id.huati_count));
		assertEquals("回复 Ann:加油", text(page, R.id.others_report1));
		assertEquals("1", text(page, R.id.recall_count));
		assertEquals(3, ((AdapterView<?>) page.findViewById(R.id.horizon_listview)).getAdapter().getCount());

		page.findViewById(R.id.change_info).performClick();
		// Each click waits for the server state to flip and for the progress dialog to close, so
		// the second click does not overlap the first request.
		Session.waitFor(following(true));
		page.findViewById(R.id.change_info).performClick();
		Session.waitFor(following(false));
	}

	@Test
	public void followFromAFeedRow() throws Exception {
		post(bob, "Bob was here");
		Activity feed = tab("13900003001", "friends");
		// Bob's post is the only row, so row 0 is his.
		final ImageView follow = (ImageView) rowOf(list(feed, R.id.friends_container), 0).findViewById(R.id.follow);
		follow.performClick();
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				// The icon is read through the shadow's source resource id, because the drawable
				// itself cannot be compared.
				return Shadows.shadowOf(follow.getDrawable()).getCreatedFromResId() == R.drawable.followed;
			}
		});
		assertTrue(server.store().follows(ann.id, bob.id));
		// pulled down, the new poster's row, which takes the view Bob's row had, shows 关注 again
		post(cid, "Cid's news");
		MomentsTest.pull(feed, true);
		final ListView rows = list(feed, R.id.friends_container);
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return "Cid's news".equals(text(row(rows, 0), R.id.coments_content));
			}
		});
		// Ann does not follow Cid, so the reused view must show nofollowed; a leftover followed
		// icon would fail here.
		ImageView cids = (ImageView) row(rows, 0).findViewById(R.id.follow);
		assertEquals(R.drawable.nofollowed, Shadows.shadowOf(cids.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void meTabHeaderOpensOwnPageForEditing() throws Exception {
		post(ann, "my first run");
		Activity me = tab("13900003001", "me");
		// Opening the page from the Me tab header shows Ann's own page.
		OthersHomeActivity page = tapOpen(me, R.id.my_header_ll, OthersHomeActivity.class);
		waitForText(page, R.id.others_nick_name, "Ann");
		waitForText(page, R.id.others_huati, "my first run");
		assertEquals("0", text(page, R.id.recall_count));
		// On one's own page the change_info button opens the edit screen; the store confirms that
		// Ann did not end up following herself.
		tapOpen(page, R.id.change_info, ChangeImformationActivity.class);
		assertFalse(server.store().follows(ann.id, ann.id));
	}

	@Test
	public void userMomentsPageShowsTheirMomentsAndCounts() throws Exception {
		// Bob posts twice and Cid once; Ann and Cid follow Bob, and Cid follows Ann. Bob therefore
		// has 2 fans and follows no one, while Ann has 1 fan.
		post(bob, "first");
		post(bob, "second");
		post(cid, "not Bob's");
		otherPhone(server, "/follow.do?method=follow&fromuserid=" + ann.id + "&touserid=" + bob.id, null);
		otherPhone(server, "/follow.do?method=follow&fromuserid=" + cid.id + "&touserid=" + bob.id, null);
		otherPhone(server, "/follow.do?method=follow&fromuserid=" + cid.id + "&touserid=" + ann.id, null);
		// bobsPage posts a third moment, "Bob was here", which is listed first because the newest
		// comes first.
		MyMomentsActivity moments = tapOpen(bobsPage(), R.id.ohters_huati_ll, MyMomentsActivity.class);
		waitForText(moments, R.id.friends_title, "Bob的主页");
		ListView list = list(moments, R.id.friends_container);
		assertEquals("Bob was here", text(rowOf(list, 0), R.id.coments_content));
		assertEquals("second", text(rowOf(list, 1), R.id.coments_content));
		assertEquals("first", text(rowOf(list, 2), R.id.coments_content));
		// Header and footer views are subtracted so that only moment rows are counted: Bob's 3,
		// without Cid's.
		assertEquals(3, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		// the counts stay Bob's once the app has fetched Ann's own counts (a fan of hers) for the list
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				// Waits until the app has stored Ann's own fan count (1). The idle that follows
				// gives a late update time to overwrite the counts on the screen before they are
				// checked.
				return User.getBindFFUserFans(RuntimeEnvironment.getApplication()) == 1;
			}
		});
		idle(1000);
		assertEquals("2", text(moments, R.id.me_fans_count));
		assertEquals("0", text(moments, R.id.me_attention_count));

		FollowMeActivity fans = tapOpen(moments, R.id.fans_ll, FollowMeActivity.class);
		ListView fansList = (ListView) fans.findViewById(R.id.followme_list);
		// Bob's fans are listed in follow order: Ann, then Cid.
		assertEquals("Ann", text(rowOf(fansList, 0), R.id.followme_nickname));
		assertEquals("Cid", text(rowOf(fansList, 1), R.id.followme_nickname));
	}

	@Test
	public void followListsAreOfTheUserWhoseListWasTapped() throws Exception {
		otherPhone(server, "/follow.do?method=follow&fromuserid=" + ann.id + "&touserid=" + bob.id, null);
		// Bob follows only Cid, so his follow list has exactly one row.
		otherPhone(server, "/follow.do?method=follow&fromuserid=" + bob.id + "&touserid=" + cid.id, null);
		OthersHomeActivity page = bobsPage();
		// Waits until Bob's page has loaded (one fan, Ann) before its lists are opened.
		waitForText(page, R.id.ohters_fans_count, "1");
		FollowActivity follows = tapOpen(page, R.id.attention_ll, FollowActivity.class);
		ListView list = (ListView) follows.findViewById(R.id.followme_list);
		View cidRow = rowOf(list, 0);
		assertEquals("Cid", text(cidRow, R.id.followme_nickname));
		assertEquals(1, list.getCount());
		list.performItemClick(cidRow, 0, 0);
		OthersHomeActivity cidsPage = open(follows, OthersHomeActivity.class);
		waitForText(cidsPage, R.id.others_nick_name, "Cid");
		assertEquals("", text(cidsPage, R.id.others_huati)); // no moment yet, no topic

		// Bob's page is still alive, so its fans button can be tapped after Cid's page has been
		// opened.
		FollowMeActivity fans = tapOpen(page, R.id.fans_ll, FollowMeActivity.class);
		assertEquals("Ann", text(rowOf((ListView) fans.findViewById(R.id.followme_list), 0), R.id.followme_nickname));

		// the feed's header: Ann's own lists
		FollowActivity own = tapOpen(feedTab, R.id.attention_ll, FollowActivity.class);
		assertEquals("Bob", text(rowOf((ListView) own.findViewById(R.id.followme_list), 0), R.id.followme_nickname));
		FollowMeActivity noFans = tapOpen(feedTab, R.id.fans_ll, FollowMeActivity.class);
		// Ann has no fans, so the list shows its error view.
		shown(noFans.findViewById(R.id.followme_error));
	}

	@Test
	public void repliesToMeFromTheBellAndAUsersRepliesFromTheirPage() throws Exception {
		// Ann's moment gets Bob's comment and Ann's answer to it; Bob also comments on Cid's
		// moment. Only Bob's comment is addressed to Ann, and Bob has sent two comments.
		long run = post(ann, "夜跑");
		long cheer = comment(bob, ann, run, 0, "厉害");
		comment(ann, bob, run, cheer, "一起跑");
		long other = post(cid, "游泳");
		comment(bob, cid, other, 0, "好冷");
		// Bob answers Ann's 快问急答 question: the boards' comments stay out of the reply lists and the bell
		long question = post("/moments2.do?method=addMoment2New&showtype=1", ann, "哪双跑鞋好?");
		// The board comment uses the moments2.do call with showtype=1, unlike the feed's
		// moments.do.
		otherPhone(server, "/moments2.do?method=addcomment2&showtype=1&momentid=" + question + "&fromuserid=" + bob.id
				+ "&touserid=" + ann.id + "&replycommentid=0", "轻的");
		// Gives Bob a feed row so that pageOf can open his page later.
		post(bob, "Bob was here");
		Activity feed = tab("13900003001", "friends");
		// The bell's unread badge shows before the list is opened.
		shown(feed.findViewById(R.id.app_imformation_count));
		ReCallActivity toMe = tapOpen(feed, R.id.app_imformation, ReCallActivity.class);
		waitForText(toMe, R.id.reply_title, "回复我的 ");
		ListView list = (ListView) toMe.findViewById(R.id.reply_list);
		View row = rowOf(list, 0);
		// Of all the comments, only Bob's 厉害 on Ann's moment is listed: Ann's own answer and the
		// board comment are left out.
		assertEquals(1, list.getCount());
		assertEquals("Bob", text(row, R.id.reply_nickname));
		assertEquals("回复Ann:夜跑", text(row, R.id.to_reply));
		assertEquals("厉害", text(row, R.id.reply_text));
		// Having opened the list, the server's unread count for Ann is 0.
		JSONObject extra = new JSONObject(otherPhone(server,
				"/moments.do?method=getmomentsextra&ffUserId=" + ann.id, "{\"data\":[]}"));
		assertEquals(0, extra.getInt("unreadCount"));

		ReCallActivity bobs = tapOpen(pageOf(feed, bob), R.id.others_report1, ReCallActivity.class);
		waitForText(bobs, R.id.reply_title, "我的回复 ");
		ListView sent = (ListView) bobs.findViewById(R.id.reply_list);
		// Bob's sent replies are listed newest first: 好冷 (on Cid's moment), then 厉害.
		assertEquals("好冷", text(rowOf(sent, 0), R.id.reply_text));
		assertEquals("回复Cid:游泳", text(rowOf(sent, 0), R.id.to_reply));
		assertEquals("厉害", text(rowOf(sent, 1), R.id.reply_text));

		ReCallActivity cids = tapOpen(pageOf(feed, cid), R.id.others_report1, ReCallActivity.class);
		// Cid has sent no replies, so his list shows its error view.
		shown(cids.findViewById(R.id.reply_error));
	}

	@Test
	public void commentFromAReplyRowGoesToTheMomentsWriter() throws Exception {
		long run = post(ann, "夜跑");
		comment(bob, ann, run, 0, "厉害");
		Activity feed = tab("13900003001", "friends");
		ReCallActivity toMe = tapOpen(feed, R.id.app_imformation, ReCallActivity.class);
		// Tapping the quoted moment in the reply row opens that moment's detail screen.
		rowOf((ListView) toMe.findViewById(R.id.reply_list), 0).findViewById(R.id.to_reply).performClick();
		ComentsActivity detail = open(toMe, ComentsActivity.class);
		waitForText(detail, R.id.coments_content, "夜跑");
		MomentsTest.comment(detail, "明天再跑");
		// The list object is taken from the store once; its size is then read under the store's
		// lock inside the condition.
		final List<MomentsApi.Comment> comments = server.store().moments.find(run).comments;
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				synchronized (server.store()) {
					return comments.size() == 2;
				}
			}
		});
		// The comment goes to the moment's writer, Ann, and not to Bob, who wrote the reply row it
		// was opened from.
		assertEquals("明天再跑", comments.get(1).text);
		assertEquals(ann.id, comments.get(1).fromUserId);
		assertEquals(ann.id, comments.get(1).toUserId);
	}

	@Test
	public void userPageWithoutServerShowsNetworkError() throws Exception {
		post(bob, "Bob was here");
		Activity feed = tab("13900003001", "friends");
		View row = rowOf(list(feed, R.id.friends_container), 0);
		// The feed row is already loaded, so stopping the server now makes both the follow request
		// and the page load fail.
		server.stop();
		row.findViewById(R.id.follow).performClick();
		waitForToast("网络异常，请检查您的网络");
		// Clears the first toast, so the next wait has to see a new one.
		ShadowToast.reset();
		row.findViewById(R.id.coments_header).performClick();
		OthersHomeActivity page = open(feed, OthersHomeActivity.class);
		waitForToast("网络异常，请检查您的网络");
		shown(page.findViewById(R.id.error_network));
		assertFalse(page.findViewById(R.id.others_scrollview).isShown());
	}

	/** Ann signs in; Bob's page from the avatar of a moment he posts. */
	private OthersHomeActivity bobsPage() throws Exception {
		// Ensures that Bob has a feed row.
		post(bob, "Bob was here");
		feedTab = tab("13900003001", "friends");
		return pageOf(feedTab, bob);
	}

	/** The page of the user of the first feed row of theirs, opened from its avatar. */
	private OthersHomeActivity pageOf(Activity feed, AppStore.User user) {
		ListView moments = list(feed, R.id.friends_container);
		// The loop has no exit condition of its own: it relies on the user having a row in the
		// feed.
		for (int i = 0;; i++) {
			View row = rowOf(moments, i);
			// Adapter positions include the list's header views, so the moment shown in row i is
			// at header count + i.
			Moments moment = (Moments) moments.getItemAtPosition(moments.getHeaderViewsCount() + i);
			if (moment.ff_user_id == user.id) {
				row.findViewById(R.id.coments_header).performClick();
				return open(feed, OthersHomeActivity.class);
			}
		}
	}

	/** The user posts a moment from their phone; its id. */
	private long post(AppStore.User user, String text) throws Exception {
		return post("/moments.do?method=addMomentNew", user, text);
	}

	/** user posts text through this call (the feed's, or a board's) from their phone; the moment's id. */
	private long post(String call, AppStore.User user, String text) throws Exception {
		// The body is JSON with text_content and an empty pic array; the server's reply carries
		// the new id in MomentId.
		return new JSONObject(otherPhone(server, call + "&ffUserId=" + user.id,
				new JSONObject().put("text_content", text).put("pic", new JSONArray()).toString()))
				.getLong("MomentId");
	}

	/** from comments on a moment (to its writer, or answering comment reply) from their phone; the comment's id. */
	private long comment(AppStore.User from, AppStore.User to, long moment, long reply, String text) throws Exception {
		// The comment text travels as the request body.
		otherPhone(server, "/moments.do?method=addcomment&momentid=" + moment + "&fromuserid=" + from.id
				+ "&touserid=" + to.id + "&replycommentid=" + reply, text);
		synchronized (server.store()) {
			// The last comment on the moment is the one just added, as long as no other comment on
			// it arrives meanwhile.
			List<MomentsApi.Comment> comments = server.store().moments.find(moment).comments;
			return comments.get(comments.size() - 1).id;
		}
	}

	private Session.Condition following(final boolean yes) {
		return new Session.Condition() {
			@Override
			public boolean met() {
				// the server holds it and the app has taken the reply (its progress dialog closed)
				synchronized (server.store()) {
					// ShadowDialog.getLatestDialog is the follow request's progress dialog; once
					// it has closed, the app has handled the reply.
					return server.store().follows(ann.id, bob.id) == yes && !ShadowDialog.getLatestDialog().isShowing();
				}
			}
		};
	}

	/** Runs the main looper for about ms milliseconds. */
	private static void idle(long ms) throws Exception {
		// Uses real time with 20 ms sleeps, so server and background threads make progress between
		// rounds of the main looper.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper();
		}
	}

	private static ListView list(Activity screen, int id) {
		// The id names a PullToRefreshListView; rows and counts live on the ListView it wraps.
		return ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
	}
}
