/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) order states: the constants and member this
 * app uses. unknown is used in queries for "any state".
 */
package cn.com.melrevik.tsm.business.enums;

public enum EnumOrderStatus {
	unknown("未知"),
	success("充值成功"),
	hasPaid("已支付,待充值"),
	failure("充值失败"),
	unsettled("未决");

	private final String desc;

	private EnumOrderStatus(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}
}
