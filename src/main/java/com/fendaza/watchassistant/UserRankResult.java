/*
 * Data holder whose package-private fields res, rank, ranktime, total and missedsteps only carry
 * values.
 */
package com.fendaza.watchassistant;

public class UserRankResult {
	int res;
	int rank;
	long ranktime;
	int total;
	int missedsteps;
}
