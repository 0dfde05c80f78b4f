/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) login answer: the members this app calls.
 * Result 0 is logged in, 1000 an unknown user, 1001 a wrong password.
 */
package cn.com.melrevik.tsm.business.bean;

public class LoginInfo {

	private final int result;

	public LoginInfo(int result) {
		this.result = result;
	}

	public int getResult() {
		return result;
	}

	/**
	 * Seconds the user stays locked out; the stand-in service locks no user, so always 0.
	 */
	public int getUserLockTime() {
		return 0;
	}
}
