/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) user bean: the setters this app calls (the
 * misspelt setUesrType is the SDK's) and the getters the stand-in service reads.
 */
package cn.com.melrevik.tsm.business.bean;

public class UserInfo {

	private int userType;
	private String userName;
	private String password;

	public void setUesrType(int userType) {
		this.userType = userType;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}
}
