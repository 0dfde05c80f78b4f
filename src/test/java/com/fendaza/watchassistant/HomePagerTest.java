/*
 * Robolectric tests of the home tab's day pager and of the history a first sign-in brings into it.
 * Each test seeds the in-process `server` with one user's day summaries, segments, hour rows and
 * sleep details through HomeFixture.upload, then signs in or reopens the main screen. The download
 * and the rendering run off the test thread, so each test polls with waitFor until every awaited
 * piece is in place before it asserts. Results are checked on the pager pages, on the title and in
 * the LitePal tables.
 */
package com.fendaza.watchassistant;

import static com.fendaza.watchassistant.HomeFixture.HOUR;
import static com.fendaza.watchassistant.HomeFixture.midnight;
import static com.fendaza.watchassistant.HomeFixture.monthDay;
import static com.fendaza.watchassistant.HomeFixture.page;
import static com.fendaza.watchassistant.HomeFixture.pager;
import static com.fendaza.watchassistant.HomeFixture.upload;
import static com.fendaza.watchassistant.HomeFixture.waitFor;
import static com.fendaza.watchassistant.WatchTests.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fendaza.host.AppStore;
import com.fendaza.host.AppTest;
import com.fendaza.host.Session;
import com.fendaza.model.DaySleepDetailData;
import com.fendaza.model.DaySportsData;
import com.fendaza.model.Hourdata;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The home tab's day pager (job 1) and the history a first sign-in downloads into it (job 2). */
@RunWith(RobolectricTestRunner.class)
public class HomePagerTest extends AppTest {

	/**
	 * The account that setUp creates before each test; the KS0 test registers a second account of
	 * its own.
	 */
	private AppStore.User user;

	@Before
	public void setUp() throws Exception {
		// The fourth argument gives this account a KW9 watch; the KS0 test below checks how that
		// model differs.
		user = HomeFixture.user(server, "13800000001", "Ann", "KW9");
	}

	@Test
	public void firstSignInDownloadsHistoryIntoPager() throws Exception {
		// One day key shared by the summary, segment, hour and sleep rows, so that all of them
		// land on the same pager page.
		long yesterday = midnight(1);
		// Three summaries go up, but the wait below expects two pages, so one of the older days is
		// left out of the pager.
		upload(server, user, "submitdaysummary", HomeFixture.day(yesterday, 8000, 8), HomeFixture.day(midnight(3), 6000, 7),
				HomeFixture.day(midnight(100), 9999, 1));
		// A single 40-minute walk (2,400,000 ms) starting at 07:00. Its 3000 steps show up as the
		// only row of the segment list, as "3000步".
		upload(server, user, "submitdaysummarymore", new JSONObject().put("summary_date", yesterday)
				.put("start_time", yesterday + 7 * HOUR).put("end_time", yesterday + 7 * HOUR + 2400000)
				.put("duration", 2400000).put("distance", 2.1).put("speed", 3.15).put("pace", 1142)
				.put("sport_type", "walk").put("calorie", 98).put("steps", 3000));
		// Three hour rows. The wait requires all three in Hourdata, because they may be stored
		// after the pager has already filled.
		upload(server, user, "submitdaysummarydetail", hour(yesterday, 7, 3000), hour(yesterday, 8, 2000),
				hour(yesterday, 18, 3000));
		// Sleep from 01:00 to 03:00 deep and from 03:00 to 05:00 light. Both rows are checked in
		// the local table at the end of the test.
		upload(server, user, "submitsleepsummarydetail", sleep(yesterday, 1, 3, "deep"), sleep(yesterday, 3, 5, "light"));

		final HomeActivity home = HomeFixture.signInToHome("13800000001");
		// Runs the tasks already posted, so that the progress dialog is on screen before it is
		// captured.
		ShadowLooper.idleMainLooper();
		// The reference is kept because a dialog opened later would replace the one
		// getLatestDialog returns.
		final Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog);
		waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				// All three parts must hold together: a closed dialog alone does not prove that
				// the pages or the hour rows are stored yet.
				return !loading.isShowing() && pager(home).getAdapter().getCount() == 2
						&& DataSupport.findAll(Hourdata.class).size() == 3;
			}
		});

		// The first-login flag is cleared after a successful download; the failure test below
		// checks that it stays set.
		assertFalse(User.getFastfoxLoginFlag(home));
		// The pager opens on its last index, which holds the newest day.
		assertEquals(1, pager(home).getCurrentItem());
		// The newest stored day is yesterday, not today, so the title shows its month and day
		// instead of the today string.
		assertEquals(monthDay(yesterday), text(home, R.id.title));
		View newest = page(home, 1);
		// Steps are padded to five digits (8000 gives "08000") and sleep hours get two decimals (8
		// gives "8.00").
		assertEquals("08000", text(newest, R.id.steps_data));
		assertEquals("8.00", text(newest, R.id.sleep_text));
		ListView list = ((PullToRefreshListView) newest).getRefreshableView();
		// The inner ListView wraps the segment adapter in a HeaderViewListAdapter; unwrapping it
		// counts segment rows only, without header rows.
		ListAdapter segments = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals(1, segments.getCount());
		assertEquals("3000步", text(segments.getView(0, null, list), R.id.step_item));
		// The sleep details are stored locally under a datetime equal to the day's midnight.
		assertEquals(2, DataSupport.where("datetime == ?", String.valueOf(yesterday)).find(DaySleepDetailData.class).size());
	}

	@Test
	public void laterStartShowsStoredDaysWithArrows() throws Exception {
		long twoDaysAgo = midnight(2);
		// No summary is uploaded for yesterday, and the wait expects two pages, so a day without
		// data gets no page.
		upload(server, user, "submitdaysummary", HomeFixture.day(midnight(0), 9000, 7.5),
				HomeFixture.day(twoDaysAgo, 5000, 6));
		// This first sign-in only serves to fill the local tables; the wait counts the stored day
		// rows.
		final HomeActivity first = HomeFixture.signInToHome("13800000001");
		waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return DataSupport.findAll(DaySportsData.class).size() == 2;
			}
		});

		// a later start, in a new process
		AppTest.newProcess();
		// The main screen is opened directly from an intent, without a new sign-in.
		final HomeActivity home = HomeFixture.openHome(new Intent(first, TabMainActivity.class));
		waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				// Page 1 is also required to be non-null, so that its view exists before its text
				// is read.
				return pager(home).getAdapter().getCount() == 2 && page(home, 1) != null;
			}
		});
		assertEquals(home.getString(R.string.today), text(home, R.id.title));
		assertEquals("09000", text(page(home, 1), R.id.steps_data));
		assertEquals("7.50", text(page(home, 1), R.id.sleep_text));
		// The newest page hides its right arrow, because no later day follows it.
		assertEquals(View.GONE, page(home, 1).findViewById(R.id.sports_right).getVisibility());

		// The left arrow moves back one page, to two days ago, since yesterday has no page.
		page(home, 1).findViewById(R.id.sports_left).performClick();
		waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return pager(home).getCurrentItem() == 0;
			}
		});
		assertEquals(monthDay(twoDaysAgo), text(home, R.id.title));
		assertEquals("05000", text(page(home, 0), R.id.steps_data));
		assertEquals("6.00", text(page(home, 0), R.id.sleep_text));

		// The right arrow on the older page returns to today.
		page(home, 0).findViewById(R.id.sports_right).performClick();
		waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return pager(home).getCurrentItem() == 1;
			}
		});
		assertEquals(home.getString(R.string.today), text(home, R.id.title));
	}

	@Test
	public void failedDownloadClosesDialogAndIsRetriedNextStart() throws Exception {
		// The login screen starts the main screen; its intent is taken here, and the server is
		// stopped before the main screen opens, so the history download fails.
		Intent main = Shadows.shadowOf(Session.logIn("13800000001", "123456")).getNextStartedActivity();
		server.stop();
		final HomeActivity home = HomeFixture.openHome(main);
		// Lets the loading dialog appear so that it can be captured and then awaited until it
		// closes.
		ShadowLooper.idleMainLooper();
		final Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return !loading.isShowing();
			}
		});
		// Unlike in the successful case, the first-login flag is still set after the failed
		// download.
		assertTrue(User.getFastfoxLoginFlag(home));
		// With no history stored, the pager holds a single page.
		assertEquals(1, pager(home).getAdapter().getCount());
	}

	@Test
	public void ks0WatchPagesShowNoSleep() throws Exception {
		// Bob's watch is a KS0, the model whose pages show no sleep.
		AppStore.User bob = HomeFixture.user(server, "13800000002", "Bob", "KS0");
		upload(server, bob, "submitdaysummary", HomeFixture.day(midnight(1), 8000, 8));
		final HomeActivity home = HomeFixture.signInToHome("13800000002");
		waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				// Only one day is stored, so its page has index 0. The text is awaited too,
				// because the page can appear before its data.
				return page(home, 0) != null && text(page(home, 0), R.id.steps_data).equals("08000");
			}
		});
		// On a KS0 page the sleep image is disabled.
		assertFalse(page(home, 0).findViewById(R.id.sports_sleep_image).isEnabled());
	}

	private static JSONObject hour(long day, int hour, int steps) throws Exception {
		// An hour row keyed by the day's midnight and an hour of the day from 0 to 23.
		return new JSONObject().put("summary_date", day).put("summary_hour", hour).put("steps", steps);
	}

	private static JSONObject sleep(long day, int fromHour, int toHour, String type) throws Exception {
		// Begin and end are offsets from the day's midnight in fixture hours. For example,
		// sleep(day, 1, 3, "deep") runs from day + 1h to day + 3h.
		return new JSONObject().put("summary_date", day).put("begin_time", day + fromHour * HOUR)
				.put("end_time", day + toHour * HOUR).put("sleep_type", type);
	}
}
