/*
 * Robolectric tests for the moments feed (the 圈子 tab), run against the in-process server and its
 * store inherited from AppTest. Each test seeds users, moments, comments and banners straight into
 * the store, then signs Ann in through feedTab. It drives the screens with clicks and synthetic
 * touch gestures and polls with Session.waitFor until the list, a toast or the store reaches the
 * expected state. Server threads share the store with the test, so every read or write of it is
 * wrapped in synchronized (server.store()). The nested Pictures provider answers MediaStore
 * queries and scans, which the camera and album steps of posting need.
 */
package com.fendaza.watchassistant;

import static com.fendaza.watchassistant.WatchTests.back;
import static com.fendaza.watchassistant.WatchTests.open;
import static com.fendaza.watchassistant.WatchTests.text;
import static com.fendaza.watchassistant.WatchTests.waitForText;
import static com.fendaza.watchassistant.WatchTests.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bluefay.core.BLHttp;
import com.fendaza.host.AppCall;
import com.fendaza.host.AppServer;
import com.fendaza.host.AppStore;
import com.fendaza.host.AppTest;
import com.fendaza.host.MomentsApi;
import com.fendaza.host.Session;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.king.photo.util.Bimp;
import com.king.photo.util.ImageItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The 圈子 tab: the feed, posting with pictures, likes and deletes, comments, pictures, banners and the Q&A board. */
@RunWith(RobolectricTestRunner.class)
public class MomentsTest extends AppTest {

	/**
	 * Ann is the signed-in user in every feedTab test; Bob is the other poster, whose actions come
	 * in as direct HTTP calls or seeded data.
	 */
	private AppStore.User ann;
	private AppStore.User bob;
	/**
	 * Controller of the last TabMainActivity built by feedTab; feed() finds the moments child
	 * activity through it, and tests destroy it before signing in again.
	 */
	private ActivityController<TabMainActivity> tabs;

	@Before
	public void setUp() throws Exception {
		ann = Session.register(server, "13800000001", "Ann");
		bob = Session.register(server, "13800000002", "Bob");
		// External storage is reported as mounted before any screen starts, since the tests write
		// pictures under the external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Bimp.tempSelectBitmap and Bimp.max are static, so they outlive a test in the same JVM;
		// clearing them keeps one test's chosen pictures out of the next post.
		Bimp.tempSelectBitmap.clear();
		Bimp.max = 0;
	}

	@Test
	public void feedShowsLatestWithBannersAndBellThenOlderAndNewer() throws Exception {
		// Bob i is seeded 60 - i minutes ago, so Bob 54 (6 minutes) is the newest of his, Bob 0
		// (60 minutes) the oldest, and Ann's run (1 minute) is newer than all.
		synchronized (server.store()) {
			for (int i = 0; i < 55; i++) {
				seed(bob, 0, "Bob " + i, 60 - i);
			}
			MomentsApi.Moment own = seed(ann, 0, "Ann's run", 1);
			MomentsApi.Comment comment = new MomentsApi.Comment();
			comment.fromUserId = bob.id;
			comment.toUserId = ann.id;
			comment.text = "nice";
			own.comments.add(comment);
			// Banner 1 carries a link and banner 2 an empty one; the
			// bannersOpenWebPageAndQuestionBoard test checks what each opens.
			banner(1, "使用帮助", server.url() + "/h5-help.jsp");
			banner(2, "快问急答", "");
		}
		FriendsGroupNewActivity feed = feedTab();
		ListView list = list(feed);
		// The first page holds 50 of the 56 moments: Ann's run plus Bob 54 down to Bob 6.
		waitForRows(list, 50);
		assertEquals("Ann", text(feed, R.id.friends_nick_name));
		assertEquals("Ann's run", moment(list, 0).text_content);
		// The single comment added to Ann's moment above gives comment_size 1.
		assertEquals(1, moment(list, 0).comment_size);
		assertEquals("Bob 54", moment(list, 1).text_content);
		assertEquals("Bob", moment(list, 1).nick_name);
		ViewGroup banners = (ViewGroup) feed.findViewById(R.id.friends_notice);
		waitForChildren(banners, 2);
		// Each banner view's child 1 is its title TextView; the test reads the title from there.
		assertEquals("使用帮助", ((TextView) ((ViewGroup) banners.getChildAt(0)).getChildAt(1)).getText().toString());
		assertEquals("快问急答", ((TextView) ((ViewGroup) banners.getChildAt(1)).getChildAt(1)).getText().toString());
		final View bell = feed.findViewById(R.id.app_imformation_count);
		// The bell is polled rather than asserted, since it turns visible only after a later load.
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return bell.getVisibility() == View.VISIBLE;
			}
		});

		// Pulling up from the end loads the 6 older moments, Bob 5 to Bob 0, so row 55 is the
		// oldest.
		pull(feed, false);
		waitForRows(list, 56);
		assertEquals("Bob 0", moment(list, 55).text_content);

		// Bob posts from his phone; pulling down brings it to the top, and nothing twice
		String reply = BLHttp.post1(server.url() + "/moments.do?method=addMomentNew&ffUserId=" + bob.id,
				"{\"text_content\":\"Bob again\",\"pic\":[]}");
		assertTrue(reply.contains("\"RetCode\":0"));
		pull(feed, true);
		waitForRows(list, 57);
		assertEquals("Bob again", moment(list, 0).text_content);
		Set<Long> ids = new HashSet<Long>();
		// All 57 rows hold distinct moments_id values, so the pull down added Bob's new post
		// without listing any earlier moment twice.
		for (int i = 0; i < 57; i++) {
			ids.add(moment(list, i).moments_id);
		}
		assertEquals(57, ids.size());
	}

	@Test
	public void postMomentWithCameraAndAlbumPictures() throws Exception {
		// The album picture lives in DCIM/Camera and its path is the single row the Pictures
		// provider returns.
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dir.mkdirs();
		File album = jpeg(new File(dir, "album.jpg"));
		Pictures.paths.clear();
		Pictures.paths.add(album.getPath());
		// MediaStore's authority is "media", so registering Pictures under it routes the app's
		// media queries and scans to this provider.
		Robolectric.setupContentProvider(Pictures.class, "media");
		FriendsGroupNewActivity feed = feedTab();
		waitForFeed(feed);

		feed.findViewById(R.id.send_friends).performClick();
		WriteRecordActivity write = open(feed, WriteRecordActivity.class);
		((EditText) write.findViewById(R.id.sign_edit)).setText("晨跑 5 公里");
		GridView grid = (GridView) write.findViewById(R.id.noScrollgridview);

		// a photo from the camera
		grid.performItemClick(null, 0, 0);
		WriteRecordCameraActivity camera = open(write, WriteRecordCameraActivity.class);
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent capture = Shadows.shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// Pictures.scanned is the camera output file scanned when the capture intent started;
		// writing a JPEG there before the result arrives is what the app then reads.
		File photo = jpeg(Pictures.scanned);
		Shadows.shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
		back(write, camera);
		// Two cells: the new photo plus the add cell.
		assertEquals(2, grid.getAdapter().getCount());

		// one from the album
		grid.performItemClick(null, 1, 1);
		camera = open(write, WriteRecordCameraActivity.class);
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		PictureSelectActivity picker = open(camera, PictureSelectActivity.class);
		GridView pictures = (GridView) picker.findViewById(R.id.picture_select_grid);
		// Laying the picker grid out creates its child views, so child 0, the album picture, can
		// be clicked.
		layout(pictures);
		pictures.getChildAt(0).findViewById(R.id.id_item_image).performClick();
		picker.findViewById(R.id.picture_select_done).performClick();
		assertTrue(picker.isFinishing());
		back(write, camera);
		assertEquals(3, grid.getAdapter().getCount());

		// the preview of the second picture
		grid.performItemClick(null, 1, 1);
		GalleryActivity gallery = open(write, GalleryActivity.class);
		assertEquals("2/2", text(gallery, R.id.gallery_title));

		write.findViewById(R.id.activity_selectimg_send).performClick();
		assertTrue(write.isFinishing());
		final ListView list = list(feed);
		waitForRows(list, 1);
		Moments shown = moment(list, 0);
		assertEquals("晨跑 5 公里", shown.text_content);
		List<String> local = new ArrayList<String>();
		local.add("file://" + photo.getPath());
		local.add("file://" + album.getPath());
		assertEquals(local, shown.imageurlList);
		// The chosen pictures are cleared once the post has gone up, which is the point at which
		// the store can be checked.
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return Bimp.tempSelectBitmap.isEmpty();
			}
		});
		final MomentsApi.Moment posted;
		synchronized (server.store()) {
			posted = server.store().moments.list.get(0);
			assertEquals(ann.id, posted.userId);
			assertEquals(0, posted.showType);
			assertEquals(2, posted.pictures.size());
		}

		// pulled down, the moment comes from the server with its pictures, which the server serves
		pull(feed, true);
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return moment(list, 0).imageurlList.get(0).startsWith("http");
			}
		});
		assertEquals(1, rows(list));
		for (String url : moment(list, 0).imageurlList) {
			assertTrue(url.startsWith(server.url() + "/pic/" + ann.id + "_"));
			InputStream in = new URL(url).openStream();
			// Each served picture starts with the JPEG start-of-image marker 0xFF 0xD8, so the
			// stored bytes are a JPEG.
			assertEquals(0xff, in.read());
			assertEquals(0xd8, in.read());
			in.close();
		}

		// a post with neither text nor pictures is refused
		feed.findViewById(R.id.send_friends).performClick();
		write = open(feed, WriteRecordActivity.class);
		write.findViewById(R.id.activity_selectimg_send).performClick();
		waitForToast("发表动态失败");
		synchronized (server.store()) {
			assertEquals(1, server.store().moments.list.size());
		}
	}

	@Test
	public void daySummaryLongPressedOnTheHomeTabRightAfterSignInIsPosted() throws Exception {
		final HomeActivity home = HomeFixture.signInToHome("13800000001");
		HomeFixture.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				// The day pager fills asynchronously after sign-in; the summary row can be found
				// only once it has pages.
				return HomeFixture.pager(home).getAdapter() != null && HomeFixture.pager(home).getAdapter().getCount() > 0;
			}
		});
		ListView day = ((PullToRefreshListView) HomeFixture.page(home, HomeFixture.pager(home).getCurrentItem()))
				.getRefreshableView();
		// A finger held on the day's summary row, the only row of a day without segments.
		View summary = day.findViewById(R.id.home_header);
		long time = SystemClock.uptimeMillis();
		// Only a down event is sent, so the finger stays held on the summary row while
		// WatchTests.later runs, making it a long press.
		day.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN,
				summary.getWidth() / 2, summary.getTop() + summary.getHeight() / 2, 0));
		WatchTests.later(2);
		// The write screen is sent with no text; the assertions below expect one picture stored
		// with the moment.
		open(home, WriteRecordActivity.class).findViewById(R.id.activity_selectimg_send).performClick();
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				synchronized (server.store()) {
					return server.store().moments.list.size() == 1;
				}
			}
		});
		synchronized (server.store()) {
			assertEquals(ann.id, server.store().moments.list.get(0).userId);
			assertEquals(1, server.store().moments.list.get(0).pictures.size());
		}
	}

	@Test
	public void likeOnceDeleteOwnAndAsAdminAnothers() throws Exception {
		final MomentsApi.Moment bobs;
		MomentsApi.Moment anns;
		synchronized (server.store()) {
			// Bob's moment is 2 minutes old and Ann's 1, so Ann's is row 0 and Bob's row 1.
			bobs = seed(bob, 0, "Bob's moment", 2);
			anns = seed(ann, 0, "Ann's moment", 1);
		}
		FriendsGroupNewActivity feed = feedTab();
		ListView list = list(feed);
		waitForRows(list, 2);
		View row = row(list, 1);
		// A non-admin sees no delete button on another user's moment.
		assertEquals(View.GONE, row.findViewById(R.id.friends_group_item_delete).getVisibility());
		row.findViewById(R.id.friends_group_item_zan).performClick();
		// The count shows 1 straight after the click, before the server has taken the like; the
		// wait below then checks the store.
		assertEquals("1", ((TextView) row.findViewById(R.id.friends_group_item_zan_count)).getText().toString());
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				synchronized (server.store()) {
					return bobs.likes.contains(ann.id);
				}
			}
		});
		row.findViewById(R.id.friends_group_item_zan).performClick();
		// A second like on the same moment is refused locally with a toast.
		assertEquals("您已经赞过啦", ShadowToast.getTextOfLatestToast());

		// deleting one's own moment
		row(list, 0).findViewById(R.id.friends_group_item_delete).performClick();
		waitForRows(list, 1);
		assertEquals("Bob's moment", moment(list, 0).text_content);

		// the app started again as an admin: the like shows, and another's moment can be taken down
		synchronized (server.store()) {
			assertTrue(anns.deleted);
			ann.admin = 1;
			assertEquals(1, bobs.likes.size());
		}
		// The tabs are torn down and built again through a new sign-in, with the admin flag
		// already set in the store; the reloaded row shows Ann's like from the server.
		tabs.pause().stop().destroy();
		feed = feedTab();
		list = list(feed);
		waitForRows(list, 1);
		assertEquals(1, moment(list, 0).liked);
		assertEquals(1, moment(list, 0).like_count);
		row(list, 0).findViewById(R.id.friends_group_item_delete).performClick();
		waitForRows(list, 0);
		synchronized (server.store()) {
			assertTrue(bobs.deleted);
		}
	}

	@Test
	public void likeTheServerDoesNotTakeIsUndone() throws Exception {
		synchronized (server.store()) {
			seed(bob, 0, "Bob's moment", 1);
		}
		FriendsGroupNewActivity feed = feedTab();
		ListView list = list(feed);
		waitForRows(list, 1);
		// With the server stopped the like request fails, and the row must go back to no like,
		// count 0 and the plain 赞 label.
		server.stop();
		row(list, 0).findViewById(R.id.friends_group_item_zan).performClick();
		WatchTests.waitForToast("点赞失败");
		assertEquals(0, moment(list, 0).liked);
		assertEquals(0, moment(list, 0).like_count);
		assertEquals("赞", ((TextView) row(list, 0).findViewById(R.id.friends_group_item_zan_count)).getText().toString());
	}

	@Test
	public void commentAndReplyOnMomentDetail() throws Exception {
		final MomentsApi.Moment bobs;
		synchronized (server.store()) {
			bobs = seed(bob, 0, "Bob's moment", 1);
		}
		FriendsGroupNewActivity feed = feedTab();
		waitForRows(list(feed), 1);
		row(list(feed), 0).findViewById(R.id.friends_group_item_contens_ll).performClick();
		final ComentsActivity detail = open(feed, ComentsActivity.class);
		waitForText(detail, R.id.coments_user_nickname, "Bob");
		assertEquals("Bob's moment", text(detail, R.id.coments_content));

		detail.findViewById(R.id.send_contents).performClick();
		// Sending an empty comment only shows the comment_not_null toast.
		assertEquals(detail.getString(R.string.comment_not_null), ShadowToast.getTextOfLatestToast());
		comment(detail, "加油");
		ListView comments = list(detail);
		waitForRows(comments, 1);

		// Bob answers from his phone; pulled down, the answer shows as a reply
		String reply = BLHttp.post1(server.url() + "/moments.do?method=addcomment&momentid=" + bobs.id + "&fromuserid="
				+ bob.id + "&touserid=" + ann.id + "&replycommentid=" + bobs.comments.get(0).id, "谢谢");
		assertTrue(reply.contains("\"RetCode\":0"));
		pull(detail, true);
		waitForRows(comments, 2);
		View answer = row(comments, 1);
		// A reply is shown with the 回复@name: prefix before its text.
		assertEquals("回复@Ann:谢谢", ((TextView) answer.findViewById(R.id.tv_content)).getText().toString());

		// Tapping a comment's reply button sets the input hint to @Bob:, and the next comment goes
		// to Bob as a reply to that comment.
		answer.findViewById(R.id.friends_group_recomment).performClick();
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return "@Bob:".equals(String.valueOf(((EditText) detail.findViewById(R.id.my_contents)).getHint()));
			}
		});
		comment(detail, "不客气");
		waitForRows(comments, 3);
		synchronized (server.store()) {
			MomentsApi.Comment last = bobs.comments.get(2);
			assertEquals(ann.id, last.fromUserId);
			assertEquals(bob.id, last.toUserId);
			assertEquals(bobs.comments.get(1).id, last.replyCommentId);
		}

		// the next comment is a plain one again
		comment(detail, "明天见");
		waitForRows(comments, 4);
		synchronized (server.store()) {
			assertEquals(0, bobs.comments.get(3).replyCommentId);
		}
		// After a reply is sent, the reply target is dropped: the next comment has replyCommentId
		// 0 and the hint is back to 写评论....
		assertEquals("写评论...", String.valueOf(((EditText) detail.findViewById(R.id.my_contents)).getHint()));
	}

	@Test
	public void pictureViewerPagesThroughAMomentsPictures() throws Exception {
		synchronized (server.store()) {
			MomentsApi.Moment bobs = seed(bob, 0, "three pictures", 1);
			for (int i = 1; i <= 3; i++) {
				// Three stored files become the moment's pictures, each URL pointing at the
				// server's /pic/ path for its key.
				AppStore.StoredFile file = server.store().addFile("p" + i + ".jpg", "image/jpeg", new byte[] { 1 });
				MomentsApi.Picture picture = new MomentsApi.Picture();
				picture.name = file.key;
				picture.url = server.url() + "/pic/" + file.key;
				picture.id = file.id;
				bobs.pictures.add(picture);
			}
		}
		FriendsGroupNewActivity feed = feedTab();
		waitForRows(list(feed), 1);
		GridView grid = (GridView) row(list(feed), 0).findViewById(R.id.friends_gridview);
		assertEquals(3, grid.getAdapter().getCount());
		// Tapping the second picture opens the pager at index 1 with all three URLs, shown as 2/3.
		grid.performItemClick(null, 1, 1);
		ImagePagerActivity pager = open(feed, ImagePagerActivity.class);
		assertEquals(3, pager.getIntent().getStringArrayListExtra("image_urls").size());
		assertEquals(server.url() + "/pic/p2.jpg", pager.getIntent().getStringArrayListExtra("image_urls").get(1));
		assertEquals("2/3", text(pager, R.id.image_pager_indicator));
		ViewGroup pages = (ViewGroup) pager.findViewById(R.id.image_pager);
		assertEquals(1, ((android.support.v4.view.ViewPager) pages).getCurrentItem());
		// Tapping a page closes the viewer.
		pages.getChildAt(0).performClick();
		assertTrue(pager.isFinishing());
	}

	@Test
	public void bannersOpenWebPageAndQuestionBoard() throws Exception {
		final MomentsApi.Moment question;
		synchronized (server.store()) {
			banner(1, "使用帮助", server.url() + "/h5-help.jsp");
			banner(2, "快问急答", "");
			banner(3, "商城", "");
			// The feed moment has showType 0 and the question showType 2; only the first appears
			// on the feed, so the feed waits for 1 row.
			seed(bob, 0, "on the feed", 2);
			question = seed(bob, 2, "哪双跑鞋好?", 1);
		}
		FriendsGroupNewActivity feed = feedTab();
		waitForRows(list(feed), 1);
		ViewGroup banners = (ViewGroup) feed.findViewById(R.id.friends_notice);
		waitForChildren(banners, 3);

		banners.getChildAt(0).performClick();
		WebViewActivity web = open(feed, WebViewActivity.class);
		assertEquals("使用帮助", text(web, R.id.web_view_title));
		// The web screen loads the banner link with deviceType= appended.
		assertEquals(server.url() + "/h5-help.jsp?deviceType=",
				Shadows.shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
		// The third banner, with no link, only toasts that the feature is unfinished.
		banners.getChildAt(2).performClick();
		assertEquals("该功能正在开发中……", ShadowToast.getTextOfLatestToast());

		banners.getChildAt(1).performClick();
		FriendsDiscussActivity board = open(feed, FriendsDiscussActivity.class);
		assertEquals("快问急答", text(board, R.id.friends_title));
		ListView posts = list(board);
		waitForRows(posts, 1);
		assertEquals("哪双跑鞋好?", moment(posts, 0).text_content);

		// a question posted on the board stays there
		board.findViewById(R.id.send_friends).performClick();
		WriteRecordActivity write = open(board, WriteRecordActivity.class);
		((EditText) write.findViewById(R.id.sign_edit)).setText("冬天怎么跑?");
		write.findViewById(R.id.activity_selectimg_send).performClick();
		// The new question is at the board's top and is stored third with showType 2; the feed
		// still lists one row.
		back(board, write);
		waitForRows(posts, 2);
		assertEquals("冬天怎么跑?", moment(posts, 0).text_content);
		assertEquals(1, rows(list(feed)));
		synchronized (server.store()) {
			MomentsApi.Moment asked = server.store().moments.list.get(2);
			assertEquals(ann.id, asked.userId);
			assertEquals(2, asked.showType);
		}

		// likes and comments on the board go to the board's moment
		View row = row(posts, 1);
		row.findViewById(R.id.friends_group_item_zan).performClick();
		row.findViewById(R.id.friends_group_item_contens_ll).performClick();
		ComentsActivity detail = open(board, ComentsActivity.class);
		waitForText(detail, R.id.coments_content, "哪双跑鞋好?");
		comment(detail, "这双");
		waitForRows(list(detail), 1);
		synchronized (server.store()) {
			assertTrue(question.likes.contains(ann.id));
			assertEquals("这双", question.comments.get(0).text);
		}
	}

	@Test
	public void refusedUploadToastsAndFeedRefreshesAgain() throws Exception {
		// Every answer from this handler is a 401 with an expired-token body, so the picture
		// upload fails.
		server.on(new AppServer.Api() {
			@Override
			public String answer(AppCall call) {
				call.status = 401;
				return "{\"error\":\"expired token\"}";
			}
		}, "/");
		FriendsGroupNewActivity feed = feedTab();
		waitForFeed(feed);
		// a picture queued for sharing, as the home screen's share does
		ImageItem shot = new ImageItem();
		shot.setImagePath(jpeg(new File(Environment.getExternalStorageDirectory(), "shot.jpg")).getPath());
		Bimp.tempSelectBitmap.add(shot);
		feed.findViewById(R.id.send_friends).performClick();
		WriteRecordActivity write = open(feed, WriteRecordActivity.class);
		((EditText) write.findViewById(R.id.sign_edit)).setText("shared");
		write.findViewById(R.id.activity_selectimg_send).performClick();
		waitForToast("上传照片失败");

		synchronized (server.store()) {
			seed(bob, 0, "after", 0);
		}
		pull(feed, true);
		// The moment "shared" was stored without pictures; "after", seeded at 0 minutes, is newer
		// and comes first.
		waitForRows(list(feed), 2);
		assertEquals("after", moment(list(feed), 0).text_content);
		assertEquals("shared", moment(list(feed), 1).text_content);
		assertTrue(moment(list(feed), 1).imageurlList.isEmpty());

		// with uploads taken again, the picture still chosen goes up with the next post
		server.on(server.uploads(), "/");
		feed.findViewById(R.id.send_friends).performClick();
		write = open(feed, WriteRecordActivity.class);
		((EditText) write.findViewById(R.id.sign_edit)).setText("again");
		write.findViewById(R.id.activity_selectimg_send).performClick();
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				synchronized (server.store()) {
					MomentsApi.Moment again = server.store().moments.list.get(server.store().moments.list.size() - 1);
					return "again".equals(again.text) && again.pictures.size() == 1 && again.pictures.get(0).id != 0;
				}
			}
		});
	}

	@Test
	public void refusedDeleteAndCommentKeepTheScreen() throws Exception {
		final MomentsApi.Moment anns;
		synchronized (server.store()) {
			anns = seed(ann, 0, "Ann's moment", 1);
		}
		FriendsGroupNewActivity feed = feedTab();
		waitForRows(list(feed), 1);
		row(list(feed), 0).findViewById(R.id.friends_group_item_contens_ll).performClick();
		ComentsActivity detail = open(feed, ComentsActivity.class);
		waitForText(detail, R.id.coments_content, "Ann's moment");

		// taken down meanwhile by an admin
		synchronized (server.store()) {
			// The moment is marked deleted while its detail screen is open, so the server refuses
			// both the comment and the delete.
			anns.deleted = true;
		}
		comment(detail, "late");
		waitForToast("提交失败");
		row(list(feed), 0).findViewById(R.id.friends_group_item_delete).performClick();
		waitForToast("删除动态失败");
		// The refused delete leaves the row in the feed, and the refused comment leaves the store
		// without comments.
		assertEquals(1, rows(list(feed)));
		synchronized (server.store()) {
			assertTrue(anns.comments.isEmpty());
		}
	}

	/** The provider of the phone's pictures (MediaStore), holding the pictures of paths. */
	public static class Pictures extends ContentProvider {
		/**
		 * Static so that tests set the rows before the provider is registered; query returns them
		 * in this order.
		 */
		static final List<String> paths = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor has only the DATA column, one row per path, whatever uri, projection,
			// selection or order was asked for.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			for (String path : paths) {
				cursor.addRow(new Object[] { path });
			}
			return cursor;
		}

		/** The file last scanned, as a camera's output file is (Intent.migrateExtraStreamToClipData). */
		static File scanned;

		/** The media scan of a file: its content uri. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// The scanned path is kept so the test can write the camera's photo there.
			scanned = new File(arg);
			Bundle out = new Bundle();
			// The uri is numbered one past the listed paths; with one album path it ends in /2.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + (paths.size() + 1)));
			return out;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Ann signs in; the 圈子 tab. */
	private FriendsGroupNewActivity feedTab() {
		// Signs in as Ann and builds the tab activity from the intent the sign-in started, then
		// switches to the friends tab.
		Activity login = Session.logIn("13800000001", "123456");
		tabs = Robolectric.buildActivity(TabMainActivity.class, WatchTests.started(login)).setup();
		tabs.get().getTabHost().setCurrentTabByTag("friends");
		return feed();
	}

	private FriendsGroupNewActivity feed() {
		// The feed is the tab host's child activity with id friends.
		return (FriendsGroupNewActivity) tabs.get().getLocalActivityManager().getActivity("friends");
	}

	/** A moment of the user on board showType, posted minutes ago. */
	private MomentsApi.Moment seed(AppStore.User user, int showType, String text, int minutes) {
		// Every caller holds the store lock around this and around banner; feeds list newer
		// createTime first, so fewer minutes puts a moment higher (2 minutes is 120000 ms back).
		MomentsApi.Moment moment = server.store().moments.add(user.id, showType, text);
		moment.createTime = System.currentTimeMillis() - minutes * 60000L;
		return moment;
	}

	private void banner(int showType, String title, String link) {
		MomentsApi.TopShow show = new MomentsApi.TopShow();
		show.showType = showType;
		show.title = title;
		show.link = link;
		// Banners show on the feed in the order added here.
		server.store().moments.topShows.add(show);
	}

	/**
	 * An empty text is refused with a toast rather than sent.
	 */
	static void comment(Activity detail, String text) {
		((EditText) detail.findViewById(R.id.my_contents)).setText(text);
		detail.findViewById(R.id.send_contents).performClick();
	}

	private static ListView list(Activity screen) {
		// The comment screen lists its comments in coments_container; the feed and the board list
		// moments in friends_container.
		int id = screen instanceof ComentsActivity ? R.id.coments_container : R.id.friends_container;
		return ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
	}

	/** The number of rows of the list, its header and footer rows left out. */
	private static int rows(ListView list) {
		// For example, 52 items with one header and one footer give 50 rows.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static Moments moment(ListView list, int row) {
		// Row numbers count from the first moment, so the header rows are skipped.
		return (Moments) list.getItemAtPosition(list.getHeaderViewsCount() + row);
	}

	/** The view of a row, scrolled to and laid out. */
	private static View row(ListView list, int row) {
		int position = list.getHeaderViewsCount() + row;
		// Selecting the position scrolls it into view, and the layout then builds its child, found
		// relative to the first visible position.
		list.setSelection(position);
		layout(list);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static void layout(View view) {
		// Measuring at the current size and laying out in place makes a list or grid build its
		// child views now, without waiting for a frame.
		view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
		view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
	}

	/** A finger pulling the list down from its top, or up from its end. */
	static void pull(Activity screen, boolean down) {
		ListView list = list(screen);
		// The gesture goes to the view two levels above the list rather than to the list.
		View view = (View) list.getParent().getParent();
		// Pulling up starts from the second-last item, the last one before the footer.
		list.setSelection(down ? 0 : list.getCount() - 2);
		layout(list);
		long time = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		// Twenty 40-pixel steps, 10 ms apart, move the finger 800 pixels, where the up event lands
		// at 300 ms.
		for (int i = 1; i <= 20; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x, y + (down ? i : -i) * 40, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, x, y + (down ? 800 : -800), 0));
	}

	private static void waitForFeed(final Activity feed) {
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				// The feed has finished its first load once its progress view is gone.
				return feed.findViewById(R.id.progress_container).getVisibility() == View.GONE;
			}
		});
	}

	private static void waitForRows(final ListView list, final int rows) {
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				// The rows must equal the count exactly, with header and footer rows left out.
				return rows(list) == rows;
			}
		});
	}

	private static void waitForChildren(final ViewGroup group, final int count) {
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return group.getChildCount() == count;
			}
		});
	}

	/** A 640×480 JPEG picture at file. */
	private static File jpeg(File file) throws Exception {
		file.getParentFile().mkdirs();
		// A new BufferedImage has all pixels zero, so each file is a black JPEG; missing parent
		// folders are created first.
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}
}
