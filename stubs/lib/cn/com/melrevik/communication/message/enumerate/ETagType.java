/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) tag value types: the constants this app
 * uses (S ascii string, N preset number in BCD, U utf-8, H hex, G gbk).
 */
package cn.com.melrevik.communication.message.enumerate;

public enum ETagType {
	S, N, U, H, G
}
