/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) card transaction record: the getters this
 * app calls. Amounts and balance are in fen; date is yyyyMMdd and time HHmmss.
 */
package cn.com.melrevik.tsm.business.bean;

import cn.com.melrevik.tsm.business.enums.EnumTradeType;

public class CardAppRecord {

	private final EnumTradeType tradeType;
	private final int amount;
	private final int balance;
	private final String tradeDate;
	private final String tradeTime;

	public CardAppRecord(EnumTradeType tradeType, int amount, int balance, String tradeDate, String tradeTime) {
		this.tradeType = tradeType;
		this.amount = amount;
		this.balance = balance;
		this.tradeDate = tradeDate;
		this.tradeTime = tradeTime;
	}

	/**
	 * Null when the record's type byte names no known type.
	 */
	public EnumTradeType getTradeType() {
		return tradeType;
	}

	public int getAmount() {
		return amount;
	}

	/**
	 * Balance on the card after this trade.
	 */
	public int getBalance() {
		return balance;
	}

	public String getTradeDate() {
		return tradeDate;
	}

	public String getTradeTime() {
		return tradeTime;
	}
}
