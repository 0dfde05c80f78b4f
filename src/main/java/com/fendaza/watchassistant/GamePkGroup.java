package com.fendaza.watchassistant;

import java.util.ArrayList;

/**
 * One PK group of a points round and its players.
 */
public class GamePkGroup {
	private long id;
	private String groupName;
	private ArrayList<GamePk> pklist = new ArrayList<GamePk>();

	public void setId(long id) {
		this.id = id;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public void addGamePk(GamePk pk) {
		pklist.add(pk);
	}
	public ArrayList<GamePk> getPklist() {
		return pklist;
	}
}
