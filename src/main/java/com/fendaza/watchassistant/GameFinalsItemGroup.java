/*
 * Appends a group's players in insertion order to a list that starts empty, so getFinalsList is
 * never null.
 */
package com.fendaza.watchassistant;

import java.util.ArrayList;

/**
 * One group of a final round and its players.
 */
public class GameFinalsItemGroup {
	private long id;
	private String description;
	private ArrayList<GameFinals> finalsList = new ArrayList<GameFinals>();

	public void setId(long id) {
		this.id = id;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void addGameFinals(GameFinals finals) {
		finalsList.add(finals);
	}
	public ArrayList<GameFinals> getFinalsList() {
		return finalsList;
	}
}
