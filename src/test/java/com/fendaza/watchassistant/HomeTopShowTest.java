/*
 * Robolectric test of the top-show items above the moments feed on the friends tab. setUp replaces
 * the server's top-show list with two items, one of which has a link. The first open fetches the
 * items, shows them as banners and stores them in the TopShow table; a click on the linked banner
 * opens WebViewActivity. The test then moves the last-fetch time two hours back and stops the
 * server, so the next open attempts a fetch that fails. The stored items must still be shown.
 */
package com.fendaza.watchassistant;

import static com.fendaza.watchassistant.HomeFixture.HOUR;
import static com.fendaza.watchassistant.HomeFixture.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendaza.host.AppTest;
import com.fendaza.host.MomentsApi;
import com.fendaza.host.Session;
import com.fendaza.model.TopShow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

/** The top-show items above the moments feed: fetched at most hourly, kept when a fetch fails (job 6). */
@RunWith(RobolectricTestRunner.class)
public class HomeTopShowTest extends AppTest {

	@Before
	public void setUp() throws Exception {
		// Ann is registered without a watch, because only the friends tab is used.
		Session.register(server, "13800000001", "Ann");
		// The list is cleared first, so only these two items are served; the first has an empty
		// link.
		synchronized (server.store()) {
			List<MomentsApi.TopShow> shows = server.store().moments.topShows;
			shows.clear();
			shows.add(show(2, "快问急答", ""));
			shows.add(show(1, "新手指南", server.url() + "/guide.html"));
		}
	}

	@Test
	public void topShowsAreCachedAndKeptWhenFetchFails() throws Exception {
		final Activity feed = HomeFixture.signInToTab("13800000001", "friends");
		waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				// Banners are added when the fetch reply arrives, so their number is awaited.
				return banners(feed).getChildCount() == 2;
			}
		});
		assertEquals(Arrays.asList("快问急答", "新手指南"), titles(feed));
		// Both fetched items are kept in the local TopShow table.
		assertEquals(2, DataSupport.findAll(TopShow.class).size());
		// The second banner carries the link, and a click on it opens WebViewActivity with that
		// link as its url extra.
		banners(feed).getChildAt(1).performClick();
		Intent page = Shadows.shadowOf(feed).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(server.url() + "/guide.html", page.getStringExtra("url"));

		// an hour on, the fetch fails: the items kept are shown
		User.setGetTopShowTime(feed, new Date().getTime() - 2 * HOUR);
		server.stop();
		// A new main screen on the friends tab, which compares the moved-back fetch time to the
		// present and fetches again.
		final Activity later = HomeFixture.openTab(new Intent(feed, TabMainActivity.class), "friends");
		waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				// The wait ends once the fetch thread's log tag holds two entries, that is, after
				// the second attempt has logged.
				return ShadowLog.getLogsForTag("GetTopShowThread").size() == 2;
			}
		});
		assertEquals(Arrays.asList("快问急答", "新手指南"), titles(later));
		assertEquals(2, DataSupport.findAll(TopShow.class).size());
	}

	private static MomentsApi.TopShow show(int showType, String title, String link) {
		// Builds an item for the server's list; showType and link are given as the test needs
		// them.
		MomentsApi.TopShow show = new MomentsApi.TopShow();
		show.showType = showType;
		show.title = title;
		show.link = link;
		return show;
	}

	private static ViewGroup banners(Activity feed) {
		return (ViewGroup) feed.findViewById(R.id.friends_notice);
	}

	private static List<String> titles(Activity feed) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < banners(feed).getChildCount(); i++) {
			// Each banner is a ViewGroup whose child at index 1 is the title TextView.
			titles.add(((TextView) ((ViewGroup) banners(feed).getChildAt(i)).getChildAt(1)).getText().toString());
		}
		return titles;
	}
}
