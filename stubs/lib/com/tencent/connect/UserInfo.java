/*
 * Stand-in for the Tencent QQ SDK's com.tencent.connect.UserInfo: only the members this app calls.
 * The QQ user-info service is not rebuilt and nothing goes over the network: getUserInfo reports a
 * plain onError to the listener.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {

	public UserInfo(Context context, QQToken token) {
	}

	public void getUserInfo(IUiListener listener) {
		listener.onError(new UiError(-1, "QQ user info is not available", "QQ user info is not available in this build"));
	}
}
