/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) bean MainOrder: this app uses it only as a type
 * in signatures, so it has no members.
 */
package cn.com.melrevik.tsm.business.bean;

public class MainOrder {
}
