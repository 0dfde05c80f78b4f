/*
 * Stand-in for the Tencent QQ SDK's com.tencent.tauth.Tencent: only the members this app calls.
 * QQ sign-in is not rebuilt and nothing goes over the network: login() signs in at once as a
 * plain stand-in, answering onComplete with a session JSON (openid, access_token, expires_in) of
 * values it makes itself, and starts no activity, so no login result ever comes back through
 * onActivityResultData/handleResultData. The session holds only what the app sets with
 * setAccessToken/setOpenId.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	private final QQToken mToken = new QQToken();

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public boolean isSessionValid() {
		return mToken.isSessionValid();
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		JSONObject session = new JSONObject();
		try {
			session.put("openid", UUID.randomUUID().toString().replace("-", "").toUpperCase());
			session.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
			session.put("expires_in", "7776000");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		listener.onComplete(session);
		return 0;
	}

	public void logout(Context context) {
		mToken.clear();
	}

	public void setAccessToken(String token, String expiresIn) {
		mToken.setAccessToken(token, expiresIn);
	}

	public void setOpenId(String openId) {
		mToken.setOpenId(openId);
	}

	public QQToken getQQToken() {
		return mToken;
	}

	/** No login activity is ever started, so there is no result of ours to take. */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		return false;
	}

	/** No login activity is ever started, so there is no login data to hand on. */
	public static void handleResultData(Intent data, IUiListener listener) {
	}
}
