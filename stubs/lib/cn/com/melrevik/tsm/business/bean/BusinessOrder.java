/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) business order: the getters this app calls
 * and the setters the stand-in service uses. Amount in fen; date yyyyMMdd, time HHmmss;
 * invoiceStatus 0 = invoice not yet taken, 1 = taken.
 */
package cn.com.melrevik.tsm.business.bean;

import cn.com.melrevik.tsm.business.enums.EnumBusinessOrderType;
import cn.com.melrevik.tsm.business.enums.EnumOrderStatus;

public class BusinessOrder {

	private final EnumBusinessOrderType businessOrderType;
	private EnumOrderStatus tradeState;
	private final int amount;
	private final byte[] seid;
	private final byte[] order;
	private final byte[] mainOrder;
	private final String tradeDate;
	private final String tradeTime;
	private int invoiceStatus = 0;

	public BusinessOrder(EnumBusinessOrderType businessOrderType, EnumOrderStatus tradeState, int amount,
			byte[] seid, byte[] order, byte[] mainOrder, String tradeDate, String tradeTime) {
		this.businessOrderType = businessOrderType;
		this.tradeState = tradeState;
		this.amount = amount;
		this.seid = seid;
		this.order = order;
		this.mainOrder = mainOrder;
		this.tradeDate = tradeDate;
		this.tradeTime = tradeTime;
	}

	public EnumBusinessOrderType getBusinessOrderType() {
		return businessOrderType;
	}

	public EnumOrderStatus getTradeState() {
		return tradeState;
	}

	public void setTradeState(EnumOrderStatus tradeState) {
		this.tradeState = tradeState;
	}

	public int getAmount() {
		return amount;
	}

	public byte[] getSeid() {
		return seid;
	}

	public byte[] getOrder() {
		return order;
	}

	public byte[] getMainOrder() {
		return mainOrder;
	}

	public String getTradeDate() {
		return tradeDate;
	}

	public String getTradeTime() {
		return tradeTime;
	}

	public int getInvoiceStatus() {
		return invoiceStatus;
	}

	public void setInvoiceStatus(int invoiceStatus) {
		this.invoiceStatus = invoiceStatus;
	}
}
