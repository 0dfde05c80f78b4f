/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) business order types: the constant this
 * app uses.
 */
package cn.com.melrevik.tsm.business.enums;

public enum EnumBusinessOrderType {
	ORDER_TYPE_RECHARGE
}
