/*
 * Holds a final round's times and description, and appends groups in call order to a list made
 * with the object. getGroupList is therefore never null.
 */
package com.fendaza.watchassistant;

import java.util.ArrayList;

/**
 * One final round of a game and its groups.
 */
public class GameFinalsItem {
	private long startTime;
	private long endTime;
	private String description;
	private ArrayList<GameFinalsItemGroup> groupList = new ArrayList<GameFinalsItemGroup>();

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void addGroup(GameFinalsItemGroup group) {
		groupList.add(group);
	}
	public ArrayList<GameFinalsItemGroup> getGroupList() {
		return groupList;
	}
}
