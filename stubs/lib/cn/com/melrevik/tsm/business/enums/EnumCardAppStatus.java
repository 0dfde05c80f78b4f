/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) card application states: the constants
 * this app uses.
 */
package cn.com.melrevik.tsm.business.enums;

public enum EnumCardAppStatus {
	STATUS_NO_APP, STATUS_INSTALL
}
