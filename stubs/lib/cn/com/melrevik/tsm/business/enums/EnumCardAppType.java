/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) card application types: the constant this
 * app uses (the Shanghai transit card).
 */
package cn.com.melrevik.tsm.business.enums;

public enum EnumCardAppType {
	CARD_APP_TYPE_SH
}
