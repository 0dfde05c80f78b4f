/*
 * Stand-in for the Tencent QQ SDK's com.tencent.tauth.IUiListener: the callback interface the app
 * implements.
 */
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
