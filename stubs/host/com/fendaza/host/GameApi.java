/*
 * The contest calls of the replacement app server (host glue, not part of the app): a plain
 * stand-in of the step contest (PK game), "game.do". It answers from the one contest that the run
 * or test sets up (open() or sample(): its stage 1 to 8, players, PK groups with their round steps
 * and points, final groups with their steps) and keeps what the app changes (joining, likes).
 * Stages: 1 enrolment, 2 elimination, 3 to 5 the three points (PK) rounds in the same groups, 6 and
 * 7 the two final rounds in groups of two, 8 award. Rankings, who is still in, and each user's own
 * state are worked out from these when asked. Each answer holds the keys its callers in the app read
 * (named beside each method); success is RetCode 0.
 */
package com.fendaza.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameApi implements AppServer.Api {

	static final int OK = 0;
	/** No contest with that id (joingame: "比赛不存在"). */
	static final int NO_GAME = 2;
	/** getactivegame: no active contest; joingame: enrolment is over. */
	static final int CLOSED = 3;
	/** joingame: the user's level is below the contest's limit. */
	static final int LOW_LEVEL = 4;
	/** joingame: already enrolled. */
	static final int JOINED = 6;
	/** No such user. */
	static final int NO_USER = 9;

	static final long DAY = 24L * 60 * 60 * 1000;

	/** The server's name of each stage, as the contest home shows it ("GameStatus"). */
	static final String[] STAGES = { "报名中", "淘汰赛", "积分赛第一轮", "积分赛第二轮", "积分赛第三轮", "决赛第一轮",
			"决赛第二轮", "颁奖" };

	private static final String[] CALLS = {
		"/game.do?method=getactivegame",
		"/game.do?method=joingame",
		"/game.do?method=likegame",
		"/game.do?method=getgameaward",
		"/game.do?method=getuseringame",
		"/game.do?method=getenrolluser",
		"/game.do?method=eliminatelist",
		"/game.do?method=pkuserlist",
		"/game.do?method=semifinaluserlist",
		"/game.do?method=eliminateres",
		"/game.do?method=pkres",
	};

	/** One entrant and their results. */
	public static class Player {
		public final AppStore.User user;
		/** Steps in the elimination (stage 2). */
		public long firstStep;
		/** Steps and points (opponents beaten) in each of the three PK rounds. */
		public final long[] roundSteps = new long[3];
		public final int[] roundScores = new int[3];
		/** Steps in the final, and of today. */
		public long finalSteps;
		public long todaySteps;
		/** PK matches played and opponents knocked out, shown with the awards. */
		public int gameNum;
		public int killPeopleNum;

		Player(AppStore.User user) {
			this.user = user;
		}

		/** The points of all PK rounds. */
		public int score() {
			return roundScores[0] + roundScores[1] + roundScores[2];
		}
	}

	/** The contest. */
	public static class Contest {
		public final long id;
		public String name;
		public int stage;
		public long startTime;
		public String description = "";
		public String rules = "";
		public String awards = "";
		public String supporterName = "";
		public String supporterLink = "";
		/** Lowest level that may enrol, 0 for any. */
		public int limitLevel;
		/** In the order they enrolled. */
		public final List<Player> players = new ArrayList<Player>();
		/** By user id. */
		public final Set<Long> likes = new LinkedHashSet<Long>();
		/** The PK groups (3 players each), the same in all three rounds; empty before stage 3. */
		public final List<List<Player>> pkGroups = new ArrayList<List<Player>>();
		/** The final groups (2 players each); empty before stage 6. */
		public final List<List<Player>> finalGroups = new ArrayList<List<Player>>();

		Contest(long id) {
			this.id = id;
		}

		public Player player(long userId) {
			for (Player player : players) {
				if (player.user.id == userId) {
					return player;
				}
			}
			return null;
		}

		/** When the current stage ends: each stage takes a day. */
		public long stageEnd() {
			return startTime + stage * DAY;
		}
	}

	private static final Map<AppServer, GameApi> APIS = new WeakHashMap<AppServer, GameApi>();

	private final AppStore store;
	private Contest contest;
	private long nextId = 101;

	GameApi(AppServer server) {
		this.store = server.store();
		synchronized (APIS) {
			APIS.put(server, this);
		}
	}

	/** The contest calls of this server. */
	public static GameApi of(AppServer server) {
		synchronized (APIS) {
			return APIS.get(server);
		}
	}

	void addTo(AppServer server) {
		server.on(this, CALLS);
	}

	/** Starts a new contest, now in the given stage, with nobody in it; it replaces the last one. */
	public Contest open(String name, int stage) {
		synchronized (store) {
			contest = new Contest(nextId++);
			contest.name = name;
			contest.stage = stage;
			contest.startTime = System.currentTimeMillis() - (stage - 1) * DAY - 60 * 60 * 1000;
			return contest;
		}
	}

	/** Ends the contest: the server has none until the next open(). */
	public void close() {
		synchronized (store) {
			contest = null;
		}
	}

	/** Enrols a user. */
	private Player join(AppStore.User user) {
		synchronized (store) {
			Player player = new Player(user);
			contest.players.add(player);
			return player;
		}
	}

	/**
	 * A full contest in the given stage: the entrants first, then new users up to 15 players, with
	 * falling steps in that order. From stage 3 the best 12 of the elimination play in 4 PK groups
	 * of 3, from stage 6 the best 6 on points play the final in 3 groups of 2; results are filled
	 * in for the stages reached.
	 */
	public Contest sample(int stage, AppStore.User... entrants) {
		synchronized (store) {
			open("健步PK赛", stage);
			contest.description = "十五人报名，淘汰赛取前十二名进入积分赛，积分前六名进入决赛";
			contest.rules = "每天同步步数，同组步数多者胜，胜一人得一分";
			contest.awards = "冠军奖励智能手表一块";
			contest.supporterName = "健步俱乐部";
			contest.supporterLink = "http://127.0.0.1/supporter.html";
			for (AppStore.User user : entrants) {
				join(user);
			}
			while (contest.players.size() < 15) {
				int n = contest.players.size() + 1;
				join(store.addUser("1390000" + (1000 + store.users.size()), "123456", "选手" + n));
			}
			for (int i = 0; i < contest.players.size(); i++) {
				Player player = contest.players.get(i);
				player.firstStep = stage >= 2 ? 30000 - 1000 * i : 0;
				for (int round = 0; round < 3 && stage >= 3 + round; round++) {
					player.roundSteps[round] = 12000 - 500 * i + 100 * round;
				}
			}
			if (stage >= 3) {
				List<Player> best = ranked(contest.players, BY_FIRST_STEP);
				for (int g = 0; g < 4; g++) {
					contest.pkGroups.add(new ArrayList<Player>(best.subList(3 * g, 3 * g + 3)));
				}
				for (List<Player> group : contest.pkGroups) {
					for (Player player : group) {
						for (int round = 0; round < 3; round++) {
							for (Player other : group) {
								if (player.roundSteps[round] > other.roundSteps[round]) {
									player.roundScores[round]++;
								}
							}
						}
					}
				}
			}
			if (stage >= 6) {
				List<Player> best = ranked(inPk(), BY_SCORE);
				for (int g = 0; g < 3; g++) {
					contest.finalGroups.add(new ArrayList<Player>(best.subList(2 * g, 2 * g + 2)));
				}
				for (int i = 0; i < 6; i++) {
					Player player = best.get(i);
					player.finalSteps = 15000 - 700 * i;
					player.todaySteps = player.finalSteps / 2;
					player.gameNum = 3 + Math.min(stage - 5, 2);
					player.killPeopleNum = player.score() + (i % 2 == 0 ? 1 : 0);
				}
			}
			return contest;
		}
	}

	@Override
	public String answer(AppCall call) throws Exception {
		if (call.name().equals("/game.do?method=getactivegame")) {
			return activeGame(call);
		}
		if (contest == null || call.number("gameid") != contest.id) {
			return ret(NO_GAME).toString();
		}
		switch (call.name()) {
		case "/game.do?method=joingame":
			return join(call);
		case "/game.do?method=likegame":
			return like(call);
		case "/game.do?method=getgameaward":
			return award();
		case "/game.do?method=getuseringame":
			return usersInGame();
		case "/game.do?method=getenrolluser":
			return ret(OK).put("data", users(contest.players, false)).toString();
		case "/game.do?method=eliminatelist":
			return ret(OK).put("data", users(ranked(contest.players, BY_FIRST_STEP), false)).toString();
		case "/game.do?method=pkuserlist":
			return ret(OK).put("itemlist", pkRounds()).toString();
		case "/game.do?method=semifinaluserlist":
			return ret(OK).put("itemlist", contest.finalGroups.isEmpty() ? new JSONArray() : finals()).toString();
		case "/game.do?method=eliminateres":
			return eliminateResult();
		case "/game.do?method=pkres":
			return pkResult();
		default:
			throw new IllegalStateException("not a contest call: " + call.name());
		}
	}

	/*
	 * getactivegame (GameActivity; the reply's data[0] is kept as game.json): ffuserid. RetCode 3
	 * when there is no contest. data[{Status, Id, StartTime, EndTime, description, RulesDescription,
	 * AwardDescription, BgUrl, SupporterName, SupporterLink, GameName, CurrentTerminateTime, JoinNum,
	 * LeftNum, GameStatus, LimitLevel, Liked, LikeCount} plus the user's own Alreadyin,
	 * MeStatus, CurrentRank, CurrentSteps, CurrentScore].
	 */
	private String activeGame(AppCall call) throws Exception {
		if (contest == null) {
			return ret(CLOSED).toString();
		}
		long userId = call.number("ffuserid");
		JSONObject game = new JSONObject();
		game.put("Status", contest.stage);
		game.put("Id", contest.id);
		game.put("StartTime", contest.startTime);
		game.put("EndTime", contest.startTime + 8 * DAY);
		game.put("description", contest.description);
		game.put("RulesDescription", contest.rules);
		game.put("AwardDescription", contest.awards);
		game.put("BgUrl", "");
		game.put("SupporterName", contest.supporterName);
		game.put("SupporterLink", contest.supporterLink);
		game.put("GameName", contest.name);
		game.put("CurrentTerminateTime", contest.stageEnd());
		game.put("JoinNum", contest.players.size());
		game.put("LeftNum", stillIn().size());
		game.put("GameStatus", STAGES[contest.stage - 1]);
		game.put("LimitLevel", contest.limitLevel);
		game.put("Liked", contest.likes.contains(userId) ? 1 : 0);
		game.put("LikeCount", contest.likes.size());
		Player me = contest.player(userId);
		game.put("Alreadyin", me == null ? 0 : 1);
		if (me != null) {
			putOwnState(game, me);
		}
		return ret(OK).put("data", new JSONArray().put(game)).toString();
	}

	/*
	 * The user's state, numbered as GameUser's states: 1 enrolled, 2 elimination, 3 out after it,
	 * 4 PK rounds, 5 out after them, 6 final, 8 award. The rank and steps are of the current stage:
	 * among all in the elimination, in the own group in the PK rounds and the final.
	 */
	private void putOwnState(JSONObject game, Player me) throws Exception {
		int stage = contest.stage;
		List<Player> pk = groupOf(contest.pkGroups, me);
		List<Player> fin = groupOf(contest.finalGroups, me);
		int state;
		long rank = 0;
		long steps = 0;
		if (stage <= 2) {
			state = stage;
			if (stage == 2) {
				rank = ranked(contest.players, BY_FIRST_STEP).indexOf(me) + 1;
				steps = me.firstStep;
			}
		} else if (pk == null) {
			state = 3;
		} else if (stage <= 5) {
			state = 4;
			rank = ranked(pk, BY_SCORE).indexOf(me) + 1;
			steps = me.roundSteps[stage - 3];
		} else if (fin == null) {
			state = 5;
		} else {
			state = stage <= 7 ? 6 : 8;
			rank = ranked(fin, BY_FINAL_STEPS).indexOf(me) + 1;
			steps = me.finalSteps;
		}
		game.put("MeStatus", state);
		game.put("CurrentRank", rank);
		game.put("CurrentSteps", steps);
		game.put("CurrentScore", me.score());
	}

	/* joingame (GameActivity): ffuserid, gameid. 0, or 3 enrolment over, 9 no user, 4 level too low, 6 already in. */
	private String join(AppCall call) throws Exception {
		if (contest.stage != 1) {
			return ret(CLOSED).toString();
		}
		AppStore.User user = store.user(call.number("ffuserid"));
		if (user == null) {
			return ret(NO_USER).toString();
		}
		if (user.level() < contest.limitLevel) {
			return ret(LOW_LEVEL).toString();
		}
		if (contest.player(user.id) != null) {
			return ret(JOINED).toString();
		}
		contest.players.add(new Player(user));
		return ret(OK).toString();
	}

	/* likegame (GameActivity): ffuserid, gameid, like=1. 0, or 9 no user. */
	private String like(AppCall call) throws Exception {
		AppStore.User user = store.user(call.number("ffuserid"));
		if (user == null) {
			return ret(NO_USER).toString();
		}
		contest.likes.add(user.id);
		return ret(OK).toString();
	}

	/*
	 * getgameaward: ffuserid, gameid. The finalists by final steps: GameId, data[{FfUserId, GameNum,
	 * HeadImgUrl, Nickname, KillPeopleNum, Rank}] for GameActivity's podium and ViewGameAwardActivity,
	 * with Steps and Id for the final ranking of GameHistory/GameRealTimeRankActivity.
	 */
	private String award() throws Exception {
		JSONArray data = new JSONArray();
		List<Player> ranking = ranked(inFinal(), BY_FINAL_STEPS);
		for (int i = 0; i < ranking.size(); i++) {
			Player player = ranking.get(i);
			JSONObject item = new JSONObject();
			item.put("FfUserId", player.user.id);
			item.put("Id", player.user.id);
			item.put("GameNum", player.gameNum);
			item.put("KillPeopleNum", player.killPeopleNum);
			item.put("HeadImgUrl", player.user.headImgUrl);
			item.put("Nickname", player.user.nickname);
			item.put("Steps", player.finalSteps);
			item.put("Rank", i + 1);
			data.put(item);
		}
		return ret(OK).put("GameId", contest.id).put("data", data).toString();
	}

	/*
	 * getuseringame (GameRankActivity): gameid. Those still in, best first: Count, data[users]; in
	 * the final, FirstStep holds the final steps, which the screen shows then.
	 */
	private String usersInGame() throws Exception {
		int stage = contest.stage;
		List<Player> in = stillIn();
		if (stage == 2) {
			in = ranked(in, BY_FIRST_STEP);
		} else if (stage >= 3 && stage <= 5) {
			in = ranked(in, BY_SCORE);
		} else if (stage >= 6) {
			in = ranked(in, BY_FINAL_STEPS);
		}
		return ret(OK).put("Count", in.size()).put("data", users(in, stage >= 6)).toString();
	}

	/* eliminateres (ViewEliminate/ViewPkScoreActivity): gameid. UserCount, data[all by elimination steps], itemlist[PK rounds]. */
	private String eliminateResult() throws Exception {
		return ret(OK).put("UserCount", contest.players.size())
				.put("data", users(ranked(contest.players, BY_FIRST_STEP), false)).put("itemlist", pkRounds()).toString();
	}

	/* pkres (ViewGameFinalActivity): gameid. UserCount, data[PK players by points], itemlist[the final]. */
	private String pkResult() throws Exception {
		List<Player> pk = inPk();
		return ret(OK).put("UserCount", pk.size()).put("data", users(ranked(pk, BY_SCORE), false))
				.put("itemlist", finals()).toString();
	}

	/* data[{UserId, finalScore, FirstStep, Nickname, HeadImgUrl}]; FirstStep: the elimination's or the final's steps */
	private static JSONArray users(List<Player> players, boolean inFinal) throws Exception {
		JSONArray data = new JSONArray();
		for (Player player : players) {
			JSONObject item = new JSONObject();
			item.put("UserId", player.user.id);
			item.put("finalScore", player.score());
			item.put("FirstStep", inFinal ? player.finalSteps : player.firstStep);
			item.put("Nickname", player.user.nickname);
			item.put("HeadImgUrl", player.user.headImgUrl);
			data.put(item);
		}
		return data;
	}

	/* itemlist[{startTime, endTime, description, grouplist[{GroupName, GroupId, userlist[{Nickname, Steps, Score, HeadImgUrl}]}]}], one per round */
	private JSONArray pkRounds() throws Exception {
		JSONArray items = new JSONArray();
		for (int round = 0; round < 3 && !contest.pkGroups.isEmpty(); round++) {
			JSONArray groups = new JSONArray();
			for (int g = 0; g < contest.pkGroups.size(); g++) {
				JSONArray members = new JSONArray();
				for (Player player : contest.pkGroups.get(g)) {
					members.put(new JSONObject().put("Nickname", player.user.nickname)
							.put("Steps", player.roundSteps[round]).put("Score", player.roundScores[round])
							.put("HeadImgUrl", player.user.headImgUrl));
				}
				groups.put(new JSONObject().put("GroupName", "第" + (g + 1) + "组").put("GroupId", 100 * (round + 1) + g + 1)
						.put("userlist", members));
			}
			long start = contest.startTime + (2 + round) * DAY;
			items.put(new JSONObject().put("startTime", start).put("endTime", start + DAY)
					.put("description", STAGES[2 + round]).put("grouplist", groups));
		}
		return items;
	}

	/* itemlist[{startTime, endTime, description, grouplist[{description, GroupId, userlist[{Nickname, Steps, TodaySteps, HeadImgUrl}]}]}], one item */
	private JSONArray finals() throws Exception {
		JSONArray groups = new JSONArray();
		for (int g = 0; g < contest.finalGroups.size(); g++) {
			JSONArray members = new JSONArray();
			for (Player player : contest.finalGroups.get(g)) {
				members.put(new JSONObject().put("Nickname", player.user.nickname).put("Steps", player.finalSteps)
						.put("TodaySteps", player.todaySteps).put("HeadImgUrl", player.user.headImgUrl));
			}
			groups.put(new JSONObject().put("description", "第" + (g + 1) + "组").put("GroupId", 600 + g + 1)
					.put("userlist", members));
		}
		long start = contest.startTime + 5 * DAY;
		return new JSONArray().put(new JSONObject().put("startTime", start).put("endTime", start + 2 * DAY)
				.put("description", "决赛").put("grouplist", groups));
	}

	/** Everybody up to the elimination, then those in the PK groups, then those in the final. */
	private List<Player> stillIn() {
		if (contest.stage >= 6) {
			return inFinal();
		}
		return contest.stage >= 3 ? inPk() : contest.players;
	}

	private List<Player> inPk() {
		return flat(contest.pkGroups);
	}

	private List<Player> inFinal() {
		return flat(contest.finalGroups);
	}

	private static List<Player> flat(List<List<Player>> groups) {
		List<Player> all = new ArrayList<Player>();
		for (List<Player> group : groups) {
			all.addAll(group);
		}
		return all;
	}

	private static List<Player> groupOf(List<List<Player>> groups, Player player) {
		for (List<Player> group : groups) {
			if (group.contains(player)) {
				return group;
			}
		}
		return null;
	}

	private static final Comparator<Player> BY_FIRST_STEP = new Comparator<Player>() {
		@Override
		public int compare(Player a, Player b) {
			return Long.compare(b.firstStep, a.firstStep);
		}
	};

	private static final Comparator<Player> BY_SCORE = new Comparator<Player>() {
		@Override
		public int compare(Player a, Player b) {
			return Integer.compare(b.score(), a.score());
		}
	};

	private static final Comparator<Player> BY_FINAL_STEPS = new Comparator<Player>() {
		@Override
		public int compare(Player a, Player b) {
			return Long.compare(b.finalSteps, a.finalSteps);
		}
	};

	/** Best first; equals keep their order. */
	private static List<Player> ranked(List<Player> players, Comparator<Player> order) {
		List<Player> list = new ArrayList<Player>(players);
		Collections.sort(list, order);
		return list;
	}

	private static JSONObject ret(int code) throws Exception {
		return new JSONObject().put("RetCode", code);
	}
}
