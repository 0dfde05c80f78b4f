/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) recharge (payment) modes: only the member
 * this app calls. The app names no mode; payment is the billing service's and the stand-in service
 * does not take it, so there is no constant.
 */
package cn.com.melrevik.tsm.business.enums;

public enum EnumRechargeMode {
	;

	private final int id;

	private EnumRechargeMode(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
