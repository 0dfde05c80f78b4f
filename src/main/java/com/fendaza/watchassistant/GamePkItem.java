/*
 * Holds a points round's times and description, and appends each PK group in call order. The list
 * exists from construction, so getGrouplist returns an empty list, not null.
 */
package com.fendaza.watchassistant;

import java.util.ArrayList;

/**
 * One points round (PK round) of a game and its groups.
 */
public class GamePkItem {
	private long startTime;
	private long endTime;
	private String description;
	private ArrayList<GamePkGroup> grouplist = new ArrayList<GamePkGroup>();

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void addPkGroup(GamePkGroup group) {
		grouplist.add(group);
	}
	public ArrayList<GamePkGroup> getGrouplist() {
		return grouplist;
	}
}
