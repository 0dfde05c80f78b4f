/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) business manager factory: only the member
 * this app calls. There is one card issuer's service, so every caller gets the same manager (and
 * with it the same in-memory stand-in service).
 */
package cn.com.melrevik.tsm.business;

public class BusinessManagerFactory {

	private static final BusinessManager instance = new BusinessManager();

	public static BusinessManager getBusinessManager() {
		return instance;
	}
}
