/*
 * Holds up to three GameAwardUser entries for a game's award result, one per field from user1 to
 * user3. Any slot that is never set stays null.
 */
package com.fendaza.watchassistant;

public class GameAward {
	private GameAwardUser user1;
	private GameAwardUser user2;
	private GameAwardUser user3;
	public GameAwardUser getUser1() {
		return user1;
	}
	public void setUser1(GameAwardUser user1) {
		this.user1 = user1;
	}
	public GameAwardUser getUser2() {
		return user2;
	}
	public void setUser2(GameAwardUser user2) {
		this.user2 = user2;
	}
	public GameAwardUser getUser3() {
		return user3;
	}
	public void setUser3(GameAwardUser user3) {
		this.user3 = user3;
	}
	
}
