/*
 * Stand-in for the Tencent QQ SDK's com.tencent.connect.auth.QQToken: the session that Tencent
 * keeps (access token, open id, expiry).
 */
package com.tencent.connect.auth;

public class QQToken {
	private String mAccessToken;
	private String mOpenId;
	private long mExpireTime;

	public void setAccessToken(String token, String expiresIn) {
		mAccessToken = token;
		mExpireTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
	}

	public void setOpenId(String openId) {
		mOpenId = openId;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && mOpenId != null && System.currentTimeMillis() < mExpireTime;
	}

	public void clear() {
		mAccessToken = null;
		mOpenId = null;
		mExpireTime = 0;
	}
}
