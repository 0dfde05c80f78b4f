/*
 * Holds one player's ranking data as parsed from the game service, together with the numbered game
 * phases that the ranking screen receives as its status.
 */
package com.fendaza.watchassistant;

public class GameUser {
    // 1已报名，2淘汰赛开始，3淘汰赛结束，4PK赛开始，5PK赛结束，6决赛开始，7决赛结束，8颁奖
    public static final int GAMEUSER_STATE_JOIN = 1;
    public static final int GAMEUSER_STATE_ELIMINATE_BEGIN = 2;
    public static final int GAMEUSER_STATE_ELIMINATE_END = 3;
    public static final int GAMEUSER_STATE_PK_BEGIN = 4;
    public static final int GAMEUSER_STATE_PK_END = 5;
    public static final int GAMEUSER_STATE_FINAL_BEGIN = 6;
    public static final int GAMEUSER_STATE_FINAL_END = 7;
    public static final int GAMEUSER_STATE_AWARD = 8;
    long ffUserId;

    long firstStep;
    int finalScore = 0;
    String nickName;
    String headImgUrl;
}
