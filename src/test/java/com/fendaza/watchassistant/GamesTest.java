/*
 * Drives the 游戏 tab under Robolectric against the test server from AppTest. Each test seeds a step
 * contest through GameApi at a numbered stage, signs Ann in through gameTab, then taps the home's
 * buttons and checks texts, lists and the server's store. Setup must register Ann before gameTab
 * runs, because the login uses her phone number. Reads and writes of store objects such as the
 * contest's players happen inside synchronized (server.store()). The private helpers poll with
 * Session.waitFor until a view shows or a list gets a new adapter, then build rows fresh from the
 * adapter to read them.
 */
package com.fendaza.watchassistant;

import static com.fendaza.watchassistant.WatchTests.open;
import static com.fendaza.watchassistant.WatchTests.text;
import static com.fendaza.watchassistant.WatchTests.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fendaza.host.AppCall;
import com.fendaza.host.AppServer;
import com.fendaza.host.AppStore;
import com.fendaza.host.AppTest;
import com.fendaza.host.GameApi;
import com.fendaza.host.Session;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The 游戏 tab: the step contest's home, its rankings, and the result screens the reminders open. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest extends AppTest {

	/**
	 * Contest API bound to this test's server. The tests pair sample's number with a stage: 1
	 * enrolling, 3 points round, 6 final groups, 8 award podium. close() ends the running contest.
	 */
	private GameApi games;
	/**
	 * Registered with 13800000021, the number gameTab logs in with, so Ann is the user on every
	 * screen here.
	 */
	private AppStore.User ann;

	@Before
	public void setUp() throws Exception {
		games = GameApi.of(server);
		// Must run before any gameTab call, since logIn expects this user to exist.
		ann = Session.register(server, "13800000021", "Ann");
	}

	@Test
	public void homeShowsContestJoinLikeAndTextPages() throws Exception {
		// An enrolling contest with 15 players already in it, so pkcount2 reads 15 before Ann
		// joins and 16 after.
		GameApi.Contest contest = games.sample(1);
		GameActivity game = gameTab("健步PK赛");
		assertEquals("15", text(game, R.id.pkcount2));
		assertTrue(text(game, R.id.current_state).startsWith("报名中("));
		assertEquals("不限等级，免费报名", text(game, R.id.join_condition));
		assertEquals("您还没有报名", text(game, R.id.me_game_status));

		// Joining changes both the button's text and the player count: 15 becomes 16.
		game.findViewById(R.id.joingame).performClick();
		waitForToast("报名成功");
		assertEquals("已报名", text(game, R.id.joingame));
		assertEquals("16", text(game, R.id.pkcount2));
		game.findViewById(R.id.ilike).performClick();
		waitForToast("保存成功");
		assertFalse(game.findViewById(R.id.ilike).isEnabled());
		// The server's own view: Ann is a player and her like was stored, checked under the store
		// lock.
		synchronized (server.store()) {
			assertNotNull(contest.player(ann.id));
			assertTrue(contest.likes.contains(ann.id));
		}

		// Each text button starts a screen; open runs the activity the tap started so its views
		// can be read.
		game.findViewById(R.id.awardplan_btn).performClick();
		Activity page = open(game, TextViewActivity.class);
		assertEquals("奖励计划", text(page, R.id.title));
		assertEquals(contest.awards, text(page, R.id.content));
		game.findViewById(R.id.gamerule_btn).performClick();
		assertEquals(contest.rules, text(open(game, TextViewActivity.class), R.id.content));
		game.findViewById(R.id.supporter_btn).performClick();
		page = open(game, WebViewActivity.class);
		assertEquals("赞助商(健步俱乐部)", text(page, R.id.web_view_title));
		// The WebView's shadow records the last URL loaded, which must be the contest's supporter
		// link.
		assertEquals(contest.supporterLink,
				Shadows.shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
		game.findViewById(R.id.nextgame_btn).performClick();
		assertEquals("下期预告", text(open(game, ImageViewActivity.class), R.id.title));
	}

	@Test
	public void joinRefusedThenContestEnds() throws Exception {
		GameApi.Contest contest = games.sample(1);
		synchronized (server.store()) {
			// Raised before the tab loads, so the home's join condition reads "3级以上" and the
			// server refuses Ann's join.
			contest.limitLevel = 3;
		}
		GameActivity game = gameTab("健步PK赛");
		assertEquals("3级以上，免费报名", text(game, R.id.join_condition));
		game.findViewById(R.id.joingame).performClick();
		waitForToast("等级不够，不能报名");
		synchronized (server.store()) {
			assertNull(contest.player(ann.id));
		}

		// Ends the contest on the server; the app only notices on its next fetch.
		games.close();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the home's timer fetches the contest again
		final View none = game.findViewById(R.id.nogame);
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return none.getVisibility() == View.VISIBLE;
			}
		});
		// Once the home shows nogame, the cached game.json must be gone too.
		assertFalse(new File(game.getFilesDir(), "game.json").exists());
		game.findViewById(R.id.viewhistory).performClick();
		// With no contest, the history button starts no screen at all.
		assertNull(Shadows.shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void rankingsFromTheHome() throws Exception {
		// Ann is in a points round with 2 points and rank 1, as the status line then shows.
		games.sample(3, ann);
		GameActivity game = gameTab("健步PK赛");
		assertEquals("当前积分2,排名第1名", text(game, R.id.me_game_status));
		assertEquals("1", text(game, R.id.rank1));
		assertEquals("3", text(game, R.id.rank2));
		// a running stage shows its dates, state and 当前排名, not the podium
		assertTrue(shown(game, R.id.game_time_gap) && shown(game, R.id.current_state) && shown(game, R.id.joinstate));
		assertTrue(text(game, R.id.game_time_gap).contains(" - "));
		assertFalse(shown(game, R.id.nick_name1));

		game.findViewById(R.id.pkicon).performClick();
		GameRankActivity rank = open(game, GameRankActivity.class);
		// A null old adapter means the first adapter set on the list is accepted.
		ListView list = waitForList(rank, null);
		assertEquals(12, list.getAdapter().getCount());
		assertEquals("Ann", rowText(list, 0, R.id.nickname));
		assertEquals("2分", rowText(list, 0, R.id.steps_or_score));

		game.findViewById(R.id.joinstate).performClick();
		list = waitForList(open(game, GameRealTimeRankActivity.class), null);
		// 16 rows are 4 groups, each a 第N组 header row plus 3 player rows; row 1 is therefore group
		// 1's first player, Ann.
		assertEquals(16, list.getAdapter().getCount());
		assertEquals("第1组", rowText(list, 0, R.id.group_index));
		assertEquals("Ann", rowText(list, 1, R.id.nick_name));
		assertEquals("12000步", rowText(list, 1, R.id.steps));
		assertEquals("2积分", rowText(list, 1, R.id.jifen));

		game.findViewById(R.id.viewhistory).performClick();
		GameHistoryActivity history = open(game, GameHistoryActivity.class);
		list = waitForList(history, null);
		assertEquals(16, list.getAdapter().getCount());
		// The current adapter is passed so the wait ends only once the stage's new list replaces
		// it.
		list = pickStage(history, R.id.enroll_menu, list.getAdapter());
		// The enroll stage lists 15 players with no steps or score column.
		assertEquals(15, list.getAdapter().getCount());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.steps_or_score).getVisibility());
		list = pickStage(history, R.id.eliminate_menu, list.getAdapter());
		assertEquals("30000步", rowText(list, 0, R.id.steps_or_score));
	}

	@Test
	public void pointsRoundOfThreeGroupsOneOfThemShort() throws Exception {
		GameApi.Contest contest = games.sample(3, ann);
		synchronized (server.store()) {
			// Leaves 3 groups, and group index 2 loses its third player.
			contest.pkGroups.remove(3);
			contest.pkGroups.get(2).remove(2);
		}
		GameActivity game = gameTab("健步PK赛");
		game.findViewById(R.id.joinstate).performClick();
		ListView list = waitForList(open(game, GameRealTimeRankActivity.class), null);
		// Still 3 × (header + 3 slots) = 12 rows: the short group keeps its empty slot as row 11
		// (rows 8 to 11 are group 2), with its content hidden.
		assertEquals(12, list.getAdapter().getCount());
		assertEquals(View.GONE, row(list, 11).findViewById(R.id.content).getVisibility());

		game.findViewById(R.id.viewhistory).performClick();
		list = waitForList(open(game, GameHistoryActivity.class), null);
		// The history screen lays the same round out the same way: 12 rows, the empty slot's
		// content hidden.
		assertEquals(12, list.getAdapter().getCount());
		assertEquals(View.GONE, row(list, 11).findViewById(R.id.content).getVisibility());
	}

	@Test
	public void finalGroupsRanking() throws Exception {
		games.sample(6, ann);
		GameActivity game = gameTab("健步PK赛");
		assertEquals("2", text(game, R.id.rank2));
		game.findViewById(R.id.joinstate).performClick();
		ListView list = waitForList(open(game, GameRealTimeRankActivity.class), null);
		// 9 rows are 3 groups of a header plus 2 players, so the headers sit at rows 0, 3 and 6.
		assertEquals(9, list.getAdapter().getCount());
		assertEquals("Ann", rowText(list, 1, R.id.nick_name));
		assertEquals("15000步", rowText(list, 1, R.id.steps));
		assertEquals("第3组", rowText(list, 6, R.id.group_index));

		game.findViewById(R.id.pkicon).performClick();
		list = waitForList(open(game, GameRankActivity.class), null);
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("15000步", rowText(list, 0, R.id.steps_or_score));
	}

	@Test
	public void awardPodiumFetchedOnceWithoutGameId() throws Exception {
		// A one-element array lets the anonymous Api count calls from inside its method.
		final int[] calls = { 0 };
		// Answers the award request with the normal contest reply minus GameId, counting each
		// call.
		server.on(new AppServer.Api() {
			@Override
			public String answer(AppCall call) throws Exception {
				calls[0]++;
				JSONObject reply = new JSONObject(games.answer(call));
				reply.remove("GameId"); // the home reads GameId only when there is one
				return reply.toString();
			}
		}, "/game.do?method=getgameaward");
		games.sample(8, ann);
		final GameActivity game = gameTab("健步PK赛");
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return "Ann".equals(text(game, R.id.nick_name1));
			}
		});
		assertEquals("PK5场", text(game, R.id.number_game1));
		assertEquals("淘汰7人", text(game, R.id.number_people1));
		assertEquals("选手4", text(game, R.id.nick_name2));
		assertTrue(shown(game, R.id.nick_name1) && shown(game, R.id.status2_likecount));
		assertFalse(shown(game, R.id.current_state) || shown(game, R.id.joinstate));
		// Runs the main looper ten times with short sleeps, giving any repeated fetch time to
		// happen; the count must stay at 1.
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		synchronized (server.store()) {
			// The counter is bumped while the server answers, so it is read under the store lock.
			assertEquals(1, calls[0]);
		}

		game.findViewById(R.id.viewhistory).performClick();
		ListView list = waitForList(open(game, GameHistoryActivity.class), null);
		// The podium's history opens on a 6-row list whose first row shows 15000步.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("15000步", rowText(list, 0, R.id.steps_or_score));
	}

	@Test
	public void resultScreensAsRemindersOpenThem() throws Exception {
		games.sample(8, ann);
		gameTab("健步PK赛"); // keeps the contest in game.json, where the result screens find it

		// Each result screen is built on its own, with no home in front of it, and reads the
		// contest from game.json.
		ViewEliminateActivity eliminate = reminder(ViewEliminateActivity.class);
		waitShown(eliminate, R.id.eliminateres_pkgroup);
		ViewGroup users = (ViewGroup) eliminate.findViewById(R.id.eliminate_user_list);
		// 15 eliminated players, the first with 30000 steps; group 4 of the third item holds 3
		// player views.
		assertEquals(15, users.getChildCount());
		assertEquals("30000步", ((TextView) users.getChildAt(0).findViewById(R.id.steps_or_score)).getText().toString());
		assertEquals(3, ((ViewGroup) eliminate.findViewById(R.id.pk_item3_group4)).getChildCount());

		ViewPkScoreActivity score = reminder(ViewPkScoreActivity.class);
		waitShown(score, R.id.pkscore);
		// Ann's points total of 6 shows on both the points screen and the final screen.
		assertEquals("6分", text(score, R.id.jifen));
		assertEquals(3, ((ViewGroup) score.findViewById(R.id.pk_item1_group1)).getChildCount());

		ViewGameFinalActivity fin = reminder(ViewGameFinalActivity.class);
		waitShown(fin, R.id.pkscore);
		assertEquals("我的积分赛结果: 6分", text(fin, R.id.jifen));
		assertEquals(2, ((ViewGroup) fin.findViewById(R.id.game_final_group3)).getChildCount());

		ListView list = waitForList(reminder(ViewGameAwardActivity.class), null);
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("Ann", rowText(list, 0, R.id.nickname));
	}

	@Test
	public void emptyOrGoneContestShowsError() throws Exception {
		// A contest named 空赛 at stage 1 and no sample data; every ranking and result screen then
		// shows its error view.
		games.open("空赛", 1);
		GameActivity game = gameTab("空赛");
		game.findViewById(R.id.pkicon).performClick();
		waitShown(open(game, GameRankActivity.class), R.id.error);
		waitShown(reminder(ViewEliminateActivity.class), R.id.error);
		waitShown(reminder(ViewPkScoreActivity.class), R.id.error);
		waitShown(reminder(ViewGameFinalActivity.class), R.id.error);

		games.sample(8, ann); // another contest: the cached one is no longer known
		waitShown(reminder(ViewGameAwardActivity.class), R.id.error);
	}

	/** Signs Ann in, opens the 游戏 tab and waits for the contest's name. */
	private GameActivity gameTab(final String name) {
		TabMainActivity tabs = WatchTests.logIn("13800000021");
		// Tab index 3 of the tab widget is the 游戏 tab.
		tabs.getTabHost().getTabWidget().getChildTabViewAt(3).performClick();
		// The tab's activity is kept by the LocalActivityManager under the id "game".
		final GameActivity game = (GameActivity) tabs.getLocalActivityManager().getActivity("game");
		// Waiting for the contest's name means the home has loaded the contest before any test
		// taps it.
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return name.equals(text(game, R.id.game_name));
			}
		});
		return game;
	}

	/** A result screen, opened the way the reminder's notification opens it. */
	private static <T extends Activity> T reminder(Class<T> type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// setup runs the activity through create, start and resume, so its first fetch has begun
		// when it returns.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens the history's stage menu, picks a stage and waits for its list. */
	private static ListView pickStage(Activity history, int menu, ListAdapter shown) {
		// Tapping the title opens the stage popup; its items are found in the latest popup
		// window's content view.
		history.findViewById(R.id.title).performClick();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(menu).performClick();
		return waitForList(history, shown);
	}

	/** Waits for the screen's list to show an adapter other than the one given. */
	private static ListView waitForList(Activity screen, final ListAdapter old) {
		final ListView list = (ListView) screen.findViewById(R.id.ranklist_view);
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				// Comparing with the old adapter keeps the wait from ending on the list that was
				// already shown before the stage changed.
				return list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter() != old;
			}
		});
		return list;
	}

	/**
	 * The view is looked up once, so the id must exist in the screen's layout when this is called.
	 */
	private static void waitShown(Activity screen, int id) {
		final View view = screen.findViewById(id);
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return view.getVisibility() == View.VISIBLE;
			}
		});
	}

	private static View row(ListView list, int position) {
		// Builds a fresh row from the adapter with no recycled view, so it reflects the adapter's
		// current data rather than what is on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static String rowText(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity activity, int id) {
		// isShown is true only if the view and all its ancestors are visible, unlike checking the
		// view's own visibility.
		return activity.findViewById(id).isShown();
	}
}
