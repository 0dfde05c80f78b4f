/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) issuer process callback: this app only
 * passes it on, so it has no members.
 */
package cn.com.melrevik.tsm.business;

public interface IssuerProcessHandler {
}
