/*
 * Robolectric tests of the rank screen and of today's ranked list with likes. Three accounts are
 * registered; Ann and Cat share a province and Bob has another, and the provinces are set on the
 * server store under its lock. Day summaries are uploaded for today and for earlier days, then Ann
 * signs in and reaches the rank screen from the 我 tab. Each reply arrives asynchronously, so the
 * tests poll until every part has loaded. Beyond the view texts, the tests use ReflectionHelpers
 * to inspect the lists held by the rank chart views.
 */
package com.fendaza.watchassistant;

import static com.fendaza.watchassistant.HomeFixture.midnight;
import static com.fendaza.watchassistant.HomeFixture.upload;
import static com.fendaza.watchassistant.HomeFixture.waitFor;
import static com.fendaza.watchassistant.WatchTests.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fendaza.host.AppStore;
import com.fendaza.host.AppTest;
import com.fendaza.host.Session;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The rank screen (today, the week, yesterday's provinces) and today's list with likes (job 5). */
@RunWith(RobolectricTestRunner.class)
public class HomeRankTest extends AppTest {

	/**
	 * Ann is the only account that signs in. Bob and Cat exist so that there are ranks and
	 * provinces to compare against.
	 */
	private AppStore.User ann;
	private AppStore.User bob;
	private AppStore.User cat;

	@Before
	public void setUp() throws Exception {
		// Ann gets her KW9 watch through HomeFixture; Bob and Cat are plain registrations.
		ann = HomeFixture.user(server, "13800000001", "Ann", "KW9");
		bob = Session.register(server, "13800000002", "Bob");
		cat = Session.register(server, "13800000003", "Cat");
		// The server answers on other threads, so changes to its store are made while holding the
		// store's lock.
		synchronized (server.store()) {
			// Ann and Cat share Guangdong, so that province's level combines two users; Beijing
			// has Bob alone.
			ann.province = "广东省";
			bob.province = "北京市";
			cat.province = "广东省";
		}
	}

	@Test
	public void rankScreenShowsTodayWeekAndProvinces() throws Exception {
		// Ann leads on the two last days and is second on the four before; today she is second
		for (int daysAgo = 1; daysAgo <= 6; daysAgo++) {
			// On days 1 and 2 Ann's 9000 beats Bob's 8000. On days 3 to 6 her 7000 places second.
			// The rank_suggest text later speaks of those four days.
			upload(server, ann, "submitdaysummary", HomeFixture.day(midnight(daysAgo), daysAgo <= 2 ? 9000 : 7000, 8));
			upload(server, bob, "submitdaysummary", HomeFixture.day(midnight(daysAgo), 8000, 8));
			upload(server, cat, "submitdaysummary", HomeFixture.day(midnight(daysAgo), 1000, 8));
		}
		// Today Ann's 6000 places her second, behind Bob's 9000 and ahead of Cat's 500.
		upload(server, ann, "submitdaysummary", HomeFixture.day(midnight(0), 6000, 8));
		upload(server, bob, "submitdaysummary", HomeFixture.day(midnight(0), 9000, 8));
		upload(server, cat, "submitdaysummary", HomeFixture.day(midnight(0), 500, 8));
		final Activity rank = openRanks();
		waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				// The three conditions come from separate parts of the screen, each filled by its
				// own reply, so the wait needs all of them.
				return text(rank, R.id.rank_percent).equals("33") && text(rank, R.id.rank_suggest).startsWith("本周4天")
						&& rank.findViewById(R.id.province_suggest).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("今天已经落后了", text(rank, R.id.today_tips));
		// The gap to the leader is 9000 − 6000 = 3000.
		assertEquals("离冠军还有3000步", text(rank, R.id.missed));
		assertEquals("本周4天不达标，亲要加把劲哦", text(rank, R.id.rank_suggest));
		// The chart view's private list holds one entry per day, seven in all; entry 1 is a day on
		// which Ann ranked first of three.
		List<UserDayRank> week = ReflectionHelpers.getField(rank.findViewById(R.id.user_rank_line), "rankList");
		assertEquals(7, week.size());
		assertEquals(1, week.get(1).getRank());
		assertEquals(3, week.get(1).getTotal());
		// yesterday Beijing reached 80% of its target, Guangdong (90% and 10%) 50%
		assertEquals("祝贺北京市地区获得了昨天的冠军", text(rank, R.id.province_suggest));
		// The list holds both provinces. Entry 1 is Guangdong, behind the champion Beijing.
		List<ProvinceDayRank> provinces = ReflectionHelpers.getField(rank.findViewById(R.id.province_rank_line),
				"provinceshowlist");
		assertEquals(2, provinces.size());
		assertEquals(50, provinces.get(1).getActiveLevel());
	}

	@Test
	public void todayListLeavesOutLowStepsAndTakesLikes() throws Exception {
		// Only today's summaries are uploaded. Cat's 500 is the low count that the list leaves
		// out.
		upload(server, ann, "submitdaysummary", HomeFixture.day(midnight(0), 6000, 8));
		upload(server, bob, "submitdaysummary", HomeFixture.day(midnight(0), 9000, 8));
		upload(server, cat, "submitdaysummary", HomeFixture.day(midnight(0), 500, 8));
		// The click on the rank screen starts the list screen, which the next line builds from the
		// started intent.
		openRanks().findViewById(R.id.user_rank).performClick();
		final Activity list = open(FastfoxRankActivity.class);
		// The same ListView is still read after the wait; only its adapter arrives later.
		ListView rows = (ListView) list.findViewById(R.id.ranklist_view);
		waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return ((ListView) list.findViewById(R.id.ranklist_view)).getAdapter() != null;
			}
		});
		// Two rows for three users: Cat's low day is not listed.
		assertEquals(2, rows.getAdapter().getCount());
		View first = rows.getAdapter().getView(0, null, rows);
		assertEquals("Bob", text(first, R.id.nickname));
		assertEquals("9000" + list.getString(R.string.step), text(first, R.id.steps_or_score));
		// Row 1 is Ann's own, marked by the visible meview.
		assertEquals(View.VISIBLE, rows.getAdapter().getView(1, null, rows).findViewById(R.id.meview).getVisibility());

		// A like updates the count on the clicked row right away.
		first.findViewById(R.id.game_like).performClick();
		assertEquals("1", text(first, R.id.game_like_count));
		// A second list screen loads afresh. Bob's count of 1 and his disabled like button show
		// that the like was kept by the server.
		final Activity again = open(FastfoxRankActivity.class, new Intent(list, FastfoxRankActivity.class));
		waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return ((ListView) again.findViewById(R.id.ranklist_view)).getAdapter() != null;
			}
		});
		ListView rowsAgain = (ListView) again.findViewById(R.id.ranklist_view);
		View bobAgain = rowsAgain.getAdapter().getView(0, null, rowsAgain);
		assertEquals("1", text(bobAgain, R.id.game_like_count));
		assertFalse(bobAgain.findViewById(R.id.game_like).isEnabled());

		// With the server stopped, a like on Ann's row fails, and the wait below looks for the
		// failure toast.
		server.stop();
		View annRow = rowsAgain.getAdapter().getView(1, null, rowsAgain);
		annRow.findViewById(R.id.game_like).performClick();
		waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return again.getString(R.string.submmit_failed).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Signs Ann in and opens the rank screen from the 我 tab. */
	private static Activity openRanks() {
		// The 我 tab's rank_ll row starts SleepActivity, the rank screen.
		HomeFixture.signInToTab("13800000001", "me").findViewById(R.id.rank_ll).performClick();
		return open(SleepActivity.class);
	}

	private static Activity open(Class<? extends Activity> screen) {
		// Reads the latest activity the application started and checks its class, then builds that
		// screen from the same intent so that it gets the intent's extras.
		Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return open(screen, started);
	}

	private static Activity open(Class<? extends Activity> screen, Intent intent) {
		// setup() runs the activity through its lifecycle up to a visible, resumed state.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
